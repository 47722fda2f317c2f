/*
 * Turns a filter name and a list of positional values into a configured image operation and
 * applies it to the target layers, either as a live preview or permanently. The constructor keeps
 * the name from the first argument. execute asks getFilter for an operation; getFilter matches the
 * name against a fixed set of strings and calls one getter per filter. Each getter reads its
 * values from slot 1 upward through asInt, asFloat and asBoolean, converts some angles from
 * degrees to radians, and passes doc.worker as the last constructor argument. With temp set, the
 * operation is attached to, or cleared from, each layer's fast rendering according to the preview
 * state in doc.frag; otherwise every target layer's buffers are recycled and then each layer gets
 * the operation.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.BlockFilter;
import com.zalvotec.BitmapEditor.filters.image.BoxBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.BriConSatFilter;
import com.zalvotec.BitmapEditor.filters.image.BrushedMetalFilter;
import com.zalvotec.BitmapEditor.filters.image.BumpFilter;
import com.zalvotec.BitmapEditor.filters.image.CausticsFilter;
import com.zalvotec.BitmapEditor.filters.image.ChannelMixFilter;
import com.zalvotec.BitmapEditor.filters.image.CheckFilter;
import com.zalvotec.BitmapEditor.filters.image.ChromaKeyFilter;
import com.zalvotec.BitmapEditor.filters.image.ChromeFilter;
import com.zalvotec.BitmapEditor.filters.image.ColorHalftoneFilter;
import com.zalvotec.BitmapEditor.filters.image.ContourFilter;
import com.zalvotec.BitmapEditor.filters.image.CrystallizeFilter;
import com.zalvotec.BitmapEditor.filters.image.CurlFilter;
import com.zalvotec.BitmapEditor.filters.image.DespeckleFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffuseFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffusionFilter;
import com.zalvotec.BitmapEditor.filters.image.DilateFilter;
import com.zalvotec.BitmapEditor.filters.image.DissolveFilter;
import com.zalvotec.BitmapEditor.filters.image.DoGFilter;
import com.zalvotec.BitmapEditor.filters.image.EmbossFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeFilter;
import com.zalvotec.BitmapEditor.filters.image.ExposureFilter;
import com.zalvotec.BitmapEditor.filters.image.FBMFilter;
import com.zalvotec.BitmapEditor.filters.image.FadeFilter;
import com.zalvotec.BitmapEditor.filters.image.FeedbackFilter;
import com.zalvotec.BitmapEditor.filters.image.FlareFilter;
import com.zalvotec.BitmapEditor.filters.image.FourColorFilter;
import com.zalvotec.BitmapEditor.filters.image.GainFilter;
import com.zalvotec.BitmapEditor.filters.image.GammaFilter;
import com.zalvotec.BitmapEditor.filters.image.GaussianFilter;
import com.zalvotec.BitmapEditor.filters.image.GlintFilter;
import com.zalvotec.BitmapEditor.filters.image.GlowFilter;
import com.zalvotec.BitmapEditor.filters.image.GradientFilter;
import com.zalvotec.BitmapEditor.filters.image.GrayscaleFilter;
import com.zalvotec.BitmapEditor.filters.image.HSBAdjustFilter;
import com.zalvotec.BitmapEditor.filters.image.HighPassFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertFilter;
import com.zalvotec.BitmapEditor.filters.image.KaleidoscopeFilter;
import com.zalvotec.BitmapEditor.filters.image.LaplaceFilter;
import com.zalvotec.BitmapEditor.filters.image.LevelsFilter;
import com.zalvotec.BitmapEditor.filters.image.LifeFilter;
import com.zalvotec.BitmapEditor.filters.image.LightFilter;
import com.zalvotec.BitmapEditor.filters.image.LookupFilter;
import com.zalvotec.BitmapEditor.filters.image.MapColorsFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleTexFilter;
import com.zalvotec.BitmapEditor.filters.image.MaskFilter;
import com.zalvotec.BitmapEditor.filters.image.MaximumFilter;
import com.zalvotec.BitmapEditor.filters.image.MedianFilter;
import com.zalvotec.BitmapEditor.filters.image.MinimumFilter;
import com.zalvotec.BitmapEditor.filters.image.MotionBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.NoiseFilter;
import com.zalvotec.BitmapEditor.filters.image.OffsetFilter;
import com.zalvotec.BitmapEditor.filters.image.OilFilter;
import com.zalvotec.BitmapEditor.filters.image.OpacityFilter;
import com.zalvotec.BitmapEditor.filters.image.OutlineFilter;
import com.zalvotec.BitmapEditor.filters.image.PerspectiveFilter;
import com.zalvotec.BitmapEditor.filters.image.PinchFilter;
import com.zalvotec.BitmapEditor.filters.image.PlasmaFilter;
import com.zalvotec.BitmapEditor.filters.image.PointillizeFilter;
import com.zalvotec.BitmapEditor.filters.image.PolarFilter;
import com.zalvotec.BitmapEditor.filters.image.PosterizeFilter;
import com.zalvotec.BitmapEditor.filters.image.PremultiplyFilter;
import com.zalvotec.BitmapEditor.filters.image.QuantizeFilter;
import com.zalvotec.BitmapEditor.filters.image.QuiltFilter;
import com.zalvotec.BitmapEditor.filters.image.RGBAdjustFilter;
import com.zalvotec.BitmapEditor.filters.image.RaysFilter;
import com.zalvotec.BitmapEditor.filters.image.ReduceNoiseFilter;
import com.zalvotec.BitmapEditor.filters.image.RescaleFilter;
import com.zalvotec.BitmapEditor.filters.image.RippleFilter;
import com.zalvotec.BitmapEditor.filters.image.ScratchFilter;
import com.zalvotec.BitmapEditor.filters.image.SepiaFilter;
import com.zalvotec.BitmapEditor.filters.image.ShadowFilter;
import com.zalvotec.BitmapEditor.filters.image.ShapeFilter;
import com.zalvotec.BitmapEditor.filters.image.SharpenFilter;
import com.zalvotec.BitmapEditor.filters.image.ShatterFilter;
import com.zalvotec.BitmapEditor.filters.image.ShearFilter;
import com.zalvotec.BitmapEditor.filters.image.ShineFilter;
import com.zalvotec.BitmapEditor.filters.image.SkeletonFilter;
import com.zalvotec.BitmapEditor.filters.image.SmartBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.SmearFilter;
import com.zalvotec.BitmapEditor.filters.image.SparkleFilter;
import com.zalvotec.BitmapEditor.filters.image.SphereFilter;
import com.zalvotec.BitmapEditor.filters.image.StampFilter;
import com.zalvotec.BitmapEditor.filters.image.SwimFilter;
import com.zalvotec.BitmapEditor.filters.image.TextureFilter;
import com.zalvotec.BitmapEditor.filters.image.ThresholdFilter;
import com.zalvotec.BitmapEditor.filters.image.TileImageFilter;
import com.zalvotec.BitmapEditor.filters.image.TritoneFilter;
import com.zalvotec.BitmapEditor.filters.image.TwirlFilter;
import com.zalvotec.BitmapEditor.filters.image.UnpremultiplyFilter;
import com.zalvotec.BitmapEditor.filters.image.UnsharpFilter;
import com.zalvotec.BitmapEditor.filters.image.WaterFilter;
import com.zalvotec.BitmapEditor.filters.image.WeaveFilter;
import com.zalvotec.BitmapEditor.filters.image.WoodFilter;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

import java.io.IOException;

/**
 * The getters read params from slot 1 upward because slot 0 of the constructor's arguments carries
 * the filter name, so each filter's values must follow the name in exactly the order its getter
 * reads them.
 */
