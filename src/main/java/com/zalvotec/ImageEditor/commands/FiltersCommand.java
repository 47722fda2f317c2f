/*
 * Builds one image filter from a text name plus positional parameters, then runs it over each
 * layer the command holds. execute first requires params[0] to be a String, then walks an if/else
 * chain of names. Each matching branch parses its own values from params[1] onward and constructs
 * exactly one BufferedImageOp. An unrecognised name throws before any layer is touched. The single
 * filter object is then applied to every entry of the inherited layers collection, writing either
 * into each layer's buffer or into its bitmap, as chosen by the useBuffer flag.
 */
package com.zalvotec.ImageEditor.commands;

import com.zalvotec.BitmapEditor.filters.image.BlockFilter;
import com.zalvotec.BitmapEditor.filters.image.BoxBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.BrushedMetalFilter;
import com.zalvotec.BitmapEditor.filters.image.CausticsFilter;
import com.zalvotec.BitmapEditor.filters.image.ChannelMixFilter;
import com.zalvotec.BitmapEditor.filters.image.ChromaKeyFilter;
import com.zalvotec.BitmapEditor.filters.image.ContourFilter;
import com.zalvotec.BitmapEditor.filters.image.CrystallizeFilter;
import com.zalvotec.BitmapEditor.filters.image.CurlFilter;
import com.zalvotec.BitmapEditor.filters.image.DespeckleFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffuseFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffusionFilter;
import com.zalvotec.BitmapEditor.filters.image.DilateFilter;
import com.zalvotec.BitmapEditor.filters.image.DissolveFilter;
import com.zalvotec.BitmapEditor.filters.image.DoGFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeFilter;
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
import com.zalvotec.BitmapEditor.filters.image.HSBAdjustFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertFilter;
import com.zalvotec.BitmapEditor.filters.image.KaleidoscopeFilter;
import com.zalvotec.BitmapEditor.filters.image.LaplaceFilter;
import com.zalvotec.BitmapEditor.filters.image.LevelsFilter;
import com.zalvotec.BitmapEditor.filters.image.LifeFilter;
import com.zalvotec.BitmapEditor.filters.image.MapColorsFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleTexFilter;
import com.zalvotec.BitmapEditor.filters.image.MaskFilter;
import com.zalvotec.BitmapEditor.filters.image.MaximumFilter;
import com.zalvotec.BitmapEditor.filters.image.MedianFilter;
import com.zalvotec.BitmapEditor.filters.image.MinimumFilter;
import com.zalvotec.BitmapEditor.filters.image.MotionBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.NoiseFilter;
import com.zalvotec.BitmapEditor.filters.image.OilFilter;
import com.zalvotec.BitmapEditor.filters.image.OutlineFilter;
import com.zalvotec.BitmapEditor.filters.image.PinchFilter;
import com.zalvotec.BitmapEditor.filters.image.PlasmaFilter;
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
import com.zalvotec.BitmapEditor.filters.image.ShadowFilter;
import com.zalvotec.BitmapEditor.filters.image.ShapeFilter;
import com.zalvotec.BitmapEditor.filters.image.ShatterFilter;
import com.zalvotec.BitmapEditor.filters.image.SkeletonFilter;
import com.zalvotec.BitmapEditor.filters.image.SmartBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.SmearFilter;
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
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.filters.image.BumpFilter;
import com.zalvotec.ImageEditor.filters.image.CellularFilter;
import com.zalvotec.ImageEditor.filters.image.CheckFilter;
import com.zalvotec.ImageEditor.filters.image.ChromeFilter;
import com.zalvotec.ImageEditor.filters.image.ColorHalftoneFilter;
import com.zalvotec.ImageEditor.filters.image.EmbossFilter;
import com.zalvotec.ImageEditor.filters.image.ExposureFilter;
import com.zalvotec.ImageEditor.filters.image.GrayscaleFilter;
import com.zalvotec.ImageEditor.filters.image.HighPassFilter;
import com.zalvotec.ImageEditor.filters.image.LightFilter;
import com.zalvotec.ImageEditor.filters.image.OffsetFilter;
import com.zalvotec.ImageEditor.filters.image.OpacityFilter;
import com.zalvotec.ImageEditor.filters.image.PerspectiveFilter;
import com.zalvotec.ImageEditor.filters.image.PointillizeFilter;
import com.zalvotec.ImageEditor.filters.image.SepiaFilter;
import com.zalvotec.ImageEditor.filters.image.SharpenFilter;
import com.zalvotec.ImageEditor.filters.image.ShearFilter;
import com.zalvotec.ImageEditor.filters.image.ShineFilter;
import com.zalvotec.ImageEditor.filters.image.SolarizeFilter;
import com.zalvotec.ImageEditor.filters.image.SparkleFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Command whose constructor only forwards its arguments to the superclass. All filter selection,
 * parameter parsing and pixel work happens in execute, which builds a new filter on every call and
 * keeps no state between calls.
 */
public class FiltersCommand extends Command {
	final String TAG = "ColorsCommand";

