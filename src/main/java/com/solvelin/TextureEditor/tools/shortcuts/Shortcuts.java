/*
 * Declares the fixed catalogue of editor shortcuts as two static arrays of groups. TOOLS_GROUP
 * holds 2 groups of ToolShortcut entries, and FILTERS_GROUPS holds 8 groups of FilterShortcut
 * entries. Each group pairs a string resource, a drawable resource and a plain name with its
 * entries, and each entry wraps the info object returned by one tool class's static getNewInfo.
 * Both arrays are filled once, when the class is first initialized, so every getNewInfo call here
 * runs at that moment and its result is kept for as long as the class stays loaded. Nothing is
 * computed here, so changing the catalogue means editing these initializers.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.AutoCropTool;
import com.solvelin.TextureEditor.tools.CameraTool;
import com.solvelin.TextureEditor.tools.CropTool;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.TextureEditor.tools.EmptyLayerTool;
import com.solvelin.TextureEditor.tools.EraseAreaTool;
import com.solvelin.TextureEditor.tools.EraserTool;
import com.solvelin.TextureEditor.tools.FillTool;
import com.solvelin.TextureEditor.tools.FramesTool;
import com.solvelin.TextureEditor.tools.GalleryTool;
import com.solvelin.TextureEditor.tools.PasteTool;
import com.solvelin.TextureEditor.tools.SearchTool;
import com.solvelin.TextureEditor.tools.SelectTool;
import com.solvelin.TextureEditor.tools.ShapeTool;
import com.solvelin.TextureEditor.tools.StickersTool;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.TextureEditor.tools.TransformTool;
import com.solvelin.TextureEditor.tools.WebBrowserTool;
import com.solvelin.TextureEditor.tools.filters.BlockTool;
import com.solvelin.TextureEditor.tools.filters.BoxBlurTool;
import com.solvelin.TextureEditor.tools.filters.BumpTool;
import com.solvelin.TextureEditor.tools.filters.ChannelMixTool;
import com.solvelin.TextureEditor.tools.filters.ChromeKeyTool;
import com.solvelin.TextureEditor.tools.filters.ColorHalftoneTool;
import com.solvelin.TextureEditor.tools.filters.ContourTool;
import com.solvelin.TextureEditor.tools.filters.CorrectTool;
import com.solvelin.TextureEditor.tools.filters.CrystallizeTool;
import com.solvelin.TextureEditor.tools.filters.CurlTool;
import com.solvelin.TextureEditor.tools.filters.DespeckleTool;
import com.solvelin.TextureEditor.tools.filters.DiffuseTool;
import com.solvelin.TextureEditor.tools.filters.DiffusionTool;
import com.solvelin.TextureEditor.tools.filters.DilateTool;
import com.solvelin.TextureEditor.tools.filters.DissolveTool;
import com.solvelin.TextureEditor.tools.filters.EmbossTool;
import com.solvelin.TextureEditor.tools.filters.ErodeAlphaTool;
import com.solvelin.TextureEditor.tools.filters.ErodeTool;
import com.solvelin.TextureEditor.tools.filters.ExposureTool;
import com.solvelin.TextureEditor.tools.filters.FadeTool;
import com.solvelin.TextureEditor.tools.filters.FeedbackTool;
import com.solvelin.TextureEditor.tools.filters.FlareTool;
import com.solvelin.TextureEditor.tools.filters.FourColorTool;
import com.solvelin.TextureEditor.tools.filters.GainTool;
import com.solvelin.TextureEditor.tools.filters.GammaTool;
import com.solvelin.TextureEditor.tools.filters.GaussianTool;
import com.solvelin.TextureEditor.tools.filters.GlintTool;
import com.solvelin.TextureEditor.tools.filters.GlowTool;
import com.solvelin.TextureEditor.tools.filters.GradientTool;
import com.solvelin.TextureEditor.tools.filters.GrayscaleTool;
import com.solvelin.TextureEditor.tools.filters.HSVAdjustTool;
import com.solvelin.TextureEditor.tools.filters.HighPassTool;
import com.solvelin.TextureEditor.tools.filters.InvertAlphaTool;
import com.solvelin.TextureEditor.tools.filters.InvertTool;
import com.solvelin.TextureEditor.tools.filters.KaleidoscopeTool;
import com.solvelin.TextureEditor.tools.filters.LaplaceTool;
import com.solvelin.TextureEditor.tools.filters.LevelsTool;
import com.solvelin.TextureEditor.tools.filters.LifeTool;
import com.solvelin.TextureEditor.tools.filters.LookupTool;
import com.solvelin.TextureEditor.tools.filters.MapColorsTool;
import com.solvelin.TextureEditor.tools.filters.MarbleTexTool;
import com.solvelin.TextureEditor.tools.filters.MarbleTool;
import com.solvelin.TextureEditor.tools.filters.MaskTool;
import com.solvelin.TextureEditor.tools.filters.MaximumTool;
import com.solvelin.TextureEditor.tools.filters.MedianTool;
import com.solvelin.TextureEditor.tools.filters.MinimumTool;
import com.solvelin.TextureEditor.tools.filters.MotionBlurTool;
import com.solvelin.TextureEditor.tools.filters.NoiseTool;
import com.solvelin.TextureEditor.tools.filters.OffsetTool;
import com.solvelin.TextureEditor.tools.filters.OilTool;
import com.solvelin.TextureEditor.tools.filters.OpacityTool;
import com.solvelin.TextureEditor.tools.filters.OutlineTool;
import com.solvelin.TextureEditor.tools.filters.PerspectiveTool;
import com.solvelin.TextureEditor.tools.filters.PinchTool;
import com.solvelin.TextureEditor.tools.filters.PolarTool;
import com.solvelin.TextureEditor.tools.filters.PosterizeTool;
import com.solvelin.TextureEditor.tools.filters.PremultiplyTool;
import com.solvelin.TextureEditor.tools.filters.RGBAdjustTool;
import com.solvelin.TextureEditor.tools.filters.RaysTool;
import com.solvelin.TextureEditor.tools.filters.ReduceNoiseTool;
import com.solvelin.TextureEditor.tools.filters.RescaleTool;
import com.solvelin.TextureEditor.tools.filters.RippleTool;
import com.solvelin.TextureEditor.tools.filters.SepiaTool;
import com.solvelin.TextureEditor.tools.filters.ShadowTool;
import com.solvelin.TextureEditor.tools.filters.SharpenTool;
import com.solvelin.TextureEditor.tools.filters.ShearTool;
import com.solvelin.TextureEditor.tools.filters.SparkleTool;
import com.solvelin.TextureEditor.tools.filters.SphereTool;
import com.solvelin.TextureEditor.tools.filters.StampTool;
import com.solvelin.TextureEditor.tools.filters.TextureTool;
import com.solvelin.TextureEditor.tools.filters.ThresholdTool;
import com.solvelin.TextureEditor.tools.filters.TileTool;
import com.solvelin.TextureEditor.tools.filters.TritoneTool;
import com.solvelin.TextureEditor.tools.filters.TwirlTool;
import com.solvelin.TextureEditor.tools.filters.UnpremultiplyTool;
import com.solvelin.TextureEditor.tools.filters.UnsharpTool;
import com.solvelin.TextureEditor.tools.filters.WaterTool;
import com.solvelin.TextureEditor.tools.filters.WeaveTool;
import com.solvelin.TextureEditor.tools.filters.WoodTool;

/**
 * Declares no methods and no instance state; only the two static fields matter. Because every
 * entry is built in a static initializer, an exception thrown by any single getNewInfo call aborts
 * class initialization with ExceptionInInitializerError. Any later use of Shortcuts then fails
 * with NoClassDefFoundError, so a fault in one tool's info makes both arrays unreachable, not just
 * the group that lists it.
 */