public class FiltersCommand extends AbstractCommand {

    /**
     * Fixed command name passed to the superclass for every instance, whichever filter is chosen.
     */
    public static final String NAME = "filter";
    /**
     * Exact, case-sensitive key that getFilter compares against its list of names; in this class
     * it is assigned only in the constructor.
     */
    protected String pFilterName;
    /**
     * The first argument must be a String or null: any other type fails the cast with
     * ClassCastException, and an empty argument list fails with ArrayIndexOutOfBoundsException. A
     * null name passes here but makes getFilter throw NullPointerException on its first equals
     * call.
     */
    public FiltersCommand(BEDocument v_doc, Object... v_params) {
        super(v_doc, NAME, v_params);
        pFilterName = (String) v_params[0];
    }

    /**
     * Reads the slot as text and treats exactly "1", or "true" in any casing, as true. Everything
     * else gives false, including "0", "yes", " true" with a space, and a null entry, which
     * String.valueOf turns into "null". For example Integer 1 becomes "1" and gives true, and
     * Boolean.TRUE becomes "true" and gives true. A slot past the end of params throws
     * ArrayIndexOutOfBoundsException.
     */
    protected boolean asBoolean(int index) {
        String sval = String.valueOf(params[index]);
        return sval.equals("1") ? true : Boolean.parseBoolean(sval);
    }

    /**
     * Parses the slot's text form, so Number and String entries both work. Non-numeric text or a
     * null entry ("null") throws NumberFormatException; no getter catches it, so it escapes from
     * getFilter and from execute.
     */
    protected float asFloat(int index) {
        return Float.parseFloat(String.valueOf(params[index]));
    }

    /**
     * Tries an exact integer parse first and falls back to rounding the float value, so fractional
     * input is accepted. For example "7" gives 7 directly. "2.6" fails parseInt, asFloat gives
     * 2.6f and Math.round gives 3. "-2.5" gives -2 because Math.round rounds halves upward.
     * Integer text outside the int range also falls back, and Math.round then clamps it to
     * Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    protected int asInt(int index) {
        int ret;
        try {
            ret = Integer.parseInt(String.valueOf(params[index]));
        } catch (NumberFormatException nfe) {
            // Text that is not numeric at all fails again inside asFloat, and that second
            // NumberFormatException is not caught here.
            ret = Math.round(asFloat(index));
        }
        return ret;
    }

    /**
     * Builds the operation before touching any layer, so an unknown name, a missing slot or a bad
     * number throws before any rendering or layer is changed. The operation is built and checked
     * even when the preview turns out to be off, so an unknown name fails in both modes.
     */
    @Override
    public void execute(boolean temp, Object... append_params) throws IOException {
        BufferedImageOp op = getFilter();
        if (op == null) {
            throw new IllegalArgumentException("Filter name not found: " + pFilterName);
        }
    	// Preview path: this branch only sets a filter on each layer's FAST rendering and never
    	// calls applyFilter, so nothing is committed to the layers.
    	if (temp) {
            for (BELayer layer : getTargetLayers()) {
                BEPainter.FilterableRendering rendering = doc.getLayerVisRendering(layer, BELayer.RenderType.FAST);
                // A layer for which doc.getLayerVisRendering returns null is skipped without
                // error.
                if (rendering != null) {
                    // the preview filter is only set while effects preview is on and a filter is chosen
                    boolean usePreview = (doc.frag.effects_preview && (doc.frag.chosen_details_filter_id != -1 || doc.frag.selected_filter_id != -1));
                    // When the preview condition is false, null replaces whatever filter an
                    // earlier preview call set, so the same command both shows and hides the
                    // preview.
                    rendering.setFilter(usePreview ? op : null);
                }
            }
    	} else {
            // Commit path: the buffers of all target layers are recycled in a first pass, and only
            // then is the operation applied layer by layer in a second pass. If applyFilter throws
            // on one layer, the layers after it have recycled buffers but stay unfiltered.
            for (BELayer layer : getTargetLayers()) {
                layer.recycleBuffers();
            }
            for (BELayer layer : getTargetLayers()) {
                layer.applyFilter(op);
            }
        }
    }

    /**
     * Slot 1 is the block size, read as an int, so "4.4" becomes 4.
     */
    BlockFilter getBlockFilter() {
        int block_size = asInt(1);
        return new BlockFilter(block_size, doc.worker);
    }

    /**
     * Slots 1 and 2 are the horizontal and vertical radii, slot 3 the iteration count and slot 4
     * the premultiply flag, so params needs at least five entries.
     */
    BoxBlurFilter getBoxBlurFilter() {
        Float radiusH = asFloat(1);
        Float radiusV = asFloat(2);
        int iterations = asInt(3);
        boolean premultiply = asBoolean(4);
        return new BoxBlurFilter(radiusH, radiusV, iterations,
            premultiply, doc.worker);
    }

    /**
     * Slots 1 to 3 are brightness, contrast and saturation, all read as floats and passed in that
     * order.
     */
    BriConSatFilter getBriConSatFilter() {
        Float brightness = asFloat(1);
        Float contrast = asFloat(2);
        Float saturation = asFloat(3);
        return new BriConSatFilter(brightness, contrast, saturation,
                doc.worker);
    }

    /**
     * The colour in slot 1 goes through asInt. Unsigned text above Integer.MAX_VALUE fails
     * parseInt and is clamped by the float fallback, so such values must be written in signed
     * decimal form. Slot 4 follows asBoolean's "1"-or-"true" rule.
     */
    BrushedMetalFilter getBrushedMetalFilter() {
        int colour_ = asInt(1);
        int amount = asInt(2);
        float shine = asFloat(3);
        boolean monochrome_ = asBoolean(4);
        float radius = asFloat(5);
        return new BrushedMetalFilter(colour_, amount, shine,
                monochrome_, radius, doc.worker);
    }

    /**
     * The single value in slot 1 is read as a float.
     */
    BumpFilter getBumpFilter() {
        float edgeAction = asFloat(1);
        return new BumpFilter(edgeAction, doc.worker);
    }

    /**
     * Reads ten slots: slots 1 to 8 feed the constructor in order, and brightness and samples are
     * rounded to ints.
     */
    CausticsFilter getCausticsFilter() {
        float scale = asFloat(1);
        float angle = asFloat(2);
        int brightness = asInt(3);
        float amount = asFloat(4);
        float turbulence = asFloat(5);
        float dispersion = asFloat(6);
        float time = asFloat(7);
        int samples = asInt(8);
        // parameter 9 is parsed but a fixed background colour is used
        asInt(9);
        return new CausticsFilter(scale, angle, brightness, amount,
                turbulence, dispersion, time, samples, 0xFF799FFF, doc.worker);
    }

