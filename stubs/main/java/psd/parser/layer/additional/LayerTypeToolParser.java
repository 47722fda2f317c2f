// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): reads a type layer's "TySh" block (its transform and its text descriptor) and hands them to
// the handler.
package psd.parser.layer.additional;

import java.io.IOException;

import psd.parser.PsdInputStream;
import psd.parser.layer.LayerAdditionalInformationParser;
import psd.parser.object.PsdDescriptor;

public class LayerTypeToolParser implements LayerAdditionalInformationParser {
	private final LayerTypeToolHandler handler;

	public LayerTypeToolParser(LayerTypeToolHandler handler) {
		this.handler = handler;
	}

	@Override
	public void parse(PsdInputStream in, String tag, int size) throws IOException {
		in.readShort(); // type tool version
		handler.typeToolTransformParsed(new Matrix(in.readDouble(), in.readDouble(), in.readDouble(),
				in.readDouble(), in.readDouble(), in.readDouble()));
		int textVersion = in.readShort();
		in.readInt(); // descriptor version
		handler.typeToolDescriptorParsed(textVersion, new PsdDescriptor(in));
		// the warp descriptor and the text bounds follow; the handler takes neither
	}
}
