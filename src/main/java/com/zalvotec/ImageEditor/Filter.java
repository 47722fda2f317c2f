/*
 * Holds a fixed catalogue of image filters as plain data objects: each Filter carries a display
 * name, an icon key, a type code, a category code, a speed code and an ordered array of
 * FilterProperty entries. getFilters builds the whole catalogue from scratch on every call. It
 * walks the categories in the order of the CAT_ constants and fills each filter's property array
 * by position. getCategories returns one R.string value per category in that same order, so a
 * filter's category number can index straight into it. No state is shared between calls, and every
 * object either method returns is newly created and mutable.
 */
package com.zalvotec.ImageEditor;

import java.util.ArrayList;

/**
 * One filter descriptor. Its fields are public and getFilters writes properties directly after
 * construction, because the constructor sets every field except properties.
 */
public class Filter {
	
	/**
	 * Category codes run from 0 to 7 with no gaps and match the positions in getCategories. For
	 * example, CAT_LIGHT is 4 and picks the fifth entry, R.string.fcat_Light. A new category needs
	 * both a constant here and an array entry at the same index.
	 */
	public static final int CAT_COLORS = 0;
	public static final int CAT_DRAWING = 1;
	public static final int CAT_MATERIAL = 2;
	public static final int CAT_DEFORM = 3;
	public static final int CAT_LIGHT = 4;
	public static final int CAT_FOCUS = 5;
	public static final int CAT_ALPHA = 6;
	/**
	 * CAT_DEFAULT is the last index, 7, and pairs with R.string.Other. It is also the initial
	 * value of the category field.
	 */
	public static final int CAT_DEFAULT = 7;

	/**
	 * Type codes start at 1, not 0 as the category codes do, and getFilters assigns only these
	 * three values.
	 */
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_NOZOOM = 2;
	public static final int TYPE_FITALL = 3;

	/**
	 * Speed codes also start at 1. In getFilters only DoG, TileImage, Shadow, Shine, Rays,
	 * MotionBlur and Feedback get SPEED_SLOW, and every other filter gets SPEED_FAST.
	 */
	public static final int SPEED_FAST = 1;
	public static final int SPEED_SLOW = 2;
	
	/**
	 * The constructor overwrites name, icon, type, category and speed, so these initial values are
	 * replaced on every instance. Only properties keeps its initializer until something assigns
	 * it.
	 */
	public String name = "";
	public String icon = "";
	public int type = TYPE_DEFAULT;
	/**
	 * Starts as an empty array rather than null, so a filter whose array is never assigned still
	 * reports zero properties without a null check. getFilters assigns a new array to every filter
	 * it builds.
	 */
	public FilterProperty[] properties = {};
	public int category = Filter.CAT_DEFAULT;
	public int speed = SPEED_FAST;
	
	/**
	 * Stores the arguments exactly as given, with no checks. A category outside 0 to 7, or a type
	 * or speed code other than the constants, is accepted silently. Assigning properties is left
	 * to the caller.
	 */
	public Filter (String name, String icon, int type, int category, int speed) {
		this.name = name;
		this.icon = icon;
		this.type = type;
		this.category = category;
		this.speed = speed;
	}
	
	/**
	 * Builds a fresh array on each call, so a caller can change it without affecting later calls.
	 * The order is the contract: index n is the label for category code n. For example, a Filter
	 * with category CAT_DEFORM (3) maps to R.string.fcat_Deform.
	 */
	public static int[] getCategories() {
		int[] categories = { R.string.fcat_Colors, R.string.fcat_Drawing, R.string.fcat_Material, R.string.fcat_Deform, R.string.fcat_Light, R.string.fcat_Focus, R.string.fcat_Alpha, R.string.Other };
		return categories;
	}
	