	/**
	 * Passes every argument unchanged to Command. The varargs params given here are separate from
	 * the params array that execute receives, and execute reads only its own array.
	 */
	public FiltersCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie,target,applyToAllCanvas,name,params);
	}

    /**
     * Values after the name may be Strings or any object whose toString parses. Most branches read
     * them through String.valueOf before parsing, so a Float or Integer works as well as its text.
     * Integer settings are parsed as float and rounded, so "3.6" becomes 4 and "2" stays 2. A
     * boolean is true only for "true" in any letter case, so "1" or "yes" give false. A missing
     * index raises ArrayIndexOutOfBoundsException and bad numeric text raises
     * NumberFormatException. Both happen before any layer changes.
     */
    @Override
    public void execute(boolean useBuffer, Object... params) throws IOException {
    	D.i("execute()");

        // The name must be present and be a String. For example, an Integer name produces the
        // message "String expected but was class java.lang.Integer", because String.valueOf on a
        // Class prefixes "class ". Reading params[0] from an empty array throws
        // ArrayIndexOutOfBoundsException instead.
        if( !(params[0] instanceof String) ) {
            throw new IllegalArgumentException("String expected but was " + String.valueOf(params[0].getClass()));
        }

        // Every recognised branch below assigns cf exactly once, and the final else throws. So
        // once the chain finishes, cf is non-null for the layer loop.
        BufferedImageOp cf = null;
        // The comparisons below use equals, so matching is exact and case-sensitive. For example,
        // "blur" falls through to the final else and throws, while "Blur" picks the box blur
        // branch. The first matching branch wins.
        String filterName = (String) params[0];
        D.w("filterName="+filterName);

        // Filters built from the name alone ignore any values after params[0]. Their extra entries
        // are never read, so callers may pass any number of them.
        if( filterName.equals("Sharpen") ) {
            cf = new SharpenFilter(ie.ie);
        } else if( filterName.equals("Grayscale") ) {
            cf = new GrayscaleFilter(ie.ie);
        } else if( filterName.equals("Sepia") ) {
            cf = new SepiaFilter(ie.ie);
        } else if( filterName.equals("Blur") ) {
            // The two radii use a (String) cast. A Float or Integer in these slots therefore
            // raises ClassCastException, while params[3] and params[4] also accept non-String
            // objects through String.valueOf.
            Float hRadius = Float.parseFloat((String)params[1]);
            Float vRadius = Float.parseFloat((String)params[2]);
            // Iterations are rounded half up by Math.round. For example, "2.5" becomes 3, "2.49"
            // becomes 2 and "-0.5" becomes 0.
            final int iterations = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            // Only the text "true", in any letter case, enables premultiplication. Any other
            // value, including a null element, which String.valueOf turns into "null", leaves it
            // false.
            final boolean premultiplyAlpha = Boolean.parseBoolean(String.valueOf(params[4]));
            cf = new BoxBlurFilter(hRadius, vRadius, iterations, premultiplyAlpha, ie.ie);
        } else if( filterName.equals("Bump") ) {
            cf = new BumpFilter(ie.ie);
        } else if( filterName.equals("Caustics") ) {
            // Most Caustics values are cast to String before parsing, so these slots need real
            // String objects. The brightness and samples slots go through String.valueOf and also
            // accept numbers.
            final float scale = Float.parseFloat((String)params[1]);
            final float angle = Float.parseFloat((String)params[2]);
            // Brightness is rounded to an int. For example, "0.6" becomes 1.
            final int brightness = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float amount = Float.parseFloat((String)params[4]);
            final float turbulence = Float.parseFloat((String)params[5]);
            final float dispersion = Float.parseFloat((String)params[6]);
            final float time = Float.parseFloat((String)params[7]);
            final int samples = (int)Math.round(Float.parseFloat(String.valueOf(params[8])));
            // the background colour parameter is parsed but a fixed colour is used
            Math.round(Float.parseFloat(String.valueOf(params[9])));
            final int bgColor = -8806401;
            cf = new CausticsFilter(scale, angle, brightness, amount, turbulence, dispersion, time, samples, bgColor, ie.ie);
        } else if( filterName.equals("Block") ) {
            // Block size arrives as text and is rounded. For example, "7.49" becomes 7 and "7.5"
            // becomes 8.
            int blockSize = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new BlockFilter(blockSize, ie.ie);
        } else if( filterName.equals("BrushedMetal") ) {
            // The colour is read as a number, parsed as float and rounded to int, then handed on
            // as an int colour value. The radius in params[2] gets the same rounding.
            final int color = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int radius = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final float amount = Float.parseFloat(String.valueOf(params[3]));
            // Monochrome is true only for "true", in any letter case. The amount before it and the
            // shine after it stay fractional floats.
            final boolean monochrome = Boolean.parseBoolean(String.valueOf(params[4]));
            final float shine = Float.parseFloat(String.valueOf(params[5]));
            cf = new BrushedMetalFilter(color, radius, amount, monochrome, shine, ie.ie);
        } else if( filterName.equals("Cellular") ) {
            // Cellular takes nine positional values in the fixed order scale, stretch, angle,
            // angleCoefficient, gradientCoefficient, randomness, gridType, distancePower and
            // turbulence. Its angle is passed exactly as parsed, with no degree-to-radian
            // conversion.
            final float scale = Float.parseFloat(String.valueOf(params[1]));
            final float stretch = Float.parseFloat(String.valueOf(params[2]));
            final float angle = Float.parseFloat(String.valueOf(params[3]));
            final float angleCoefficient = Float.parseFloat(String.valueOf(params[4]));
            final float gradientCoefficient = Float.parseFloat(String.valueOf(params[5]));
            final float randomness = Float.parseFloat(String.valueOf(params[6]));
            // Grid type is an integer selector rounded from the parsed float. For example, "1.0"
            // becomes 1 and "2.6" becomes 3.
            final int gridType = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            final float distancePower = Float.parseFloat(String.valueOf(params[8]));
            final float turbulence = Float.parseFloat(String.valueOf(params[9]));
            cf = new CellularFilter(scale,stretch,angle,angleCoefficient,gradientCoefficient,randomness,gridType,distancePower,turbulence, ie.ie);
        } else if( filterName.equals("Crystallize") ) {
            // Edge thickness stays a float. The edge colour in params[3] is rounded to an int.
            final float edgeThickness = Float.parseFloat(String.valueOf(params[1]));
            final boolean fadeEdges = Boolean.parseBoolean(String.valueOf(params[2]));
            final int edgeColor = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new CrystallizeFilter(edgeThickness, fadeEdges, edgeColor, ie.ie);
        } else if( filterName.equals("ChannelMix") ) {
            // All six ChannelMix values are rounded to ints in the same way. Fractional input such
            // as "127.5" becomes 128.
            final int blueGreen = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int redBlue = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int greenRed = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final int intoR = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final int intoG = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final int intoB = (int)Math.round(Float.parseFloat(String.valueOf(params[6])));
            cf = new ChannelMixFilter(blueGreen, redBlue, greenRed, intoR, intoG, intoB, ie.ie);
        } else if( filterName.equals("Check") ) {
            // Check reads two colours, two integer scales and an integer fuzziness, all rounded.
            // Only the angle in params[6] stays a float, and it is passed without conversion.
            final int foreground = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int background = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int xScale = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final int yScale = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final int fuzziness = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final float angle = Float.parseFloat(String.valueOf(params[6]));
            cf = new CheckFilter(foreground,background,xScale,yScale,fuzziness,angle, ie.ie);
        } else if( filterName.equals("ChromaKey") ) {
            // The three tolerances keep their fractional parts. Only the key colour in params[4]
            // is rounded to an int.
            final float hTolerance = Float.parseFloat(String.valueOf(params[1]));
            final float sTolerance = Float.parseFloat(String.valueOf(params[2]));
            final float bTolerance = Float.parseFloat(String.valueOf(params[3]));
            final int color = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            cf = new ChromaKeyFilter(hTolerance, sTolerance, bTolerance, color, ie.ie);
        } else if( filterName.equals("Chrome") ) {
            // Chrome takes its two floats positionally: amount first, exposure second.
            final float amount = Float.parseFloat(String.valueOf(params[1]));
            final float exposure = Float.parseFloat(String.valueOf(params[2]));
            cf = new ChromeFilter(amount, exposure, ie.ie);
        } else if( filterName.equals("ColorHalftone") ) {
            // The dot radius and the three screen angles are passed as parsed. No degree-to-radian
            // conversion happens in this branch.
            final float dotRadius = Float.parseFloat(String.valueOf(params[1]));
            final float cyanScreenAngle = Float.parseFloat(String.valueOf(params[2]));
            final float magentaScreenAngle = Float.parseFloat(String.valueOf(params[3]));
            final float yellowScreenAngle = Float.parseFloat(String.valueOf(params[4]));
            cf = new ColorHalftoneFilter(dotRadius, cyanScreenAngle, magentaScreenAngle, yellowScreenAngle, ie.ie);
        } else if( filterName.equals("Contour") ) {
            // Levels is parsed as a float here, unlike the integer level counts in the Diffusion
            // and Oil branches. Only the contour colour in params[4] is rounded.
            final float levels = Float.parseFloat(String.valueOf(params[1]));
            final float scale = Float.parseFloat(String.valueOf(params[2]));
            final float offset = Float.parseFloat(String.valueOf(params[3]));
            final int contourColor = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            cf = new ContourFilter(levels, scale, offset, contourColor, ie.ie);
        } else if( filterName.equals("Curl") ) {
            final float transition = Float.parseFloat(String.valueOf(params[1]));
            final float angle = Float.parseFloat(String.valueOf(params[2]));
            final float radius = Float.parseFloat(String.valueOf(params[3]));
            // The angle is entered in degrees and converted here. For example, 90 becomes about
            // 1.5708f and 180 becomes about 3.1416f.
            cf = new CurlFilter(transition, (float)Math.toRadians(angle), radius, ie.ie);
        } else if( filterName.equals("Diffuse") ) {
            final float scale = Float.parseFloat(String.valueOf(params[1]));
            // A single float scale is the only value read for Diffuse.
            cf = new DiffuseFilter(scale, ie.ie);
        } else if( filterName.equals("Despeckle") ) {
            cf = new DespeckleFilter(ie.ie);
        } else if( filterName.equals("Curl") ) {
            final float transition = Float.parseFloat(String.valueOf(params[1]));
            final float angle = Float.parseFloat(String.valueOf(params[2]));
            final float radius = Float.parseFloat(String.valueOf(params[3]));
            cf = new CurlFilter(transition, (float)Math.toRadians(angle), radius, ie.ie);
        } else if( filterName.equals("Diffusion") ) {
            // Both flags are true only for "true". The level count in params[3] is rounded, so
            // "3.7" gives 4.
            final boolean serpentine = Boolean.parseBoolean(String.valueOf(params[1]));
            final boolean colorDither = Boolean.parseBoolean(String.valueOf(params[2]));
            final int levels = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new DiffusionFilter(serpentine, colorDither, levels, ie.ie);
        } else if( filterName.equals("Dilate") ) {
            // Threshold is rounded to an int for Dilate, and the same is done for Erode below.
            // ErodeAlpha, in contrast, keeps its threshold as a float.
            final int threshold = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new DilateFilter(threshold, ie.ie);
        } else if( filterName.equals("Dissolve") ) {
            // Density and softness are read as floats in that order.
            final float density = Float.parseFloat(String.valueOf(params[1]));
            final float softness = Float.parseFloat(String.valueOf(params[2]));
            cf = new DissolveFilter(density, softness, ie.ie);
        } else if( filterName.equals("DoG") ) {
            // Two float radii are followed by two flags. Each flag is true only for the literal
            // "true".
            final float radius1 = Float.parseFloat(String.valueOf(params[1]));
            final float radius2 = Float.parseFloat(String.valueOf(params[2]));
            final boolean normalize = Boolean.parseBoolean(String.valueOf(params[3]));
            final boolean invert = Boolean.parseBoolean(String.valueOf(params[4]));
            cf = new DoGFilter(radius1, radius2, normalize, invert, ie.ie);
        } else if( filterName.equals("Emboss") ) {
            // Azimuth and elevation are passed as parsed, without toRadians, and the emboss flag
            // comes last.
            final float azimuth = Float.parseFloat(String.valueOf(params[1]));
            final float elevation = Float.parseFloat(String.valueOf(params[2]));
            final float bumpHeight = Float.parseFloat(String.valueOf(params[3]));
            final boolean emboss = Boolean.parseBoolean(String.valueOf(params[4]));
            cf = new EmbossFilter(azimuth, elevation, bumpHeight, emboss, ie.ie);
        } else if( filterName.equals("ErodeAlpha") ) {
            final float threshold = Float.parseFloat(String.valueOf(params[1]));
            final float softness = Float.parseFloat(String.valueOf(params[2]));
            cf = new ErodeAlphaFilter(threshold, softness, ie.ie);
        } else if( filterName.equals("Erode") ) {
            final int threshold = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new ErodeFilter(threshold, ie.ie);
        } else if( filterName.equals("Exposure") ) {
            // Exposure takes one float.
            final float exposure = Float.parseFloat(String.valueOf(params[1]));
            cf = new ExposureFilter(exposure, ie.ie);
        } else if( filterName.equals("Fade") ) {
            // Fade converts its angle from degrees. The side count is rounded, so "4.4" gives 4.
            final float angle = Float.parseFloat(String.valueOf(params[1]));
            final int sides = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final float fadeStart = Float.parseFloat(String.valueOf(params[3]));
            final float fadeWidth = Float.parseFloat(String.valueOf(params[4]));
            final boolean invert = Boolean.parseBoolean(String.valueOf(params[5]));
            cf = new FadeFilter((float)Math.toRadians(angle), sides, fadeStart, fadeWidth, invert, ie.ie);
        } else if( filterName.equals("FBM") ) {
            // Basis type and operation are rounded integer selectors. Octaves stays fractional, so
            // "2.5" octaves reach the filter as 2.5f. Only the angle in params[6] is converted
            // from degrees.
            final int basisType = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float amount = Float.parseFloat(String.valueOf(params[2]));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float scale = Float.parseFloat(String.valueOf(params[4]));
            final float stretch = Float.parseFloat(String.valueOf(params[5]));
            final float angle = Float.parseFloat(String.valueOf(params[6]));
            final float octaves = Float.parseFloat(String.valueOf(params[7]));
            final float lacunarity = Float.parseFloat(String.valueOf(params[8]));
            final float bias = Float.parseFloat(String.valueOf(params[9]));
            cf = new FBMFilter(basisType,amount,operation,scale,stretch,(float)Math.toRadians(angle),octaves,lacunarity,bias, ie.ie);
        } else if( filterName.equals("Feedback") ) {
            // Feedback reads nine values. Both the angle and the rotation are treated as degrees,
            // so 180 in either becomes about 3.1416f. Iterations are rounded to an int.
            final float distance = Float.parseFloat(String.valueOf(params[1]));
            final float angle = Float.parseFloat(String.valueOf(params[2]));
            final float rotation = Float.parseFloat(String.valueOf(params[3]));
            final float zoom = Float.parseFloat(String.valueOf(params[4]));
            final float startAlpha = Float.parseFloat(String.valueOf(params[5]));
            final float endAlpha = Float.parseFloat(String.valueOf(params[6]));
            final float centreX = Float.parseFloat(String.valueOf(params[7]));
            final float centreY = Float.parseFloat(String.valueOf(params[8]));
            final int iterations = (int)Math.round(Float.parseFloat(String.valueOf(params[9])));
            cf = new FeedbackFilter(distance,(float)Math.toRadians(angle),(float)Math.toRadians(rotation),zoom,startAlpha,endAlpha,centreX, centreY,iterations, ie.ie);
        } else if( filterName.equals("Flare") ) {
            // Flare rounds only its colour. The centre coordinates and the radius are passed as
            // floats exactly as given.
            final int color = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float ringWidth = Float.parseFloat(String.valueOf(params[2]));
            final float baseAmount = Float.parseFloat(String.valueOf(params[3]));
            final float ringAmount = Float.parseFloat(String.valueOf(params[4]));
            final float rayAmount = Float.parseFloat(String.valueOf(params[5]));
            final float centreX = Float.parseFloat(String.valueOf(params[6]));
            final float centreY = Float.parseFloat(String.valueOf(params[7]));
            final float radius = Float.parseFloat(String.valueOf(params[8]));
            cf = new FlareFilter(color, ringWidth, baseAmount, ringAmount, rayAmount, centreX, centreY, radius, ie.ie);
        } else if( filterName.equals("FourColor") ) {
            // The four corner colours and the operation selector are each rounded to ints, in the
            // order NW, NE, SW, SE and then operation.
            final int colorNW = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int colorNE = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int colorSW = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final int colorSE = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            cf = new FourColorFilter(colorNW, colorNE, colorSW, colorSE, operation, ie.ie);
        } else if( filterName.equals("Gain") ) {
            // Gain and bias are read as two floats.
            final float gain = Float.parseFloat(String.valueOf(params[1]));
            final float bias = Float.parseFloat(String.valueOf(params[2]));
            cf = new GainFilter(gain, bias, ie.ie);
        } else if( filterName.equals("Gamma") ) {
            // Each channel gets its own gamma, read in red, green, blue order.
            final float rGamma = Float.parseFloat(String.valueOf(params[1]));
            final float gGamma = Float.parseFloat(String.valueOf(params[2]));
            final float bGamma = Float.parseFloat(String.valueOf(params[3]));
            cf = new GammaFilter(rGamma, gGamma, bGamma, ie.ie);
        } else if( filterName.equals("Gaussian") ) {
            // The Gaussian radius stays a float, so "2.5" reaches the filter as 2.5f.
            final float radius = Float.parseFloat(String.valueOf(params[1]));
            cf = new GaussianFilter(radius, ie.ie);
        } else if( filterName.equals("Glint") ) {
            // Glint rounds only its length, so "10.6" gives 11. The threshold, amount and blur
            // stay floats, and glintOnly follows the usual "true" rule.
            final float threshold = Float.parseFloat(String.valueOf(params[1]));
            final float amount = Float.parseFloat(String.valueOf(params[2]));
            final int length = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float blur = Float.parseFloat(String.valueOf(params[4]));
            final boolean glintOnly = Boolean.parseBoolean(String.valueOf(params[5]));
            cf = new GlintFilter(threshold, amount, length, blur, glintOnly, ie.ie);
        } else if( filterName.equals("Glow") ) {
            final float amount = Float.parseFloat(String.valueOf(params[1]));
            cf = new GlowFilter(amount, ie.ie);
        } else if( filterName.equals("Gradient") ) {
            // The angle is first rounded to whole degrees and then converted. For example, "45.6"
            // becomes 46, which becomes about 0.8029f radians. The colours, type, interpolation
            // and paint mode are also rounded, while x1 and y1 stay floats.
            final int color1 = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int color2 = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int type = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final boolean repeat = Boolean.parseBoolean(String.valueOf(params[5]));
            final int interpolation = (int)Math.round(Float.parseFloat(String.valueOf(params[6])));
            final float x1 = Float.parseFloat(String.valueOf(params[7]));
            final float y1 = Float.parseFloat(String.valueOf(params[8]));
            final int paintMode = (int)Math.round(Float.parseFloat(String.valueOf(params[9])));
            cf = new GradientFilter(color1, color2, type, (float)Math.toRadians(angle), repeat, interpolation, x1, y1, paintMode, ie.ie);
        } else if( filterName.equals("HighPass") ) {
            cf = new HighPassFilter(ie.ie);
        } else if( filterName.equals("HSBAdjust") ) {
            // The three HSB factors are passed as floats in hue, saturation, brightness order.
            final float hFactor = Float.parseFloat(String.valueOf(params[1]));
            final float sFactor = Float.parseFloat(String.valueOf(params[2]));
            final float bFactor = Float.parseFloat(String.valueOf(params[3]));
            cf = new HSBAdjustFilter(hFactor, sFactor, bFactor, ie.ie);
        } else if( filterName.equals("InvertAlpha") ) {
            cf = new InvertAlphaFilter(ie.ie);
        } else if( filterName.equals("Invert") ) {
            cf = new InvertFilter(ie.ie);
        } else if( filterName.equals("Kaleidoscope") ) {
            // The side count is rounded. Both angles are converted from degrees, and the centre
            // and radius are passed as parsed.
            final int sides = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float angle = Float.parseFloat(String.valueOf(params[2]));
            final float angle2 = Float.parseFloat(String.valueOf(params[3]));
            final float centreX = Float.parseFloat(String.valueOf(params[4]));
            final float centreY = Float.parseFloat(String.valueOf(params[5]));
            final float radius = Float.parseFloat(String.valueOf(params[6]));
            cf = new KaleidoscopeFilter(sides,(float)Math.toRadians(angle),(float)Math.toRadians(angle2),centreX,centreY,radius,ie.ie);
        } else if( filterName.equals("Laplace") ) {
            // Contrast is a float, and invert is true only for "true".
            final float contrast = Float.parseFloat(String.valueOf(params[1]));
            final boolean invert = Boolean.parseBoolean(String.valueOf(params[2]));
            cf = new LaplaceFilter(contrast, invert, ie.ie);
        } else if( filterName.equals("Levels") ) {
            // Four float levels are read: input low and high, then output low and high.
            final float lowLevel = Float.parseFloat(String.valueOf(params[1]));
            final float highLevel = Float.parseFloat(String.valueOf(params[2]));
            final float lowOutputLevel = Float.parseFloat(String.valueOf(params[3]));
            final float highOutputLevel = Float.parseFloat(String.valueOf(params[4]));
            cf = new LevelsFilter(lowLevel, highLevel, lowOutputLevel, highOutputLevel, ie.ie);
        } else if( filterName.equals("Life") ) {
            cf = new LifeFilter(ie.ie);
        } else if( filterName.equals("Light") ) {
            // Bump shape, colour source and bump source are rounded integer selectors. The diffuse
            // colour in params[7] is rounded as well, while the height, softness and view distance
            // stay floats.
            final float bumpHeight = Float.parseFloat(String.valueOf(params[1]));
            final float bumpSoftness = Float.parseFloat(String.valueOf(params[2]));
            final int bumpShape = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float viewDistance = Float.parseFloat(String.valueOf(params[4]));
            final int colorSource = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final int bumpSource = (int)Math.round(Float.parseFloat(String.valueOf(params[6])));
            final int diffuseColor = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            cf = new LightFilter(bumpHeight,bumpSoftness,bumpShape,viewDistance,colorSource,bumpSource,diffuseColor, ie.ie);
        } else if( filterName.equals("MapColors") ) {
            // Both colours are rounded to ints. The value to replace comes first, the replacement
            // second.
            final int oldColor = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int newColor = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            cf = new MapColorsFilter(oldColor, newColor, ie.ie);
        } else if( filterName.equals("Marble") ) {
            // Marble takes four floats, with no rounding or angle conversion.
            final float xScale = Float.parseFloat(String.valueOf(params[1]));
            final float yScale = Float.parseFloat(String.valueOf(params[2]));
            final float amount = Float.parseFloat(String.valueOf(params[3]));
            final float turbulence = Float.parseFloat(String.valueOf(params[4]));
            cf = new MarbleFilter(xScale, yScale, amount, turbulence, ie.ie);
        } else if( filterName.equals("MarbleTex") ) {
            final float scale = Float.parseFloat(String.valueOf(params[1]));
            final float stretch = Float.parseFloat(String.valueOf(params[2]));
            // The angle is rounded to whole degrees before being converted at the constructor
            // call. For example, "30.4" becomes 30, which becomes about 0.5236f.
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float turbulence = Float.parseFloat(String.valueOf(params[4]));
            final float turbulenceFactor = Float.parseFloat(String.valueOf(params[5]));
            cf = new MarbleTexFilter(scale, stretch, (float)Math.toRadians(angle), turbulence, turbulenceFactor, ie.ie);
        } else if( filterName.equals("Mask") ) {
            // The mask is parsed like a colour: a float rounded to an int.
            final int mask = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new MaskFilter(mask, ie.ie);
        } else if( filterName.equals("Maximum") ) {
            cf = new MaximumFilter(ie.ie);
        } else if( filterName.equals("Median") ) {
            cf = new MedianFilter(ie.ie);
        } else if( filterName.equals("Minimum") ) {
            cf = new MinimumFilter(ie.ie);
        } else if( filterName.equals("MotionBlur") ) {
            // Only the angle is converted from degrees. The rotation in params[3] goes to the
            // filter exactly as parsed, unlike the Feedback branch, which converts both.
            final float distance = Float.parseFloat(String.valueOf(params[1]));
            final float angle = Float.parseFloat(String.valueOf(params[2]));
            final float rotation = Float.parseFloat(String.valueOf(params[3]));
            final float zoom = Float.parseFloat(String.valueOf(params[4]));
            final boolean wrapEdges = Boolean.parseBoolean(String.valueOf(params[5]));
            final boolean premultiplyAlpha = Boolean.parseBoolean(String.valueOf(params[6]));
            cf = new MotionBlurFilter(distance,(float)Math.toRadians(angle),rotation,zoom,wrapEdges,premultiplyAlpha, ie.ie);
        } else if( filterName.equals("Noise") ) {
            // Amount and distribution are rounded to ints. Density stays a float.
            final int amount = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int distribution = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final boolean monochrome = Boolean.parseBoolean(String.valueOf(params[3]));
            final float density = Float.parseFloat(String.valueOf(params[4]));
            cf = new NoiseFilter(amount, distribution, monochrome, density, ie.ie);
        } else if( filterName.equals("Offset") ) {
            // Both offsets are rounded to whole pixels, so "-3.5" becomes -3 because Math.round
            // rounds half toward positive infinity. Wrap follows the "true" rule.
            final int xOffset = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int yOffset = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final boolean wrap = Boolean.parseBoolean(String.valueOf(params[3]));
            cf = new OffsetFilter(xOffset, yOffset, wrap, ie.ie);
        } else if( filterName.equals("Oil") ) {
            // Range and level count are both rounded ints.
            final int range = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int levels = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            cf = new OilFilter(range, levels, ie.ie);
        } else if( filterName.equals("Opacity") ) {
            // Opacity is rounded to an int, so "127.5" becomes 128.
            final int opacity = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new OpacityFilter(opacity, ie.ie);
        } else if( filterName.equals("Outline") ) {
            cf = new OutlineFilter(ie.ie);
        } else if( filterName.equals("Perspective") ) {
            // Perspective reads eight floats as four consecutive x/y corner pairs, indexed 0 to 3
            // in params[1] through params[8].
            final float x0 = Float.parseFloat(String.valueOf(params[1]));
            final float y0 = Float.parseFloat(String.valueOf(params[2]));
            final float x1 = Float.parseFloat(String.valueOf(params[3]));
            final float y1 = Float.parseFloat(String.valueOf(params[4]));
            final float x2 = Float.parseFloat(String.valueOf(params[5]));
            final float y2 = Float.parseFloat(String.valueOf(params[6]));
            final float x3 = Float.parseFloat(String.valueOf(params[7]));
            final float y3 = Float.parseFloat(String.valueOf(params[8]));
            cf = new PerspectiveFilter(x0, y0, x1, y1, x2, y2, x3, y3, ie.ie);
        } else if( filterName.equals("Pinch") ) {
            // Only the angle is converted from degrees. The centre, radius and amount are passed
            // as parsed.
            final float angle = Float.parseFloat(String.valueOf(params[1]));
            final float centreX = Float.parseFloat(String.valueOf(params[2]));
            final float centreY = Float.parseFloat(String.valueOf(params[3]));
            final float radius = Float.parseFloat(String.valueOf(params[4]));
            final float amount = Float.parseFloat(String.valueOf(params[5]));
            cf = new PinchFilter((float)Math.toRadians(angle), centreX, centreY, radius, amount, ie.ie);
        } else if( filterName.equals("Plasma") ) {
            // The two flags follow the "true" rule. The seed and operation are rounded to ints.
            final float turbulence = Float.parseFloat(String.valueOf(params[1]));
            final float scaling = Float.parseFloat(String.valueOf(params[2]));
            final boolean useColormap = Boolean.parseBoolean(String.valueOf(params[3]));
            final boolean useImageColors = Boolean.parseBoolean(String.valueOf(params[4]));
            final int seed = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[6])));
            cf = new PlasmaFilter(turbulence, scaling, useColormap, useImageColors, seed, operation, ie.ie);
        } else if( filterName.equals("Pointillize") ) {
            // These values match the Crystallize branch, plus a float fuzziness in params[4].
            final float edgeThickness = Float.parseFloat(String.valueOf(params[1]));
            final boolean fadeEdges = Boolean.parseBoolean(String.valueOf(params[2]));
            final int edgeColor = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final float fuzziness = Float.parseFloat(String.valueOf(params[4]));
            cf = new PointillizeFilter(edgeThickness, fadeEdges, edgeColor, fuzziness, ie.ie);
        } else if( filterName.equals("Polar") ) {
            // Polar takes a single integer type selector, rounded from the parsed float.
            final int type = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new PolarFilter(type, ie.ie);
        } else if( filterName.equals("Posterize") ) {
            // The level count is rounded, so "4.5" gives 5.
            final int numLevels = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            cf = new PosterizeFilter(numLevels, ie.ie);
        } else if( filterName.equals("Premultiply") ) {
            cf = new PremultiplyFilter(ie.ie);
        } else if( filterName.equals("Quantize") ) {
            // The colour count is rounded. Dither and serpentine each require "true" to be
            // enabled.
            final int numColors = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final boolean dither = Boolean.parseBoolean(String.valueOf(params[2]));
            final boolean serpentine = Boolean.parseBoolean(String.valueOf(params[3]));
            cf = new QuantizeFilter(numColors, dither, serpentine, ie.ie);
        } else if( filterName.equals("Quilt") ) {
            // Iterations, k and operation are rounded ints. The four coefficients a to d stay
            // floats.
            final int iterations = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float a = Float.parseFloat(String.valueOf(params[2]));
            final float b = Float.parseFloat(String.valueOf(params[3]));
            final float c = Float.parseFloat(String.valueOf(params[4]));
            final float d = Float.parseFloat(String.valueOf(params[5]));
            final int k = (int)Math.round(Float.parseFloat(String.valueOf(params[6])));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            cf = new QuiltFilter(iterations, a, b, c, d, k, operation, ie.ie);
        } else if( filterName.equals("Rays") ) {
            // Opacity, threshold and strength are floats, and raysOnly comes last.
            final float opacity = Float.parseFloat(String.valueOf(params[1]));
            final float threshold = Float.parseFloat(String.valueOf(params[2]));
            final float strength = Float.parseFloat(String.valueOf(params[3]));
            final boolean raysOnly = Boolean.parseBoolean(String.valueOf(params[4]));
            cf = new RaysFilter(opacity, threshold, strength, raysOnly, ie.ie);
        } else if( filterName.equals("ReduceNoise") ) {
            cf = new ReduceNoiseFilter(ie.ie);
        } else if( filterName.equals("Rescale") ) {
            // Rescale takes one float scale.
            final float scale = Float.parseFloat(String.valueOf(params[1]));
            cf = new RescaleFilter(scale, ie.ie);
        } else if( filterName.equals("RGBAdjust") ) {
            // The three channel factors are read as floats in red, green, blue order.
            final float r = Float.parseFloat(String.valueOf(params[1]));
            final float g = Float.parseFloat(String.valueOf(params[2]));
            final float b = Float.parseFloat(String.valueOf(params[3]));
            cf = new RGBAdjustFilter(r, g, b, ie.ie);
        } else if( filterName.equals("Ripple") ) {
            // The wave type is a rounded selector. The amplitudes and wavelengths stay floats.
            final int waveType = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float xAmplitude = Float.parseFloat(String.valueOf(params[2]));
            final float xWavelength = Float.parseFloat(String.valueOf(params[3]));
            final float yAmplitude = Float.parseFloat(String.valueOf(params[4]));
            final float yWavelength = Float.parseFloat(String.valueOf(params[5]));
            cf = new RippleFilter(waveType,xAmplitude,xWavelength,yAmplitude,yWavelength, ie.ie);
        } else if( filterName.equals("Shadow") ) {
            // Shadow keeps its radius, offsets and opacity as floats and rounds only the colour.
            // The two flags come last, shadowOnly before addMargins.
            final float radius = Float.parseFloat(String.valueOf(params[1]));
            final float xOffset = Float.parseFloat(String.valueOf(params[2]));
            final float yOffset = Float.parseFloat(String.valueOf(params[3]));
            final float opacity = Float.parseFloat(String.valueOf(params[4]));
            final int shadowColor = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final boolean shadowOnly = Boolean.parseBoolean(String.valueOf(params[6]));
            final boolean addMargins = Boolean.parseBoolean(String.valueOf(params[7]));
            cf = new ShadowFilter(radius, xOffset, yOffset, opacity, shadowColor, shadowOnly, addMargins, ie.ie);
        } else if( filterName.equals("Skeleton") ) {
            cf = new SkeletonFilter(ie.ie);
        } else if( filterName.equals("Unpremultiply") ) {
            cf = new UnpremultiplyFilter(ie.ie);
        } else if( filterName.equals("Wood") ) {
            // Wood takes ten values. The operation and both colours are rounded to ints, and the
            // rest stay floats.
            final float rings = Float.parseFloat(String.valueOf(params[1]));
            final float scale = Float.parseFloat(String.valueOf(params[2]));
            final float stretch = Float.parseFloat(String.valueOf(params[3]));
            // The angle is rounded to whole degrees but stored as a float. For example, "12.4"
            // becomes 12.0f, which is then converted to radians at the constructor call.
            final float angle = (float) Math.round(Float.parseFloat(String.valueOf(params[4])));
            final float turbulence = Float.parseFloat(String.valueOf(params[5]));
            final float fibres = Float.parseFloat(String.valueOf(params[6]));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            final int startColor = (int)Math.round(Float.parseFloat(String.valueOf(params[8])));
            final int endColor = (int)Math.round(Float.parseFloat(String.valueOf(params[9])));
            cf = new WoodFilter(rings,scale,stretch,(float)Math.toRadians(angle),turbulence,fibres,operation,startColor,endColor, ie.ie);
        } else if( filterName.equals("Threshold") ) {
            // The threshold stays a float, while the two colours that follow are rounded to ints.
            final float threshold = Float.parseFloat(String.valueOf(params[1]));
            final int lightColor = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int darkColor = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new ThresholdFilter(threshold, lightColor, darkColor, ie.ie);
        } else if( filterName.equals("SmartBlur") ) {
            // All three SmartBlur values are rounded ints, passed positionally in the order read.
            final int threshold = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int lightColor = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int darkColor = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new SmartBlurFilter(threshold, lightColor, darkColor, ie.ie);
        } else if( filterName.equals("Shatter") ) {
            // The transition, distance, rotation, zoom and alphas are passed as parsed floats,
            // with no angle conversion. Iterations and tile are rounded ints.
            final float transition = Float.parseFloat(String.valueOf(params[1]));
            final float distance = Float.parseFloat(String.valueOf(params[2]));
            final float rotation = Float.parseFloat(String.valueOf(params[3]));
            final float zoom = Float.parseFloat(String.valueOf(params[4]));
            final float startAlpha = Float.parseFloat(String.valueOf(params[5]));
            final float endAlpha = Float.parseFloat(String.valueOf(params[6]));
            final int iterations = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            final int tile = (int)Math.round(Float.parseFloat(String.valueOf(params[8])));
            cf = new ShatterFilter(transition, distance, rotation, zoom, startAlpha, endAlpha, iterations, tile, ie.ie);
        } else if( filterName.equals("Texture") ) {
            // Texture converts its angle from degrees without rounding it first. For example, 30.5
            // becomes about 0.5323f. The operation and both colours are rounded ints.
            final float amount = Float.parseFloat(String.valueOf(params[1]));
            final int operation = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final float scale = Float.parseFloat(String.valueOf(params[3]));
            final float stretch = Float.parseFloat(String.valueOf(params[4]));
            final float angle = Float.parseFloat(String.valueOf(params[5]));
            final float turbulence = Float.parseFloat(String.valueOf(params[6]));
            final int startColor = (int)Math.round(Float.parseFloat(String.valueOf(params[7])));
            final int endColor = (int)Math.round(Float.parseFloat(String.valueOf(params[8])));
            cf = new TextureFilter(amount,operation,scale,stretch,(float)Math.toRadians(angle),turbulence, startColor,endColor, ie.ie);
        } else if( filterName.equals("Solarize") ) {
            cf = new SolarizeFilter(ie.ie);
        } else if( filterName.equals("Smear") ) {
            // Shape, distance and angle are rounded. The angle is then converted, so "90.4"
            // becomes 90, which becomes about 1.5708f. Density and mix stay floats.
            final int shape = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int distance = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final float density = Float.parseFloat(String.valueOf(params[3]));
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final float mix = Float.parseFloat(String.valueOf(params[5]));
            final boolean background = Boolean.parseBoolean(String.valueOf(params[6]));
            cf = new SmearFilter(shape, distance, density, (float)Math.toRadians(angle), mix, background, ie.ie);
        } else if( filterName.equals("Sphere") ) {
            // Sphere takes four floats, refraction index first, with no conversions.
            final float refractionIndex = Float.parseFloat(String.valueOf(params[1]));
            final float radius = Float.parseFloat(String.valueOf(params[2]));
            final float centreX = Float.parseFloat(String.valueOf(params[3]));
            final float centreY = Float.parseFloat(String.valueOf(params[4]));
            cf = new SphereFilter(refractionIndex, radius, centreX, centreY, ie.ie);
        } else if( filterName.equals("Sparkle") ) {
            // All five Sparkle values are rounded to ints, including radius and randomness.
            final int color = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int randomness = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int amount = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final int rays = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final int radius = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            cf = new SparkleFilter(color, randomness, amount, rays, radius, ie.ie);
        } else if( filterName.equals("Unsharp") ) {
            // The threshold is rounded to an int, while the amount stays a float.
            final int threshold = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float amount = Float.parseFloat(String.valueOf(params[2]));
            cf = new UnsharpFilter(threshold, amount, ie.ie);
        } else if( filterName.equals("Twirl") ) {
            // The angle is rounded to whole degrees before conversion. For example, "-45.5"
            // becomes -45, which becomes about -0.7854f.
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float centreX = Float.parseFloat(String.valueOf(params[2]));
            final float centreY = Float.parseFloat(String.valueOf(params[3]));
            final float radius = Float.parseFloat(String.valueOf(params[4]));
            cf = new TwirlFilter((float)Math.toRadians(angle), centreX, centreY, radius, ie.ie);
        } else if( filterName.equals("Shine") ) {
            // The angle is rounded but passed to ShineFilter as an int, with no conversion to
            // radians. The colour is rounded as well, and the other values stay floats.
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final float distance = Float.parseFloat(String.valueOf(params[2]));
            final float radius = Float.parseFloat(String.valueOf(params[3]));
            final float bevel = Float.parseFloat(String.valueOf(params[4]));
            final int shineColor = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            final boolean shadowOnly = Boolean.parseBoolean(String.valueOf(params[6]));
            final float brightness = Float.parseFloat(String.valueOf(params[7]));
            cf = new ShineFilter(angle, distance, radius, bevel, shineColor, shadowOnly, brightness, ie.ie);
        } else if( filterName.equals("Weave") ) {
            // The gaps and widths stay floats. The three flags follow the "true" rule, and the two
            // colours are rounded.
            final float xGap = Float.parseFloat(String.valueOf(params[1]));
            final float yGap = Float.parseFloat(String.valueOf(params[2]));
            final float xWidth = Float.parseFloat(String.valueOf(params[3]));
            final float yWidth = Float.parseFloat(String.valueOf(params[4]));
            final boolean useImageColors = Boolean.parseBoolean(String.valueOf(params[5]));
            final boolean roundThreads = Boolean.parseBoolean(String.valueOf(params[6]));
            final boolean shadeCrossings = Boolean.parseBoolean(String.valueOf(params[7]));
            final int startColor = (int)Math.round(Float.parseFloat(String.valueOf(params[8])));
            final int endColor = (int)Math.round(Float.parseFloat(String.valueOf(params[9])));
            cf = new WeaveFilter(xGap,yGap,xWidth,yWidth,useImageColors,roundThreads,shadeCrossings,startColor,endColor, ie.ie);
        } else if( filterName.equals("Stamp") ) {
            // Threshold, radius and softness are floats. The light and dark colours are rounded
            // ints.
            final float threshold = Float.parseFloat(String.valueOf(params[1]));
            final float radius = Float.parseFloat(String.valueOf(params[2]));
            final float softness = Float.parseFloat(String.valueOf(params[3]));
            final int lightColor = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final int darkColor = (int)Math.round(Float.parseFloat(String.valueOf(params[5])));
            cf = new StampFilter(threshold, radius, softness, lightColor, darkColor, ie.ie);
        } else if( filterName.equals("Water") ) {
            // Wavelength, amplitude, phase, centre and radius are all passed as parsed. The phase
            // is not run through toRadians.
            final float wavelength = Float.parseFloat(String.valueOf(params[1]));
            final float amplitude = Float.parseFloat(String.valueOf(params[2]));
            final float phase = Float.parseFloat(String.valueOf(params[3]));
            final float centreX = Float.parseFloat(String.valueOf(params[4]));
            final float centreY = Float.parseFloat(String.valueOf(params[5]));
            final float radius = Float.parseFloat(String.valueOf(params[6]));
            cf= new WaterFilter(wavelength, amplitude, phase, centreX, centreY, radius, ie.ie);
        } else if( filterName.equals("Swim") ) {
            final float amount = Float.parseFloat(String.valueOf(params[1]));
            final float scale = Float.parseFloat(String.valueOf(params[2]));
            final float stretch = Float.parseFloat(String.valueOf(params[3]));
            // The angle is rounded before conversion, in the same way as Smear and Twirl. Time
            // stays a float.
            final int angle = (int)Math.round(Float.parseFloat(String.valueOf(params[4])));
            final float turbulence = Float.parseFloat(String.valueOf(params[5]));
            final float time = Float.parseFloat(String.valueOf(params[6]));
            cf = new SwimFilter(amount, scale, stretch, (float)Math.toRadians(angle), turbulence, time, ie.ie);
        } else if( filterName.equals("TileImage") ) {

            // The tile dimensions are rounded to whole pixels. For example, "64.5" becomes 65.
            final int width = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int height = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            cf = new TileImageFilter(width, height, ie.ie);
        } else if( filterName.equals("Tritone") ) {
            // The three tone colours are rounded ints, in shadow, mid, high order.
            final int shadowColor = (int)Math.round(Float.parseFloat(String.valueOf(params[1])));
            final int midColor = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int highColor = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new TritoneFilter(shadowColor, midColor, highColor, ie.ie);
        } else if( filterName.equals("Shear") ) {
            // Resize comes first here, not last. Each shear angle is rounded and then converted,
            // so 15 becomes about 0.2618f.
            final boolean resize = Boolean.parseBoolean(String.valueOf(params[1]));
            final int xangle = (int)Math.round(Float.parseFloat(String.valueOf(params[2])));
            final int yangle = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            cf = new ShearFilter(resize, (float)Math.toRadians(xangle), (float)Math.toRadians(yangle), ie.ie);
        } else if( filterName.equals("Shape") ) {
            // The factor stays a float and the type is a rounded selector. The three flags each
            // require "true".
            final float factor = Float.parseFloat(String.valueOf(params[1]));
            final boolean useAlpha = Boolean.parseBoolean(String.valueOf(params[2]));
            final int type = (int)Math.round(Float.parseFloat(String.valueOf(params[3])));
            final boolean invert = Boolean.parseBoolean(String.valueOf(params[4]));
            final boolean merge = Boolean.parseBoolean(String.valueOf(params[5]));
            cf = new ShapeFilter(factor, useAlpha, type, invert, merge, ie.ie);
        } else {
            // Reached only when no branch matched, for example with a misspelled or differently
            // cased name. Because no layer has been read or written yet, every layer is left
            // unchanged.
            throw new IllegalArgumentException("Filter name not found: " + filterName);
        }



        // The same filter instance, with the same parameters, is applied to each layer in turn. If
        // filtering throws part way through, the layers before the failing one have already been
        // updated, and the ones after it have not.
        for(IELayer layer : layers) {
            // useBuffer selects between writing the layer's buffer and writing its bitmap. Only
            // the buffer path consults the preview checkbox.
            if(useBuffer) {
                D.w("#using buffer#");
                // The source is read through getBufferWithNoEffect, while the result is written
                // with setBuffer. The bitmap is neither read nor written on this path.
                final BufferedImage bmp = layer.getBufferWithNoEffect();

                // The checkbox is read once per layer inside the loop. When it is unchecked, the
                // filter is never run, and the buffer is set from the unfiltered source instead.
                if(ie.activity.effects_preview.isChecked()) {
                    // The image returned by filter is what gets stored. The second argument is
                    // null, so the code relies on the return value rather than on a destination it
                    // supplies.
                    final BufferedImage bi_dst = cf.filter(bmp, null);
                    D.w("fin filter, setting buffer...");

                    layer.setBuffer(bi_dst);
                } else {
                    // A new BufferedImage is built from the unfiltered source and set as the
                    // buffer, so no filter output reaches this layer.
                    layer.setBuffer(new BufferedImage(bmp, ie.ie));
                }
            } else {
                D.w("#NOT using buffer#");
                // On this path the filter reads the current bitmap directly.
                BufferedImage bmp = layer.getBitmap();
                BufferedImage bi_dst = cf.filter(bmp, null);
                // The filtered result replaces the bitmap through setBitmap, whatever state the
                // preview checkbox is in.
                layer.setBitmap(bi_dst);
            }
        }

    }
}