    /**
     * Six int weights from slots 1 to 6, passed in slot order; a fractional entry is rounded by
     * asInt.
     */
    ChannelMixFilter getChannelMixFilter() {
        int red_red = asInt(1);
        int red_green = asInt(2);
        int red_blue = asInt(3);
        int blue_red = asInt(4);
        int blue_green = asInt(5);
        int blue_blue = asInt(6);
        return new ChannelMixFilter(red_red, red_green, red_blue,
                blue_red, blue_green, blue_blue, doc.worker);
    }

    /**
     * The two colours, the cell sizes and the fuzziness are ints from slots 1 to 5. The angle in
     * slot 6 is a float passed as read, without the degree-to-radian conversion that getters such
     * as getCurlFilter apply.
     */
    CheckFilter getCheckFilter() {
        int color1_ = asInt(1);
        int color2_ = asInt(2);
        int cell_width = asInt(3);
        int cell_height = asInt(4);
        int fuzziness = asInt(5);
        float angle = asFloat(6);
        return new CheckFilter(color1_, color2_, cell_width,
                cell_height, fuzziness, angle, doc.worker);
    }

    /**
     * Slots 1 to 3 are floats and slot 4 is an int; all four pass through in slot order.
     */
    ChromaKeyFilter getChromaKeyFilter() {
        float hue_center = asFloat(1);
        float center_width = asFloat(2);
        float fade_width = asFloat(3);
        int hue_limit = asInt(4);
        return new ChromaKeyFilter(hue_center, center_width, fade_width,
                hue_limit, doc.worker);
    }

    /**
     * Amount and exposure come from slots 1 and 2 as floats.
     */
    ChromeFilter getChromeFilter() {
        float amount = asFloat(1);
        float exposure = asFloat(2);
        return new ChromeFilter(amount, exposure, doc.worker);
    }

    /**
     * The angle in slot 2 is passed without radian conversion.
     */
    ColorHalftoneFilter getColorHalftoneFilter() {
        float pix_height = asFloat(1);
        float angle = asFloat(2);
        float dot_radius = asFloat(3);
        // The cast truncates toward zero after parsing, whereas asInt rounds: "2.7" gives 2.0 here
        // but would give 3 through asInt, and "-2.7" gives -2.0. The result is widened back to
        // float for the constructor.
        float gray_component = (int) asFloat(4);
        return new ColorHalftoneFilter(pix_height, angle, dot_radius,
                gray_component, doc.worker);
    }

    /**
     * Levels, offset and smoothness are floats; the contour colour in slot 4 is an int.
     */
    ContourFilter getContourFilter() {
        float levels = asFloat(1);
        float offset = asFloat(2);
        float smoothness = asFloat(3);
        int contour_color = asInt(4);
        return new ContourFilter(levels, offset, smoothness,
                contour_color, doc.worker);
    }

    /**
     * Slot 2 uses asBoolean, so "1" or "true" turns edge fading on, and "0" or any other text
     * leaves it off; randomness is rounded to an int.
     */
    CrystallizeFilter getCrystallizeFilter() {
        float edge_thickness = asFloat(1);
        boolean fade_edges = asBoolean(2);
        int randomness = asInt(3);
        return new CrystallizeFilter(edge_thickness, fade_edges,
                randomness, doc.worker);
    }

    /**
     * The angle in slot 2 is taken in degrees and converted to radians before construction, so 90
     * becomes about 1.5708. Radius and resolution pass through unchanged.
     */
    CurlFilter getCurlFilter() {
        float radius = asFloat(1);
        float angle = asFloat(2);
        float resolution = asFloat(3);
        return new CurlFilter(radius,
                (float) Math.toRadians(angle), resolution, doc.worker);
    }

    /**
     * The amount in slot 1 is read as a float.
     */
    DiffuseFilter getDiffuseFilter() {
        float amount = asFloat(1);
        return new DiffuseFilter(amount, doc.worker);
    }

    /**
     * Two asBoolean flags in slots 1 and 2, then an iteration count rounded to an int.
     */
    DiffusionFilter getDiffusionFilter() {
        boolean fade_source = asBoolean(1);
        boolean fade_dest = asBoolean(2);
        int iterations = asInt(3);
        return new DiffusionFilter(fade_source, fade_dest,
                iterations, doc.worker);
    }

    /**
     * Iteration count from slot 1, rounded if it is given as a fraction.
     */
    DilateFilter getDilateFilter() {
        int iterations = asInt(1);
        return new DilateFilter(iterations, doc.worker);
    }

    /**
     * Density and softness come from slots 1 and 2 as floats.
     */
    DissolveFilter getDissolveFilter() {
        float density = asFloat(1);
        float softness = asFloat(2);
        return new DissolveFilter(density, softness, doc.worker);
    }

    /**
     * Two float radii from slots 1 and 2, then two asBoolean flags from slots 3 and 4.
     */
    DoGFilter getDoGFilter() {
        float inner_radius = asFloat(1);
        float outer_radius = asFloat(2);
        boolean normalize_ = asBoolean(3);
        boolean fill = asBoolean(4);
        return new DoGFilter(inner_radius, outer_radius,
                normalize_, fill, doc.worker);
    }

    /**
     * Azimuth and elevation are passed as read, without radian conversion; the colored flag in
     * slot 4 follows asBoolean.
     */
    EmbossFilter getEmbossFilter() {
        float azimuth = asFloat(1);
        float elevation = asFloat(2);
        float bump_height = asFloat(3);
        boolean colored = asBoolean(4);
        return new EmbossFilter(azimuth, elevation, bump_height, colored, doc.worker);
    }

    /**
     * Amount and threshold are floats from slots 1 and 2.
     */
    ErodeAlphaFilter getErodeAlphaFilter() {
        float amount = asFloat(1);
        float threshold = asFloat(2);
        return new ErodeAlphaFilter(amount, threshold, doc.worker);
    }

    /**
     * Iteration count from slot 1, rounded if it is given as a fraction.
     */
    ErodeFilter getErodeFilter() {
        int iterations = asInt(1);
        return new ErodeFilter(iterations, doc.worker);
    }

    /**
     * The exposure in slot 1 is read as a float.
     */
    ExposureFilter getExposureFilter() {
        float exposure = asFloat(1);
        return new ExposureFilter(exposure, doc.worker);
    }

    /**
     * Reads nine slots: the seed and the octave count are ints and the rest are floats. Only the
     * rotation in slot 6 is turned from degrees into radians, so 45 becomes about 0.7854.
     */
    FBMFilter getFBMFilter() {
        int seed = asInt(1);
        float scaleX = asFloat(2);
        int octaves = asInt(3);
        float gain = asFloat(4);
        float initial = asFloat(5);
        float rotation = asFloat(6);
        float cycle = asFloat(7);
        float hOffset = asFloat(8);
        float vOffset = asFloat(9);
        return new FBMFilter(seed, scaleX, octaves, gain, initial,
                (float) Math.toRadians(rotation), cycle, hOffset, vOffset, doc.worker);
    }

