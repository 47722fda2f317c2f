// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): reads one tagged block of a layer record's additional information.
package psd.parser.layer;

import java.io.IOException;

import psd.parser.PsdInputStream;

public interface LayerAdditionalInformationParser {
	/** @param in holds exactly the block's size bytes */
	void parse(PsdInputStream in, String tag, int size) throws IOException;
}