	/**
	 * Returns a new list of 91 descriptors, grouped by category in code order 0 to 7 and kept in
	 * the order added within each group. Nothing is cached. Each call allocates every Filter and
	 * FilterProperty again, so edits to one result never reach another.
	 */
	public static ArrayList<Filter> getFilters () {	
		// A single write index is reused for every property array. It must be reset to 0 before
		// each new array is filled.
		int i = 0;
		// Each filter takes its category from this variable when it is constructed. Every block
		// below therefore belongs to the last category assigned above it, and moving a block
		// across an assignment changes its category.
		int category;
		ArrayList<Filter> filters = new ArrayList<Filter> ();
		
		// First group: 8 colour filters, all SPEED_FAST.
		category = Filter.CAT_COLORS;
		// Here the icon text is the name in lower case, but that does not hold for every filter
		// further down.
		Filter fGrayscale = new Filter("Grayscale", "grayscale", TYPE_DEFAULT, category, SPEED_FAST);
		// A filter with no settings gets an explicit zero-length array, which has the same effect
		// as the field's initial value.
		fGrayscale.properties = new FilterProperty[0];
		// Insertion order is the only ordering, since nothing sorts the list afterwards.
		filters.add(fGrayscale);
	
		Filter fSepia = new Filter("Sepia", "sepia", TYPE_DEFAULT, category, SPEED_FAST);
		fSepia.properties = new FilterProperty[0];
		filters.add(fSepia);
		
		Filter fChannelMix = new Filter("ChannelMix", "channelmix", TYPE_DEFAULT, category, SPEED_FAST);
		// The array length must equal the number of assignments that follow. One slot too few
		// throws ArrayIndexOutOfBoundsException at the extra i++, and one slot too many leaves a
		// null at the end of the array.
		fChannelMix.properties = new FilterProperty[6];
		// Resetting i here makes the first assignment land in slot 0. Each i++ uses the current
		// value and then advances, so six lines fill slots 0 to 5.
		i = 0;
		// Each FilterProperty receives a label, a default written as text, two numeric limits and
		// a kind string. The three mixing entries start at 0, and the three 'into' entries start
		// at 127, the middle of their 0 to 255 range.
		fChannelMix.properties[i++] = new FilterProperty("blue-green", "0", 0, 255, "int");
		fChannelMix.properties[i++] = new FilterProperty("red-blue", "0", 0, 255, "int");
		fChannelMix.properties[i++] = new FilterProperty("green-red", "0", 0, 255, "int");
		fChannelMix.properties[i++] = new FilterProperty("into red", "127", 0, 255, "int");
		fChannelMix.properties[i++] = new FilterProperty("into green", "127", 0, 255, "int");
		fChannelMix.properties[i++] = new FilterProperty("into blue", "127", 0, 255, "int");
		filters.add(fChannelMix);
		
		Filter fHSBAdjust = new Filter("HSBAdjust", "hsbadjust", TYPE_DEFAULT, category, SPEED_FAST);
		fHSBAdjust.properties = new FilterProperty[3];
		i = 0;
		// These entries are floats. Hue starts at 0.5 on a 0 to 1 scale, while saturation and
		// brightness span -1 to 1, so a negative default such as -0.2 is inside its limits.
		fHSBAdjust.properties[i++] = new FilterProperty("hue", "0.5", 0, 1, "float");
		fHSBAdjust.properties[i++] = new FilterProperty("saturation", "-0.2", -1, 1, "float");
		fHSBAdjust.properties[i++] = new FilterProperty("brightness", "0", -1, 1, "float");
		filters.add(fHSBAdjust);
		
		// RGBAdjust gets TYPE_FITALL while HSBAdjust above gets TYPE_DEFAULT. Type is chosen
		// filter by filter, not per category.
		Filter fRGBAdjust = new Filter("RGBAdjust", "rgbadjust", TYPE_FITALL, category, SPEED_FAST);
		fRGBAdjust.properties = new FilterProperty[3];
		i = 0;
		fRGBAdjust.properties[i++] = new FilterProperty("red", "0.5", -1, 1, "float");
		fRGBAdjust.properties[i++] = new FilterProperty("green", "0", -1, 1, "float");
		fRGBAdjust.properties[i++] = new FilterProperty("blue", "0", -1, 1, "float");
		filters.add(fRGBAdjust);
		
		Filter fInvert = new Filter("Invert", "invert", TYPE_FITALL, category, SPEED_FAST);
		fInvert.properties = new FilterProperty[0];
		filters.add(fInvert);
		
		Filter fTritone = new Filter("Tritone", "tritone", TYPE_NOZOOM, category, SPEED_FAST);
		fTritone.properties = new FilterProperty[3];
		i = 0;
		// Colour defaults use String.valueOf on an int, which gives signed decimal text:
		// 0xff000000 becomes "-16777216" and 0xffffffff becomes "-1". The limits passed alongside
		// are those same two ints, so the range covers exactly the colours whose top byte is 0xff.
		fTritone.properties[i++] = new FilterProperty("shadow color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		// As text, 0xff888888 is "-7829368", which lies between the two limits.
		fTritone.properties[i++] = new FilterProperty("mid color", String.valueOf(0xff888888), 0xff000000, 0xffffffff, "int");
		fTritone.properties[i++] = new FilterProperty("high color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		filters.add(fTritone);
		
		Filter fSolarize = new Filter("Solarize", "solarize", TYPE_FITALL, category, SPEED_FAST);
		fSolarize.properties = new FilterProperty[0];
		filters.add(fSolarize);
		
		// Second group: 15 drawing filters. DoG is the only SPEED_SLOW filter among them.
		category = Filter.CAT_DRAWING;
		Filter fSmear = new Filter("Smear", "smear", TYPE_NOZOOM, category, SPEED_FAST);
		fSmear.properties = new FilterProperty[6];
		i=0;
		// Several settings are small integer codes with narrow ranges, such as shape here at 0 to
		// 3. What each code means is decided by the code that reads the value.
		fSmear.properties[i++] = new FilterProperty("shape", "2", 0, 3, "int");
		fSmear.properties[i++] = new FilterProperty("distance", "4", 0, 20, "int");
		fSmear.properties[i++] = new FilterProperty("density", "0.5", 0, 1, "float");
		fSmear.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fSmear.properties[i++] = new FilterProperty("mix", "0.5", 0, 1, "float");
		// Boolean settings all follow one pattern: a default of "0" or "1", limits 0 and 1, and
		// kind "boolean".
		fSmear.properties[i++] = new FilterProperty("background", "0", 0, 1, "boolean");
		filters.add(fSmear);
		
		Filter fDiffuse = new Filter("Diffuse", "diffuse", TYPE_NOZOOM, category, SPEED_FAST);
		fDiffuse.properties = new FilterProperty[1];
		i=0;
		// The kind string decides the type, not the look of the default. This scale is a float
		// even though its default is written as the whole number "4".
		fDiffuse.properties[i++] = new FilterProperty("scale", "4", 0, 10, "float");
		filters.add(fDiffuse);
		
		Filter fBump = new Filter("Bump", "bump", TYPE_NOZOOM, category, SPEED_FAST);
		fBump.properties = new FilterProperty[0];
		filters.add(fBump);
				
		Filter fOil = new Filter("Oil", "oil", TYPE_NOZOOM, category, SPEED_FAST);
		fOil.properties = new FilterProperty[2];
		i=0;
		fOil.properties[i++] = new FilterProperty("range", "3", 0, 10, "int");
		// levels starts at its own upper limit, 256, and has a lower limit of 1 rather than 0.
		fOil.properties[i++] = new FilterProperty("levels", "256", 1, 256, "int");
		filters.add(fOil);
		
		Filter fLaplace = new Filter("Laplace", "laplace", TYPE_NOZOOM, category, SPEED_FAST);
		fLaplace.properties = new FilterProperty[2];
		i=0;
		fLaplace.properties[i++] = new FilterProperty("contrast", "10", 0, 20, "float");
		// Laplace starts with its invert boolean switched on ("1").
		fLaplace.properties[i++] = new FilterProperty("invert", "1", 0, 1, "boolean");
		filters.add(fLaplace);
		
		// DoG is marked SPEED_SLOW while keeping TYPE_NOZOOM, which shows that speed and type are
		// set independently of each other.
		Filter fDoG = new Filter("DoG", "dog", TYPE_NOZOOM, category, SPEED_SLOW);
		fDoG.properties = new FilterProperty[4];
		i=0;
		// The two radii default to 0.1 and 0, both inside 0 to 10.
		fDoG.properties[i++] = new FilterProperty("radius 1", "0.1", 0, 10, "float");
		fDoG.properties[i++] = new FilterProperty("radius 2", "0", 0, 10, "float");
		fDoG.properties[i++] = new FilterProperty("normalize", "1", 0, 1, "boolean");
		fDoG.properties[i++] = new FilterProperty("invert", "1", 0, 1, "boolean");
		filters.add(fDoG);
		
		Filter fEmboss = new Filter("Emboss", "emboss", TYPE_NOZOOM, category, SPEED_FAST);
		fEmboss.properties = new FilterProperty[4];
		i=0;
		// The azimuth default is computed in float arithmetic, 0.75f times (float)Math.PI, and
		// then turned into text. That gives about 2.356, which lies inside the 0 to 10 limits.
		fEmboss.properties[i++] = new FilterProperty("azimuth", String.valueOf(0.75f * (float)Math.PI), 0, 10, "float");
		fEmboss.properties[i++] = new FilterProperty("elevation", "1", 0, 2, "float");
		fEmboss.properties[i++] = new FilterProperty("bumpHeight", "5", 0, 10, "float");
		fEmboss.properties[i++] = new FilterProperty("emboss", "0", 0, 1, "boolean");
		filters.add(fEmboss);
		
		Filter fHighPass = new Filter("HighPass", "highpass", TYPE_NOZOOM, category, SPEED_FAST);
		fHighPass.properties = new FilterProperty[0];
		filters.add(fHighPass);
		
		Filter fChrome = new Filter("Chrome", "chrome", TYPE_NOZOOM, category, SPEED_FAST);
		fChrome.properties = new FilterProperty[2];
		i=0;
		fChrome.properties[i++] = new FilterProperty("amount", "0.6", 0, 1, "float");
		fChrome.properties[i++] = new FilterProperty("exposure", "6", 0, 20, "float");
		filters.add(fChrome);
		
		// Threshold uses the colour encoding for two settings: light starts at -1 (0xffffffff) and
		// dark at -16777216 (0xff000000).
		Filter fThreshold = new Filter("Threshold", "threshold", TYPE_DEFAULT, category, SPEED_FAST);
		fThreshold.properties = new FilterProperty[3];
		i=0;
		fThreshold.properties[i++] = new FilterProperty("threshold", "0.5", 0, 1, "float");
		fThreshold.properties[i++] = new FilterProperty("light color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fThreshold.properties[i++] = new FilterProperty("dark color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		filters.add(fThreshold);
		
		Filter fQuantize = new Filter("Quantize", "quantize", TYPE_DEFAULT, category, SPEED_FAST);
		fQuantize.properties = new FilterProperty[3];
		i=0;
		// number of colors allows 0 to 256 and starts at 30. The two booleans that follow start
		// off and on respectively.
		fQuantize.properties[i++] = new FilterProperty("number of colors", "30", 0, 256, "int");
		fQuantize.properties[i++] = new FilterProperty("dither", "0", 0, 1, "boolean");
		fQuantize.properties[i++] = new FilterProperty("serpentine", "1", 0, 1, "boolean");
		filters.add(fQuantize);
		
		Filter fGain = new Filter("Gain", "gain", TYPE_DEFAULT, category, SPEED_FAST);
		fGain.properties = new FilterProperty[2];
		i=0;
		// gain starts at 0.01 and bias at 0.5, both on a 0 to 1 scale.
		fGain.properties[i++] = new FilterProperty("gain", "0.01", 0, 1, "float");
		fGain.properties[i++] = new FilterProperty("bias", "0.5", 0, 1, "float");
		filters.add(fGain);
		
		Filter fMask = new Filter("Mask", "mask", TYPE_DEFAULT, category, SPEED_FAST);
		fMask.properties = new FilterProperty[1];
		i=0;
		// Mask has a single colour-encoded setting that starts at 0xff888888, which sits between
		// the full-alpha limits.
		fMask.properties[i++] = new FilterProperty("mask", String.valueOf(0xff888888), 0xff000000, 0xffffffff, "int");
		filters.add(fMask);
		
		Filter fDiffusion = new Filter("Diffusion", "diffusion", TYPE_DEFAULT, category, SPEED_FAST);
		fDiffusion.properties = new FilterProperty[3];
		i=0;
		fDiffusion.properties[i++] = new FilterProperty("serpentine", "1", 0, 1, "boolean");
		fDiffusion.properties[i++] = new FilterProperty("color dither", "1", 0, 1, "boolean");
		// Here levels has a lower limit of 2, not 0, and starts at 6. Posterize below uses a lower
		// limit of 1 for its level count.
		fDiffusion.properties[i++] = new FilterProperty("levels", "6", 2, 20, "int");
		filters.add(fDiffusion);
		
		Filter fPosterize = new Filter("Posterize", "posterize", TYPE_DEFAULT, category, SPEED_FAST);
		fPosterize.properties = new FilterProperty[1];
		i=0;
		fPosterize.properties[i++] = new FilterProperty("number of levels", "6", 1, 20, "int");
		filters.add(fPosterize);
		
		// Third group: 16 material and texture filters, all SPEED_FAST. Gradient, FourColor and
		// Quilt are TYPE_FITALL, and the rest are TYPE_NOZOOM.
		category = Filter.CAT_MATERIAL;
		Filter fPlasma = new Filter("Plasma", "plasma", TYPE_NOZOOM, category, SPEED_FAST);
		fPlasma.properties = new FilterProperty[6];
		i=0;
		fPlasma.properties[i++] = new FilterProperty("turbulence", "1", 0, 10, "float");
		fPlasma.properties[i++] = new FilterProperty("scaling", "0", 0, 10, "float");
		fPlasma.properties[i++] = new FilterProperty("use color map", "0", 0, 1, "boolean");
		fPlasma.properties[i++] = new FilterProperty("use image colors", "0", 0, 1, "boolean");
		fPlasma.properties[i++] = new FilterProperty("seed", "567", 0, 1000, "int");
		// String.valueOf(8) produces the same text as the literal "8", so either form works for a
		// plain number.
		fPlasma.properties[i++] = new FilterProperty("operation", String.valueOf(8), 0, 20, "int");
		filters.add(fPlasma);

		Filter fFBM = new Filter("FBM", "fbm", TYPE_NOZOOM, category, SPEED_FAST);
		fFBM.properties = new FilterProperty[9];
		i=0;
		// basis type has kind "float" even though its default "0" and its 0 to 4 range are whole
		// numbers.
		fFBM.properties[i++] = new FilterProperty("basis type", "0", 0, 4, "float");
		fFBM.properties[i++] = new FilterProperty("amount", "2", 0, 5, "float");
		// FBM puts operation third, unlike Plasma, where it comes last. Anything that reads these
		// entries by position depends on the order built here.
		fFBM.properties[i++] = new FilterProperty("operation", String.valueOf(2), 0, 20, "int");
		fFBM.properties[i++] = new FilterProperty("scale", "10", 0, 100, "float");
		fFBM.properties[i++] = new FilterProperty("stretch", "1", 0, 5, "float");
		fFBM.properties[i++] = new FilterProperty("angle", "0", 0, 360, "float");
		fFBM.properties[i++] = new FilterProperty("octaves", "4", 0, 5, "float");
		fFBM.properties[i++] = new FilterProperty("lacunarity", "2", 0, 4, "float");
		fFBM.properties[i++] = new FilterProperty("bias", "0.5", 0, 2, "float");
		filters.add(fFBM);
		
		Filter fCrystallize = new Filter("Crystallize", "crystallize", TYPE_NOZOOM, category, SPEED_FAST);
		fCrystallize.properties = new FilterProperty[3];
		i=0;
		fCrystallize.properties[i++] = new FilterProperty("edge thickness", "0.4", 0, 1, "float");
		fCrystallize.properties[i++] = new FilterProperty("fade edges", "0", 0, 1, "boolean");
		// Crystallize and Pointillize share their first three settings in the same order.
		// Pointillize adds fuzziness as a fourth.
		fCrystallize.properties[i++] = new FilterProperty("edge color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		filters.add(fCrystallize);
		
		Filter fPointillize = new Filter("Pointillize", "pointillize", TYPE_NOZOOM, category, SPEED_FAST);
		fPointillize.properties = new FilterProperty[4];
		i=0;
		fPointillize.properties[i++] = new FilterProperty("edge thickness", "0.4", 0, 1, "float");
		fPointillize.properties[i++] = new FilterProperty("fade edges", "0", 0, 1, "boolean");
		fPointillize.properties[i++] = new FilterProperty("edge color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		fPointillize.properties[i++] = new FilterProperty("fuzziness", "0.1", 0, 1, "float");
		filters.add(fPointillize);
		
		Filter fMarble = new Filter("Marble", "marble", TYPE_NOZOOM, category, SPEED_FAST);
		fMarble.properties = new FilterProperty[4];
		i=0;
		fMarble.properties[i++] = new FilterProperty("x scale", "10", 0, 50, "float");
		fMarble.properties[i++] = new FilterProperty("y scale", "10", 0, 50, "float");
		fMarble.properties[i++] = new FilterProperty("amount", "1", 0, 10, "float");
		fMarble.properties[i++] = new FilterProperty("turbulence", "1", 0, 10, "float");
		filters.add(fMarble);
		
		Filter fMarbleTex = new Filter("MarbleTex", "marbletex", TYPE_NOZOOM, category, SPEED_FAST);
		fMarbleTex.properties = new FilterProperty[5];
		i=0;
		// MarbleTex repeats the scale, stretch and angle settings that Texture uses below, with
		// the same limits (0 to 128, 0 to 10, 0 to 360).
		fMarbleTex.properties[i++] = new FilterProperty("scale", "32", 0, 128, "float");
		fMarbleTex.properties[i++] = new FilterProperty("stretch", "1", 0, 10, "float");
		fMarbleTex.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fMarbleTex.properties[i++] = new FilterProperty("turbulence", "1", 0, 5, "float");
		fMarbleTex.properties[i++] = new FilterProperty("turbulence factor", "0.5", 0, 1, "float");
		filters.add(fMarbleTex);
						
		Filter fWood = new Filter("Wood", "wood", TYPE_NOZOOM, category, SPEED_FAST);
		fWood.properties = new FilterProperty[9];
		i=0;
		fWood.properties[i++] = new FilterProperty("rings", "0.5", 0, 1, "float");
		fWood.properties[i++] = new FilterProperty("scale", "200", 0, 500, "float");
		fWood.properties[i++] = new FilterProperty("stretch", "10", 0, 20, "float");
		fWood.properties[i++] = new FilterProperty("angle", "90", 0, 360, "int");
		// Within Wood, only turbulence can go below zero: its limits are -1 to 5 and it starts at
		// 0.
		fWood.properties[i++] = new FilterProperty("turbulence", "0", -1, 5, "float");
		fWood.properties[i++] = new FilterProperty("fibres", "0.5", 0, 1, "float");
		// Here operation has kind "float" with default "13", while Plasma and FBM give operation
		// kind "int". Each entry's own kind string must be followed when its value is parsed.
		fWood.properties[i++] = new FilterProperty("operation", "13", 0, 20, "float");
		// Both wood colours are full-alpha ints converted to signed decimal text, the same way as
		// the other colour settings.
		fWood.properties[i++] = new FilterProperty("start color", String.valueOf(0xffe5c494), 0xff000000, 0xffffffff, "int");
		fWood.properties[i++] = new FilterProperty("end color", String.valueOf(0xff987b51), 0xff000000, 0xffffffff, "int");
		filters.add(fWood);
				
		Filter fWater = new Filter("Water", "water", TYPE_NOZOOM, category, SPEED_FAST);
		fWater.properties = new FilterProperty[6];
		i=0;
		// wavelength has a lower limit of 1, while amplitude may be 0.
		fWater.properties[i++] = new FilterProperty("wavelength", "10", 1, 50, "float");
		fWater.properties[i++] = new FilterProperty("amplitude", "10", 0, 50, "float");
		fWater.properties[i++] = new FilterProperty("phase", "0", 0, 5, "float");
		// centre X and centre Y are fractions from 0 to 1 with 0.5 as the default. radius is a
		// separate value from 0 to 500.
		fWater.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fWater.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		fWater.properties[i++] = new FilterProperty("radius", "50", 0, 500, "float");
		filters.add(fWater);
		
		Filter fTexture = new Filter("Texture", "texture", TYPE_NOZOOM, category, SPEED_FAST);
		fTexture.properties = new FilterProperty[8];
		i=0;
		// In Texture, amount is an int from 0 to 10, while operation, two lines down, is a float
		// starting at 13.
		fTexture.properties[i++] = new FilterProperty("amount", "1", 0, 10, "int");
		fTexture.properties[i++] = new FilterProperty("operation", String.valueOf(13), 0, 20, "float");
		fTexture.properties[i++] = new FilterProperty("scale", "32", 0, 128, "float");
		fTexture.properties[i++] = new FilterProperty("stretch", "1", 0, 10, "float");
		fTexture.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fTexture.properties[i++] = new FilterProperty("turbulence", "1", 0, 10, "float");
		fTexture.properties[i++] = new FilterProperty("start color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fTexture.properties[i++] = new FilterProperty("end color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		filters.add(fTexture);
		
		Filter fNoise = new Filter("Noise", "noise", TYPE_NOZOOM, category, SPEED_FAST);
		fNoise.properties = new FilterProperty[4];
		i=0;
		fNoise.properties[i++] = new FilterProperty("amount", "25", 0, 100, "int");
		// distribution has kind "int" but only the values 0 and 1 fit inside its limits.
		fNoise.properties[i++] = new FilterProperty("distribution", "1", 0, 1, "int");
		fNoise.properties[i++] = new FilterProperty("monochrome", "0", 0, 1, "boolean");
		fNoise.properties[i++] = new FilterProperty("density", "1", 0, 1, "float");
		filters.add(fNoise);
		
		Filter fGradient = new Filter("Gradient", "gradient", TYPE_FITALL, category, SPEED_FAST);
		// Gradient's nine settings mix two colours, integer codes, a boolean and fractional start
		// coordinates. paint mode starts at 14 within 0 to 20.
		fGradient.properties = new FilterProperty[9];
		i=0;
		fGradient.properties[i++] = new FilterProperty("color 1", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fGradient.properties[i++] = new FilterProperty("color 2", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		fGradient.properties[i++] = new FilterProperty("type", String.valueOf(0), 0, 5, "int");
		fGradient.properties[i++] = new FilterProperty("angle", "90", 0, 360, "int");
		fGradient.properties[i++] = new FilterProperty("repeat", "0", 0, 1, "boolean");
		fGradient.properties[i++] = new FilterProperty("interpolation", String.valueOf(0), 0, 3, "int");
		fGradient.properties[i++] = new FilterProperty("start x", "0", 0, 1, "float");
		fGradient.properties[i++] = new FilterProperty("start y", "0", 0, 1, "float");
		fGradient.properties[i++] = new FilterProperty("paint mode", String.valueOf(14), 0, 20, "int");
		filters.add(fGradient);

		Filter fFourColor = new Filter("FourColor", "fourcolor", TYPE_FITALL, category, SPEED_FAST);
		fFourColor.properties = new FilterProperty[5];
		i=0;
		// The four corner colours all use the full-alpha limits, and their hex defaults become
		// signed decimal text. operation follows as an int starting at 10.
		fFourColor.properties[i++] = new FilterProperty("color NW", String.valueOf(0xffff0000), 0xff000000, 0xffffffff, "int");
		fFourColor.properties[i++] = new FilterProperty("color NE", String.valueOf(0xffffff00), 0xff000000, 0xffffffff, "int");
		fFourColor.properties[i++] = new FilterProperty("color SW", String.valueOf(0xffff00ff), 0xff000000, 0xffffffff, "int");
		fFourColor.properties[i++] = new FilterProperty("color SE", String.valueOf(0xff00ff00), 0xff000000, 0xffffffff, "int");
		fFourColor.properties[i++] = new FilterProperty("operation", String.valueOf(10), 0, 20, "int");
		filters.add(fFourColor);
				
		Filter fColorHalftone = new Filter("ColorHalftone", "colorhalftone", TYPE_NOZOOM, category, SPEED_FAST);
		fColorHalftone.properties = new FilterProperty[4];
		i=0;
		// dot radius is a float from 0 to 10 starting at 2. The three screen angles are floats
		// from 0 to 360 with defaults 108, 162 and 90.
		fColorHalftone.properties[i++] = new FilterProperty("dot radius", "2", 0, 10, "float");
		fColorHalftone.properties[i++] = new FilterProperty("cyan screen angle", "108", 0, 360, "float");
		fColorHalftone.properties[i++] = new FilterProperty("magenta screen angle", "162", 0, 360, "float");
		fColorHalftone.properties[i++] = new FilterProperty("yellow screen angle", "90", 0, 360, "float");
		filters.add(fColorHalftone);

		Filter fWeave = new Filter("Weave", "weave", TYPE_NOZOOM, category, SPEED_FAST);
		fWeave.properties = new FilterProperty[9];
		i=0;
		// Weave lists four float sizes first, then three booleans, then two colours, nine entries
		// in total.
		fWeave.properties[i++] = new FilterProperty("x gap", "6", 0, 20, "float");
		fWeave.properties[i++] = new FilterProperty("y gap", "6", 0, 20, "float");
		fWeave.properties[i++] = new FilterProperty("x width", "16", 0, 50, "float");
		fWeave.properties[i++] = new FilterProperty("y width", "16", 0, 50, "float");
		fWeave.properties[i++] = new FilterProperty("use image colors", "1", 0, 1, "boolean");
		fWeave.properties[i++] = new FilterProperty("round threads", "0", 0, 1, "boolean");
		fWeave.properties[i++] = new FilterProperty("shade crossings", "1", 0, 1, "boolean");
		fWeave.properties[i++] = new FilterProperty("start color", String.valueOf(0xffff8080), 0xff000000, 0xffffffff, "int");
		fWeave.properties[i++] = new FilterProperty("end color", String.valueOf(0xff8080ff), 0xff000000, 0xffffffff, "int");
		filters.add(fWeave);
		
		Filter fBlock = new Filter("Block", "block", TYPE_NOZOOM, category, SPEED_FAST);
		fBlock.properties = new FilterProperty[1];
		i=0;
		// blockSize starts at 10 and cannot go below 1.
		fBlock.properties[i++] = new FilterProperty("blockSize", "10", 1, 200, "int");
		filters.add(fBlock);
		
		Filter fQuilt = new Filter("Quilt", "quilt", TYPE_FITALL, category, SPEED_FAST);
		fQuilt.properties = new FilterProperty[7];
		i=0;
		// iterations spans 1 to 1000000 and starts at 25000. The four single-letter floats that
		// follow lie in -1 to 1, k is an int from -10 to 10, and operation starts at 4.
		fQuilt.properties[i++] = new FilterProperty("iterations", "25000", 1, 1000000, "int");
		fQuilt.properties[i++] = new FilterProperty("a", "-0.59", -1, 1, "float");
		fQuilt.properties[i++] = new FilterProperty("b", "0.2", -1, 1, "float");
		fQuilt.properties[i++] = new FilterProperty("c", "0.1", -1, 1, "float");
		fQuilt.properties[i++] = new FilterProperty("d", "0", -1, 1, "float");
		fQuilt.properties[i++] = new FilterProperty("k", "0", -10, 10, "int");
		fQuilt.properties[i++] = new FilterProperty("operation", String.valueOf(4), 0, 20, "int");
		filters.add(fQuilt);

		// Fourth group: 12 deforming filters. TileImage is the only SPEED_SLOW filter among them.
		category = Filter.CAT_DEFORM;
		Filter fSwim = new Filter("Swim", "swim", TYPE_NOZOOM, category, SPEED_FAST);
		fSwim.properties = new FilterProperty[6];
		i=0;
		fSwim.properties[i++] = new FilterProperty("amount", "10", 0, 100, "float");
		fSwim.properties[i++] = new FilterProperty("scale", "32", 0, 100, "float");
		// stretch has a lower limit of 1, so 0 is outside its range.
		fSwim.properties[i++] = new FilterProperty("stretch", "1", 1, 10, "float");
		fSwim.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fSwim.properties[i++] = new FilterProperty("turbulence", "1", 0, 10, "float");
		fSwim.properties[i++] = new FilterProperty("time", "0", 0, 1, "float");
		filters.add(fSwim);
		
		Filter fTwirl = new Filter("Twirl", "twirl", TYPE_NOZOOM, category, SPEED_FAST);
		fTwirl.properties = new FilterProperty[4];
		i=0;
		// Twirl's angle goes up to 1440 and starts at 360, a wider range than the 0 to 360 angles
		// elsewhere.
		fTwirl.properties[i++] = new FilterProperty("angle", "360", 0, 1440, "int");
		fTwirl.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fTwirl.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		fTwirl.properties[i++] = new FilterProperty("radius", "100", 0, 1000, "float");
		filters.add(fTwirl);
		
		Filter fRipple = new Filter("Ripple", "ripple", TYPE_NOZOOM, category, SPEED_FAST);
		fRipple.properties = new FilterProperty[5];
		i=0;
		// wave type is an integer code from 0 to 3. The wave lengths below start at 1, while the
		// amplitudes may be 0, and y amplitude starts at 0.
		fRipple.properties[i++] = new FilterProperty("wave type", "0", 0, 3, "int");
		fRipple.properties[i++] = new FilterProperty("x amplitude", "5", 0, 20, "float");
		fRipple.properties[i++] = new FilterProperty("x wave length", "3", 1, 100, "float");
		fRipple.properties[i++] = new FilterProperty("y amplitude", "0", 0, 20, "float");
		fRipple.properties[i++] = new FilterProperty("y wave length", "3", 1, 100, "float");
		filters.add(fRipple);
		
		Filter fPinch = new Filter("Pinch", "pinch", TYPE_FITALL, category, SPEED_FAST);
		fPinch.properties = new FilterProperty[5];
		i=0;
		fPinch.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fPinch.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fPinch.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		fPinch.properties[i++] = new FilterProperty("radius", "100", 0, 1000, "float");
		fPinch.properties[i++] = new FilterProperty("amount", "0.5", 0, 1, "float");
		filters.add(fPinch);
		
		Filter fKaleidoscope = new Filter("Kaleidoscope", "kaleidoscope", TYPE_FITALL, category, SPEED_FAST);
		fKaleidoscope.properties = new FilterProperty[6];
		i=0;
		// sides is an int from 0 to 10 starting at 3. radius starts at 0 within 0 to 300.
		fKaleidoscope.properties[i++] = new FilterProperty("sides", "3", 0, 10, "int");
		fKaleidoscope.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fKaleidoscope.properties[i++] = new FilterProperty("angle2", "0", 0, 360, "int");
		fKaleidoscope.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fKaleidoscope.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		fKaleidoscope.properties[i++] = new FilterProperty("radius", "0", 0, 300, "float");
		filters.add(fKaleidoscope);
		
		Filter fPolar = new Filter("Polar", "polar", TYPE_FITALL, category, SPEED_FAST);
		fPolar.properties = new FilterProperty[1];
		i=0;
		// Polar has a single integer code from 0 to 2.
		fPolar.properties[i++] = new FilterProperty("type", "0", 0, 2, "int");
		filters.add(fPolar);
		
		Filter fSphere = new Filter("Sphere", "sphere", TYPE_NOZOOM, category, SPEED_FAST);
		fSphere.properties = new FilterProperty[4];
		i=0;
		fSphere.properties[i++] = new FilterProperty("refraction index", "1.5", 0, 3, "float");
		fSphere.properties[i++] = new FilterProperty("radius", "50", 0, 500, "float");
		fSphere.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fSphere.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		filters.add(fSphere);
		
		Filter fShear = new Filter("Shear", "shear", TYPE_FITALL, category, SPEED_FAST);
		fShear.properties = new FilterProperty[3];
		i=0;
		// Shear lists its boolean first, followed by two integer angles that start at 20 and 5.
		fShear.properties[i++] = new FilterProperty("resize", "1", 0, 1, "boolean");
		fShear.properties[i++] = new FilterProperty("x angle", "20", 0, 360, "int");
		fShear.properties[i++] = new FilterProperty("y angle", "5", 0, 360, "int");
		filters.add(fShear);
		
		Filter fCurl = new Filter("Curl", "curl", TYPE_FITALL, category, SPEED_FAST);
		fCurl.properties = new FilterProperty[3];
		i=0;
		fCurl.properties[i++] = new FilterProperty("transition", "0.2", 0, 1, "float");
		fCurl.properties[i++] = new FilterProperty("angle", "66", 0, 360, "float");
		fCurl.properties[i++] = new FilterProperty("radius", "100", 0, 500, "float");
		filters.add(fCurl);
		
		Filter fPerspective = new Filter("Perspective", "perspective", TYPE_FITALL, category, SPEED_FAST);
		fPerspective.properties = new FilterProperty[8];
		i=0;
		// Perspective takes four x/y pairs, x0 through y3, and the limits differ per coordinate.
		// For example, x1 spans 0 to 2 and starts at 0.8, while x0 spans -1 to 1 and starts at 0.
		fPerspective.properties[i++] = new FilterProperty("x0", "0", -1, 1, "float");
		fPerspective.properties[i++] = new FilterProperty("y0", "0", -1, 1, "float");
		fPerspective.properties[i++] = new FilterProperty("x1", "0.8", 0, 2, "float");
		fPerspective.properties[i++] = new FilterProperty("y1", "0.2", -1, 1, "float");
		fPerspective.properties[i++] = new FilterProperty("x2", "1", 0, 2, "float");
		fPerspective.properties[i++] = new FilterProperty("y2", "1", 0, 2, "float");
		fPerspective.properties[i++] = new FilterProperty("x3", "0", -1, 1, "float");
		fPerspective.properties[i++] = new FilterProperty("y3", "1", 0, 2, "float");
		filters.add(fPerspective);
	
		Filter fOffset = new Filter("Offset", "offset", TYPE_FITALL, category, SPEED_FAST);
		fOffset.properties = new FilterProperty[3];
		i=0;
		// Both offsets are ints from 0 to 1000 starting at 50, and wrap is on by default.
		fOffset.properties[i++] = new FilterProperty("x offset", "50", 0, 1000, "int");
		fOffset.properties[i++] = new FilterProperty("y offset", "50", 0, 1000, "int");
		fOffset.properties[i++] = new FilterProperty("wrap", "1", 0, 1, "boolean");
		filters.add(fOffset);
	
		// The icon text "tile image" contains a space and differs from the name. MotionBlur,
		// ReduceNoise, ChromaKey, ErodeAlpha and MapColors do the same, so anything keyed on icon
		// must use the exact string.
		Filter fTileImage = new Filter("TileImage", "tile image", TYPE_NOZOOM, category, SPEED_SLOW);
		fTileImage.properties = new FilterProperty[2];
		i=0;
		// width and height are ints from 0 to 3000, both starting at 100.
		fTileImage.properties[i++] = new FilterProperty("width", "100", 0, 3000, "int");
		fTileImage.properties[i++] = new FilterProperty("height", "100", 0, 3000, "int");
		filters.add(fTileImage);
										
		// Fifth group: 13 light and tone filters. Shadow, Shine and Rays are SPEED_SLOW.
		category = Filter.CAT_LIGHT;
		Filter fSparkle = new Filter("Sparkle", "sparkle", TYPE_NOZOOM, category, SPEED_FAST);
		fSparkle.properties = new FilterProperty[5];
		i=0;
		// The sparkle colour starts at 0xffffffff, which is the text "-1" and the top of the
		// colour range.
		fSparkle.properties[i++] = new FilterProperty("color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fSparkle.properties[i++] = new FilterProperty("randomness", "25", 0, 100, "int");
		fSparkle.properties[i++] = new FilterProperty("amount", "50", 0, 100, "int");
		// rays and radius have a lower limit of 1, while randomness and amount start their ranges
		// at 0.
		fSparkle.properties[i++] = new FilterProperty("rays", "50", 1, 200, "int");
		fSparkle.properties[i++] = new FilterProperty("radius", "25", 1, 1000, "int");
		filters.add(fSparkle);
		
		Filter fGlow = new Filter("Glow", "glow", TYPE_FITALL, category, SPEED_FAST);
		fGlow.properties = new FilterProperty[1];
		i=0;
		// Glow has a single float amount from 0 to 2 starting at 0.5.
		fGlow.properties[i++] = new FilterProperty("amount", "0.5", 0, 2, "float");
		filters.add(fGlow);
		
		Filter fRescale = new Filter("Rescale", "rescale", TYPE_FITALL, category, SPEED_FAST);
		fRescale.properties = new FilterProperty[1];
		i=0;
		// The Rescale factor starts at 1.5 within 0 to 10.
		fRescale.properties[i++] = new FilterProperty("scale", "1.5", 0, 10, "float");
		filters.add(fRescale);

		Filter fGlint = new Filter("Glint", "glint", TYPE_FITALL, category, SPEED_FAST);
		fGlint.properties = new FilterProperty[5];
		i=0;
		// Glint mixes float, int and boolean kinds. length is the only int, from 0 to 10 starting
		// at 5.
		fGlint.properties[i++] = new FilterProperty("threshold", "0.5", 0, 1, "float");
		fGlint.properties[i++] = new FilterProperty("amount", "0.1", 0, 1, "float");
		fGlint.properties[i++] = new FilterProperty("length", "5", 0, 10, "int");
		fGlint.properties[i++] = new FilterProperty("blur", "0", 0, 5, "float");
		fGlint.properties[i++] = new FilterProperty("glint only", "0", 0, 1, "boolean");
		filters.add(fGlint);
		
		Filter fFlare = new Filter("Flare", "flare", TYPE_FITALL, category, SPEED_FAST);
		fFlare.properties = new FilterProperty[8];
		i=0;
		// Flare's eight settings are a colour, four float amounts and widths, a centre given as
		// two fractions, and a radius of up to 200.
		fFlare.properties[i++] = new FilterProperty("color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fFlare.properties[i++] = new FilterProperty("ring width", "1.6", 0, 5, "float");
		fFlare.properties[i++] = new FilterProperty("base amount", "1", 0, 3, "float");
		fFlare.properties[i++] = new FilterProperty("ring amount", "0.2", 0, 1, "float");
		fFlare.properties[i++] = new FilterProperty("ray amount", "0.8", 0, 1, "float");
		fFlare.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fFlare.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		fFlare.properties[i++] = new FilterProperty("radius", "100", 0, 200, "float");
		filters.add(fFlare);

		Filter fLight = new Filter("Light", "light", TYPE_FITALL, category, SPEED_FAST);
		fLight.properties = new FilterProperty[7];
		i=0;
		fLight.properties[i++] = new FilterProperty("bump height", "1", 0, 10, "float");
		fLight.properties[i++] = new FilterProperty("bump softness", "5", 0, 20, "float");
		fLight.properties[i++] = new FilterProperty("bump shape", "0", 0, 5, "int");
		// view distance starts at 10000 within 0 to 20000, the widest float range in this group.
		fLight.properties[i++] = new FilterProperty("view distance", "10000", 0, 20000, "float");
		fLight.properties[i++] = new FilterProperty("color source", "0", 0, 1, "int");
		fLight.properties[i++] = new FilterProperty("bump source", "0", 0, 3, "int");
		// diffuse color starts at 0xffff0000, which lies inside the full-alpha range.
		fLight.properties[i++] = new FilterProperty("diffuse color", String.valueOf(0xffff0000), 0xff000000, 0xffffffff, "int");
		filters.add(fLight);

		Filter fStamp = new Filter("Stamp", "stamp", TYPE_FITALL, category, SPEED_FAST);
		fStamp.properties = new FilterProperty[5];
		i=0;
		fStamp.properties[i++] = new FilterProperty("threshold", "0.5", 0, 1, "float");
		fStamp.properties[i++] = new FilterProperty("radius", "5", 0, 20, "float");
		fStamp.properties[i++] = new FilterProperty("softness", "0.5", 0, 1, "float");
		fStamp.properties[i++] = new FilterProperty("light color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fStamp.properties[i++] = new FilterProperty("dark color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		filters.add(fStamp);
	
		Filter fGamma = new Filter("Gamma", "gamma", TYPE_FITALL, category, SPEED_FAST);
		fGamma.properties = new FilterProperty[3];
		i=0;
		// The three gamma settings share the same default, 1.5, and the same range, 0 to 2.
		fGamma.properties[i++] = new FilterProperty("red gamma", "1.5", 0, 2, "float");
		fGamma.properties[i++] = new FilterProperty("green gamma", "1.5", 0, 2, "float");
		fGamma.properties[i++] = new FilterProperty("blue gamma", "1.5", 0, 2, "float");
		filters.add(fGamma);

		Filter fLevels = new Filter("Levels", "levels", TYPE_FITALL, category, SPEED_FAST);
		fLevels.properties = new FilterProperty[4];
		i=0;
		// All four levels are fractions on 0 to 1. The low defaults (0.2 and 0) sit below the high
		// ones (0.8 and 1).
		fLevels.properties[i++] = new FilterProperty("low level", "0.2", 0, 1, "float");
		fLevels.properties[i++] = new FilterProperty("high level", "0.8", 0, 1, "float");
		fLevels.properties[i++] = new FilterProperty("low output level", "0", 0, 1, "float");
		fLevels.properties[i++] = new FilterProperty("high output level", "1", 0, 1, "float");
		filters.add(fLevels);
	
		Filter fExposure = new Filter("Exposure", "exposure", TYPE_FITALL, category, SPEED_FAST);
		fExposure.properties = new FilterProperty[1];
		i=0;
		fExposure.properties[i++] = new FilterProperty("exposure", "1", 0, 10, "float");
		filters.add(fExposure);
	
		// Shadow is SPEED_SLOW. Its offsets may be negative, from -20 to 20, and both start at 5.
		Filter fShadow = new Filter("Shadow", "shadow", TYPE_NOZOOM, category, SPEED_SLOW);
		fShadow.properties = new FilterProperty[7];
		i=0;
		fShadow.properties[i++] = new FilterProperty("radius", "5", 0, 10, "float");
		fShadow.properties[i++] = new FilterProperty("x offset", "5", -20, 20, "float");
		fShadow.properties[i++] = new FilterProperty("y offset", "5", -20, 20, "float");
		fShadow.properties[i++] = new FilterProperty("opacity", "0.8", 0, 1, "float");
		fShadow.properties[i++] = new FilterProperty("shadow color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		fShadow.properties[i++] = new FilterProperty("shadow only", "0", 0, 1, "boolean");
		// add margins is on by default, and shadow only is off.
		fShadow.properties[i++] = new FilterProperty("add margins", "1", 0, 1, "boolean");
		filters.add(fShadow);
	
		Filter fShine = new Filter("Shine", "shine", TYPE_NOZOOM, category, SPEED_SLOW);
		fShine.properties = new FilterProperty[7];
		i=0;
		// The Shine angle starts at 315 within 0 to 360. The distance and radius after it are
		// floats from 0 to 20.
		fShine.properties[i++] = new FilterProperty("angle", "315", 0, 360, "int");
		fShine.properties[i++] = new FilterProperty("distance", "5", 0, 20, "float");
		fShine.properties[i++] = new FilterProperty("radius", "5", 0, 20, "float");
		fShine.properties[i++] = new FilterProperty("bevel", "0.5", 0, 1, "float");
		fShine.properties[i++] = new FilterProperty("shine color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		fShine.properties[i++] = new FilterProperty("shadow only", "0", 0, 1, "boolean");
		fShine.properties[i++] = new FilterProperty("brightness", "0.2", 0, 1, "float");
		filters.add(fShine);
	
		Filter fRays = new Filter("Rays", "rays", TYPE_NOZOOM, category, SPEED_SLOW);
		fRays.properties = new FilterProperty[4];
		i=0;
		// Rays ends the light group with three fractions and a boolean.
		fRays.properties[i++] = new FilterProperty("opacity", "1", 0, 1, "float");
		fRays.properties[i++] = new FilterProperty("threshold", "0.3", 0, 1, "float");
		fRays.properties[i++] = new FilterProperty("strength", "0.5", 0, 1, "float");
		fRays.properties[i++] = new FilterProperty("rays only", "0", 0, 1, "boolean");
		filters.add(fRays);
		
		// Sixth group: 8 focus filters. MotionBlur and Feedback are SPEED_SLOW.
		category = Filter.CAT_FOCUS;
		Filter fMotionBlur = new Filter("MotionBlur", "motion blur", TYPE_NOZOOM, category, SPEED_SLOW);
		fMotionBlur.properties = new FilterProperty[6];
		i=0;
		fMotionBlur.properties[i++] = new FilterProperty("distance", "5", 0, 20, "float");
		fMotionBlur.properties[i++] = new FilterProperty("angle", "0", 0, 360, "int");
		fMotionBlur.properties[i++] = new FilterProperty("rotation", "0", 0, 360, "float");
		fMotionBlur.properties[i++] = new FilterProperty("zoom", "0.1", 0, 5, "float");
		fMotionBlur.properties[i++] = new FilterProperty("wrap edges", "0", 0, 1, "boolean");
		// premultiply alpha starts switched on, here and again in Blur below.
		fMotionBlur.properties[i++] = new FilterProperty("premultiply alpha", "1", 0, 1, "boolean");
		filters.add(fMotionBlur);
				
		Filter fFeedback = new Filter("Feedback", "feedback", TYPE_FITALL, category, SPEED_SLOW);
		fFeedback.properties = new FilterProperty[9];
		i=0;
		// distance spans -50 to 50 and starts at 0.
		fFeedback.properties[i++] = new FilterProperty("distance", "0", -50, 50, "float");
		fFeedback.properties[i++] = new FilterProperty("angle", "0", 0, 360, "float");
		fFeedback.properties[i++] = new FilterProperty("rotation", "0", 0, 360, "int");
		// The upper limit is the float literal 0.5f, the only fractional limit in the whole
		// catalogue. The default, 0.04, lies inside it.
		fFeedback.properties[i++] = new FilterProperty("zoom", "0.04", 0, 0.5f, "float");
		fFeedback.properties[i++] = new FilterProperty("start alpha", "1", 0, 1, "float");
		fFeedback.properties[i++] = new FilterProperty("end alpha", "0", 0, 1, "float");
		fFeedback.properties[i++] = new FilterProperty("centre X", "0.5", 0, 1, "float");
		fFeedback.properties[i++] = new FilterProperty("centre Y", "0.5", 0, 1, "float");
		// iterations is an int from 0 to 10 starting at 2.
		fFeedback.properties[i++] = new FilterProperty("iterations", "2", 0, 10, "int");
		filters.add(fFeedback);
		
		Filter fSharpen = new Filter("Sharpen", "sharpen", TYPE_NOZOOM, category, SPEED_FAST);
		fSharpen.properties = new FilterProperty[0];
		filters.add(fSharpen);
		
		Filter fBlur = new Filter("Blur", "blur", TYPE_NOZOOM, category, SPEED_FAST);
		fBlur.properties = new FilterProperty[4];
		i=0;
		// The x and y radii are ints from 0 to 10 starting at 2. iterations is limited to 0 to 5
		// and starts at 1.
		fBlur.properties[i++] = new FilterProperty("x radius", "2", 0, 10, "int");
		fBlur.properties[i++] = new FilterProperty("y radius", "2", 0, 10, "int");
		fBlur.properties[i++] = new FilterProperty("iterations", "1", 0, 5, "int");
		fBlur.properties[i++] = new FilterProperty("premultiply alpha", "1", 0, 1, "boolean");
		filters.add(fBlur);

		Filter fGaussian = new Filter("Gaussian", "gaussian", TYPE_NOZOOM, category, SPEED_FAST);
		fGaussian.properties = new FilterProperty[1];
		i=0;
		// The Gaussian radius has a lower limit of 1, unlike Blur's radii above, which may be 0.
		fGaussian.properties[i++] = new FilterProperty("radius", "2", 1, 10, "int");
		filters.add(fGaussian);
		             
		Filter fUnsharp = new Filter("Unsharp", "unsharp", TYPE_NOZOOM, category, SPEED_FAST);
		fUnsharp.properties = new FilterProperty[2];
		i=0;
		// threshold is an int from 0 to 30 starting at 1, and amount is a float fraction starting
		// at 0.5.
		fUnsharp.properties[i++] = new FilterProperty("threshold", "1", 0, 30, "int");
		fUnsharp.properties[i++] = new FilterProperty("amount", "0.5", 0, 1, "float");
		filters.add(fUnsharp);
		
		Filter fReduceNoise = new Filter("ReduceNoise", "reduce noise", TYPE_NOZOOM, category, SPEED_FAST);
		fReduceNoise.properties = new FilterProperty[0];
		filters.add(fReduceNoise);

		Filter fDespeckle = new Filter("Despeckle", "despeckle", TYPE_NOZOOM, category, SPEED_FAST);
		fDespeckle.properties = new FilterProperty[0];
		filters.add(fDespeckle);
		
		// Seventh group: 8 alpha filters, all SPEED_FAST. Dissolve is the only TYPE_NOZOOM filter
		// among them.
		category = Filter.CAT_ALPHA;
		Filter fOpacity = new Filter("Opacity", "opacity", TYPE_FITALL, category, SPEED_FAST);
		fOpacity.properties = new FilterProperty[1];
		i=0;
		// This opacity is a float on a 0 to 255 scale with default 127, whereas the opacities in
		// Shadow and Rays are fractions from 0 to 1.
		fOpacity.properties[i++] = new FilterProperty("opacity", "127", 0, 255, "float");
		filters.add(fOpacity);

		Filter fFade = new Filter("Fade", "fade", TYPE_FITALL, category, SPEED_FAST);
		fFade.properties = new FilterProperty[5];
		i=0;
		fFade.properties[i++] = new FilterProperty("angle", "0", 0, 360, "float");
		// sides allows only 1 or 2 and starts at 1.
		fFade.properties[i++] = new FilterProperty("sides", "1", 1, 2, "int");
		fFade.properties[i++] = new FilterProperty("fade start", "0", 0, 1, "float");
		fFade.properties[i++] = new FilterProperty("fade width", "1", 0, 1, "float");
		fFade.properties[i++] = new FilterProperty("invert", "0", 0, 1, "boolean");
		filters.add(fFade);
	
		Filter fChromaKey = new Filter("ChromaKey", "chroma key", TYPE_FITALL, category, SPEED_FAST);
		fChromaKey.properties = new FilterProperty[4];
		i=0;
		fChromaKey.properties[i++] = new FilterProperty("hue tolerance", "0", 0, 1, "float");
		fChromaKey.properties[i++] = new FilterProperty("saturation tolerance", "0", 0, 1, "float");
		fChromaKey.properties[i++] = new FilterProperty("blue tolerance", "0", 0, 1, "float");
		// The key colour starts at 0xffffffff. The three tolerances before it all start at 0.
		fChromaKey.properties[i++] = new FilterProperty("color", String.valueOf(0xffffffff), 0xff000000, 0xffffffff, "int");
		filters.add(fChromaKey);
	
		Filter fErodeAlpha = new Filter("ErodeAlpha", "erode alpha", TYPE_FITALL, category, SPEED_FAST);
		fErodeAlpha.properties = new FilterProperty[2];
		i=0;
		fErodeAlpha.properties[i++] = new FilterProperty("threshold", "0.5", 0, 1, "float");
		// The softness default is written "1.0" rather than "1", and either way it equals the
		// upper limit.
		fErodeAlpha.properties[i++] = new FilterProperty("softness", "1.0", 0, 1, "float");
		filters.add(fErodeAlpha);
	
		// The icon "invertalpha" has no space, while "erode alpha" above does.
		Filter fInvertAlpha = new Filter("InvertAlpha", "invertalpha", TYPE_FITALL, category, SPEED_FAST);
		fInvertAlpha.properties = new FilterProperty[0];
		filters.add(fInvertAlpha);
	
		Filter fPremultiply = new Filter("Premultiply", "premultiply", TYPE_FITALL, category, SPEED_FAST);
		fPremultiply.properties = new FilterProperty[0];
		filters.add(fPremultiply);
	
		Filter fUnpremultiply = new Filter("Unpremultiply", "unpremultiply", TYPE_FITALL, category, SPEED_FAST);
		fUnpremultiply.properties = new FilterProperty[0];
		filters.add(fUnpremultiply);
	
		Filter fDissolve = new Filter("Dissolve", "dissolve", TYPE_NOZOOM, category, SPEED_FAST);
		fDissolve.properties = new FilterProperty[2];
		i=0;
		// density and softness are both fractions, starting at 0.5 and 0.
		fDissolve.properties[i++] = new FilterProperty("density", "0.5", 0, 1, "float");
		fDissolve.properties[i++] = new FilterProperty("softness", "0", 0, 1, "float");
		filters.add(fDissolve);

		// The last group uses CAT_DEFAULT, which getCategories labels R.string.Other. It holds 11
		// filters.
		category = Filter.CAT_DEFAULT;
		Filter fShape = new Filter("Shape", "shape", TYPE_NOZOOM, category, SPEED_FAST);
		fShape.properties = new FilterProperty[5];
		i=0;
		// factor is a float from 0 to 5. type is an integer code from 0 to 3. Of the three
		// booleans, only use alpha starts on.
		fShape.properties[i++] = new FilterProperty("factor", "1", 0, 5, "float");
		fShape.properties[i++] = new FilterProperty("use alpha", "1", 0, 1, "boolean");
		fShape.properties[i++] = new FilterProperty("type", "0", 0, 3, "int");
		fShape.properties[i++] = new FilterProperty("invert", "0", 0, 1, "boolean");
		fShape.properties[i++] = new FilterProperty("merge", "0", 0, 1, "boolean");
		filters.add(fShape);
		
		Filter fMaximum = new Filter("Maximum", "maximum", TYPE_NOZOOM, category, SPEED_FAST);
		fMaximum.properties = new FilterProperty[0];
		filters.add(fMaximum);
		
		Filter fMedian = new Filter("Median", "median", TYPE_NOZOOM, category, SPEED_FAST);
		fMedian.properties = new FilterProperty[0];
		filters.add(fMedian);
	
		Filter fMinimum = new Filter("Minimum", "minimum", TYPE_NOZOOM, category, SPEED_FAST);
		fMinimum.properties = new FilterProperty[0];
		filters.add(fMinimum);
		
		Filter fContour = new Filter("Contour", "contour", TYPE_NOZOOM, category, SPEED_FAST);
		fContour.properties = new FilterProperty[4];
		i=0;
		// levels is a float from 0 to 10 starting at 5, and offset may be negative, from -10 to
		// 10.
		fContour.properties[i++] = new FilterProperty("levels", "5", 0, 10, "float");
		fContour.properties[i++] = new FilterProperty("scale", "1", 0, 5, "float");
		fContour.properties[i++] = new FilterProperty("offset", "0", -10, 10, "float");
		fContour.properties[i++] = new FilterProperty("contour color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		filters.add(fContour);
		
		Filter fDilate = new Filter("Dilate", "dilate", TYPE_FITALL, category, SPEED_FAST);
		fDilate.properties = new FilterProperty[1];
		i=0;
		// Dilate and Erode share an identical threshold setting: an int from 1 to 10 starting at
		// 2.
		fDilate.properties[i++] = new FilterProperty("threshold", "2", 1, 10, "int");
		filters.add(fDilate);
		
		Filter fErode = new Filter("Erode", "erode", TYPE_FITALL, category, SPEED_FAST);
		fErode.properties = new FilterProperty[1];
		i=0;
		fErode.properties[i++] = new FilterProperty("threshold", "2", 1, 10, "int");
		filters.add(fErode);
		
		Filter fLife = new Filter("Life", "life", TYPE_FITALL, category, SPEED_FAST);
		fLife.properties = new FilterProperty[0];
		filters.add(fLife);
		
		Filter fSkeleton = new Filter("Skeleton", "skeleton", TYPE_NOZOOM, category, SPEED_FAST);
		fSkeleton.properties = new FilterProperty[0];
		filters.add(fSkeleton);
		
		Filter fMapColors = new Filter("MapColors", "map colors", TYPE_FITALL, category, SPEED_FAST);
		fMapColors.properties = new FilterProperty[2];
		i=0;
		// The old colour starts at 0xff000000 and the new one at 0xff00ff00, both inside the
		// full-alpha range.
		fMapColors.properties[i++] = new FilterProperty("old color", String.valueOf(0xff000000), 0xff000000, 0xffffffff, "int");
		fMapColors.properties[i++] = new FilterProperty("new color", String.valueOf(0xff00ff00), 0xff000000, 0xffffffff, "int");
		filters.add(fMapColors);
	
		Filter fOutline = new Filter("Outline", "outline", TYPE_NOZOOM, category, SPEED_FAST);
		fOutline.properties = new FilterProperty[0];
		filters.add(fOutline);
		
		// The list is returned as built. The caller owns it and may reorder it or change any entry
		// without affecting later calls.
		return filters; 
	}

}