public class Shortcuts {

	/**
	 * Two groups, Add with 10 entries and Modify with 8, for 18 tool shortcuts in total. Each
	 * group is built as ShortcutGroup(title string resource, icon drawable, plain name,
	 * entries...), where the plain name repeats the resource's suffix, for example "Add" for
	 * R.string.t_Add. Entries keep the order written, so in the Add group index 0 is the
	 * StickersTool entry and index 9 is the EmptyLayerTool entry. ToolShortcut and its constructor
	 * are package-private, so only code in this package can build such entries, as done here.
	 */
	public static final ShortcutGroup[] TOOLS_GROUP = {

		new ShortcutGroup(R.string.t_Add, R.drawable.baseline_add_24, "Add",
			new ToolShortcut(StickersTool.getNewInfo()),
			new ToolShortcut(FramesTool.getNewInfo()),
			new ToolShortcut(TextTool.getNewInfo()),
			new ToolShortcut(SearchTool.getNewInfo()),
			new ToolShortcut(GalleryTool.getNewInfo()),
			new ToolShortcut(ShapeTool.getNewInfo()),
			new ToolShortcut(CameraTool.getNewInfo()),
			new ToolShortcut(WebBrowserTool.getNewInfo()),
			new ToolShortcut(PasteTool.getNewInfo()),
			new ToolShortcut(EmptyLayerTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Modify, R.drawable.baseline_crop_24, "Modify",
			new ToolShortcut(TransformTool.getNewInfo()),
			new ToolShortcut(CropTool.getNewInfo()),
			new ToolShortcut(SelectTool.getNewInfo()),
			new ToolShortcut(FillTool.getNewInfo()),
			new ToolShortcut(DrawTool.getNewInfo()),
			new ToolShortcut(EraserTool.getNewInfo()),
			new ToolShortcut(EraseAreaTool.getNewInfo()),
			new ToolShortcut(AutoCropTool.getNewInfo())
		)
	};


	/**
	 * Eight groups of filter shortcuts: Colors 12, Light 9, Focus 8, Deform 11, Drawing 11,
	 * Material 11, Other 9 and Opacity 8, which sums to 79 entries. Group order and entry order
	 * are the array order, so Colors is index 0 and Opacity is index 7. Adding a filter takes an
	 * import, a FilterShortcut line in the chosen group and a static getNewInfo on its class.
	 * Nothing checks for duplicates, so a class listed twice yields two separate entries, each
	 * holding the result of its own getNewInfo call.
	 */
	public static final ShortcutGroup[] FILTERS_GROUPS = {

		new ShortcutGroup(R.string.t_Colors, R.drawable.baseline_palette_24, "Colors",
			new FilterShortcut(CorrectTool.getNewInfo()),
			new FilterShortcut(HSVAdjustTool.getNewInfo()),
			new FilterShortcut(RGBAdjustTool.getNewInfo()),
			new FilterShortcut(LookupTool.getNewInfo()),
			new FilterShortcut(ChannelMixTool.getNewInfo()),
			new FilterShortcut(GrayscaleTool.getNewInfo()),
			new FilterShortcut(FourColorTool.getNewInfo()),
			new FilterShortcut(GammaTool.getNewInfo()),
			new FilterShortcut(TritoneTool.getNewInfo()),
			new FilterShortcut(StampTool.getNewInfo()),
			new FilterShortcut(SepiaTool.getNewInfo()),
			new FilterShortcut(InvertTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Light, R.drawable.baseline_wb_incandescent_24, "Light",
			new FilterShortcut(LevelsTool.getNewInfo()),
			new FilterShortcut(FlareTool.getNewInfo()),
			new FilterShortcut(ExposureTool.getNewInfo()),
			new FilterShortcut(RescaleTool.getNewInfo()),
			new FilterShortcut(GlowTool.getNewInfo()),
			new FilterShortcut(GlintTool.getNewInfo()),
			new FilterShortcut(SparkleTool.getNewInfo()),
			new FilterShortcut(ShadowTool.getNewInfo()),
			new FilterShortcut(RaysTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Focus, R.drawable.baseline_filter_center_focus_24, "Focus",
			new FilterShortcut(SharpenTool.getNewInfo()),
			new FilterShortcut(UnsharpTool.getNewInfo()),
			new FilterShortcut(GaussianTool.getNewInfo()),
			new FilterShortcut(BoxBlurTool.getNewInfo()),
			new FilterShortcut(FeedbackTool.getNewInfo()),
			new FilterShortcut(ReduceNoiseTool.getNewInfo()),
			new FilterShortcut(MotionBlurTool.getNewInfo()),
			new FilterShortcut(DespeckleTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Deform, R.drawable.baseline_panorama_vertical_24, "Deform",
			new FilterShortcut(TileTool.getNewInfo()),
			new FilterShortcut(TwirlTool.getNewInfo()),
			new FilterShortcut(KaleidoscopeTool.getNewInfo()),
			new FilterShortcut(SphereTool.getNewInfo()),
			new FilterShortcut(PerspectiveTool.getNewInfo()),
			new FilterShortcut(PinchTool.getNewInfo()),
			new FilterShortcut(OffsetTool.getNewInfo()),
			new FilterShortcut(CurlTool.getNewInfo()),
			new FilterShortcut(RippleTool.getNewInfo()),
			new FilterShortcut(ShearTool.getNewInfo()),
			new FilterShortcut(PolarTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Drawing, R.drawable.baseline_format_paint_24, "Drawing",
			new FilterShortcut(GainTool.getNewInfo()),
			new FilterShortcut(ThresholdTool.getNewInfo()),
			new FilterShortcut(EmbossTool.getNewInfo()),
			new FilterShortcut(BumpTool.getNewInfo()),
			new FilterShortcut(LaplaceTool.getNewInfo()),
			new FilterShortcut(PosterizeTool.getNewInfo()),
			new FilterShortcut(HighPassTool.getNewInfo()),
			new FilterShortcut(DiffusionTool.getNewInfo()),
			new FilterShortcut(DiffuseTool.getNewInfo()),
			new FilterShortcut(MaskTool.getNewInfo()),
			new FilterShortcut(OilTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Material, R.drawable.baseline_texture_24, "Material",
			new FilterShortcut(NoiseTool.getNewInfo()),
			new FilterShortcut(GradientTool.getNewInfo()),
			new FilterShortcut(TextureTool.getNewInfo()),
			new FilterShortcut(MarbleTool.getNewInfo()),
			new FilterShortcut(WoodTool.getNewInfo()),
			new FilterShortcut(BlockTool.getNewInfo()),
			new FilterShortcut(WaterTool.getNewInfo()),
			new FilterShortcut(CrystallizeTool.getNewInfo()),
			new FilterShortcut(MarbleTexTool.getNewInfo()),
			new FilterShortcut(WeaveTool.getNewInfo()),
			new FilterShortcut(ColorHalftoneTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Other, R.drawable.baseline_more_horiz_24, "Other",
			new FilterShortcut(ContourTool.getNewInfo()),
			new FilterShortcut(MedianTool.getNewInfo()),
			new FilterShortcut(MapColorsTool.getNewInfo()),
			new FilterShortcut(MaximumTool.getNewInfo()),
			new FilterShortcut(MinimumTool.getNewInfo()),
			new FilterShortcut(OutlineTool.getNewInfo()),
			new FilterShortcut(ErodeTool.getNewInfo()),
			new FilterShortcut(DilateTool.getNewInfo()),
			new FilterShortcut(LifeTool.getNewInfo())
		),

		new ShortcutGroup(R.string.t_Opacity, R.drawable.baseline_gradient_24, "Opacity",
			new FilterShortcut(OpacityTool.getNewInfo()),
			new FilterShortcut(FadeTool.getNewInfo()),
			new FilterShortcut(ChromeKeyTool.getNewInfo()),
			new FilterShortcut(UnpremultiplyTool.getNewInfo()),
			new FilterShortcut(PremultiplyTool.getNewInfo()),
			new FilterShortcut(DissolveTool.getNewInfo()),
			new FilterShortcut(ErodeAlphaTool.getNewInfo()),
			new FilterShortcut(InvertAlphaTool.getNewInfo())
		)
	};
}