    /**
     * Slot 1 is in degrees and converted to radians, so 180 becomes about 3.1416. Slot 2 is
     * rounded to an int, slots 3 and 4 are floats and slot 5 is a flag.
     */
    FadeFilter getFadeFilter() {
        float fade_start = asFloat(1);
        int fade_width = asInt(2);
        float fade_left = asFloat(3);
        float fade_right = asFloat(4);
        boolean fade_bottom = asBoolean(5);
        return new FadeFilter(
                (float) Math.toRadians(fade_start), fade_width,
                fade_left, fade_right, fade_bottom, doc.worker);
    }

    /**
     * Rotation (slot 2) and angle (slot 3) are converted from degrees to radians. Slots 7 and 8
     * are parsed as floats, which hold integers exactly only up to 16777216, while slot 9 is
     * parsed as an int.
     */
    FeedbackFilter getFeedbackFilter() {
        float radius = asFloat(1);
        float rotation = asFloat(2);
        float angle = asFloat(3);
        float distance = asFloat(4);
        float zoom = asFloat(5);
        float strength = asFloat(6);
        float colorTopLeft = asFloat(7);
        float colorTopRight = asFloat(8);
        int colorBottomRight = asInt(9);
        return new FeedbackFilter(
                radius,
                (float) Math.toRadians(rotation), (float) Math.toRadians(angle),
                distance, zoom, strength,
                colorTopLeft, colorTopRight, colorBottomRight, doc.worker);
    }

    /**
     * Maps the name to a newly built operation through exact, case-sensitive String.equals checks,
     * so "blur" or " Blur" matches nothing and gives null. Every test compares the whole string,
     * so the order of the branches does not change the result: "Invert" never reaches the
     * InvertAlpha branch, and "Erode" never reaches ErodeAlpha. Each call parses the slots again
     * and returns a new instance, and errors from a getter propagate as exceptions rather than as
     * null.
     */
    public  BufferedImageOp getFilter() {
    	BufferedImageOp op;
    	// Some names differ from the class they build: "Correct" selects BriConSatFilter and
    	// "Blur" selects BoxBlurFilter.
    	if (pFilterName.equals("Correct")) {
            op = getBriConSatFilter();
    	} else if (pFilterName.equals("Sharpen")) {
            op = getSharpenFilter();
    	} else if (pFilterName.equals("Grayscale")) {
            op = getGrayscaleFilter();
    	} else if (pFilterName.equals("Sepia")) {
    		op = getSepiaFilter();
    	} else if (pFilterName.equals("Blur")) {
            op = getBoxBlurFilter();
        } else if (pFilterName.equals("Bump")) {
            op = getBumpFilter();
        } else if (pFilterName.equals("Caustics")) {
    		op = getCausticsFilter();
    	} else if (pFilterName.equals("Block")) {
            op = getBlockFilter();
    	} else if (pFilterName.equals("BrushedMetal")) {
    		op = getBrushedMetalFilter();
        } else if (pFilterName.equals("Crystallize")) {
            op = getCrystallizeFilter();
    	} else if (pFilterName.equals("ChannelMix")) {
            op = getChannelMixFilter();
        } else if (pFilterName.equals("Check")) {
            op = getCheckFilter();
        } else if (pFilterName.equals("ChromaKey")) {
            op = getChromaKeyFilter();
        } else if (pFilterName.equals("Chrome")) {
            op = getChromeFilter();
        } else if (pFilterName.equals("ColorHalftone")) {
            op = getColorHalftoneFilter();
        } else if (pFilterName.equals("Contour")) {
            op = getContourFilter();
        } else if (pFilterName.equals("Diffuse")) {
            op = getDiffuseFilter();
        } else if (pFilterName.equals("Despeckle")) {
            // Filters without settings are built inline and read no slots, so their commands need
            // only the name.
            op = new DespeckleFilter(doc.worker);
        } else if (pFilterName.equals("Curl")) {
            op = getCurlFilter();
        } else if (pFilterName.equals("Diffusion")) {
            op = getDiffusionFilter();
        } else if (pFilterName.equals("Dilate")) {
            op = getDilateFilter();
        } else if (pFilterName.equals("Dissolve")) {
            op = getDissolveFilter();
        } else if (pFilterName.equals("DoG")) {
            op = getDoGFilter();
        } else if (pFilterName.equals("Emboss")) {
            op = getEmbossFilter();
        } else if (pFilterName.equals("ErodeAlpha")) {
            op = getErodeAlphaFilter();
        } else if (pFilterName.equals("Erode")) {
            op = getErodeFilter();
        } else if (pFilterName.equals("Exposure")) {
            op = getExposureFilter();
        } else if (pFilterName.equals("Fade")) {
            op = getFadeFilter();
        } else if (pFilterName.equals("FBM")) {
            op = getFBMFilter();
        } else if (pFilterName.equals("Feedback")) {
            op = getFeedbackFilter();
        } else if (pFilterName.equals("Flare")) {
            op = getFlareFilter();
        } else if (pFilterName.equals("FourColor")) {
            op = getFourColorFilter();
        } else if (pFilterName.equals("Gain")) {
            op = getGainFilter();
        } else if (pFilterName.equals("Gamma")) {
            op = getGammaFilter();
        } else if (pFilterName.equals("Gaussian")) {
            op = getGaussianFilter();
        } else if (pFilterName.equals("Glint")) {
            op = getGlintFilter();
        } else if (pFilterName.equals("Glow")) {
            op = getGlowFilter();
        } else if (pFilterName.equals("Gradient")) {
            op = getGradientFilter();
        } else if (pFilterName.equals("HighPass")) {
            op = getHighPassFilter();
        } else if (pFilterName.equals("HSBAdjust")) {
            op = getHSBAdjustFilter();
        } else if (pFilterName.equals("InvertAlpha")) {
            op = new InvertAlphaFilter(doc.worker);
        } else if (pFilterName.equals("Invert")) {
            op = new InvertFilter(doc.worker);
        } else if (pFilterName.equals("Kaleidoscope")) {
            op = getKaleidoscopeFilter();
        } else if (pFilterName.equals("Laplace")) {
            op = getLaplaceFilter();
        } else if (pFilterName.equals("Levels")) {
            op = getLevelsFilter();
        } else if (pFilterName.equals("Life")) {
            op = new LifeFilter(doc.worker);
        } else if (pFilterName.equals("Light")) {
            op = getLightFilter();
        } else if (pFilterName.equals("Lookup")) {
            op = getLookupFilter();
        } else if (pFilterName.equals("MapColors")) {
            op = getMapColorsFilter();
        } else if (pFilterName.equals("Marble")) {
            op = getMarbleFilter();
        } else if (pFilterName.equals("MarbleTex")) {
            op = getMarbleTexFilter();
        } else if (pFilterName.equals("Mask")) {
            op = getMaskFilter();
        } else if (pFilterName.equals("Maximum")) {
            op = new MaximumFilter(doc.worker);
        } else if (pFilterName.equals("Median")) {
            op = new MedianFilter(doc.worker);
        } else if (pFilterName.equals("Minimum")) {
            op = new MinimumFilter(doc.worker);
        } else if (pFilterName.equals("MotionBlur")) {
            op = getMotionBlurFilter();
        } else if (pFilterName.equals("Noise")) {
            op = getNoiseFilter();
        } else if (pFilterName.equals("Offset")) {
            op = getOffsetFilter();
        } else if (pFilterName.equals("Oil")) {
            op = getOilFilter();
        } else if (pFilterName.equals("Opacity")) {
            op = getOpacityFilter();
        } else if (pFilterName.equals("Outline")) {
            op = new OutlineFilter(doc.worker);
        } else if (pFilterName.equals("Perspective")) {
            op = getPerspectiveFilter();
        } else if (pFilterName.equals("Pinch")) {
            op = getPinchFilter();
        } else if (pFilterName.equals("Plasma")) {
            op = getPlasmaFilter();
        } else if (pFilterName.equals("Pointillize")) {
            op = getPointillizeFilter();
        } else if (pFilterName.equals("Polar")) {
            op = getPolarFilter();
        } else if (pFilterName.equals("Posterize")) {
            op = getPosterizeFilter();
        } else if (pFilterName.equals("Premultiply")) {
            op = new PremultiplyFilter(doc.worker);
        } else if (pFilterName.equals("Quantize")) {
            op = getQuantizeFilter();
        } else if (pFilterName.equals("Quilt")) {
            op = getQuiltFilter();
        } else if (pFilterName.equals("Rays")) {
            op = getRaysFilter();
        } else if (pFilterName.equals("ReduceNoise")) {
            op = new ReduceNoiseFilter(doc.worker);
        } else if (pFilterName.equals("Rescale")) {
            op = getRescaleFilter();
        } else if (pFilterName.equals("RGBAdjust")) {
            op = getRGBAdjustFilter();
        } else if (pFilterName.equals("Ripple")) {
            op = getRippleFilter();
        } else if (pFilterName.equals("Scratch")) {
            op = getScratchFilter();
        } else if (pFilterName.equals("Shadow")) {
            op = getShadowFilter();
        } else if (pFilterName.equals("Skeleton")) {
            op = new SkeletonFilter(doc.worker);
        } else if (pFilterName.equals("Unpremultiply")) {
            op = new UnpremultiplyFilter(doc.worker);
        } else if (pFilterName.equals("Wood")) {
            op = getWoodFilter();
        } else if (pFilterName.equals("Threshold")) {
            op = getThresholdFilter();
        } else if (pFilterName.equals("SmartBlur")) {
            op = getSmartBlurFilter();
        } else if (pFilterName.equals("Shatter")) {
            op = getShatterFilter();
        } else if (pFilterName.equals("Texture")) {
            op = getTextureFilter();
        } else if (pFilterName.equals("Smear")) {
            op = getSmearFilter();
        } else if (pFilterName.equals("Sphere")) {
            op = getSphereFilter();
        } else if (pFilterName.equals("Sparkle")) {
            op = getSparkleFilter();
        } else if (pFilterName.equals("Unsharp")) {
            op = getUnsharpFilter();
        } else if (pFilterName.equals("Twirl")) {
            op = getTwirlFilter();
        } else if (pFilterName.equals("Shine")) {
            op = getShineFilter();
        } else if (pFilterName.equals("Weave")) {
            op = getWeaveFilter();
        } else if (pFilterName.equals("Stamp")) {
            op = getStampFilter();
        } else if (pFilterName.equals("Water")) {
            op = getWaterFilter();
        } else if (pFilterName.equals("Swim")) {
            op = getSwimFilter();
        } else if (pFilterName.equals("TileImage")) {
            op = getTileImageFilter();
        } else if (pFilterName.equals("Tritone")) {
            op = getTritoneFilter();
        } else if (pFilterName.equals("Shear")) {
            op = getShearFilter();
        } else if (pFilterName.equals("Shape")) {
            op = getShapeFilter();
        } else {
        	// Unknown names fall through to null, which execute turns into an
        	// IllegalArgumentException that names the filter.
        	op = null;
        }
    	return op;
    }

