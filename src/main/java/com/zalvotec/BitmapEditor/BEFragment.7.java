package com.zalvotec.BitmapEditor;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.EraseAreaTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;
import java.util.ArrayList;

public abstract class BEFragment
        extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {
    public enum MenuType {
        MainMenu,
        LayerMenu,
        OptionsMenu
    }
	public enum ToolAction {OpenOptions,
		CloseOptionsOk,
		CloseOptionsCancel,
		ResetOptions}
    public enum ToolType {
		LayerProperties,
		Align,
		Zoom,
		Flip,
		Effects,
		Frames,
		Stickers,

		Crop,
        Pencil,
        Eraser,
        FillArea,
        EraseArea,
        Shapes,
        Text,
        Select,
        Actions,
		Browser,

		Transform,
        Rotate,
        Resize
	}


    public ArrayList<Filter> allFilters;
    /**
     * A value of -1 means no filter or preset is selected.
     */
    public int selected_filter_id = -1, selected_filter_preset_id=-1;
	public int chosen_details_filter_id = -1;

    public boolean staticView = false;
    public boolean previewMode = false;
    /**
     * The tool whose options are open; null once Cancel or OK completes.
     */
    public ToolType curAType = null;

	protected int currColor = Color.RED;

    public RelativeLayout body;
    public View actions_options;
	public View text_options;
    public View shape_options;
	public ActionMode mnuTitle;
    // layer state saved when a layer tool is opened
    public BELayer.State prevLayerState;
    protected String[] frames;
    protected View frames_list,stickers_list,
            transform_options,
            zoom_options,
            fill_options,
            align_options,
            move_options,
            frames_options,
            stickers_options,
            effects_options,
            pencil_options,
            crop_options,
            select_options;

    /**
     * These flags are cleared whenever the frames or stickers options close, forcing the lists to
     * be rebuilt on the next open.
     */
    protected boolean frames_initilised = false;
    protected int selected_frame = -1;
    protected boolean stickers_initilised = false;
    protected int selected_sticker = -1;

	protected AlignTool toolAlign;
    protected FillTool toolFill;
    protected TransformTool toolTransform;
    protected ZoomTool toolZoom;
    protected StickersTool toolStickers;
	public FiltersTool toolFilters;
    protected FramesTool toolFrames;
    protected LayerPropertiesTool toolLayerProperties;
    protected PencilTool toolPencil;
    protected CropTool toolCrop;
    protected ShapeTool toolShape;
    public TextTool toolText;
	/**
	 * Set when Cancel on the effects details returns early without the full close.
	 */
	protected boolean keepRunCloseOptionsCleanup = false;
	boolean runCloseOptionsCleanup = false;

	boolean browser_newProject = true;
	protected LinearLayout browser,stickers_holder,frames_holder;

	ToolType prevAType = null;
	boolean ignoreFocusChanges = false;

	protected BeBrowser beBrowser;

	protected TabsView<?> actions;


	/**
	 * Dispatches every tool action for one tool type. Only the block matching atype runs within
	 * each action. Any early return, such as a refused action, a missing layer or an empty
	 * selection, also skips the shared tail of that action: the action mode start on open, and the
	 * refresh and action mode close on OK or Cancel.
	 */
	protected void doAction(ToolAction action,final ToolType atype,MenuType mmenu,Object[] values) {
		// {{ mark action as used
		if (action == ToolAction.OpenOptions
				|| action == ToolAction.CloseOptionsOk
				) {
			// Only Open and OK are logged, never Cancel or Reset.
			if (mmenu == MenuType.MainMenu) logMainMenuSelected(action + " "
					+ atype);
			if (mmenu == MenuType.LayerMenu) logLayerMenuSelected(action + " "
					+ atype);
			if (mmenu == MenuType.OptionsMenu) logOptionsMenuSelected(action
					+ " " + atype);
		}
		// }} mark action as used

            if (action == ToolAction.OpenOptions) {
                A.sendScreen("/Options/" + atype);

				if (atype == ToolType.LayerProperties) {
					// Checked before any state changes, so a refused open leaves the current tool
					// untouched.
					if (noNewActionAllowed())
						return;

					// The tool needs a layer; without one the layers panel is shown and no tool is
					// set.
					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.alert_select_layer_to_position));
						return;
					}

					// A copy of the layer state taken before the tool edits the live one.
					prevLayerState = getCurTab().getSelectedLayer().getState()
							.clone();
					toolLayerProperties = new LayerPropertiesTool(getCurTab());
					getCurTab().setTool(toolLayerProperties);

					toggleFooterOptions(ToolType.LayerProperties);
					assignBackKey(true);
				}
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;

					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.alert_select_layer_to_align));
						return;
					}
					toolAlign = new AlignTool(getCurTab());
					getCurTab().setTool(toolAlign);

					toggleFooterOptions(ToolType.Align);
					prevLayerState = getCurTab().getSelectedLayer().getState()
							.clone();
					reset("align");
					previewMode = false;
					assignBackKey(true);
				}
                if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
					toolZoom = new ZoomTool(getCurTab());
					getCurTab().setTool(toolZoom);

					toggleFooterOptions(ToolType.Zoom);
					// Stored so Cancel can restore the zoom the user had before opening.
					toolZoom.prevZoom = getCurTab().getViewZoom();
					reset("zoom");
					assignBackKey(true);
				}
				if (isTransformToolType(atype)) {
					D.w();
					if (noNewActionAllowed())
						return;

					previewMode = true;
					toolTransform = new TransformTool(getCurTab(), atype);
					getCurTab().setTool(toolTransform);

					toggleFooterOptions(atype);
					assignBackKey(true);
					getCurTab().zoomToFitSelection(true, true, false);
					reset("transform");
					D.w("end");
				}
				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
					// When the effects bar is always visible, an existing FiltersTool is reused
					// rather than rebuilt.
					if (!isEffectsBarAlwaysVisible() || toolFilters == null) {
						toolFilters = new FiltersTool(getCurTab());
					}
					getCurTab().setTool(toolFilters);
					toggleFooterOptions(ToolType.Effects);
					setChosenFilter(-1);
					if (!isEffectsBarAlwaysVisible() && selected_filter_id == -1)
						initFilters();

					if (chosen_details_filter_id != -1) {
						prevAType = ToolType.Effects;
						D.w("prevAType="+ prevAType);
						assignBackKey(true);
					} else
						assignBackKey(false);
				}
				if (atype == ToolType.Frames) {
					if (noNewActionAllowed())
						return;
					toolFrames = new FramesTool(getCurTab());
					getCurTab().setTool(toolFrames);

					toggleFooterOptions(ToolType.Frames);
					frames_list.setVisibility(View.VISIBLE);
					// The first frame is preselected so OK always has a frame to apply. Stickers
					// start with none.
					selected_frame = 0;
					if (!frames_initilised)
						initFrames();
					selectFrame(selected_frame);
					assignBackKey(true);
				}
				if (atype == ToolType.Stickers) {
					if (noNewActionAllowed())
						return;
					toolStickers = new StickersTool(getCurTab());
					getCurTab().setTool(toolStickers);

					toggleFooterOptions(ToolType.Stickers);
					stickers_list.setVisibility(View.VISIBLE);
					if (!stickers_initilised)
						initStickers();
					selected_sticker = -1;
					assignBackKey(true);
				}
				if (atype == ToolType.Crop) {
					if (noNewActionAllowed())
						return;
					previewMode = true;
					toolCrop = new CropTool(getCurTab());
					getCurTab().setTool(toolCrop);
					reset("crop");
					assignBackKey(true);
					toggleFooterOptions( ToolType.Crop);
					getCurTab().zoomToFitSelection();
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					toolPencil = new PencilTool(getCurTab());
					previewMode = true;
					toolPencil.setColor(currColor);
					// Pencil and Eraser share one tool; only the default erase flag differs.
					toolPencil.pencilEraseDefault = atype == ToolType.Eraser;
					getCurTab().setTool(toolPencil);

					toggleFooterOptions( ToolType.Pencil);
					reset("pencil");
					assignBackKey(true);
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					if (getCurTab().getSelectedLayer() == null) {
						toggleLayers(true);
						msg(t(R.string.no_layer_selected));
						return;
					}
					// Cleared again by both OK and Cancel of the fill tools.
					staticView = true;
					if (atype == ToolType.EraseArea)
						toolFill = new EraseAreaTool(getCurTab());
					else
						toolFill = new FillTool(getCurTab());
					toolFill.setColor(currColor);
					getCurTab().setTool(toolFill);

					toggleFooterOptions( atype);
					reset("fill");
					if (getCurTab().getSelectedLayer() == null) {
						try {
							if (getCurTab().getWidth() <= 0
									|| getCurTab().getHeight() <= 0) {

								BEA
										.sendDebugEvent(
												"document width and height = 0",
												"info="
														+ ErrorDescriptor
														.getStandardInfo()
														+ ", docs="
														+ _getDocsMemoryInfo());
								msg("Error: canvas width or height are 0. Project will be closed");
								deleteDoc(getCurTab());
								return;
							}
							getCurTab()
									.addLayer(
											new BufferedImage(
													getCurTab().getWidth(),
													getCurTab().getHeight(), getCurTab().worker),
											false, 0, 0);
						} catch (final Throwable e) {
							handleProcessError(e);
						}
					}
					assignBackKey(true);
				}
				if (atype == ToolType.Shapes) {
					if (noNewActionAllowed())
						return;
					toolShape = new ShapeTool(getCurTab());
					toolShape.color = currColor;
					getCurTab().setTool(toolShape);

					toggleFooterOptions( ToolType.Shapes);
					reset("shape");
					assignBackKey(true);
				}
				if (atype == ToolType.Text) {
					if (noNewActionAllowed())
						return;
					// A selected text layer stays selected for the text tool; any other layer is
					// deselected by selecting the canvas.
					if (getCurTab().getSelectedLayer() != null
							&& !getCurTab().getSelectedLayer().isTextLayer()) {
						getCurTab().selectCanvas(false);
					}
					previewMode = true;
					toolText = new TextTool(getCurTab(), body,
							new SelectionListener() {

								@Override
								public void onSelectionChanged(Rect rect) {
									D.w();
									getCurTab().refreshFast();
								}
							});

					getCurTab().setTool(toolText);
					toggleFooterOptions( ToolType.Text);
					reset("text");
					assignBackKey(true);
				}
				// select options
				if (atype == ToolType.Select) {
					if (noNewActionAllowed())
						return;
					// Select reuses CropTool in Delete mode. OK for it is handled by the selection
					// branch, which acts on toolCrop.type.
					toolCrop = new CropTool(getCurTab(), CropTool.SelectionType.Delete);
					toggleFooterOptions( ToolType.Select);
					reset("select");
					getCurTab().setTool(toolCrop);
					assignBackKey(true);
					getCurTab().zoomToFitSelection();
				}
				// select actions
				if (atype == ToolType.Actions) {
					if (noNewActionAllowed())
						return;
					refresh_saved_actions();
					toggleFooterOptions( ToolType.Actions);
					reset("actions");
					getCurTab().setTool(new MoveTool(getCurTab()));
					assignBackKey(true);
				}

				if (atype == ToolType.Browser) {
					// Callers must pass a Boolean at values[0] and a String at values[1]. Unlike
					// the other tools, no noNewActionAllowed check applies here.
					showBrowser((Boolean) values[0], (String) values[1]);
					toggleFooterOptions(ToolType.Browser);
				}

                // Reached for every type whose block did not return early.
                startOptionsActionMode(atype);
            }
            if (action == ToolAction.CloseOptionsCancel) {
                // Raised for the whole close and lowered at the end of this branch.
                ignoreFocusChanges = true;
				if (atype == ToolType.LayerProperties) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					move_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
					reset("layer_properties");
				}
				if (atype == ToolType.Align) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					align_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
					reset("align");
				}
                if (atype == ToolType.Zoom) {
                    // Restores the zoom captured when the tool was opened.
                    getCurTab().setZoom(toolZoom.prevZoom, false);
                    getCurTab().setTool(new MoveTool(getCurTab()));
                    show_main_toolbars();
                    zoom_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
                }
				if (isTransformToolType(atype)) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					transform_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Effects) {
					staticView = false;
					D.w("chosen_details_filter_id="+ chosen_details_filter_id);
					// While a filter's details are shown, Cancel steps back one level and keeps
					// the options open. The early return skips the shared close sequence at the
					// end of this branch.
					if (chosen_details_filter_id != -1) {
						setChosenFilter(-1);
						applyEffects();
						mnuTitle.setTitle(getOptionsTitle(atype));
						if (isEffectsBarAlwaysVisible()) {
							show_main_toolbars();
							actionModeCompat.closeActionMode();
						}
						assignBackKey(true);
						keepRunCloseOptionsCleanup = true;
						return;
					} else {
						D.w("selected_filter_id="+ selected_filter_id);
						// With a filter selected in the list, Cancel first clears that selection.
						// The bar stays open unless the effects bar is always visible.
						if (selected_filter_id != -1) {
							selectFilter(-1, -1);
							if (!isEffectsBarAlwaysVisible()) {
								assignBackKey(true);
								prevAType = ToolType.Effects;
								D.w("prevAType="+ prevAType);
								return;
							}
						}
					}
					prevAType = null;
					D.w("prevAType="+ prevAType);
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					if (!isEffectsBarAlwaysVisible()) {
						getCurrentPagerEffectsList().removeAllTabs();
						effects_options.setVisibility(View.GONE);
					}
					runCloseOptionsCleanup = false;
					cleanupEffectTool();
				}
				if (atype == ToolType.Frames) {
					// The frame views are dropped and the flag cleared so the list is rebuilt on
					// the next open. Stickers do the same below.
					frames_holder.removeAllViews();
					frames_initilised = false;
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					frames_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Stickers) {
					stickers_holder.removeAllViews();
					stickers_initilised = false;
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					stickers_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Crop) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					crop_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					pencil_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					staticView = false;
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					fill_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Shapes) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					shape_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				if (atype == ToolType.Text) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					text_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}
				// select options
				if (atype == ToolType.Select) {
					close_select_options();
					getCurTab().invalidateSurfaceView();
					runCloseOptionsCleanup = false;
				}

				if (atype == ToolType.Actions) {
					getCurTab().setTool(new MoveTool(getCurTab()));
					getCurTab().invalidateSurfaceView();
					show_main_toolbars();
					actions_options.setVisibility(View.GONE);
					runCloseOptionsCleanup = false;
				}

				if (atype == ToolType.Browser) {
					browser.setVisibility(View.GONE);
					clearBrowser();
					runCloseOptionsCleanup = false;
					show_main_toolbars();
				}
				// No tool is active once Cancel completes.
				curAType = null;

                if (actionModeCompat.isActionModeOpened())
                    actionModeCompat.closeActionMode();
                ignoreFocusChanges = false;

				// The document refresh is skipped when no tab is open.
				if (hasCurTab()) {
                    getCurTab().clearBuffers();
                    getCurTab().refreshFull();
                }
            }

            if (action == ToolAction.CloseOptionsOk) {
                ignoreFocusChanges = true;
				if (atype == ToolType.LayerProperties) {
					if (noNewActionAllowed())
						return;
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolLayerProperties.x,
											toolLayerProperties.y,
											toolLayerProperties.alpha,
											toolLayerProperties.overlay });

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					move_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;
					// Commits the preview produced while the tool was open.
					getCurTab().applyPreviewCommand();
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					align_options.setVisibility(View.GONE);
				}
                if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
                	try {
                        getCurTab().setTool(new MoveTool(getCurTab()));
                        updateTitle();
                        show_main_toolbars();
                        zoom_options.setVisibility(View.GONE);
						updateTitle();
                    } catch (NumberFormatException ex) {
                        msg(t(R.string.invalid_value_for) + " " + t(R.string.Zoom));
                        return;
                    }
                }

				if (isTransformToolType(atype)) {
					if (noNewActionAllowed())
						return;

					boolean executed = false;
					TransformTool.Transform transform = toolTransform.getSafeTransform();
					// An identity transform executes nothing and only closes the tool.
					if (!transform.isIdentity()) {
						float scaleX = transform.scaleX;
						float scaleY = transform.scaleY;
						float rotation = transform.rotation;
						float tx = transform.translateX;
						float ty = transform.translateY;

						// Folds any angle into [0, 360), including negative ones, so the checks
						// below need only one range. For example, -90 becomes (-90 + 360) % 360 =
						// 270, and 450 becomes 90. A tiny negative angle such as -0.001 lands at
						// 359.999, which is why 360 is tested as well as 0.
						float normRotation = ((rotation % 360f) + 360f) % 360f;
						// Only treat as flip+translate if rotation is approximately 0 (or 360)
						if (Num.isWithin(normRotation, 0f, 0.01f) || Num.isWithin(normRotation, 360f, 0.01f)) {
							// Identity scale → translate only
							if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								// The float offsets are truncated toward zero by the cast. For
								// example, 12.9 becomes 12 and -3.7 becomes -3.
								getCurTab().executeCommand(new LayerPropertiesCommand(
										getCurTab(),
										(int) tx,
										(int) ty,
										null,
										null,
										true
								));
								executed = true;
							} else if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, -1f, 0.01f)) {
								// Each scale-sign pair maps to its own FlipCommand mode, carrying
								// the pending tx/ty translation along. All comparisons use a 0.01
								// tolerance.
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 2, tx, ty));
								executed = true;
							} else if (Num.isWithin(scaleX, -1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 1, tx, ty));
								executed = true;
							} else if (Num.isWithin(scaleX, -1f, 0.01f) && Num.isWithin(scaleY, -1f, 0.01f)) {
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 3, tx, ty));
								executed = true;
							}
						} else {
							// Only support 90-degree increments with scaleX, scaleY == 1
							if (Num.isWithin(scaleX, 1f, 0.01f) && Num.isWithin(scaleY, 1f, 0.01f)) {
								// Quarter turns reach a command only when both scales are about 1.
								// A rotation combined with scaling or flipping falls through to
								// the matrix path.
								if (Num.isWithin(normRotation, 90f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 4, tx, ty));
									executed = true;
								} else if (Num.isWithin(normRotation, 180f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 6, tx, ty));
									executed = true;
								} else if (Num.isWithin(normRotation, 270f, 0.01f)) {
									getCurTab().executeCommand(new FlipCommand(getCurTab(), 5, tx, ty));
									executed = true;
								}
							}
						}

						// Runs when the transform is not identity and is not a pure translation, a
						// single flip or a quarter turn. Examples are scale 2 or a 45 degree
						// rotation, which go through the full matrix instead.
						if (!executed) {
							// Fallback: full transform matrix apply
							getCurTab().doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolTransform.getTransformMatrixValues() }
							);
						}
					}

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					transform_options.setVisibility(View.GONE);
					updateTitle();
                }

				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
					// A positive details-filter id takes precedence over the filter picked from
					// the list. Otherwise the list selection is used, and -1 means nothing was
					// picked.
					final int fid = chosen_details_filter_id > 0 ? chosen_details_filter_id
							: selected_filter_id;
					if (fid == -1) {
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						if (!isEffectsBarAlwaysVisible()) {
							getCurrentPagerEffectsList().removeAllTabs();
							effects_options.setVisibility(View.GONE);
						}
						runCloseOptionsCleanup = false;
						cleanupEffectTool();
					} else {
						// Filter ids are used directly as positions in allFilters, so they must
						// stay aligned with that list.
						final Filter filter = allFilters.get(fid);
						BEA.sendBehaviorEvent("filter applications",
								filter.name, 0.025f);
						BEA.sendBehaviorEvent(
								"filter applications [cat "
										+ filter.category + "]",
								filter.name, 0.025f);
						if (chosen_details_filter_id == -1) {
							BEA.sendBehaviorEvent(
									"filter preset applications",
									filter.getPresetLogName(selected_filter_preset_id),
									0.25f);
						} else {
							// Holds up to 17 property values. The loop below indexes it by
							// filter.properties, so a filter with more than 17 properties would
							// overrun it.
							final Object[] filterValues = new Object[17];
							_readChosenFilterProps(filterValues);
							final StringBuilder vals = new StringBuilder();
							for (int i = 0; i < filter.properties.length; i++)
								vals.append((i > 0 ? ", " : "") + filter.properties[i].stringify(filterValues[i]));
							BEA.sendBehaviorEvent(
									"filter application settings",
									filter.name + " [" + vals + "], size="+ getCurTab().getWidth() + "x" + getCurTab().getHeight());
						}

						staticView = false;
						getCurTab().applyPreviewCommand();
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						cleanupEffectTool();
						getCurrentPagerEffectsList().removeAllTabs();
						prevAType = null;
						D.w("prevAType="+ prevAType);
						if (isEffectsBarAlwaysVisible()) {
							toggleFooterOptions( ToolType.Effects);
							if (chosen_details_filter_id != -1)
								setChosenFilter(-1);
							_toggleEffectsPreview(false);
						} else {
							effects_options.setVisibility(View.GONE);
						}
					}
                }
				if (atype == ToolType.Frames) {
					if (noNewActionAllowed())
						return;
					if (selected_frame == -1) {
						msg(t(R.string.alert_select_desired_effect));
						return;
					}
					frames_holder.removeAllViews();
					frames_initilised = false;
					staticView = false;
                    getCurTab().executeCommand(new FramesCommand(getCurTab(), frames[selected_frame]));
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					frames_options.setVisibility(View.GONE);
				}

				if (atype == ToolType.Stickers) {
					if (noNewActionAllowed())
						return;
					// A false return keeps the sticker options open. On success, only the shared
					// tail below closes the action mode.
					if (!selectSticker())
						return;
				}

				if (isSelectionToolType(atype)) {
					if (noNewActionAllowed())
						return;
					// Crop sends no arguments. The other selection modes pass two flags and close
					// their own options first.
					if (toolCrop.type == CropTool.SelectionType.Crop) {
						getCurTab().doAction(getCurTab().currentTool, false,
								null);
					} else {
						close_select_options();
						if (toolCrop.type == CropTool.SelectionType.Delete)
							getCurTab().doAction(toolCrop, false,
									new Object[] { true, false });
						if (toolCrop.type == CropTool.SelectionType.Separate)
							getCurTab().doAction(toolCrop, false,
									new Object[] { true, true });
						if (toolCrop.type == CropTool.SelectionType.Duplicate)
							getCurTab().doAction(toolCrop, false,
									new Object[] { false, true });
					}
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					crop_options.setVisibility(View.GONE);
					updateTitle();
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					show_main_toolbars();
					pencil_options.setVisibility(View.GONE);
					// A session with no strokes records no action.
					if (toolPencil.hasDrawn())
						getCurTab().doAction(getCurTab().currentTool, false,
								null);
					getCurTab().setTool(new MoveTool(getCurTab()));
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					staticView = false;
					getCurTab().applyPreviewCommand();
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					fill_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Shapes) {
					if (noNewActionAllowed())
						return;
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { toolShape.type,
											toolShape.strokeWidth,
											toolShape.startAngle,
											toolShape.sweepAngle, false,
											toolShape.color,
											(float) (toolShape.cornerRoundness / 100.0),
											toolShape.strokeColor });
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					shape_options.setVisibility(View.GONE);
				}
				if (atype == ToolType.Text) {
					if (noNewActionAllowed())
						return;
					final String fontName = toolText.fontName;
					BEA.sendBehaviorEvent("text application fonts",
							fontName, 0.1f);
					final String text = String.valueOf(toolText.text);
					getCurTab()
							.doAction(
									getCurTab().currentTool,
									false,
									new Object[] { text, fontName,
											toolText.getColor(),
											toolText.size, toolText.bold,
											toolText.italic,
											toolText.strikethru,
											toolText.underline,
											toolText.alignment,
											toolText.autofit,
											toolText.lineSpacing,
											toolText.shadowCast,
											toolText.shadowRadius,
											toolText.shadowOffsetX,
											toolText.shadowOffsetY,
											toolText.getShadowColor() });
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					text_options.setVisibility(View.GONE);
				}

				// select options
				if (atype == ToolType.Actions) {
					if (noNewActionAllowed())
						return;
					final ArrayList<AbstractCommand> selected = new ArrayList<>();
					// Selected commands are collected in tab order, and each selected tab's tag
					// must be an AbstractCommand.
					for (int i = 0; i < actions.getTabCount(); i++) {
						View v = actions.getTabAt(i);
						if (v.isSelected())
							selected.add((AbstractCommand) v.getTag());
					}
					// An empty selection shows a hint and keeps the options open.
					if (selected.size() > 0) {
						((BEDocument) getCurTab()).runActions(selected);
						getCurTab().setTool(new MoveTool(getCurTab()));
						show_main_toolbars();
						select_options.setVisibility(View.GONE);
					} else {
						msg(t(R.string.alert_select_actions_to_run));
						return;
					}
				}

				// Returns before the shared close, so the action mode stays open while the URL
				// loads.
				if (atype == ToolType.Browser) {

                    loadLayerFromUrl(beBrowser.getText(), browser_newProject);
                    return;
				}

				curAType = null;
				actionModeCompat.closeActionMode();
				ignoreFocusChanges = false;
				getCurTab().refreshFull();
			}
			if (action == ToolAction.ResetOptions) {
				if (atype == ToolType.LayerProperties) {
					if (noNewActionAllowed())
						return;
					reset("layer_properties");
				}
				if (atype == ToolType.Align) {
					if (noNewActionAllowed())
						return;
					reset("align");
				}
				if (atype == ToolType.Zoom) {
					if (noNewActionAllowed())
						return;
					reset("zoom");
					getCurTab().refreshFull();
				}
				if (isTransformToolType(atype)) {
					if (noNewActionAllowed())
						return;
					reset("transform");
				}

				if (atype == ToolType.Effects) {
					if (noNewActionAllowed())
						return;
                    // Reset applies only to a chosen filter's details, and only if it has
                    // properties to reset.
                    if (chosen_details_filter_id == -1)
                        msg(t(R.string.alert_select_desired_effect));
                    else {
                        if (allFilters.get(chosen_details_filter_id).properties.length > 0)
                            reset("effects");
                        else
                            msg(t(R.string.alert_effect_has_no_properties));
                    }
				}
				if (atype == ToolType.Frames) {
				}
				if (atype == ToolType.Stickers) {
				}
				if (atype == ToolType.Crop) {
					if (noNewActionAllowed())
						return;
					reset("crop");
				}
				if (atype == ToolType.Pencil || atype == ToolType.Eraser) {
					if (noNewActionAllowed())
						return;
					reset("pencil");
				}
				if (atype == ToolType.FillArea || atype == ToolType.EraseArea) {
					if (noNewActionAllowed())
						return;
					reset("fill");
				}
                if (atype == ToolType.Shapes) {
                    if (noNewActionAllowed())
                        return;
                    reset("shape");
                }
                if (atype == ToolType.Text) {
                    if (noNewActionAllowed())
                        return;
                    reset("text");
                }
				// select options
                if (atype == ToolType.Select) {
                    if (noNewActionAllowed())
                        return;
                    reset("select");
                }
				if (atype == ToolType.Actions) {
					if (noNewActionAllowed())
						return;
					reset("actions");
				}
			if (atype == ToolType.Browser) {
				// nothing here.
			}
			}
	}
}
