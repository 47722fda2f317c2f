// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): takes what a LayerTypeToolParser reads from a type layer's "TySh" block.
package psd.parser.layer.additional;

import psd.parser.object.PsdDescriptor;

public interface LayerTypeToolHandler {
	void typeToolTransformParsed(Matrix transform);

	/** @param version the text data version (50) */
	void typeToolDescriptorParsed(int version, PsdDescriptor descriptor);
}