    /**
     * The ray count in slot 1 is an int; slots 2 to 8 are floats passed in order.
     */
    FlareFilter getFlareFilter() {
        int rays = asInt(1);
        float radius = asFloat(2);
        float randomness = asFloat(3);
        float rayLimit = asFloat(4);
        float disk = asFloat(5);
        float suns = asFloat(6);
        float opacity = asFloat(7);
        float love = asFloat(8);
        return new FlareFilter(rays, radius, randomness,
                rayLimit, disk, suns, opacity, love, doc.worker);
    }

    /**
     * Four corner colours and a blending value, all ints from slots 1 to 5. Large colour values
     * must be written in signed form, as noted at getBrushedMetalFilter.
     */
    FourColorFilter getFourColorFilter() {
        int northwest = asInt(1);
        int northeast = asInt(2);
        int southeast = asInt(3);
        int southwest = asInt(4);
        int blending = asInt(5);
        return new FourColorFilter(northwest, northeast,
                southeast, southwest, blending, doc.worker);
    }

    /**
     * Bias and gain come from slots 1 and 2 as floats.
     */
    GainFilter getGainFilter() {
        float bias = asFloat(1);
        float gain = asFloat(2);
        return new GainFilter(bias, gain, doc.worker);
    }

    /**
     * Red, green and blue values come from slots 1 to 3 as floats.
     */
    GammaFilter getGammaFilter() {
        float red = asFloat(1);
        float green = asFloat(2);
        float blue = asFloat(3);
        return new GammaFilter(red, green, blue, doc.worker);
    }

    /**
     * The radius in slot 1 is read as a float.
     */
    GaussianFilter getGaussianFilter() {
        float radius = asFloat(1);
        return new GaussianFilter(radius, doc.worker);
    }

    /**
     * The source value in slot 3 is an int, the angle in slot 4 is passed without radian
     * conversion, and slot 5 is a flag.
     */
    GlintFilter getGlintFilter() {
        float wavelength = asFloat(1);
        float amount = asFloat(2);
        int source = asInt(3);
        float angle = asFloat(4);
        boolean passAlpha = asBoolean(5);
        return new GlintFilter(wavelength, amount, source, angle, passAlpha, doc.worker);
    }

    /**
     * The amount in slot 1 is read as a float.
     */
    GlowFilter getGlowFilter() {
        float amount = asFloat(1);
        return new GlowFilter(amount, doc.worker);
    }

    /**
     * The angle in slot 4 is read with asInt before the radian conversion, so fractional degrees
     * are rounded first: "30.4" becomes 30, then about 0.5236 radians. Slot 5 is a flag and slots
     * 7 and 8 are floats; the other slots are ints.
     */
    GradientFilter getGradientFilter() {
        int blend = asInt(1);
        int pass = asInt(2);
        int color1 = asInt(3);
        int angle = asInt(4);
        boolean alpha = asBoolean(5);
        int mixType = asInt(6);
        float input = asFloat(7);
        float multiplier = asFloat(8);
        int phase = asInt(9);
        return new GradientFilter(
                blend, pass, color1, (float) Math.toRadians(angle), alpha,
                mixType, input, multiplier, phase, doc.worker);
    }

