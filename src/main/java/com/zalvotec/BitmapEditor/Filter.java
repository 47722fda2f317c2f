/*
 * Builds the editor's catalogue of image filters as plain data. Each Filter records a name, a
 * localized title, an icon key, a category, speed and type codes, an accent color, its adjustable
 * properties and a table of named presets. getFilters calls one static add method per filter,
 * grouped by category, and each one fills a new Filter and appends it to the shared list.
 * getCategories supplies the matching category headers, built once and then cached. Most accent
 * colors come from a seeded static Random, so they depend on construction order. Callers turn a
 * preset row into a parameter array whose first slot becomes the filter's name, or read single
 * values as text.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Contains no pixel code: an instance is only a description, read through its public fields and
 * the preset accessors at the end of the class. The accessors find values purely by position, so
 * each presets row must stay aligned with properties.
 */
public class Filter
{
    /**
     * Speed codes, stored in the speed field by the constructors. The add methods use all three,
     * with SPEED_SLOW on filters such as DoG, Plasma and Rays and SPEED_INSTANT on filters such as
     * Correct and Opacity.
     */
    public static final int SPEED_FAST = 1;
    public static final int SPEED_SLOW = 2;
    public static final int SPEED_INSTANT = 3;
    /**
     * Type codes, stored in the type field. TYPE_FITALL goes only to Dilate, Erode, Feedback,
     * Gradient, Life and Quilt; many of the rest use TYPE_NOZOOM or TYPE_DEFAULT.
     */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_NOZOOM = 2;
    public static final int TYPE_FITALL = 3;

    /**
     * Category codes double as indexes into the array built by getCategories, which lists its
     * headers in the same order, so categories[CAT_LIGHT] is the Light header and CAT_DEFAULT, the
     * last slot, uses the Other string. Changing a value here without reordering that array pairs
     * filters with the wrong header.
     */
    public static final int CAT_COLORS = 0;
    public static final int CAT_LIGHT = 1;
    public static final int CAT_FOCUS = 2;
    public static final int CAT_DRAWING = 3;
    public static final int CAT_MATERIAL = 4;
    public static final int CAT_DEFORM = 5;
    public static final int CAT_ALPHA = 6;
    public static final int CAT_DEFAULT = 7;

    /**
     * Presets are looked up by row, so row 0 of every filter's table is what
     * getDefaultPresetParams returns. Reordering a table changes that filter's default.
     */
    public static final int DEFAULT_PRESET_ID = 0;

    /**
     * Comma-separated choices shared by the "operation" and "paint mode" LIST properties. Presets
     * store a zero-based Integer position in this list: Plasma's 8 selects the ninth entry, "Hue",
     * and 19, the highest index any preset uses, selects "Alpha". Reordering or inserting entries
     * silently changes what every such preset selects.
     */
    protected static final String PIXEL_OPERATION_LIST = "Replace,Normal,Min,Max,Add,Substract,Difference,Multiply,Hue,Saturation,Value,Color,Screen,Average,Overlay,Clear,Exchange,Dissolve,Destination in,Alpha,Alpha to gray";

    /**
     * Header for one filter category: a localized title and a drawable resource id. getCategories
     * creates one per CAT_ code.
     */
    public static class FilterCategory
    {
        public String title;
        public int iconResId;

        public FilterCategory(String title, int iconResId)
        {
            this.title = title;
            this.iconResId = iconResId;
        }

        /**
         * Returns only the title, so anything that shows the object through toString displays the
         * localized category name.
         */
        @Override
        public String toString()
        {
            return title;
        }
    }

    /**
     * The fixed seed 3 makes the sequence the same from process start. Filters built with the
     * five-argument constructor therefore get the same hues on every launch, as long as their
     * construction order stays the same. The generator is shared and never reset, so a second
     * getFilters call draws further values and gives those filters different hues than the first
     * list.
     */
    private static Random rnd = new Random(3);

    /**
     * One row per preset. Column 0 is the display title, followed by one value per entry of
     * properties, in the same order. Numbers are kept as strings, switches as Boolean and list
     * choices as Integer indexes. getPresetParams copies a row and overwrites column 0.
     */
    public Object[][] presets;
    /**
     * name is the identifier: it replaces the preset title in parameter arrays and prefixes
     * getPresetLogName. title is null until an add method loads it from resources; until then
     * getTitle falls back to name.
     */
    public String name = "", icon = "", title;
    /**
     * Starts as an empty array, so a Filter without controls never holds null here. Add methods
     * either replace it or, for filters such as Invert, assign another empty array.
     */
    public FilterProperty[] properties = new FilterProperty[0];
    /**
     * Defaults only: both constructors overwrite category, speed and type with their arguments.
     */
    public int category = CAT_DEFAULT, speed = SPEED_FAST, type = TYPE_DEFAULT;
    /**
     * Set true by 18 of the add methods, among them every filter with an empty properties array
     * except ReduceNoise. All others keep false.
     */
    public boolean advanced = false;
    /**
     * Placeholder only. Both constructors end in the six-argument one, which always overwrites
     * this with the result of getColorForHSI.
     */
    public int color = Color.parseColor("#009688");

    /**
     * Static cache, null until the first getCategories call fills it; after that the same array is
     * returned every time.
     */
    public static FilterCategory[] categories;

    /**
     * Stores the descriptors and derives color by passing hue, together with fixed 0.7 and 0.6
     * arguments, to getColorForHSI. Add methods that pass a hue, for example 60 for ChannelMix or
     * 330 for FourColor, get a color that does not depend on the shared Random. name_ and icon_
     * are stored as given, with no null or duplicate check.
     */
    public Filter(String name_, String icon_, int type, int category, int speed, int hue)
    {
        name = name_;
        icon = icon_;
        this.type = type;
        this.category = category;
        this.speed = speed;
        color = DH.getColorForHSI(hue, .7f, .6f);
    }

    /**
     * Picks a hue from the shared rnd. nextFloat lies in [0, 1), so 360 times it, truncated by the
     * int cast, gives 0 to 359; a draw of 0.5 yields hue 180. Each call advances the sequence, so
     * adding or moving a filter that uses this constructor shifts the hue of every one built after
     * it.
     */
    public Filter(String name_, String icon_, int type, int category, int speed)
    {
        this(name_, icon_, type, category, speed, (int)((float)360 * rnd.nextFloat()));
    }

    /**
     * Every add method has this shape: build the Filter, load its title through res, describe the
     * properties, fill the preset table, then append, so the list order follows the call order in
     * getFilters. Block's single column is the block size. Its default row "Huge" becomes
     * {"Block", "100"} in getPresetParams.
     */
    protected static void addBlock(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Block", "block", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterBlock);
        f.properties = new FilterProperty[]{
                new FilterProperty("block size", FilterProperty.Type.PIXELS, 2, 200, R.drawable.ic_size_black_24dp)
        };
        f.presets = new Object[][]{
                {"Huge", "100"},
                {"Large", "50"},
                {"Medium", "20"},
                {"Small", "10"},
                {"Tiny", "5"},
        };
        filters.add(f);
    }

    /**
     * Blur's default row is "Smooth", which gives {"Blur", "2", "2", "5", true}. The last column
     * is a Boolean for premultiply alpha, while the three numeric settings stay strings. "Fast
     * Fall" and "Fast Run" set one radius to 0 and vary only the other direction.
     */
    protected static void addBlur(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Blur", "blur", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterBlur);
        f.properties = new FilterProperty[]{
                new FilterProperty("x radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("iterations", FilterProperty.Type.INT, 0, 5, R.drawable.ic_camera_black_24dp),
                new FilterProperty("premultiply alpha", FilterProperty.Type.BOOL),
        };
        f.presets = new Object[][]{
                {"Smooth", "2", "2", "5", true},
                {"Fog", "10", "10", "5", true},
                {"Dull", "3", "3", "2", true},
                {"Fast Fall", "0", "10", "5", true},
                {"Fast Run", "10", "0", "5", true},
        };
        filters.add(f);
    }

    /**
     * Bump has a single GEOM_PERC amount. Its presets are decimal strings from "0.5" to "50.0",
     * and the default "Drawing" gives {"Bump", "10.0"}.
     */
    protected static void addBump(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Bump", "bump", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterBump);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.GEOM_PERC, .1, 50, R.drawable.ic_corner_black_24dp),
        };
        f.presets = new Object[][]{
                {"Drawing", "10.0"},
                {"Light", "0.5"},
                {"Outline", "2.0"},
                {"Soft", "1.0"},
                {"Ghost", "50.0"},
        };
        filters.add(f);
    }

