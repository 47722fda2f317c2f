// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): a layer's blend mode from its 4-character key in the layer record.
package psd.parser;

public enum BlendMode {
	NORMAL("norm"), DARKEN("dark"), MULTIPLY("mul "), SCREEN("scrn"), LIGHTEN("lite"), DIFFERENCE("diff");

	private final String key;

	BlendMode(String key) {
		this.key = key;
	}

	/** The mode of the key, or null for a mode that is not listed here. */
	public static BlendMode fromKey(String key) {
		for (BlendMode mode : values())
			if (mode.key.equals(key))
				return mode;
		return null;
	}
}