    /**
     * Slot 1 is the grayType value, read as an int.
     */
    GrayscaleFilter getGrayscaleFilter() {
        int grayType = asInt(1);
        return new GrayscaleFilter(grayType, doc.worker);
    }

    /**
     * Values h, s and b come from slots 1 to 3 as floats.
     */
    HSBAdjustFilter getHSBAdjustFilter() {
        float h = asFloat(1);
        float s = asFloat(2);
        float b = asFloat(3);
        return new HSBAdjustFilter(h, s, b, doc.worker);
    }

    /**
     * The radius in slot 1 is read as a float.
     */
    HighPassFilter getHighPassFilter() {
        float radius = asFloat(1);
        return new HighPassFilter(radius, doc.worker);
    }

    /**
     * Both angles (slots 2 and 3) are converted from degrees to radians. The centre coordinates
     * and the radius are passed as read, and sides is rounded to an int.
     */
    KaleidoscopeFilter getKaleidoscopeFilter() {
        int sides = asInt(1);
        float angle = asFloat(2);
        float angle2 = asFloat(3);
        float centreX = asFloat(4);
        float centreY = asFloat(5);
        float radius = asFloat(6);
        return new KaleidoscopeFilter(sides, (float) Math.toRadians(angle),
                (float) Math.toRadians(angle2), centreX, centreY, radius, doc.worker);
    }

    /**
     * The amount in slot 1 is a float and the color flag in slot 2 follows asBoolean.
     */
    LaplaceFilter getLaplaceFilter() {
        float amount = asFloat(1);
        boolean color = asBoolean(2);
        return new LaplaceFilter(amount, color, doc.worker);
    }

    /**
     * Slots are read as high level, low level, high output and low output, and passed in that same
     * order.
     */
    LevelsFilter getLevelsFilter() {
        float highLevel = asFloat(1);
        float lowLevel = asFloat(2);
        float highOutput = asFloat(3);
        float lowOutput = asFloat(4);
        return new LevelsFilter(highLevel, lowLevel, highOutput, lowOutput, doc.worker);
    }

    /**
     * Position and radius are floats, while height, colour, function id and colour model are ints;
     * the slot order matches the constructor order.
     */
    LightFilter getLightFilter() {
        float x_position = asFloat(1);
        float y_position = asFloat(2);
        int height = asInt(3);
        float radius = asFloat(4);
        int color_ = asInt(5);
        int functionID = asInt(6);
        int colorModel = asInt(7);
        return new LightFilter(x_position, y_position,
                height, radius, color_, functionID,
                colorModel, doc.worker);
    }

    /**
     * Slot 1 is the width, slots 2 to 7 fill the six-entry colour cycle in order, and slot 8 is
     * the function. The constructor takes the function before the array, so here the slot order
     * and the argument order differ. A new array is built on every call.
     */
    LookupFilter getLookupFilter() {
        int width = asInt(1);
        int[] color_cycle = new int[6];
        color_cycle[0] = asInt(2);
        color_cycle[1] = asInt(3);
        color_cycle[2] = asInt(4);
        color_cycle[3] = asInt(5);
        color_cycle[4] = asInt(6);
        color_cycle[5] = asInt(7);
        int function = asInt(8);
        return new LookupFilter(width, function, color_cycle,
                doc.worker);
    }

    /**
     * Source and target are ints from slots 1 and 2.
     */
    MapColorsFilter getMapColorsFilter() {
        int source = asInt(1);
        int target = asInt(2);
        return new MapColorsFilter(source, target, doc.worker);
    }

    /**
     * Four floats from slots 1 to 4, passed in slot order.
     */
    MarbleFilter getMarbleFilter() {
        float frequency = asFloat(1);
        float exponent = asFloat(2);
        float number_waves = asFloat(3);
        float turbulence = asFloat(4);
        return new MarbleFilter(frequency, exponent,
                number_waves, turbulence, doc.worker);
    }

    /**
     * The angle in slot 1 is passed as read, while the stretch in slot 3 is rounded to an int and
     * then converted from degrees to radians: "60" becomes about 1.0472.
     */
    MarbleTexFilter getMarbleTexFilter() {
        float angle = asFloat(1);
        float scale = asFloat(2);
        int stretch = asInt(3);
        float amount = asFloat(4);
        float turbulence = asFloat(5);
        return new MarbleTexFilter(angle, scale, (float) Math.toRadians(stretch),
                amount, turbulence, doc.worker);
    }

    /**
     * The smoothness in slot 1 is read as an int.
     */
    MaskFilter getMaskFilter() {
        int smoothness = asInt(1);
        return new MaskFilter(smoothness, doc.worker);
    }

    /**
     * Only the angle in slot 2 is converted to radians; slots 5 and 6 are asBoolean flags.
     */
    MotionBlurFilter getMotionBlurFilter() {
        float radius = asFloat(1);
        float angle = asFloat(2);
        float softness = asFloat(3);
        float distance = asFloat(4);
        boolean rotate_ = asBoolean(5);
        boolean zoom = asBoolean(6);
        return new MotionBlurFilter(radius,
                (float) Math.toRadians(angle), softness,
                distance, rotate_, zoom, doc.worker);
    }

    /**
     * Amount and distribution are ints, monochrome is a flag and density is a float.
     */
    NoiseFilter getNoiseFilter() {
        int amount = asInt(1);
        int distribution = asInt(2);
        boolean monochrome = asBoolean(3);
        float density = asFloat(4);
        return new NoiseFilter(amount, distribution,
                monochrome, density, doc.worker);
    }

    /**
     * The offsets are floats and the wrap flag in slot 3 follows asBoolean.
     */
    OffsetFilter getOffsetFilter() {
        float xOffset = asFloat(1);
        float yOffset = asFloat(2);
        boolean wrap = asBoolean(3);
        return new OffsetFilter(xOffset, yOffset, wrap, doc.worker);
    }

    /**
     * Coarseness and lighting are ints from slots 1 and 2.
     */
    OilFilter getOilFilter() {
        int coarseness = asInt(1);
        int lighting = asInt(2);
        return new OilFilter(coarseness, lighting, doc.worker);
    }

    /**
     * Opacity and softness are both ints, so "50.5" is rounded to 51.
     */
    OpacityFilter getOpacityFilter() {
        int opacity = asInt(1);
        int softness = asInt(2);
        return new OpacityFilter(opacity, softness, doc.worker);
    }

    /**
     * Eight floats in slot order; the angle in slot 8 is passed without radian conversion.
     */
    PerspectiveFilter getPerspectiveFilter() {
        float height = asFloat(1);
        float leftSkew = asFloat(2);
        float rightSkew = asFloat(3);
        float offsetX1 = asFloat(4);
        float offsetX2 = asFloat(5);
        float offsetY1 = asFloat(6);
        float offsetY2 = asFloat(7);
        float angle = asFloat(8);
        return new PerspectiveFilter(
                height, leftSkew, rightSkew, offsetX1,
                offsetX2, offsetY1, offsetY2,
                angle, doc.worker);
    }

    /**
     * The angle in slot 1 is converted to radians; the centre, radius and amount pass through
     * unchanged.
     */
    PinchFilter getPinchFilter() {
        float angle = asFloat(1);
        float centreX = asFloat(2);
        float centreY = asFloat(3);
        float radius = asFloat(4);
        float amount = asFloat(5);
        return new PinchFilter((float) Math.toRadians(angle), centreX, centreY, radius, amount, doc.worker);
    }