    /**
     * ChannelMix passes a fixed hue of 60, so its color ignores the shared Random, and each of its
     * six INT properties also gets a fixed color argument. Rows have six columns in property
     * order, blue-green first and into blue last. In the default "Yellow Mix" only the into green
     * column is "255".
     */
    protected static void addChannelMix(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("ChannelMix", "channelmix", TYPE_DEFAULT, category, SPEED_INSTANT, 60);
        f.title = res.getString(R.string.filterChannelMix);
        f.properties = new FilterProperty[]{
                new FilterProperty("blue-green", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#00BCD4")),
                new FilterProperty("red-blue", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#9C27B0")),
                new FilterProperty("green-red", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#FFEB3B")),
                new FilterProperty("into red", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")),
                new FilterProperty("into green", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")),
                new FilterProperty("into blue", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")),
        };
        f.presets = new Object[][]{
                {"Yellow Mix", "0", "0", "0", "0", "255", "0"},
                {"Redish", "0", "98", "255", "56", "10", "107"},
                {"Red Vintage", "0", "255", "0", "0", "255", "0"},
                {"Blush", "255", "200", "100", "128", "145", "25"},
                {"Violet Skin", "255", "255", "255", "255", "255", "255"},
                {"Green Vintage", "255", "0", "0", "255", "0", "0"},
                {"Vintage Mix", "255", "255", "0", "255", "255", "0"},
                {"Lipserve", "0", "255", "255", "170", "50", "50"},
                {"Violet Vintage", "0", "0", "255", "0", "0", "255"},
                {"Green Mix", "0", "0", "0", "255", "0", "0"},
                {"Dinky", "107", "255", "255", "90", "30", "210"},
                {"Vintage", "171", "209", "127", "151", "255", "39"},
        };
        filters.add(f);
    }

    /**
     * The fourth column of each row is the COLOR value, stored as a decimal integer string like
     * the numeric columns before it. The default is "Chrome Key (White)", with hue, saturation and
     * brightness all "0.5".
     */
    protected static void addChromaKey(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("ChromaKey", "chromakey", TYPE_DEFAULT, category, SPEED_INSTANT);
        f.title = res.getString(R.string.filterChromaKey);
        f.properties = new FilterProperty[]{
                new FilterProperty("hue", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brush_black_24dp),
                new FilterProperty("saturation", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_palette_black_24dp),
                new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Chrome Key (White)", "0.5", "0.5", "0.5", "-1"},
                {"Crop Faces", "1.0", "1.0", "0.5", "-11989747"},
                {"Chrome Key (Blue)", "0.5", "0.5", "0.5", "-16776961"},
                {"Chrome Key (Green)", "0.5", "0.5", "0.5", "-16711936"},
        };
        filters.add(f);
    }

    /**
     * Chrome's two columns are amount, then exposure, both decimal strings. The default "Strong"
     * gives {"Chrome", "0.8", "6"}, and "Outline" is the only row with exposure "20".
     */
    protected static void addChrome(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Chrome", "chrome", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterChrome);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp),
                new FilterProperty("exposure", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_wb_sunny_black_24dp),
        };
        f.presets = new Object[][]{
                {"Strong", "0.8", "6"},
                {"Soft", "0.6", "6"},
                {"Stone", "0.7", "5"},
                {"Outline", "1.0", "20"},
                {"Platinum", "0.3", "1"},
                {"Weak", "0.5", "6"},
        };
        filters.add(f);
    }

    /**
     * ColorHalftone rows share the cyan, magenta and yellow angles 108, 162 and 90. They differ
     * only in the first column, the dot radius, which runs from "2" to "10". The default "Large
     * Dots" uses 7.
     */
    protected static void addColorHalftone(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("ColorHalftone", "colorhalftone", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterColorHalftone);
        f.properties = new FilterProperty[]{
                new FilterProperty("dot radius", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("cyan angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#00BCD4")),
                new FilterProperty("magenta angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#9C27B0")),
                new FilterProperty("yellow angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#FFEB3B")),
        };
        f.presets = new Object[][]{
                {"Large Dots", "7", "108", "162", "90"},
                {"Tiny Dots", "2", "108", "162", "90"},
                {"Small Dots", "3", "108", "162", "90"},
                {"Huge Dots", "10", "108", "162", "90"},
                {"Medium Dots", "4", "108", "162", "90"},
        };
        filters.add(f);
    }

    /**
     * Contour rows give levels, scale, offset and then a COLOR string. All three rows use offset
     * "0" and the same color string. The default "Strong" pairs levels "10.0" with scale "0.5".
     */
    protected static void addContour(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Contour", "contour", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterContour);
        f.properties = new FilterProperty[]{
                new FilterProperty("levels", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp),
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_grain_black_24dp),
                new FilterProperty("offset", FilterProperty.Type.PERC, -10, 10, R.drawable.ic_looks_black_24dp),
                new FilterProperty("contour color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Strong", "10.0", "0.5", "0", "-16777216"},
                {"Weak", "2.5", "3.0", "0", "-16777216"},
                {"Medium", "5.0", "1.0", "0", "-16777216"},
        };
        filters.add(f);
    }

    /**
     * Correct uses a fixed hue of 90. Its three PERC columns are brightness, contrast and
     * saturation. Rows keep "1.00" in the columns they leave alone, e.g. "Brighter" is {"1.25",
     * "1.00", "1.00"}. The default "Colorful" raises only saturation, to "1.75".
     */
    protected static void addCorrect(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Correct", "correct", TYPE_DEFAULT, category, SPEED_INSTANT, 90);
        f.title = res.getString(R.string.filterCorrect);
        f.properties = new FilterProperty[]{
                new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_wb_sunny_black_24dp),
                new FilterProperty("contrast", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_6_black_24dp),
                new FilterProperty("saturation", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_palette_black_24dp),
        };
        f.presets = new Object[][]{
                {"Colorful", "1.00", "1.00", "1.75"},
                {"Brighter", "1.25", "1.00", "1.00"},
                {"Contrasted", "1.00", "1.50", "1.00"},
                {"Vivid", "1.50", "1.50", "1.50"},
                {"Blush", "1.00", "1.00", "1.25"},
                {"More Contrast", "1.00", "1.25", "1.00"},
                {"Deep Contrast", "1.00", "2.00", "1.00"},
                {"Pale", "1.00", "1.00", "0.50"},
                {"Very Bright", "2.00", "1.00", "1.00"},
                {"Less Contrast", "1.00", "0.75", "1.00"},
        };
        filters.add(f);
    }

    /**
     * Crystallize mixes cell types: edge thickness as a string, fade edges as a Boolean and edge
     * color as an integer string. The default "Wax Wall" gives {"Crystallize", "0.40", false,
     * "-16777216"}.
     */
    protected static void addCrystallize(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Crystallize", "crystallize", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterCrystallize);
        f.properties = new FilterProperty[]{
                new FilterProperty("edge thickness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp),
                new FilterProperty("fade edges", FilterProperty.Type.BOOL, R.drawable.ic_blur_black_24dp),
                new FilterProperty("edge color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Wax Wall", "0.40", false, "-16777216"},
                {"Black Comb", "0.90", false, "-16777216"},
                {"8 Bit", "1.00", true, "-16777216"},
                {"Hexagons", "0.01", true, "-16777216"},
                {"Honey Comb", "0.90", false, "-5991909"},
        };
        filters.add(f);
    }

    /**
     * The first two Curl properties use the constructor form without an icon argument; radius has
     * one. Presets give transition, angle and radius. The default "Bottom Left" is {"0.2", "336",
     * "100"}, and the four corner rows differ only in angle, stepping by 90: 66, 156, 246, 336.
     */
    protected static void addCurl(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Curl", "curl", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterCurl);
        f.properties = new FilterProperty[]{
                new FilterProperty("transition", FilterProperty.Type.PERC, 0, 1.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 500, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Bottom Left", "0.2", "336", "100"},
                {"Bottom Right", "0.2", "246", "100"},
                {"Top Right", "0.2", "156", "100"},
                {"Top Left", "0.2", "66", "100"},
                {"Pinch Left", "0.5", "190", "50"},
                {"Pinch Right", "0.5", "336", "50"},
        };
        filters.add(f);
    }

    /**
     * Despeckle has no properties, so its only row holds just the title, and getPresetParams
     * returns the one-element array {"Despeckle"}. It is flagged advanced.
     */
    protected static void addDespeckle(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Despeckle", "despeckle", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterDespeckle);
        f.properties = new FilterProperty[]{
        };
        f.advanced = true;
        f.presets = new Object[][]{
                {"Despeckle"},
        };
        filters.add(f);
    }

    /**
     * Diffuse's one column is the scale, as an integer string. The rows rise from "4" to "10", and
     * the default is "Soft".
     */
    protected static void addDiffuse(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Diffuse", "diffuse", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterDiffuse);
        f.properties = new FilterProperty[]{
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_camera_black_24dp),
        };
        f.presets = new Object[][]{
                {"Soft", "4"},
                {"Medium", "6"},
                {"Strong", "8"},
                {"Very Strong", "10"},
        };
        filters.add(f);
    }

    /**
     * Diffusion rows start with two Boolean columns, serpentine and color dither, followed by the
     * levels count as a string. The default "Soft Giffy" gives {"Diffusion", false, true, "6"}.
     */
    protected static void addDiffusion(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Diffusion", "diffusion", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterDiffusion);
        f.properties = new FilterProperty[]{
                new FilterProperty("serpentine", FilterProperty.Type.BOOL, R.drawable.ic_brush_black_24dp),
                new FilterProperty("color dither", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("levels", FilterProperty.Type.INT, 2, 20.0),
        };
        f.presets = new Object[][]{
                {"Soft Giffy", false, true, "6"},
                {"Soft Dither", true, false, "6"},
                {"Scatter", true, true, "8"},
                {"Disperse", true, true, "12"},
                {"Giffy", false, true, "3"},
                {"Old Dither", true, false, "3"},
        };
        filters.add(f);
    }

    /**
     * Dilate is TYPE_FITALL, SPEED_SLOW and advanced, with one threshold column. Its single row is
     * also the default, so getPresetParams(-1) and getPresetParams(0) both give {"Dilate", "8"}.
     */
    protected static void addDilate(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Dilate", "dilate", TYPE_FITALL, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterDilate);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.INT, 1, 10.0),
        };
        f.presets = new Object[][]{
                {"Medium", "8"},
        };
        filters.add(f);
    }

    /**
     * Dissolve columns are density, then softness. Only "Erase" and "Soft" use softness "1.0"; the
     * rest use "0.0". The default "Medium" gives {"Dissolve", "0.50", "0.0"}.
     */
    protected static void addDissolve(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Dissolve", "dissolve", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterDissolve);
        f.properties = new FilterProperty[]{
                new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
                new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp),
        };
        f.presets = new Object[][]{
                {"Medium", "0.50", "0.0"},
                {"Strong", "0.30", "0.0"},
                {"Disolve", "0.25", "0.0"},
                {"Erase", "0.40", "1.0"},
                {"Soft", "0.50", "1.0"},
        };
        filters.add(f);
    }

    /**
     * DoG is SPEED_SLOW and NOZOOM. Its rows vary only the two radius strings, with the first
     * fixed within each group ("0.1", "0.3", "1.0"). The default "Soft Thin" gives {"DoG", "0.1",
     * "0.10", true, true}.
     */
    protected static void addDoG(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("DoG", "dog", TYPE_NOZOOM, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterDoG);
        f.properties = new FilterProperty[]{
                new FilterProperty("radius 1", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp),
                new FilterProperty("radius 2", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp),
                new FilterProperty("normalize", FilterProperty.Type.BOOL),
                new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
        };
        // Columns: radius 1, radius 2, then Booleans for the normalize and invert properties.
        f.presets = new Object[][]{
                {"Soft Thin", "0.1", "0.10", true, true},
                {"Soft Medium", "0.1", "0.25", true, true},
                {"Soft Strong", "0.1", "0.50", true, true},
                {"Soft Max", "0.1", "1.00", true, true},
                {"Medium Thin", "0.3", "0.10", true, true},
                {"Medium Medium", "0.3", "0.25", true, true},
                {"Medium Max", "0.3", "1.00", true, true},
                {"Thick Max", "1.0", "1.00", true, true},
        };
        filters.add(f);
    }

    /**
     * Emboss rows give azimuth, elevation and height as strings, then the emboss Boolean. Every
     * row uses azimuth "135". The default "Hard Overdraw" gives {"Emboss", "135", "45", "10.0",
     * true}.
     */
    protected static void addEmboss(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Emboss", "emboss", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterEmboss);
        f.properties = new FilterProperty[]{
                new FilterProperty("azimuth", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("elevation", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_brightness_4_black_24dp),
                new FilterProperty("height", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("emboss", FilterProperty.Type.BOOL, R.drawable.ic_palette_black_24dp),
        };
        f.presets = new Object[][]{
                {"Hard Overdraw", "135", "45", "10.0", true},
                {"Stamp", "135", "45", "5.0", false},
                {"Drawing", "135", "90", "5.0", false},
                {"Colored Emboss", "135", "35", "5.0", true},
                {"Dark Drawing", "135", "0", "7.5", false},
                {"Overdraw", "135", "45", "5.0", true},
                {"Inset", "135", "135", "5.0", false},
        };
        filters.add(f);
    }

    /**
     * Erode is TYPE_FITALL and advanced but SPEED_FAST, unlike Dilate. Its one threshold column
     * runs from "2" to "10" over four rows, and the default is "Soft".
     */
    protected static void addErode(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Erode", "erode", TYPE_FITALL, category, SPEED_FAST);
        f.title = res.getString(R.string.filterErode);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.INT, 1, 10.0),
        };
        f.presets = new Object[][]{
                {"Soft", "2"},
                {"Medium", "4"},
                {"Strong", "7"},
                {"Extreme", "10"},
        };
        filters.add(f);
    }

    /**
     * ErodeAlpha columns are radius, threshold and softness. The rows differ only in radius ("0",
     * "3", "5"). The default "Medium" gives {"ErodeAlpha", "0", "0.5", "1.0"}.
     */
    protected static void addErodeAlpha(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("ErodeAlpha", "erodealpha", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterErodeAlpha);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 100, R.drawable.ic_size_black_24dp),
                new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp),
        };
        f.presets = new Object[][]{
                {"Medium", "0", "0.5", "1.0"},
                {"Stronger", "3", "0.5", "1.0"},
                {"Very Strong", "5", "0.5", "1.0"},
        };
        filters.add(f);
    }

    /**
     * Exposure has one column. The rows are not sorted by value: the default "Light" is "3.0",
     * while the smallest value is "Low" at "1.5".
     */
    protected static void addExposure(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Exposure", "exposure", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterExposure);
        f.properties = new FilterProperty[]{
                new FilterProperty("exposure", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_brightness_6_black_24dp),
        };
        f.presets = new Object[][]{
                {"Light", "3.0"},
                {"Medium", "4.0"},
                {"Low", "1.5"},
                {"High", "7.0"},
                {"Extreme", "10.0"},
        };
        filters.add(f);
    }

    /**
     * FBM rows have nine value columns. The third, operation, is an Integer index into
     * PIXEL_OPERATION_LIST; all others are strings. The default "Thought" uses 6, "Difference",
     * and "Camouflage Material" uses 14, "Overlay".
     */
    protected static void addFBM(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("FBM", "fbm", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterFBM);
        f.properties = new FilterProperty[]{
                new FilterProperty("basis type", FilterProperty.Type.PERC, 0, 4, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_brightness_4_black_24dp),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 200, R.drawable.ic_size_black_24dp),
                new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, .2f, 5.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("octaves", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_size_black_24dp),
                new FilterProperty("lacunarity", FilterProperty.Type.PERC, 0, 4, R.drawable.ic_size_black_24dp),
                new FilterProperty("bias", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_6_black_24dp),
        };
        f.presets = new Object[][]{
                {"Thought", "0", "0.90", 6, "40", "1", "0", "4.00", "0.4", "0.8"},
                {"Dark Clouds", "0", "2.00", 2, "40", "1", "0", "4.00", "0.4", "0.5"},
                {"Spotted", "0", "2.00", 2, "40", "1", "0", "4.00", "2.0", "0.5"},
                {"Latticed Glow", "0", "0.75", 4, "40", "1", "0", "4.00", "0.6", "0.3"},
                {"High Octave", "0", "2.00", 2, "40", "1", "0", "0.05", "2.0", "0.5"},
                {"More Flakes", "0", "1.00", 2, "40", "1", "0", "4.00", "2.0", "0.5"},
                {"Camouflage Material", "0", "1.00", 14, "40", "1", "0", "4.00", "0.5", "1.8"},
        };
        filters.add(f);
    }

    /**
     * Fade columns are angle, sides, fade start and fade width as strings, then the invert
     * Boolean. "Fade Right" and "Fade Left" differ only in that Boolean, as do "Cut Corner" and
     * "Leave Corner". The default is "Fade Right".
     */
    protected static void addFade(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Fade", "fade", TYPE_DEFAULT, category, SPEED_INSTANT);
        f.title = res.getString(R.string.filterFade);
        f.properties = new FilterProperty[]{
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("sides", FilterProperty.Type.INT, 1, 2, R.drawable.ic_code_black_24dp),
                new FilterProperty("fade start", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_keyboard_arrow_left_black_24dp),
                new FilterProperty("fade width", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_keyboard_arrow_right_black_24dp),
                new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_flip_black_24dp),
        };
        f.presets = new Object[][]{
                {"Fade Right","0","1","0.00","1.00",true},
                {"Cut Corner","45","1","0.80","0.20",true},
                {"Fade Left","0","1","0.00","1.00",false},
                {"Leave Corner","45","1","0.80","0.20",false},
                {"Fade Corner","0","2","0.00","1.00",true},
        };
        filters.add(f);
    }

    /**
     * Feedback is TYPE_FITALL and SPEED_SLOW, with nine columns ending in iterations. The default
     * "Tipsy" keeps distance, angle and rotation at "0". It sets zoom "0.04", start alpha "1", end
     * alpha "0", centre "0.5"/"0.5" and iterations "2".
     */
    protected static void addFeedback(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Feedback", "feedback", TYPE_FITALL, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterFeedback);
        f.properties = new FilterProperty[]{
                new FilterProperty("distance", FilterProperty.Type.PERC, -50, 50.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp),
                new FilterProperty("rotation", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_rotate_left_black_24dp),
                new FilterProperty("zoom", FilterProperty.Type.PERC, 0, .5f, R.drawable.ic_size_black_24dp),
                new FilterProperty("start alpha", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("end alpha", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("iterations", FilterProperty.Type.INT, 0, 10, R.drawable.ic_blur_black_24dp),
        };
        f.presets = new Object[][]{
                {"Tipsy", "0", "0", "0", "0.04", "1", "0", "0.5", "0.5", "2"},
                {"Drunk", "20", "20", "20", "0.08", "1", "0", "1.0", "0.0", "2"},
                {"Fast Zoom", "0", "20", "0", "0.40", "1", "0", "0.5", "0.5", "3"},
                {"Front Motion", "0", "0", "0", "0.20", "1", "0", "0.5", "0.5", "2"},
                {"Side Zoom", "40", "10", "0", "0.40", "1", "0", "0.5", "0.5", "3"},
                {"Side Motion", "40", "10", "0", "0.04", "1", "0", "0.5", "0.5", "3"},
        };
        filters.add(f);
    }

    /**
     * Flare's first column is its color, ahead of ring width, base amount, ring amount, ray
     * amount, centre X, centre Y and radius. The default "Star" has ring width and ring amount at
     * zero. The other "Star" rows change only ray amount and the centre.
     */
    protected static void addFlare(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Flare", "flare", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterFlare);
        f.properties = new FilterProperty[]{
                new FilterProperty("color", FilterProperty.Type.COLOR),
                new FilterProperty("ring width", FilterProperty.Type.PERC, 0, 0.1, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("base amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp),
                new FilterProperty("ring amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("ray amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_wb_sunny_black_24dp),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Star", "-1", "0.00", "2", "0.0", "6", "0.75", "0.25", "1.00"},
                {"Sun Glare", "-256", "0.04", "10", "0.2", "15", "0.75", "0.25", "0.30"},
                {"Star Glare", "-1", "0.02", "2", "0.2", "15", "0.75", "0.25", "0.50"},
                {"Warm Glow", "-296", "0.05", "2", "0.2", "8", "0.75", "0.25", "0.50"},
                {"Firefly", "-296", "0.01", "1", "0.1", "8", "0.25", "0.25", "0.10"},
                {"Orb", "-7484935", "0.03", "20", "0.4", "6", "0.75", "0.25", "0.12"},
                {"Star Right", "-1", "0.00", "2", "0.0", "4", "0.75", "0.50", "1.00"},
                {"Star BR", "-1", "0.00", "2", "0.0", "5", "0.75", "0.75", "1.00"},
                {"Star TL", "-1", "0.00", "2", "0.0", "7", "0.25", "0.25", "1.00"},
                {"Star Left", "-1", "0.00", "2", "0.0", "4", "0.25", "0.50", "1.00"},
                {"Star BL", "-1", "0.00", "2", "0.0", "5", "0.25", "0.75", "1.00"},
        };
        filters.add(f);
    }

    /**
     * FourColor uses a fixed hue of 330. Rows hold four COLOR strings for the NW, NE, SW and SE
     * corners, then an Integer index into PIXEL_OPERATION_LIST. The default "Blue Sunset" uses 10,
     * "Value", and "Colorful Paint" uses 4, "Add".
     */
    protected static void addFourColor(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("FourColor", "fourcolor", TYPE_DEFAULT, category, SPEED_FAST, 330);
        f.title = res.getString(R.string.filterFourColor);
        f.properties = new FilterProperty[]{
                new FilterProperty("color NW", FilterProperty.Type.COLOR, R.drawable.ic_area_nw_black_24dp),
                new FilterProperty("color NE", FilterProperty.Type.COLOR, R.drawable.ic_area_ne_black_24dp),
                new FilterProperty("color SW", FilterProperty.Type.COLOR, R.drawable.ic_area_sw_black_24dp),
                new FilterProperty("color SE", FilterProperty.Type.COLOR, R.drawable.ic_area_se_black_24dp),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
        {"Blue Sunset", "-16776961", "-65536", "-65536", "-16776961", 10},
        {"Crown", "-65536", "-256", "-65281", "-16711936", 10},
        {"Disco", "-1", "-65536", "-256", "-1", 10},
        {"Blue Sky", "-16776961", "-1", "-1", "-16776961", 12},
        {"Classic Red", "-1", "-1", "-65536", "-2048", 10},
        {"Colorful Paint", "-16711936", "-256", "-65536", "-65281", 4},
        {"Sunrise", "-19968", "-4007", "-65536", "-8978432", 12},
        {"Green Soda", "-1", "-16711936", "-16711936", "-16777216", 10},
        {"Ruby", "-65536", "-65281", "-256", "-65536", 9},
        {"Pinky", "-1", "-65281", "-65281", "-1", 4},
        };
        filters.add(f);
    }

    /**
     * Gain columns are gain, then bias, both strings. The default "Darken" gives {"Gain", "0.05",
     * "0.05"}, and "Stamp" has the lowest gain, "0.01".
     */
    protected static void addGain(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Gain", "gain", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterGain);
        f.properties = new FilterProperty[]{
                new FilterProperty("gain", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp),
                new FilterProperty("bias", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_wb_sunny_black_24dp),
        };
        f.presets = new Object[][]{
                {"Darken", "0.05", "0.05"},
                {"Somber", "0.80", "0.20"},
                {"Light Shadow", "0.50", "0.25"},
                {"Stamp", "0.01", "0.50"},
                {"Depths", "0.90", "0.10"},
        };
        filters.add(f);
    }

    /**
     * Gamma has one PERC per channel (red, green, blue), each with a fixed color argument. The
     * default "Warm" gives {"Gamma", "2.0", "1.5", "1.0"}.
     */
    protected static void addGamma(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Gamma", "gamma", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterGamma);
        f.properties = new FilterProperty[]{
                new FilterProperty("red gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")),
                new FilterProperty("green gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")),
                new FilterProperty("blue gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")),
        };
        f.presets = new Object[][]{
                {"Warm", "2.0", "1.5", "1.0"},
                {"Summer", "1.2", "0.6", "0.5"},
                {"Winter", "0.6", "1.4", "2.0"},
                {"Spring", "2.0", "2.0", "1.0"},
                {"Autumn", "1.2", "0.8", "1.3"},
                {"Hot", "1.5", "0.6", "0.9"},
                {"Cold", "0.6", "1.5", "1.5"},
        };
        filters.add(f);
    }

    /**
     * Gaussian has a single PIXELS radius. The rows are not ordered by size: "Maximum" at "20" is
     * third, and the default is "Soft" at "4".
     */
    protected static void addGaussian(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Gaussian", "gaussian", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterGaussian);
        f.properties = new FilterProperty[]{
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 20.0),
        };
        f.presets = new Object[][]{
                {"Soft", "4"},
                {"Medium", "6"},
                {"Maximum", "20"},
                {"Strong", "12"},
                {"Very Strong", "16"},
        };
        filters.add(f);
    }

    /**
     * Glint rows give threshold, amount, length and blur as strings, then the glint only Boolean,
     * which every row leaves false. The default is "Cartoony", {"0.30", "0.10", "1", "0", false}.
     */
    protected static void addGlint(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Glint", "glint", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterGlint);
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_4_black_24dp),
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp),
                new FilterProperty("length", FilterProperty.Type.INT, 0, 10, R.drawable.ic_wb_sunny_black_24dp),
                new FilterProperty("blur", FilterProperty.Type.PIXELS, 0, 5, R.drawable.ic_blur_black_24dp),
                new FilterProperty("glint only", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Cartoony", "0.30", "0.10", "1", "0", false},
                {"Sketch", "0.30", "0.10", "2", "5", false},
                {"Vintage", "0.25", "0.08", "1", "0", false},
                {"Bloom", "0.40", "0.02", "3", "4", false},
                {"Skit", "0.50", "0.08", "1", "0", false},
                {"Light", "0.60", "0.10", "10", "0", false},
                {"Brighten", "0.50", "0.10", "2", "1", false},
        };
        filters.add(f);
    }

    /**
     * Glow has one amount. Its rows roughly double at each step from "0.06" to "1.00", and the
     * default is "Low".
     */
    protected static void addGlow(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Glow", "glow", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterGlow);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Low", "0.06"},
                {"Medium", "0.12"},
                {"High", "0.25"},
                {"Very High", "0.50"},
                {"Extreme", "1.00"},
        };
        filters.add(f);
    }

    /**
     * Gradient mixes types. It has two COLOR strings, a type index into
     * "Linear,Bilinear,Radial,Conical,Biconical,Square", an angle, a repeat Boolean, an
     * interpolation index, start x and y, and a paint mode index into PIXEL_OPERATION_LIST. The
     * default "Old Photo" selects type 2 "Radial", interpolation 0 "Linear" and paint mode 2
     * "Min".
     */
    protected static void addGradient(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Gradient", "gradient", TYPE_FITALL, category, SPEED_INSTANT);
        f.title = res.getString(R.string.filterGradient);
        f.properties = new FilterProperty[]{
                new FilterProperty("color 1", FilterProperty.Type.COLOR),
                new FilterProperty("color 2", FilterProperty.Type.COLOR),
                new FilterProperty("type", FilterProperty.Type.LIST, "Linear,Bilinear,Radial,Conical,Biconical,Square"),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("repeat", FilterProperty.Type.BOOL, R.drawable.ic_repeat_black_24dp),
                new FilterProperty("interpolation", FilterProperty.Type.LIST, "Linear,Circle up,Circle down,Smooth"),
                new FilterProperty("start x", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("start y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("paint mode", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Old Photo", "-1", "-11652342", 2, "90", false, 0, "0.50", "0.50", 2},
                {"Worn", "-1", "-16777216", 0, "90", false, 0, "0.00", "0.00", 14},
                {"Light", "-1", "-16777216", 2, "90", false, 0, "0.75", "0.25", 14},
                {"Vintage", "-1260432", "-15922941", 4, "45", false, 3, "0.50", "0.75", 14},
                {"Horizon", "-16777216", "-1", 1, "90", false, 0, "0.00", "0.00", 14},
        };
        filters.add(f);
    }

    /**
     * Grayscale uses a fixed hue of 60. Its presets show that list choices are zero-based
     * positions: "From Red" stores 3 and "Ntsc Luma" 2, their places in the composition list. The
     * row titled "Average" stores 0, the entry named "Equal".
     */
    protected static void addGrayscale(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Grayscale", "grayscale", TYPE_DEFAULT, category, SPEED_FAST, 60);
        f.title = res.getString(R.string.filterGrayscale);
        f.properties = new FilterProperty[]{
                new FilterProperty("composition", FilterProperty.Type.LIST, "Equal,Intensity,Ntsc Luma,From Red,From Green,From Blue", R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"From Red", 3},
                {"Intensity", 1},
                {"Average", 0},
                {"From Green", 4},
                {"Ntsc Luma", 2},
                {"From Blue", 5},
        };
        filters.add(f);
    }

    /**
     * HSBAdjust uses a fixed hue of 261. Each "Face" row sets only the hue column, and the "Spray"
     * row of the same color adds saturation "0.80"; "Red Face" and "Red Spray" both use hue
     * "0.87". The default is "Violet Face".
     */
    protected static void addHSBAdjust(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("HSBAdjust", "hsbadjust", TYPE_DEFAULT, category, SPEED_INSTANT, 261);
        f.title = res.getString(R.string.filterHSBAdjust);
        f.properties = new FilterProperty[]{
                new FilterProperty("hue", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brush_black_24dp),
                new FilterProperty("saturation", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_palette_black_24dp),
                new FilterProperty("brightness", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_wb_sunny_black_24dp),
        };
        f.presets = new Object[][]{
                {"Violet Face", "0.65", "0.00", "0.00"},
                {"Yellow Face", "0.05", "0.00", "0.00"},
                {"Turquoise Face", "0.37", "0.00", "0.00"},
                {"Green Spray", "0.25", "0.80", "0.00"},
                {"Green Face", "0.25", "0.00", "0.00"},
                {"Chartreuse Face", "0.15", "0.00", "0.00"},
                {"Red Face", "0.87", "0.00", "0.00"},
                {"Pink Face", "0.75", "0.00", "0.00"},
                {"Red Spray", "0.87", "0.80", "0.00"},
                {"Turquoise Spray", "0.37", "0.80", "0.00"},
                {"Blue Face", "0.50", "0.00", "0.00"},
                {"Yellow Spray", "0.05", "0.80", "0.00"},
                {"Orange Face", "0.95", "0.00", "0.00"},
                {"Chartreuse Spray", "0.15", "0.80", "0.00"},
                {"Violet Spray", "0.65", "0.80", "0.00"},
                {"Saturate", "0.00", "0.40", "0.00"},
                {"Pink Spray", "0.75", "0.80", "0.00"},
                {"Blue Spray", "0.50", "0.80", "0.00"},
                {"Brighten", "0.00", "0.00", "0.10"},
                {"Orange Spray", "0.95", "0.80", "0.00"},
        };
        filters.add(f);
    }

    /**
     * HighPass has a single PIXELS radius. The default "Normal" is "10", between "Soft" at "5" and
     * "Strong" at "20".
     */
    protected static void addHighPass(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("HighPass", "highpass", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterHighPass);
        f.properties = new FilterProperty[]{
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 50, R.drawable.ic_corner_black_24dp),
        };
        f.presets = new Object[][]{
                {"Normal", "10"},
                {"Soft", "5"},
                {"Strong", "20"},
                {"Very Soft", "2"},
                {"Very Strong", "50"},
        };
        filters.add(f);
    }

    /**
     * Invert has no properties and is flagged advanced. Its lone row yields {"Invert"} from
     * getPresetParams.
     */
    protected static void addInvert(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Invert", "invert", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterInvert);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Invert"},
        };
        filters.add(f);
    }

    /**
     * InvertAlpha also has no properties. Its row title "Invert Alpha" is replaced by the name
     * "InvertAlpha" in getPresetParams, giving {"InvertAlpha"}.
     */
    protected static void addInvertAlpha(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("InvertAlpha", "invertalpha", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterInvertAlpha);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Invert Alpha"},
        };
        filters.add(f);
    }

    /**
     * Kaleidoscope columns are sides, angle, angle2, centre X, centre Y and radius; of its
     * properties only angle2 lacks an icon argument. The default "Dynamic" gives {"6", "60",
     * "120", "0.5", "0.5", "0.5"}.
     */
    protected static void addKaleidoscope(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Kaleidoscope", "kaleidoscope", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterKaleidoscope);
        f.properties = new FilterProperty[]{
                new FilterProperty("sides", FilterProperty.Type.INT, 0, 10, R.drawable.ic_data_usage_black_24dp),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("angle2", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp),
        };
        f.presets = new Object[][]{
                {"Dynamic", "6", "60", "120", "0.5", "0.5", "0.5"},
                {"Star", "5", "0", "180", "0.5", "0.5", "2.0"},
                {"Cross", "4", "45", "135", "0.5", "0.5", "1.0"},
                {"Psychedelic", "10", "0", "0", "0.5", "0.5", "0.5"},
                {"Chain", "8", "160", "0", "0.5", "0.5", "1.5"},
                {"Glass", "7", "75", "165", "0.5", "0.5", "1.2"},
                {"Trifecta", "3", "0", "0", "0.5", "0.5", "0.5"},
                {"Mid Dunes", "8", "0", "270", "0.5", "1.0", "1.6"},
                {"Late Rise", "5", "180", "120", "0.5", "0.0", "0.8"},
                {"Flipper", "12", "90", "180", "1.0", "1.0", "0.5"},
        };
        filters.add(f);
    }

    /**
     * Laplace rows give contrast as a string, then the invert Boolean. Only "Dark Strong" sets
     * invert false. The default is "Medium", contrast "10".
     */
    protected static void addLaplace(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Laplace", "laplace", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterLaplace);
        f.properties = new FilterProperty[]{
                new FilterProperty("contrast", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp),
                new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Medium", "10", true},
                {"Strong", "15", true},
                {"Very Strong", "20", true},
                {"Light", "5", true},
                {"Very Light", "2", true},
                {"Dark Strong", "16", false},
        };
        filters.add(f);
    }

    /**
     * Levels columns are low in, high in, low out and high out, and every row uses high out "1".
     * The default "Shade" gives {"0.65", "1.0", "0.6", "1"}.
     */
    protected static void addLevels(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Levels", "levels", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterLevels);
        f.properties = new FilterProperty[]{
                new FilterProperty("low in", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_7_black_24dp),
                new FilterProperty("high in", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("low out", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_7_black_24dp),
                new FilterProperty("high out", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Shade", "0.65", "1.0", "0.6", "1"},
                {"Darken", "0.70", "1.0", "0.6", "1"},
                {"Amplify", "0.20", "0.8", "0.0", "1"},
                {"Intensify", "0.40", "0.7", "0.0", "1"},
                {"White Wash", "0.00", "0.3", "0.0", "1"},
        };
        filters.add(f);
    }

    /**
     * Life has no properties and is advanced and TYPE_FITALL. Its only row gives {"Life"}.
     */
    protected static void addLife(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Life", "life", TYPE_FITALL, category, SPEED_FAST);
        f.title = res.getString(R.string.filterLife);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Life"},
        };
        filters.add(f);
    }

    /**
     * Light rows give bump height, bump softness, a bump shape index into
     * "Smooth,Halfway,Triangle,Circle down,Gain", view distance, color source and bump source
     * indexes, and a diffuse color string. The default "Aged" uses shape 2, "Triangle". Every row
     * uses bump source 0, "From image", and view distance "10000".
     */
    protected static void addLight(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Light", "light", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterLight);
        f.properties = new FilterProperty[]{
                new FilterProperty("bump height", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("bump softness", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_blur_black_24dp),
                new FilterProperty("bump shape", FilterProperty.Type.LIST, "Smooth,Halfway,Triangle,Circle down,Gain", R.drawable.ic_brush_black_24dp),
                new FilterProperty("view distance", FilterProperty.Type.PERC, 0, 20000, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("color source", FilterProperty.Type.LIST, "From image,Constant", R.drawable.ic_corner_black_24dp),
                new FilterProperty("bump source", FilterProperty.Type.LIST, "From image,From image alpha,From map,From bevel"),
                new FilterProperty("diffuse color", FilterProperty.Type.COLOR, 0, 0.0),
        };
        f.presets = new Object[][]{
                {"Aged", "2", "4", 2, "10000", 0, 0, "-1"},
                {"Highlight", "1", "0", 0, "10000", 0, 0, "-65536"},
                {"Light Draw", "2", "0", 0, "10000", 0, 0, "-1"},
                {"Bloom", "3", "20", 0, "10000", 0, 0, "-65536"},
                {"Stone", "4", "0", 0, "10000", 1, 0, "-7959151"},
                {"Thick Drawing", "8", "6", 4, "10000", 1, 0, "-1"},
                {"Cloth", "2", "8", 3, "10000", 1, 0, "-7959151"},
                {"Light Drawing", "2", "0", 4, "10000", 1, 0, "-1"},
        };
        filters.add(f);
    }

    /**
     * Lookup uses a fixed hue of 180. Rows give colors to use, six COLOR strings, then an index
     * into "RGB,Hue CW,Hue CCW". Every row carries all six colors even when colors to use is "2"
     * or "3", so the column positions stay fixed. The default "Negative" uses 1, "Hue CW".
     */
    protected static void addLookup(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Lookup", "lookup", TYPE_DEFAULT, category, SPEED_FAST, 180);
        f.title = res.getString(R.string.filterLookup);
        f.properties = new FilterProperty[]{
                new FilterProperty("colors to use", FilterProperty.Type.INT, 2, 6.0),
                new FilterProperty("color 1", FilterProperty.Type.COLOR, R.drawable.ic_no_1_black_24dp),
                new FilterProperty("color 2", FilterProperty.Type.COLOR, R.drawable.ic_no_2_black_24dp),
                new FilterProperty("color 3", FilterProperty.Type.COLOR, R.drawable.ic_no_3_black_24dp),
                new FilterProperty("color 4", FilterProperty.Type.COLOR, R.drawable.ic_no_4_black_24dp),
                new FilterProperty("color 5", FilterProperty.Type.COLOR, R.drawable.ic_no_5_black_24dp),
                new FilterProperty("color 6", FilterProperty.Type.COLOR, R.drawable.ic_no_6_black_24dp),
                new FilterProperty("type", FilterProperty.Type.LIST, "RGB,Hue CW,Hue CCW"),
        };
        f.presets = new Object[][]{
                {"Negative", "2", "-1", "-16777216", "-16776961", "-16711936", "-65281", "-16711681", 1},
                {"Rainbow", "2", "-65536", "-65536", "-16776961", "-16711936", "-65281", "-16711681", 1},
                {"Phoenix", "3", "-30720", "-256", "-65536", "-16711936", "-65281", "-16711681", 0},
                {"Water", "3", "-16777216", "-16733185", "-1", "-16711936", "-65281", "-16711681", 0},
                {"Rainbow Cloud", "3", "-16777216", "-65536", "-1", "-16711936", "-65281", "-16711681", 1},
                {"Mud", "6", "-12299158", "-5679016", "-1390178", "-2272098", "-3046358", "-1", 0},
                {"Graffiti Cloud", "3", "-9883648", "-1", "-1", "-16711936", "-65281", "-16711681", 1},
                {"Matrix", "3", "-15899366", "-16711936", "-3866690", "-1", "-65281", "-16711681", 0},
                {"Earth", "3", "-1", "-6919389", "-1", "-16711936", "-65281", "-16711681", 0},
        };
        filters.add(f);
    }

    /**
     * MapColors is advanced, with old color and new color as integer strings. Its single row gives
     * {"MapColors", "-16777216", "-16711936"}.
     */
    protected static void addMapColors(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("MapColors", "mapcolors", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMapColors);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("old color", FilterProperty.Type.COLOR),
                new FilterProperty("new color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Map Colors", "-16777216", "-16711936"},
        };
        filters.add(f);
    }

    /**
     * Marble columns are x scale, y scale, amount and turbulence. The default "Larger" is {"30",
     * "30", "1", "1"}, and only "Rippled" raises turbulence, to "10".
     */
    protected static void addMarble(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Marble", "marble", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMarble);
        f.properties = new FilterProperty[]{
                new FilterProperty("x scale", FilterProperty.Type.PIXELS, 0, 50, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y scale", FilterProperty.Type.PIXELS, 0, 50, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_exposure_black_24dp),
                new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp),
        };
        f.presets = new Object[][]{
                {"Larger", "30", "30", "1", "1"},
                {"Ruffled", "10", "10", "1", "1"},
                {"Huge", "50", "30", "1", "1"},
                {"Rippled", "50", "50", "1", "10"},
                {"Medium", "18", "30", "1", "1"},
                {"Small", "5", "30", "1", "1"},
        };
        filters.add(f);
    }

    /**
     * MarbleTex columns are scale, stretch, angle, turbulence and turbulence factor. The default
     * is "Turbulent", and "Large Turbulent" is the only row with angle "90".
     */
    protected static void addMarbleTex(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("MarbleTex", "marbletex", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMarbleTex);
        f.properties = new FilterProperty[]{
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 128, R.drawable.ic_size_black_24dp),
                new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, .1f, 10, R.drawable.ic_format_line_spacing_black_24dp),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("turbulence factor", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_looks_black_24dp),
        };
        f.presets = new Object[][]{
                {"Turbulent", "80", "1", "0", "5", "0.3"},
                {"Bumpy", "32", "1", "0", "1", "0.5"},
                {"Wall", "128", "1", "0", "5", "0.3"},
                {"Large Turbulent", "128", "1", "90", "5", "1.0"},
                {"Mozaic", "25", "1", "0", "5", "0.3"},
        };
        filters.add(f);
    }

    /**
     * Mask has a single COLOR column. "Bloody Mary" and "Vintage Mary" store the same string, as
     * do "Sapphire" and "Gloomy". Because getPresetParams replaces the title, each pair produces
     * identical parameter arrays.
     */
    protected static void addMask(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Mask", "mask", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMask);
        f.properties = new FilterProperty[]{
                new FilterProperty("mask", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Midday Sun", "-256"},
                {"Warm", "-1381730"},
                {"Tropics", "-3409415"},
                {"Sapphire", "-7829368"},
                {"Bloody Mary", "-3253168"},
                {"Vintage Mary", "-3253168"},
                {"Gloomy", "-7829368"},
        };
        filters.add(f);
    }

    /**
     * Maximum is property-less, advanced and NOZOOM. Its lone row maps to {"Maximum"}.
     */
    protected static void addMaximum(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Maximum", "maximum", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMaximum);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Maximum"},
        };
        filters.add(f);
    }

    /**
     * Median follows the same property-less, advanced shape, so getDefaultPresetParams returns
     * {"Median"}.
     */
    protected static void addMedian(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Median", "median", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMedian);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Median"},
        };
        filters.add(f);
    }

    /**
     * Minimum also has no properties. getPresetParamAsString would throw for it, since its row has
     * no column 1.
     */
    protected static void addMinimum(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Minimum", "minimum", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterMinimum);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Minimum"},
        };
        filters.add(f);
    }

    /**
     * MotionBlur is SPEED_SLOW. It has six columns, the last two being the Booleans wrap edges and
     * premultiply alpha. Its single row, also the default, is {"5", "0", "0", "0.1", false, true}.
     */
    protected static void addMotionBlur(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("MotionBlur", "motionblur", TYPE_NOZOOM, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterMotionBlur);
        f.properties = new FilterProperty[]{
                new FilterProperty("distance", FilterProperty.Type.PERC, 0, 20.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("rotation", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("zoom", FilterProperty.Type.PERC, 0, 5.0),
                new FilterProperty("wrap edges", FilterProperty.Type.BOOL),
                new FilterProperty("premultiply alpha", FilterProperty.Type.BOOL),
        };
        f.presets = new Object[][]{
                {"Motion Blur", "5", "0", "0", "0.1", false, true},
        };
        filters.add(f);
    }

    /**
     * Noise rows give amount, a distribution index into "Gaussian,Uniform", the monochrome Boolean
     * and density. The "Snow" rows use distribution 0 with monochrome true and density below 1.
     * The default is "Medium Snow", density "0.45".
     */
    protected static void addNoise(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Noise", "noise", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterNoise);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.INT, 0, 100, R.drawable.ic_grain_black_24dp),
                new FilterProperty("distribution", FilterProperty.Type.LIST, "Gaussian,Uniform"),
                new FilterProperty("monochrome", FilterProperty.Type.BOOL, R.drawable.ic_palette_black_24dp),
                new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
        };
        f.presets = new Object[][]{
                {"Medium Snow", "100", 0, true, "0.45"},
                {"Gaussian", "50", 0, false, "1.00"},
                {"Light Snow", "100", 0, true, "0.15"},
                {"Noisy", "25", 1, false, "1.00"},
                {"Extreme", "100", 1, false, "1.00"},
                {"Heavy", "75", 1, false, "1.00"},
                {"Medium", "50", 1, false, "1.00"},
                {"Heavy Snow", "100", 0, true, "0.75"},
        };
        filters.add(f);
    }

    /**
     * Offset columns are the x and y offsets, then the wrap Boolean, which every row sets true.
     * "Swap Corners" uses "0.50" for both offsets, and the default is "Swap X 1/2".
     */
    protected static void addOffset(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Offset", "offset", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterOffset);
        f.properties = new FilterProperty[]{
                new FilterProperty("x offset", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y offset", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("wrap", FilterProperty.Type.BOOL, R.drawable.ic_repeat_black_24dp),
        };
        f.presets = new Object[][]{
                {"Swap X 1/2", "0.50", "0.00", true},
                {"Swap X 3/4", "0.75", "0.00", true},
                {"Swap Corners", "0.50", "0.50", true},
                {"Swap Y 1/2", "0.00", "0.50", true},
                {"Swap Y 3/4", "0.00", "0.75", true},
        };
        filters.add(f);
    }

    /**
     * Oil columns are range, then levels, and every row uses levels "3" or "200". The default
     * "Thickest Soft" is {"10", "3"}.
     */
    protected static void addOil(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Oil", "oil", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterOil);
        f.properties = new FilterProperty[]{
                new FilterProperty("range", FilterProperty.Type.INT, 0, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("levels", FilterProperty.Type.INT, 1, 256, R.drawable.ic_blur_black_24dp),
        };
        f.presets = new Object[][]{
                {"Thickest Soft", "10", "3"},
                {"Soft", "1", "3"},
                {"Hard", "3", "200"},
                {"Oily", "3", "3"},
                {"Thick", "6", "200"},
                {"Thicker Soft", "6", "3"},
                {"Thickest", "10", "200"},
        };
        filters.add(f);
    }

    /**
     * Opacity rows give a value, then a type index into "Reset,Decrease,Increase". The percent
     * titles match value/255: "Opacity 50%" stores 128 (0.502) and "Opacity 30%" 77 (0.302). The
     * default "Opacity 75%" stores "192" with type 1, "Decrease", and "Reset Opacity" uses 0.
     */
    protected static void addOpacity(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Opacity", "opacity", TYPE_DEFAULT, category, SPEED_INSTANT);
        f.title = res.getString(R.string.filterOpacity);
        f.properties = new FilterProperty[]{
                new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 255, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("type", FilterProperty.Type.LIST, "Reset,Decrease,Increase"),
        };
        f.presets = new Object[][]{
                {"Opacity 75%", "192", 1},
                {"Opacity 30%", "77", 1},
                {"Opacity 20%", "51", 1},
                {"Opacity 10%", "26", 1},
                {"Opacity 50%", "128", 1},
                {"Reset Opacity", "128", 0},
        };
        filters.add(f);
    }

    /**
     * Outline has no properties and is advanced and NOZOOM. Its one row gives {"Outline"}.
     */
    protected static void addOutline(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Outline", "outline", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterOutline);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Outline"},
        };
        filters.add(f);
    }

    /**
     * Perspective rows hold eight corner coordinates in the order TL-x, TL-y, TR-x, TR-y, BR-x,
     * BR-y, BL-x, BL-y. Most rows keep the corners at 0,0 / 1,0 / 1,1 / 0,1 and change one or two
     * of them. For example, the default "Incline Left" sets TL-y to "0.2" and BL-y to "0.8".
     */
    protected static void addPerspective(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Perspective", "perspective", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPerspective);
        f.properties = new FilterProperty[]{
                new FilterProperty("TL-x", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_nw_black_24dp),
                new FilterProperty("TL-y", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_nw_black_24dp),
                new FilterProperty("TR-x", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_ne_black_24dp),
                new FilterProperty("TR-y", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_ne_black_24dp),
                new FilterProperty("BR-x", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_se_black_24dp),
                new FilterProperty("BR-y", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_se_black_24dp),
                new FilterProperty("BL-x", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_sw_black_24dp),
                new FilterProperty("BL-y", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_sw_black_24dp),
        };
        f.presets = new Object[][]{
                {"Incline Left", "0.0", "0.2", "1.0", "0.0", "1.0", "1.0", "0.0", "0.8"},
                {"Incline Top-Right", "0.0", "0.0", "0.8", "0.2", "1.0", "1.0", "0.0", "1.0"},
                {"Incline Top", "0.2", "0.0", "0.8", "0.0", "1.0", "1.0", "0.0", "1.0"},
                {"Postcard", "0.3", "0.2", "1.0", "0.0", "0.8", "1.0", "0.0", "0.8"},
                {"Wall", "0.0", "0.0", "1.0", "0.6", "1.0", "0.8", "0.0", "1.0"},
                {"Incline Right", "0.0", "0.0", "1.0", "0.2", "1.0", "0.8", "0.0", "1.0"},
                {"Incline Bottom", "0.0", "0.0", "1.0", "0.0", "0.8", "1.0", "0.2", "1.0"},
        };
        filters.add(f);
    }

    /**
     * Pinch columns are angle, centre X, centre Y, radius and amount. Only "Swirl" and "Black
     * Hole" use a nonzero angle. The default is "Strong", {"0", "0.5", "0.5", "1.0", "0.5"}.
     */
    protected static void addPinch(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Pinch", "pinch", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPinch);
        f.properties = new FilterProperty[]{
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp),
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),
        };
        f.presets = new Object[][]{
                {"Strong","0","0.5","0.5","1.0","0.5"},
                {"Melt","0","0.5","1.0","1.5","0.7"},
                {"Medium","0","0.5","0.5","0.5","0.5"},
                {"Swirl","180","0.5","0.5","0.5","1.0"},
                {"Bowtie","0","0.5","0.5","1.5","0.6"},
                {"Black Hole","360","0.5","0.5","1.2","0.3"},
        };
        filters.add(f);
    }

    /**
     * Plasma is SPEED_SLOW. Its rows give turbulence, scaling, two Booleans, a seed string and an
     * operation index. The default "Turbulent" uses 8, "Hue". The rows with use image colors true
     * use operations 9, 10, 11 and 16, e.g. "Radiation" picks "Exchange".
     */
    protected static void addPlasma(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Plasma", "plasma", TYPE_NOZOOM, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterPlasma);
        f.properties = new FilterProperty[]{
                new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("scaling", FilterProperty.Type.PERC, 1, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("use color map", FilterProperty.Type.BOOL, 10, R.drawable.ic_palette_black_24dp),
                new FilterProperty("use image colors", FilterProperty.Type.BOOL, 10, R.drawable.ic_colorize_black_24dp),
                new FilterProperty("seed", FilterProperty.Type.INT, 0, 1000.0),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Turbulent", "10", "1", false, false, "567", 8},
                {"Rainbow", "1", "1", false, false, "567", 8},
                {"Colorize", "5", "1", false, false, "789", 8},
                {"Rainbow Splash", "10", "10", false, true, "567", 11},
                {"Radiation", "3", "10", false, true, "567", 16},
                {"Smudge", "10", "10", false, true, "567", 9},
                {"Irradiation", "10", "10", false, true, "567", 10},
        };
        filters.add(f);
    }

    /**
     * Pointillize columns are dot scale, edge thickness, the fade edges Boolean, the edge color
     * string and fuzziness. The default "Splashy" is {"32", "0.0", true, "-16777216", "1.0"}.
     */
    protected static void addPointillize(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Pointillize", "pointillize", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPointillize);
        f.properties = new FilterProperty[]{
                new FilterProperty("dot scale", FilterProperty.Type.PIXELS, 1, 100, R.drawable.ic_size_black_24dp),
                new FilterProperty("edge thickness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_circular_black_24dp),
                new FilterProperty("fade edges", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
                new FilterProperty("edge color", FilterProperty.Type.COLOR, R.drawable.ic_corner_black_24dp),
                new FilterProperty("fuzziness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_format_line_spacing_black_24dp),
        };
        f.presets = new Object[][]{
                {"Splashy", "32", "0.0", true, "-16777216", "1.0"},
                {"Speckled", "16", "0.4", true, "-16777216", "1.0"},
                {"Splattered", "64", "0.2", true, "-16777216", "1.0"},
                {"Spotty", "32", "0.4", false, "-16777216", "0.1"},
                {"Small Dots", "16", "0.2", false, "-16777216", "0.1"},
                {"Fuzzy Hive", "32", "0.0", false, "-1", "1.0"},
                {"Large Dots", "64", "0.5", false, "-16777216", "0.1"},
        };
        filters.add(f);
    }

    /**
     * Polar is advanced, with one Integer column into its three-entry type list. The rows store 0,
     * 1 and 2 in list order, so the default "To Polar" selects "Rectangular to polar".
     */
    protected static void addPolar(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Polar", "polar", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPolar);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("type", FilterProperty.Type.LIST, "Rectangular to polar,Polar to rectangular,Invert in a circle"),
        };
        f.presets = new Object[][]{
                {"To Polar", 0},
                {"From Polar", 1},
                {"Circle Inverted", 2},
        };
        filters.add(f);
    }

    /**
     * Posterize has a single INT column, given even values from "2" to "10". The default "Very
     * Limited" is the smallest, "2".
     */
    protected static void addPosterize(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Posterize", "posterize", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPosterize);
        f.properties = new FilterProperty[]{
                new FilterProperty("number of levels", FilterProperty.Type.INT, 1, 20, R.drawable.ic_palette_black_24dp),
        };
        f.presets = new Object[][]{
                {"Very Limited", "2"},
                {"Limited", "4"},
                {"Medium", "6"},
                {"Free", "8"},
                {"Very Free", "10"},
        };
        filters.add(f);
    }

    /**
     * Premultiply has no properties and is advanced. Its lone row gives {"Premultiply"}.
     */
    protected static void addPremultiply(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Premultiply", "premultiply", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterPremultiply);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Premultiply"},
        };
        filters.add(f);
    }

    /**
     * Quantize rows give number of colors, then the dither and serpentine Booleans. "Classic" and
     * "Hard Giffy" store identical values, {"0", false, true}. The default is "Worn", "80" colors.
     */
    protected static void addQuantize(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Quantize", "quantize", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterQuantize);
        f.properties = new FilterProperty[]{
                new FilterProperty("number of colors", FilterProperty.Type.INT, 0, 256.0),
                new FilterProperty("dither", FilterProperty.Type.BOOL, R.drawable.ic_blur_black_24dp),
                new FilterProperty("serpentine", FilterProperty.Type.BOOL, R.drawable.ic_blur_circular_black_24dp),
        };
        f.presets = new Object[][]{
                {"Worn", "80", false, true},
                {"True Color", "2", true, false},
                {"Shabby", "130", false, true},
                {"Epoch", "30", false, true},
                {"Classic", "0", false, true},
                {"Hard Giffy", "0", false, true},
        };
        filters.add(f);
    }

    /**
     * Quilt is TYPE_FITALL. Its rows give iterations, four coefficients a to d written with
     * explicit signs such as "+0.86", k, and an operation index. The default "Courtains" uses
     * 10000 iterations and operation 4, "Add".
     */
    protected static void addQuilt(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Quilt", "quilt", TYPE_FITALL, category, SPEED_FAST);
        f.title = res.getString(R.string.filterQuilt);
        f.properties = new FilterProperty[]{
                new FilterProperty("iterations", FilterProperty.Type.GEOM_PERC, 1, 1e6f),
                new FilterProperty("a", FilterProperty.Type.PERC, -1, 1.0),
                new FilterProperty("b", FilterProperty.Type.PERC, -1, 1.0),
                new FilterProperty("c", FilterProperty.Type.PERC, -1, 1.0),
                new FilterProperty("d", FilterProperty.Type.PERC, -1, 1.0),
                new FilterProperty("k", FilterProperty.Type.INT, -10, 10.0),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Courtains", "10000", "-0.50", "+0.86", "+0.10", "+0.00", "0", 4},
                {"Waves", "1000000", "-0.16", "+0.86", "+0.10", "+0.00", "0", 4},
                {"Aura", "65000", "+0.38", "+0.00", "+0.10", "+0.00", "0", 4},
                {"Old", "45000", "-0.50", "-1.00", "+0.10", "+0.00", "0", 4},
                {"Old Picture", "65000", "+0.50", "-1.00", "+0.10", "+0.00", "0", 4},
                {"Tender", "10000", "+0.50", "-0.50", "+0.50", "+1.00", "0", 4},
                {"Sim", "12000", "+0.50", "-0.50", "-0.50", "+0.50", "0", 8},
                {"Overlay", "12000", "+0.20", "-0.80", "+0.60", "-0.10", "0", 12},
                {"Frame", "10000", "-0.80", "+0.00", "+0.00", "+0.00", "0", 5},
                {"Urban", "10000", "-0.10", "+0.50", "+0.50", "-1.00", "1", 4},
        };
        filters.add(f);
    }

    /**
     * RGBAdjust uses a fixed hue of 210 and has one PERC per channel, each with a fixed color
     * argument. The default "Blue" raises only blue, to "0.50".
     */
    protected static void addRGBAdjust(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("RGBAdjust", "rgbadjust", TYPE_DEFAULT, category, SPEED_INSTANT, 210);
        f.title = res.getString(R.string.filterRGBAdjust);
        f.properties = new FilterProperty[]{
                new FilterProperty("red", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")),
                new FilterProperty("green", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")),
                new FilterProperty("blue", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")),
        };
        f.presets = new Object[][]{
                {"Blue", "0.00", "0.00", "0.50"},
                {"Blue-Violet", "0.27", "0.08", "0.44"},
                {"Yellow", "0.50", "0.50", "0.00"},
                {"Reddish", "0.50", "0.00", "0.00"},
                {"Pink", "0.50", "0.20", "0.35"},
                {"Orange", "0.50", "0.32", "0.00"},
                {"Green", "0.00", "0.50", "0.00"},
        };
        filters.add(f);
    }

    /**
     * Rays is SPEED_SLOW, with opacity, threshold and strength as strings, then the rays only
     * Boolean. Its single row is {"1", "0.3", "0.5", false}.
     */
    protected static void addRays(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Rays", "rays", TYPE_NOZOOM, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterRays);
        f.properties = new FilterProperty[]{
                new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1.0),
                new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1.0),
                new FilterProperty("strength", FilterProperty.Type.PERC, 0, 1.0),
                new FilterProperty("rays only", FilterProperty.Type.BOOL),
        };
        f.presets = new Object[][]{
                {"Rays", "1", "0.3", "0.5", false},
        };
        filters.add(f);
    }

    /**
     * ReduceNoise has no properties but, unlike the other property-less filters, keeps advanced
     * false. Its row gives {"ReduceNoise"}.
     */
    protected static void addReduceNoise(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("ReduceNoise", "reducenoise", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterReduceNoise);
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Reduce Noise"},
        };
        filters.add(f);
    }

    /**
     * Rescale has a single scale. "Darken" at "0.75" is the only row below 1, and the default is
     * "Lighten" at "1.50".
     */
    protected static void addRescale(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Rescale", "rescale", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterRescale);
        f.properties = new FilterProperty[]{
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_wb_sunny_black_24dp),
        };
        f.presets = new Object[][]{
                {"Lighten", "1.50"},
                {"Darken", "0.75"},
                {"Brighten", "2.00"},
                {"Very Bright", "3.00"},
                {"Extremely Bright", "6.00"},
        };
        filters.add(f);
    }

    /**
     * Ripple's first column is the wave type, an index into "Sine,Sawtooth,Triangle,Noise". It is
     * followed by x amplitude, x wave length, y amplitude and y wave length. The default
     * "Ondulate" uses 0, "Sine", and "Melt" uses 3, "Noise".
     */
    protected static void addRipple(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Ripple", "ripple", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterRipple);
        f.properties = new FilterProperty[]{
                new FilterProperty("wave type", FilterProperty.Type.LIST, "Sine,Sawtooth,Triangle,Noise"),
                new FilterProperty("x amplitude", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),
                new FilterProperty("x wave length", FilterProperty.Type.PERC, .01, 1, R.drawable.ic_format_line_spacing_black_24dp),
                new FilterProperty("y amplitude", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),
                new FilterProperty("y wave length", FilterProperty.Type.PERC, .01, 1, R.drawable.ic_format_line_spacing_black_24dp),
        };
        f.presets = new Object[][]{
                {"Ondulate", 0, "0.10", "0.03", "0.00", "0.03"},
                {"Wave", 0, "0.40", "0.10", "0.15", "0.15"},
                {"Saw", 2, "0.30", "0.35", "0.00", "0.03"},
                {"Melt", 3, "0.40", "0.10", "0.15", "0.15"},
                {"Tremble", 0, "0.01", "0.03", "0.00", "0.03"},
        };
        filters.add(f);
    }

    /**
     * Scratch rows have eight columns, ending in a color string, seed, opacity and an operation
     * index. The default "Confetty" uses operation 2, "Min". "Spiderweb" uses count "10000" and
     * operation 19, "Alpha".
     */
    protected static void addScratch(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Scratch", "scratch", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterScratch);
        f.properties = new FilterProperty[]{
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp),
                new FilterProperty("angle variation", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_rotate_left_black_24dp),
                new FilterProperty("count", FilterProperty.Type.INT, 1, 10000, R.drawable.ic_grain_black_24dp),
                new FilterProperty("length", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp),
                new FilterProperty("color", FilterProperty.Type.COLOR),
                new FilterProperty("seed", FilterProperty.Type.INT, 0, 1000.0),
                new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Confetty", "0", "1.0", "1000", "0.10", "-65536", "0", "1.0", 2},
                {"Small Confetty", "0", "1.0", "500", "0.02", "-65536", "0", "1.0", 2},
                {"Large Confetty", "0", "1.0", "2000", "0.20", "-65536", "0", "1.0", 2},
                {"Blue Confetty", "0", "1.0", "1000", "0.10", "-16776961", "0", "1.0", 2},
                {"Green Confetty", "0", "1.0", "1000", "0.10", "-16742400", "0", "1.0", 2},
                {"Scratches", "90", "0.1", "100", "0.30", "-65536", "0", "1.0", 13},
                {"Cobweb", "90", "0.1", "100", "1.00", "-12303292", "0", "0.7", 5},
                {"Horizontal", "0", "0.1", "100", "0.30", "-7062505", "0", "1.0", 16},
                {"Lines", "90", "0.1", "100", "0.30", "-7829368", "0", "1.0", 1},
                {"Spiderweb", "0", "1.0", "10000", "0.10", "-1", "0", "1.0", 19},
        };
        filters.add(f);
    }

    /**
     * Sepia uses a fixed hue of 40 and has one toning index into "Top Sepia,Green Majored,Blue
     * Majored,Soft". Its rows are in a different order from that list, so the default "Soft"
     * stores 3.
     */
    protected static void addSepia(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Sepia", "sepia", TYPE_DEFAULT, category, SPEED_FAST, 40);
        f.title = res.getString(R.string.filterSepia);
        f.properties = new FilterProperty[]{
                new FilterProperty("toning", FilterProperty.Type.LIST, "Top Sepia,Green Majored,Blue Majored,Soft"),
        };
        f.presets = new Object[][]{
                {"Soft", 3},
                {"Blue Majored", 2},
                {"Top", 0},
                {"Green Majored", 1},
        };
        filters.add(f);
    }

    /**
     * Shadow is advanced and SPEED_INSTANT. It has radius, x and y offsets, opacity, shadow color,
     * then the shadow only and add margins Booleans. Its single row is {"5", "5", "5", "0.8",
     * "-16777216", false, true}.
     */
    protected static void addShadow(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Shadow", "shadow", TYPE_DEFAULT, category, SPEED_INSTANT);
        f.title = res.getString(R.string.filterShadow);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_size_black_24dp),
                new FilterProperty("x offset", FilterProperty.Type.PIXELS, -20, 20, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y offset", FilterProperty.Type.PIXELS, -20, 20, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp),
                new FilterProperty("shadow color", FilterProperty.Type.COLOR),
                new FilterProperty("shadow only", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
                new FilterProperty("add margins", FilterProperty.Type.BOOL, R.drawable.ic_autocrop_black_24dp),
        };
        f.presets = new Object[][]{
                {"Light", "5", "5", "5", "0.8", "-16777216", false, true},
        };
        filters.add(f);
    }

    /**
     * Shape rows give factor, the use alpha Boolean, a type index into "Linear,Circle up,Circle
     * down,Smooth", and the invert and merge Booleans. The default "Bump" uses type 1, "Circle
     * up". "Ghost" is the only row with use alpha and merge both false.
     */
    protected static void addShape(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Shape", "shape", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterShape);
        f.properties = new FilterProperty[]{
                new FilterProperty("factor", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_corner_black_24dp),
                new FilterProperty("use alpha", FilterProperty.Type.BOOL, 0, 1, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("type", FilterProperty.Type.LIST, "Linear,Circle up,Circle down,Smooth"),
                new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("merge", FilterProperty.Type.BOOL, R.drawable.ic_photo_black_24dp),
        };
        f.presets = new Object[][]{
                {"Bump", "0.4", true, 1, false, true},
                {"Outline", "2.0", true, 0, false, true},
                {"Border", "1.0", true, 2, false, true},
                {"Ghost", "2.0", false, 3, false, false},
        };
        filters.add(f);
    }

    /**
     * Sharpen has a single amount, and its rows rise steadily. The default "Weak" is therefore the
     * mildest, at "0.4".
     */
    protected static void addSharpen(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Sharpen", "sharpen", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSharpen);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_camera_black_24dp),
        };
        f.presets = new Object[][]{
                {"Weak", "0.4"},
                {"Soft", "0.8"},
                {"Medium", "1.5"},
                {"Strong", "3"},
                {"Extreme", "6"},
        };
        filters.add(f);
    }

    /**
     * Shear columns are x angle and y angle, and the rows use 0, 20, 340 or 350. The default
     * "Bottom" is {"0", "20"}, and "Shrink" sets both angles.
     */
    protected static void addShear(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Shear", "shear", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterShear);
        f.properties = new FilterProperty[]{
                new FilterProperty("x angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_swap_vert_black_24dp),
        };
        f.presets = new Object[][]{
                {"Bottom", "0", "20"},
                {"Right", "20", "0"},
                {"Top", "0", "340"},
                {"Left", "340", "0"},
                {"Shrink", "340", "350"},
        };
        filters.add(f);
    }

    /**
     * Shine is SPEED_SLOW. It has angle, distance, radius, bevel, shine color, the shadow only
     * Boolean and brightness. Its only row, "Glow", is {"315", "5", "5", "0.5", "-1", false,
     * "0.2"}.
     */
    protected static void addShine(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Shine", "shine", TYPE_NOZOOM, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterShine);
        f.properties = new FilterProperty[]{
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("distance", FilterProperty.Type.PERC, 0, 20.0),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp),
                new FilterProperty("bevel", FilterProperty.Type.PERC, 0, 1.0),
                new FilterProperty("shine color", FilterProperty.Type.COLOR),
                new FilterProperty("shadow only", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
                new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Glow", "315", "5", "5", "0.5", "-1", false, "0.2"},
        };
        filters.add(f);
    }

    /**
     * Skeleton has no properties and is advanced and NOZOOM. Its single row gives {"Skeleton"}.
     */
    protected static void addSkeleton(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Skeleton", "skeleton", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSkeleton);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Skeleton"},
        };
        filters.add(f);
    }

    /**
     * SmartBlur is SPEED_SLOW, with threshold then radius. The default "Remove Spots" is {"10",
     * "5"}, and "Strong" sets both to "20".
     */
    protected static void addSmartBlur(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("SmartBlur", "smartblur", TYPE_DEFAULT, category, SPEED_SLOW);
        f.title = res.getString(R.string.filterSmartBlur);
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.INT, 1, 20.0),
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 20.0),
        };
        f.presets = new Object[][]{
                {"Remove Spots", "10", "5"},
                {"Remove Blemishes", "5", "20"},
                {"Soften", "20", "5"},
                {"Strong", "20", "20"},
        };
        filters.add(f);
    }

    /**
     * Smear's first column is a shape index into "Crosses,Lines,Circles,Squares". It is followed
     * by distance, density, angle, mix and the background Boolean. The default "Tears" uses 2,
     * "Circles", and "Cross Wind" is the only row with angle "45".
     */
    protected static void addSmear(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Smear", "smear", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSmear);
        f.properties = new FilterProperty[]{
                new FilterProperty("shape", FilterProperty.Type.LIST, "Crosses,Lines,Circles,Squares", R.drawable.ic_brush_black_24dp),
                new FilterProperty("distance", FilterProperty.Type.PIXELS, 1, 30, R.drawable.ic_size_black_24dp),
                new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("mix", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp),
                new FilterProperty("background", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
        };
        f.presets = new Object[][]{
                {"Tears", 2, "6", "0.10", "0", "0.5", true},
                {"Spikes", 0, "20", "0.35", "0", "0.6", true},
                {"Smudge", 2, "10", "0.01", "0", "0.5", false},
                {"Magnetize", 3, "15", "0.25", "0", "0.7", true},
                {"Cross Wind", 1, "20", "0.30", "45", "0.4", false},
                {"Confetty", 2, "20", "0.10", "0", "0.5", false},
                {"Raindrops", 2, "20", "0.01", "0", "0.3", false},
                {"Distort", 1, "15", "0.20", "0", "0.7", true},
                {"Squares Smear", 3, "6", "0.10", "0", "0.5", false},
                {"Digitize", 3, "20", "0.01", "0", "0.6", false},
        };
        filters.add(f);
    }

    /**
     * Sparkle's color comes first, then randomness, amount, rays, centre X, centre Y and radius.
     * The default "Aura" uses "75" rays and radius "0.04"; "Burst" has the most rays, "200".
     */
    protected static void addSparkle(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Sparkle", "sparkle", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSparkle);
        f.properties = new FilterProperty[]{
                new FilterProperty("color", FilterProperty.Type.COLOR),
                new FilterProperty("randomness", FilterProperty.Type.INT, 0, 100.0),
                new FilterProperty("amount", FilterProperty.Type.INT, 0, 100, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("rays", FilterProperty.Type.INT, 1, 200, R.drawable.ic_wb_sunny_black_24dp),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, .01, 2, R.drawable.ic_size_black_24dp),
        };
        f.presets = new Object[][]{
                {"Aura", "-1", "0", "95", "75", "0.75", "0.25", "0.04"},
                {"Spark", "-1", "25", "50", "50", "0.75", "0.25", "0.20"},
                {"Petals", "-1085", "40", "30", "35", "0.75", "0.25", "0.30"},
                {"Burst", "-1", "25", "35", "200", "0.75", "0.25", "0.25"},
                {"Shine", "-1", "15", "60", "75", "0.75", "0.25", "0.40"},
        };
        filters.add(f);
    }

    /**
     * Sphere columns are refraction index, radius, centre X and centre Y. The default "Globe" is
     * the only row with centre Y "1.0"; the rest use "0.5".
     */
    protected static void addSphere(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Sphere", "sphere", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSphere);
        f.properties = new FilterProperty[]{
                new FilterProperty("refraction index", FilterProperty.Type.PERC, 0, 3, R.drawable.ic_panorama_vertical_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
        };
        f.presets = new Object[][]{
                {"Globe", "2.0", "0.4", "0.5", "1.0"},
                {"Sphere", "2.5", "0.4", "0.5", "0.5"},
                {"Inverse", "0.6", "0.4", "0.5", "0.5"},
                {"Small", "2.5", "0.2", "0.5", "0.5"},
                {"Large", "2.5", "0.6", "0.5", "0.5"},
        };
        filters.add(f);
    }

    /**
     * Stamp columns are threshold, radius and softness, then the light color and dark color
     * strings. The default "Retro" is {"0.50", "0", "0.50", "-1", "-16777216"}.
     */
    protected static void addStamp(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Stamp", "stamp", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterStamp);
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_4_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp),
                new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp),
                new FilterProperty("light color", FilterProperty.Type.COLOR, R.drawable.ic_brightness_5_black_24dp),
                new FilterProperty("dark color", FilterProperty.Type.COLOR, R.drawable.ic_brightness_7_black_24dp),
        };
        f.presets = new Object[][]{
                {"Retro", "0.50", "0", "0.50", "-1", "-16777216"},
                {"Old Timey", "0.30", "3", "1.00", "-4341049", "-10854315"},
                {"History", "0.60", "10", "0.20", "-2105377", "-12237499"},
                {"Old Stamp", "0.50", "5", "0.50", "-1", "-9217712"},
                {"Time-Worn", "0.45", "20", "0.35", "-1", "-16777216"},
                {"Vintage", "0.50", "15", "0.50", "-1", "-5536649"},
        };
        filters.add(f);
    }

    /**
     * Swim columns are amount, scale, stretch, angle, turbulence and time. Every row uses angle
     * "0", turbulence "1" and time "0", and only "Drape" changes stretch, to "10". The default is
     * "Ripples".
     */
    protected static void addSwim(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Swim", "swim", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterSwim);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),
                new FilterProperty("scale", FilterProperty.Type.PERC, .01, 1, R.drawable.ic_size_black_24dp),
                new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, .1f, 10.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("time", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_exposure_black_24dp),
        };
        f.presets = new Object[][]{
                {"Ripples", "0.1", "0.30", "1", "0", "1", "0"},
                {"Distort", "0.3", "0.30", "1", "0", "1", "0"},
                {"Splatter", "1.0", "0.25", "1", "0", "1", "0"},
                {"Flag", "0.1", "0.50", "1", "0", "1", "0"},
                {"Drape", "0.5", "0.25", "10", "0", "1", "0"},
        };
        filters.add(f);
    }

    /**
     * Texture has the operation index as its second column, after amount. Then come scale,
     * stretch, angle, turbulence and the two color strings. The default "Light Snow" uses
     * operation 3, "Max".
     */
    protected static void addTexture(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Texture", "texture", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterTexture);
        f.properties = new FilterProperty[]{
                new FilterProperty("amount", FilterProperty.Type.INT, 0, 10, R.drawable.ic_grain_black_24dp),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 128, R.drawable.ic_size_black_24dp),
                new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, .1f, 10.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_blur_black_24dp),
                new FilterProperty("start color", FilterProperty.Type.COLOR),
                new FilterProperty("end color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Light Snow", "3", 3, "13", "1.0", "0", "1", "-1", "-16777216"},
                {"Heavy Snow", "3", 4, "18", "1.0", "0", "1", "-1", "-16777216"},
                {"Myst", "1", 3, "128", "0.2", "0", "1", "-16777216", "-1"},
                {"Fog", "1", 13, "32", "1.0", "0", "1", "-1", "-16777216"},
                {"Aura Vision", "2", 11, "32", "1.0", "0", "1", "-1895147", "-1"},
                {"Ghost Myst", "2", 12, "128", "3.0", "0", "1", "-16777216", "-4129025"},
                {"Heat Vision", "1", 8, "12", "1.0", "0", "1", "-65536", "-16777216"},
        };
        filters.add(f);
    }

    /**
     * Threshold rows give the threshold, then the light color and dark color strings. The default
     * "Noir Rouge" uses "0.40".
     */
    protected static void addThreshold(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Threshold", "threshold", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterThreshold);
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp),
                new FilterProperty("light color", FilterProperty.Type.COLOR),
                new FilterProperty("dark color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Noir Rouge", "0.40", "-65536", "-16777216"},
                {"Medium", "0.50", "-1", "-16777216"},
                {"Postmodernism", "0.50", "-256", "-2874918"},
                {"Dark Rouge", "0.25", "-65536", "-16777216"},
                {"Light Rouge", "0.65", "-65536", "-16777216"},
                {"Impressionism", "0.40", "-1", "-1474432"},
                {"Light", "0.25", "-1", "-16777216"},
                {"Ether", "0.50", "-13421773", "-1444609"},
                {"Heavy", "0.75", "-1", "-16777216"},
                {"Old", "0.60", "-1565", "-10605806"},
        };
        filters.add(f);
    }

    /**
     * TileImage is advanced and NOZOOM, with width and height as PIXELS properties. Its single row
     * asks for "100" by "100".
     */
    protected static void addTileImage(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("TileImage", "tileimage", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterTileImage);
        f.advanced = true;
        f.properties = new FilterProperty[]{
                new FilterProperty("width", FilterProperty.Type.PIXELS, 0, 3000, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("height", FilterProperty.Type.PIXELS, 0, 3000, R.drawable.ic_swap_vert_black_24dp),
        };
        f.presets = new Object[][]{
                {"Small", "100", "100"},
        };
        filters.add(f);
    }

    /**
     * Tritone uses a fixed hue of 20. It has three COLOR columns, dark, medium and light, and its
     * default is "Warm".
     */
    protected static void addTritone(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Tritone", "tritone", TYPE_DEFAULT, category, SPEED_FAST, 20);
        f.title = res.getString(R.string.filterTritone);
        f.properties = new FilterProperty[]{
                new FilterProperty("dark", FilterProperty.Type.COLOR, R.drawable.ic_brightness_7_black_24dp),
                new FilterProperty("medium", FilterProperty.Type.COLOR, R.drawable.ic_brightness_4_black_24dp),
                new FilterProperty("light", FilterProperty.Type.COLOR, R.drawable.ic_brightness_5_black_24dp),
        };
        f.presets = new Object[][]{
                {"Warm", "-16777216", "-1533665", "-1"},
                {"Techno Red", "-16777216", "-65536", "-16777216"},
                {"Halo", "-16777216", "-86", "-1"},
                {"X-Ray", "-16777216", "-1", "-16777216"},
                {"Y-Ray", "-3414030", "-5714464", "-16513785"},
                {"Z-Ray", "-1", "-3873548", "-1"},
        };
        filters.add(f);
    }

    /**
     * Twirl's angle property is declared with 0 and 1440.0. The default "Lollipop" uses "1440",
     * four times 360. "Revolve" and "Whirl" store identical values, so they give identical
     * parameter arrays.
     */
    protected static void addTwirl(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Twirl", "twirl", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterTwirl);
        f.properties = new FilterProperty[]{
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 1440.0),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PERC, .01, 2, R.drawable.ic_size_black_24dp),
        };
        f.presets = new Object[][]{
                {"Lollipop", "1440", "0.5", "0.5", "0.4"},
                {"Splash", "120", "0.5", "0.0", "1.0"},
                {"Revolve", "360", "0.5", "0.5", "0.5"},
                {"Whirl", "360", "0.5", "0.5", "0.5"},
                {"Flag", "75", "0.5", "0.5", "1.0"},
                {"Black Hole", "280", "0.5", "0.5", "1.0"},
        };
        filters.add(f);
    }

    /**
     * Unpremultiply has no properties and is advanced. Its only row gives {"Unpremultiply"}.
     */
    protected static void addUnpremultiply(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Unpremultiply", "unpremultiply", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterUnpremultiply);
        f.advanced = true;
        f.properties = new FilterProperty[]{
        };
        f.presets = new Object[][]{
                {"Unpremultiply"},
        };
        filters.add(f);
    }

    /**
     * Unsharp has an INT threshold, then a GEOM_PERC amount. The default "Sharp Light" uses
     * threshold "30" and amount "1.0"; "Drawing" uses the highest amount, "10.0".
     */
    protected static void addUnsharp(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Unsharp", "unsharp", TYPE_NOZOOM, category, SPEED_FAST);
        f.title = res.getString(R.string.filterUnsharp);
        f.properties = new FilterProperty[]{
                new FilterProperty("threshold", FilterProperty.Type.INT, 0, 30, R.drawable.ic_corner_black_24dp),
                new FilterProperty("amount", FilterProperty.Type.GEOM_PERC, .1, 10, R.drawable.ic_camera_black_24dp),
        };
        f.presets = new Object[][]{
                {"Sharp Light", "30", "1.0"},
                {"Dark Detail", "0", "1.0"},
                {"Detail", "1", "0.5"},
                {"Drawing", "0", "10.0"},
                {"Outline", "0", "2.0"},
        };
        filters.add(f);
    }

    /**
     * Water columns are wavelength, amplitude, phase, centre X, centre Y and radius, and phase is
     * "0.0" in every row. The default "Ripples" is {"40", "1.0", "0.0", "0.5", "0.5", "2000"}.
     */
    protected static void addWater(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Water", "water", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterWater);
        f.properties = new FilterProperty[]{
                new FilterProperty("wavelength", FilterProperty.Type.PIXELS, 1, 300, R.drawable.ic_looks_black_24dp),
                new FilterProperty("amplitude", FilterProperty.Type.PERC, 0, 50, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("phase", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_exposure_black_24dp),
                new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 2500, R.drawable.ic_size_black_24dp),
        };
        f.presets = new Object[][]{
                {"Ripples", "40", "1.0", "0.0", "0.5", "0.5", "2000"},
                {"Strong Up Ripple", "120", "10.0", "0.0", "0.5", "1.0", "800"},
                {"Splash", "30", "10.0", "0.0", "0.5", "0.5", "2000"},
                {"Gentle Up Ripple", "3", "1.5", "0.0", "0.5", "1.0", "800"},
                {"Large", "120", "10.0", "0.0", "0.5", "0.5", "800"},
                {"Distort", "240", "4.0", "0.0", "0.5", "0.5", "800"},
        };
        filters.add(f);
    }

    /**
     * Weave rows give four pixel sizes (x gap, y gap, x width, y width), three Booleans and two
     * color strings. The default is "Weaved Wool", and "Grid" is the only row with shade crossings
     * false.
     */
    protected static void addWeave(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Weave", "weave", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterWeave);
        f.properties = new FilterProperty[]{
                new FilterProperty("x gap", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y gap", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("x width", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_horiz_black_24dp),
                new FilterProperty("y width", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_vert_black_24dp),
                new FilterProperty("use image colors", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("round threads", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
                new FilterProperty("shade crossings", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
                new FilterProperty("start color", FilterProperty.Type.COLOR),
                new FilterProperty("end color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Weaved Wool", "48", "48", "48", "48", false, true, true, "-16", "-1045"},
                {"Huge", "50", "50", "300", "300", true, false, true, "-1", "-16777216"},
                {"Large", "24", "24", "64", "64", true, false, true, "-32640", "-8355585"},
                {"Knit", "8", "8", "20", "20", true, false, true, "-32640", "-8355585"},
                {"Medium", "12", "12", "32", "32", true, false, true, "-32640", "-8355585"},
                {"Large Spaced", "64", "64", "64", "64", true, false, true, "-32640", "-8355585"},
                {"Weaved Wood", "48", "48", "48", "48", false, false, true, "-265280", "-1189998"},
                {"Grid", "96", "96", "48", "48", false, false, false, "-1", "-1"},
        };
        filters.add(f);
    }

    /**
     * Wood rows give rings, scale, stretch, angle, turbulence, fibres, an operation index, then
     * start and end color strings. The default "Woody" uses operation 13, "Average", and "Plasma"
     * and "Psychedelic" use 14, "Overlay".
     */
    protected static void addWood(List<Filter> filters, int category, Resources res)
    {
        Filter f = new Filter("Wood", "wood", TYPE_DEFAULT, category, SPEED_FAST);
        f.title = res.getString(R.string.filterWood);
        f.properties = new FilterProperty[]{
                new FilterProperty("rings", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
                new FilterProperty("scale", FilterProperty.Type.PERC, 0, 500, R.drawable.ic_size_black_24dp),
                new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, .05f, 20.0),
                new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360.0),
                new FilterProperty("turbulence", FilterProperty.Type.PERC, -1, 5, R.drawable.ic_leak_add_black_24dp),
                new FilterProperty("fibres", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
                new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
                new FilterProperty("start color", FilterProperty.Type.COLOR),
                new FilterProperty("end color", FilterProperty.Type.COLOR),
        };
        f.presets = new Object[][]{
                {"Woody", "0.50", "200", "10", "90", "0", "0.5", 13, "-1719148", "-6784175"},
                {"Myst", "0.16", "350", "7", "80", "0", "0.0", 3, "-1427832833", "-16777216"},
                {"Trunk", "0.30", "500", "2", "90", "0", "0.5", 13, "-1719148", "-6784175"},
                {"Plasma", "0.10", "250", "1", "90", "0", "0.5", 14, "-594551", "-2005981"},
                {"Psychedelic", "0.10", "250", "1", "90", "0", "0.5", 14, "-1719148", "-6784175"},
                {"Liquid", "0.10", "250", "1", "90", "0", "0.5", 13, "-1719148", "-6784175"},
        };
        filters.add(f);
    }

    /**
     * Returns one header per CAT_ code, in index order. The array is built from the first
     * context's strings and kept in the static field, so later calls ignore their context and
     * return the same array. A change a caller makes to it is seen by every later caller.
     */
    public static FilterCategory[] getCategories(Context context)
    {
        // The null test is the only guard, so the array is created only when the field is still
        // null.
        if (categories == null)
            categories = new FilterCategory[]{
                new FilterCategory(context.getString(R.string.fcat_Colors), R.drawable.ic_palette_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Light), R.drawable.ic_wb_incandescent_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Focus), R.drawable.ic_filter_center_focus_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Drawing), R.drawable.ic_format_paint_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Material), R.drawable.ic_texture_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Deform), R.drawable.ic_panorama_vertical_black_24dp),
                new FilterCategory(context.getString(R.string.fcat_Alpha), R.drawable.ic_gradient_black_24dp),
                new FilterCategory(context.getString(R.string.Other), R.drawable.ic_more_horiz_black_24dp),
            };
        return categories;
    }

    /**
     * Builds a fresh list on each call, reloading every title from resources and calling each of
     * the 94 add methods exactly once. Because the five-argument constructor draws from the shared
     * Random, each call consumes new values, and filters without a fixed hue come out with
     * different colors than in a previous list.
     */
    public static ArrayList<Filter> getFilters(Context context)
    {
        Resources res = context.getResources();
        ArrayList<Filter> filters = new ArrayList<Filter>();
        // Calls are grouped by category, and the call order is the order filters appear in the
        // list within each group.
        addCorrect(filters, CAT_COLORS, res);
        addFourColor(filters, CAT_COLORS, res);
        addRGBAdjust(filters, CAT_COLORS, res);
        addGrayscale(filters, CAT_COLORS, res);
        addHSBAdjust(filters, CAT_COLORS, res);
        addLookup(filters, CAT_COLORS, res);
        addChannelMix(filters, CAT_COLORS, res);
        addSepia(filters, CAT_COLORS, res);
        addTritone(filters, CAT_COLORS, res);
        addInvert(filters, CAT_COLORS, res);

        addExposure(filters, CAT_LIGHT, res);
        addShadow(filters, CAT_LIGHT, res);
        addFlare(filters, CAT_LIGHT, res);
        addLevels(filters, CAT_LIGHT, res);
        addLight(filters, CAT_LIGHT, res);
        addGamma(filters, CAT_LIGHT, res);
        addShine(filters, CAT_LIGHT, res);
        addRescale(filters, CAT_LIGHT, res);
        addSparkle(filters, CAT_LIGHT, res);
        addGlow(filters, CAT_LIGHT, res);
        addStamp(filters, CAT_LIGHT, res);
        addGlint(filters, CAT_LIGHT, res);
        addRays(filters, CAT_LIGHT, res);

        addSharpen(filters, CAT_FOCUS, res);
        addDespeckle(filters, CAT_FOCUS, res);
        addSmartBlur(filters, CAT_FOCUS, res);
        addUnsharp(filters, CAT_FOCUS, res);
        addReduceNoise(filters, CAT_FOCUS, res);
        addFeedback(filters, CAT_FOCUS, res);
        addGaussian(filters, CAT_FOCUS, res);
        addBlur(filters, CAT_FOCUS, res);
        addMotionBlur(filters, CAT_FOCUS, res);

        addLaplace(filters, CAT_DRAWING, res);
        addScratch(filters, CAT_DRAWING, res);
        addDiffusion(filters, CAT_DRAWING, res);
        addEmboss(filters, CAT_DRAWING, res);
        addBump(filters, CAT_DRAWING, res);
        addThreshold(filters, CAT_DRAWING, res);
        addMask(filters, CAT_DRAWING, res);
        addOil(filters, CAT_DRAWING, res);
        addChrome(filters, CAT_DRAWING, res);
        addGain(filters, CAT_DRAWING, res);
        addQuantize(filters, CAT_DRAWING, res);
        addDiffuse(filters, CAT_DRAWING, res);
        addDoG(filters, CAT_DRAWING, res);
        addPosterize(filters, CAT_DRAWING, res);
        addSmear(filters, CAT_DRAWING, res);
        addHighPass(filters, CAT_DRAWING, res);

        addQuilt(filters, CAT_MATERIAL, res);
        addGradient(filters, CAT_MATERIAL, res);
        addPlasma(filters, CAT_MATERIAL, res);
        addWeave(filters, CAT_MATERIAL, res);
        addWood(filters, CAT_MATERIAL, res);
        addMarbleTex(filters, CAT_MATERIAL, res);
        addNoise(filters, CAT_MATERIAL, res);
        addTexture(filters, CAT_MATERIAL, res);
        addColorHalftone(filters, CAT_MATERIAL, res);
        addPointillize(filters, CAT_MATERIAL, res);
        addBlock(filters, CAT_MATERIAL, res);
        addFBM(filters, CAT_MATERIAL, res);
        addWater(filters, CAT_MATERIAL, res);
        addCrystallize(filters, CAT_MATERIAL, res);
        addMarble(filters, CAT_MATERIAL, res);

        addPerspective(filters, CAT_DEFORM, res);
        addPolar(filters, CAT_DEFORM, res);
        addCurl(filters, CAT_DEFORM, res);
        addKaleidoscope(filters, CAT_DEFORM, res);
        addPinch(filters, CAT_DEFORM, res);
        addShear(filters, CAT_DEFORM, res);
        addTwirl(filters, CAT_DEFORM, res);
        addOffset(filters, CAT_DEFORM, res);
        addSwim(filters, CAT_DEFORM, res);
        addSphere(filters, CAT_DEFORM, res);
        addRipple(filters, CAT_DEFORM, res);
        addTileImage(filters, CAT_DEFORM, res);

        addOpacity(filters, CAT_ALPHA, res);
        addFade(filters, CAT_ALPHA, res);
        addChromaKey(filters, CAT_ALPHA, res);
        addErodeAlpha(filters, CAT_ALPHA, res);
        addDissolve(filters, CAT_ALPHA, res);
        addPremultiply(filters, CAT_ALPHA, res);
        addUnpremultiply(filters, CAT_ALPHA, res);
        addInvertAlpha(filters, CAT_ALPHA, res);

        // Filters given CAT_DEFAULT fall under the last header, which getCategories titles with
        // the Other string.
        addDilate(filters, CAT_DEFAULT, res);
        addShape(filters, CAT_DEFAULT, res);
        addErode(filters, CAT_DEFAULT, res);
        addContour(filters, CAT_DEFAULT, res);
        addLife(filters, CAT_DEFAULT, res);
        addMapColors(filters, CAT_DEFAULT, res);
        addOutline(filters, CAT_DEFAULT, res);
        addMaximum(filters, CAT_DEFAULT, res);
        addMedian(filters, CAT_DEFAULT, res);
        addMinimum(filters, CAT_DEFAULT, res);
        addSkeleton(filters, CAT_DEFAULT, res);
        return filters;
    }

    /**
     * Returns the parameters of row 0. For Block this is {"Block", "100"}, built from its "Huge"
     * row.
     */
    public Object[] getDefaultPresetParams()
    {
        return getPresetParams(DEFAULT_PRESET_ID);
    }

    /**
     * Combines name with a preset title, e.g. Blur with index 1 gives "Blur/Fog". A negative index
     * skips the lookup and repeats the name, giving "Blur/Blur". It uses the row title, not the
     * localized title field.
     */
    public String getPresetLogName(int presetIndex)
    {
        return name + "/" + (presetIndex >= 0 ? getPresetTitle(presetIndex) : name);
    }

    /**
     * A negative presetIndex falls back to row 0, and paramIndex counts from the first value after
     * the title. The "" + value concatenation turns any cell into text: Blur (0, 3) gives "true"
     * and FBM (0, 2) gives "6". A paramIndex past the row's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getPresetParamAsString(int presetIndex, int paramIndex)
    {
        return "" + presets[presetIndex < 0 ? 0 : presetIndex][1 + paramIndex];
    }

    /**
     * Negative indexes such as -1 map to row 0; indexes at or past the table length are not
     * clamped and throw.
     */
    public Object[] getPresetParams(int presetIndex)
    {
        return getPresetParams(presets[presetIndex < 0 ? 0 : presetIndex]);
    }

    /**
     * Works on a clone, so putting name into slot 0 leaves the stored row untouched; the clone is
     * shallow. Example: the Fade row {"Fade Right", "0", "1", "0.00", "1.00", true} becomes
     * {"Fade", "0", "1", "0.00", "1.00", true}.
     */
    public Object[] getPresetParams(Object[] presetParams)
    {
        Object[] params = presetParams.clone();
        params[0] = name;
        return params;
    }

    /**
     * Unlike getPresetParams, a negative index is not mapped to row 0, so presetIndex must lie
     * within the table.
     */
    public String getPresetTitle(int presetIndex)
    {
        return getPresetTitle(presets[presetIndex]);
    }

    /**
     * Reads column 0 through String.valueOf, which yields "null" rather than throwing if that cell
     * is null.
     */
    public String getPresetTitle(Object[] presetParams)
    {
        return String.valueOf(presetParams[0]);
    }

    /**
     * Prefers the localized title set by the add methods and falls back to name when no title was
     * assigned.
     */
    public String getTitle()
    {
        return title != null ? title : name;
    }

    /**
     * Locale.ENGLISH fixes the formatting regardless of the device locale, while the title inside
     * stays localized, e.g. "{Filter Blur}" with an English title.
     */
    @Override
    public String toString()
    {
        return String.format(Locale.ENGLISH, "{Filter %s}", getTitle());
    }
}