    /**
     * Slots 3 and 4 are flags, and slots 5 and 6 are colours read as ints.
     */
    PlasmaFilter getPlasmaFilter() {
        float turbulence = asFloat(1);
        float g_scale = asFloat(2);
        boolean seamless = asBoolean(3);
        boolean no_zero = asBoolean(4);
        int color1_ = asInt(5);
        int color2_ = asInt(6);
        return new PlasmaFilter(
                turbulence, g_scale, seamless, no_zero, color1_, color2_, doc.worker);
    }

    /**
     * Slot 4 (grid) is an int and slot 3 is a flag; the other three slots are floats.
     */
    PointillizeFilter getPointillizeFilter() {
        float randomness = asFloat(1);
        float scale = asFloat(2);
        boolean fuzzy = asBoolean(3);
        int grid = asInt(4);
        float edge_strength = asFloat(5);
        return new PointillizeFilter(randomness, scale, fuzzy, grid,
                edge_strength, doc.worker);
    }

    /**
     * The mapping in slot 1 is read as an int.
     */
    PolarFilter getPolarFilter() {
        int mapping = asInt(1);
        return new PolarFilter(mapping, doc.worker);
    }

    /**
     * The level count in slot 1 is rounded to an int.
     */
    PosterizeFilter getPosterizeFilter() {
        int levels = asInt(1);
        return new PosterizeFilter(levels, doc.worker);
    }

    /**
     * A colour count as an int, then two asBoolean flags.
     */
    QuantizeFilter getQuantizeFilter() {
        int colors_ = asInt(1);
        boolean dither_ = asBoolean(2);
        boolean serpentine = asBoolean(3);
        return new QuantizeFilter(colors_, dither_,
                serpentine, doc.worker);
    }

    /**
     * Reads seven slots. Block size, lighting and light angle are ints, and neither the rotations
     * nor the light angle go through radian conversion.
     */
    QuiltFilter getQuiltFilter() {
        int blockSize = asInt(1);
        float squareness = asFloat(2);
        float diffLevel = asFloat(3);
        float xRotation = asFloat(4);
        float yRotation = asFloat(5);
        int lighting = asInt(6);
        int lightAngle = asInt(7);
        return new QuiltFilter(
                blockSize, squareness, diffLevel,
                xRotation, yRotation, lighting,
                lightAngle, doc.worker);
    }

    /**
     * The r, g and b values come from slots 1 to 3 as floats.
     */
    RGBAdjustFilter getRGBAdjustFilter() {
        float r = asFloat(1);
        float g = asFloat(2);
        float b = asFloat(3);
        return new RGBAdjustFilter(r, g, b, doc.worker);
    }

    /**
     * Three floats from slots 1 to 3, then an asBoolean flag in slot 4.
     */
    RaysFilter getRaysFilter() {
        float opacity = asFloat(1);
        float threshold = asFloat(2);
        float strength = asFloat(3);
        boolean invert = asBoolean(4);
        return new RaysFilter(opacity, threshold, strength, invert, doc.worker);
    }

    /**
     * The scale in slot 1 is read as a float.
     */
    RescaleFilter getRescaleFilter() {
        float scale = asFloat(1);
        return new RescaleFilter(scale, doc.worker);
    }

    /**
     * A wave type read as an int first, then four floats.
     */
    RippleFilter getRippleFilter() {
        int waveType = asInt(1);
        float xAmplitude = asFloat(2);
        float yAmplitude = asFloat(3);
        float xWavelength = asFloat(4);
        float yWavelength = asFloat(5);
        return new RippleFilter(waveType, xAmplitude, yAmplitude, xWavelength,
                yWavelength, doc.worker);
    }

    /**
     * Only the angle in slot 1 is converted to radians; the light angle in slot 8 is rounded to an
     * int and passed as read.
     */
    ScratchFilter getScratchFilter() {
        float angle = asFloat(1);
        float density = asFloat(2);
        int length_ = asInt(3);
        float bend = asFloat(4);
        int dry_brush = asInt(5);
        int monochrome = asInt(6);
        float sharpness = asFloat(7);
        int lightAngle = asInt(8);
        return new ScratchFilter((float) Math.toRadians(angle), density, length_,
                bend, dry_brush, monochrome, sharpness, lightAngle, doc.worker);
    }

    /**
     * The depth in slot 1 is read as an int.
     */
    SepiaFilter getSepiaFilter() {
    	int depth = asInt(1);
    	return new SepiaFilter(depth, doc.worker);
    }

    /**
     * The angle in slot 1 is passed without radian conversion, slot 5 is an int colour, and slots
     * 6 and 7 are flags.
     */
    ShadowFilter getShadowFilter() {
        float angle = asFloat(1);
        float distance = asFloat(2);
        float radius = asFloat(3);
        float opacity = asFloat(4);
        int bgColor = asInt(5);
        boolean shadowOnly = asBoolean(6);
        boolean addMargins = asBoolean(7);
        return new ShadowFilter(
                angle, distance, radius, opacity, bgColor,
                shadowOnly, addMargins, doc.worker);
    }

    /**
     * The shape value in slot 3 is an int, slots 2, 4 and 5 are flags and slot 1 is a float.
     */
    ShapeFilter getShapeFilter() {
        float randomness = asFloat(1);
        boolean using_alpha = asBoolean(2);
        int shape = asInt(3);
        boolean ellipse = asBoolean(4);
        boolean star = asBoolean(5);
        return new ShapeFilter(randomness, using_alpha,
                shape, ellipse, star, doc.worker);
    }

    /**
     * The amount in slot 1 is read as a float.
     */
    SharpenFilter getSharpenFilter() {
    	float amount = asFloat(1);
    	return new SharpenFilter(amount, doc.worker);
    }

    /**
     * Iterations in slot 6 is read as a float and not rounded; seed and tunnel_mode are ints.
     */
    ShatterFilter getShatterFilter() {
        float tileSpacingX = asFloat(1);
        float tileSpacingY = asFloat(2);
        float offsetX = asFloat(3);
        float offsetY = asFloat(4);
        float amount = asFloat(5);
        float iterations = asFloat(6);
        int seed = asInt(7);
        int tunnel_mode = asInt(8);
        return new ShatterFilter(
                tileSpacingX, tileSpacingY, offsetX, offsetY,
                amount, iterations, seed, tunnel_mode, doc.worker);
    }

    /**
     * Both angles are rounded to whole degrees by asInt and then converted: 45 becomes about
     * 0.7854 radians, and "10.5" becomes 11 before conversion.
     */
    ShearFilter getShearFilter() {
        int x_angle = asInt(1);
        int y_angle = asInt(2);
        return new ShearFilter(
                (float) Math.toRadians(x_angle),
                (float) Math.toRadians(y_angle), doc.worker);
    }

    /**
     * Edge colour and source are ints, slot 6 is a flag, and the remaining slots are floats.
     */
    ShineFilter getShineFilter() {
        int edgeColor = asInt(1);
        float edgeWidth = asFloat(2);
        float bloom = asFloat(3);
        float brightness = asFloat(4);
        int source = asInt(5);
        boolean include_image = asBoolean(6);
        float shineSize = asFloat(7);
        return new ShineFilter(edgeColor, edgeWidth, bloom,
                brightness, source, include_image, shineSize, doc.worker);
    }

    /**
     * Reads only two slots; the threshold in slot 2 fills both the second and the third
     * constructor argument, so this command cannot set them apart.
     */
    SmartBlurFilter getSmartBlurFilter() {
        int hRadius = asInt(1);
        int threshold = asInt(2);
        return new SmartBlurFilter(hRadius, threshold, threshold, doc.worker);
    }

    /**
     * The angle in slot 3 is passed as read, while the scatter value in slot 4 is rounded to an
     * int and then converted from degrees to radians.
     */
    SmearFilter getSmearFilter() {
        int density = asInt(1);
        int mix = asInt(2);
        float angle = asFloat(3);
        int scatter = asInt(4);
        float distance = asFloat(5);
        boolean shade = asBoolean(6);
        return new SmearFilter(density, mix, angle,
                (float) Math.toRadians(scatter), distance, shade, doc.worker);
    }

    /**
     * Rays, radius, amount and colour are ints from slots 1 to 4; slots 5 to 7 are floats.
     */
    SparkleFilter getSparkleFilter() {
        int rays = asInt(1);
        int radius = asInt(2);
        int amount = asInt(3);
        int color_ = asInt(4);
        float randomness = asFloat(5);
        float brightness = asFloat(6);
        float opacity = asFloat(7);
        return new SparkleFilter(rays, radius, amount, color_,
                randomness, brightness, opacity, doc.worker);
    }

    /**
     * Four floats from slots 1 to 4, passed in slot order.
     */
    SphereFilter getSphereFilter() {
        float refractionIndex = asFloat(1);
        float phaseShift = asFloat(2);
        float opacity = asFloat(3);
        float softness = asFloat(4);
        return new SphereFilter(refractionIndex, phaseShift, opacity, softness, doc.worker);
    }

    /**
     * The light angle in slot 1 is passed as read; colour and origTransparency are ints.
     */
    StampFilter getStampFilter() {
        float lightAngle = asFloat(1);
        float shade = asFloat(2);
        float threshold = asFloat(3);
        int color_ = asInt(4);
        int origTransparency = asInt(5);
        return new StampFilter(lightAngle, shade, threshold, color_, origTransparency, doc.worker);
    }

    /**
     * The stretch in slot 4 is rounded and converted from degrees to radians, whereas the angle in
     * slot 5 is passed as read.
     */
    SwimFilter getSwimFilter() {
        float amount = asFloat(1);
        float turbulence = asFloat(2);
        float scale = asFloat(3);
        int stretch = asInt(4);
        float angle = asFloat(5);
        float time = asFloat(6);
        return new SwimFilter(
                amount, turbulence, scale,
                (float) Math.toRadians(stretch), angle,
                time, doc.worker);
    }

    /**
     * The angle in slot 5 is converted to radians; type, threshold and colour are ints and the
     * rest are floats.
     */
    TextureFilter getTextureFilter() {
        float amount = asFloat(1);
        int type = asInt(2);
        float scale = asFloat(3);
        float stretch = asFloat(4);
        float angle = asFloat(5);
        float turbulence = asFloat(6);
        int threshold = asInt(7);
        int color_ = asInt(8);
        return new TextureFilter(
                amount, type, scale, stretch,
                (float) Math.toRadians(angle),
                turbulence, threshold, color_, doc.worker);
    }

    /**
     * The intensity is a float and the two colours are ints from slots 2 and 3.
     */
    ThresholdFilter getThresholdFilter() {
        float intensity = asFloat(1);
        int color1_ = asInt(2);
        int color2_ = asInt(3);
        return new ThresholdFilter(intensity, color1_, color2_, doc.worker);
    }

    /**
     * Image source and placement are ints from slots 1 and 2.
     */
    TileImageFilter getTileImageFilter() {
        int imageSource = asInt(1);
        int placement = asInt(2);
        return new TileImageFilter(imageSource, placement, doc.worker);
    }

    /**
     * Three colours from slots 1 to 3, read as ints.
     */
    TritoneFilter getTritoneFilter() {
        int highlights = asInt(1);
        int midtones = asInt(2);
        int shadows = asInt(3);
        return new TritoneFilter(highlights, midtones, shadows, doc.worker);
    }

    /**
     * The angle is rounded to an int before conversion: "45.5" becomes 46 degrees, about 0.8029
     * radians.
     */
    TwirlFilter getTwirlFilter() {
        int angle = asInt(1);
        float centreX = asFloat(2);
        float centreY = asFloat(3);
        float radius = asFloat(4);
        return new TwirlFilter((float) Math.toRadians(angle), centreX, centreY, radius, doc.worker);
    }

    /**
     * The amount is rounded to an int and the radius is a float.
     */
    UnsharpFilter getUnsharpFilter() {
        int amount = asInt(1);
        float radius = asFloat(2);
        return new UnsharpFilter(amount, radius, doc.worker);
    }

    /**
     * Six floats in slot order.
     */
    WaterFilter getWaterFilter() {
        float xAmplitude = asFloat(1);
        float yAmplitude = asFloat(2);
        float xWavelength = asFloat(3);
        float yWavelength = asFloat(4);
        float xRandomness = asFloat(5);
        float yRandomness = asFloat(6);
        return new WaterFilter(
                xAmplitude, yAmplitude,
                xWavelength, yWavelength,
                xRandomness, yRandomness,
                doc.worker);
    }

    /**
     * Four floats, three asBoolean flags, then two ints, so params needs at least ten entries.
     */
    WeaveFilter getWeaveFilter() {
        float xAmplitude = asFloat(1);
        float yAmplitude = asFloat(2);
        float xWavelength = asFloat(3);
        float yWavelength = asFloat(4);
        boolean optimizeCurves = asBoolean(5);
        boolean wrap = asBoolean(6);
        boolean antialias = asBoolean(7);
        int mixType = asInt(8);
        int coloration = asInt(9);
        return new WeaveFilter(
                xAmplitude, yAmplitude,
                xWavelength, yWavelength,
                optimizeCurves, wrap, antialias,
                mixType, coloration, doc.worker);
    }

    /**
     * The angle in slot 4 goes through asInt and is then stored as a float, so fractional degrees
     * are rounded before conversion: "12.5" becomes 13.0, about 0.2269 radians. Monochrome, dither
     * and colour in slots 7 to 9 are ints.
     */
    WoodFilter getWoodFilter() {
        float rings = asFloat(1);
        float softness = asFloat(2);
        float dryBrush = asFloat(3);
        float angle = asInt(4);
        float stretch = asFloat(5);
        float turbulence = asFloat(6);
        int monochrome = asInt(7);
        int dither = asInt(8);
        int color_ = asInt(9);
        return new WoodFilter(
                rings, softness, dryBrush,
                (float) Math.toRadians(angle),
                stretch, turbulence, monochrome,
                dither, color_, doc.worker);
    }
    
}
