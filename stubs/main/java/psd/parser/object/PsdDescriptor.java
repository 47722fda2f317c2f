// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): an action descriptor (class id and keyed items, nested descriptors and lists) as a type
// layer's block holds it; toString shows its items.
package psd.parser.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psd.parser.PsdInputStream;

public class PsdDescriptor {
	private final String classId;
	private final Map<String, Object> items = new LinkedHashMap<>();

	public PsdDescriptor(PsdInputStream in) throws IOException {
		in.readUnicodeString(); // class name
		classId = readId(in);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = readId(in);
			items.put(key, readValue(in, in.readKey()));
		}
	}

	/** A 4-byte length, then that many characters; length 0 means a 4-character id. */
	private static String readId(PsdInputStream in) throws IOException {
		int length = in.readInt();
		return in.readKey(length == 0 ? 4 : length);
	}

	private static Object readValue(PsdInputStream in, String type) throws IOException {
		switch (type) {
			case "Objc":
			case "GlbO":
				return new PsdDescriptor(in);
			case "VlLs": {
				int n = in.readInt();
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < n; i++)
					list.add(readValue(in, in.readKey()));
				return list;
			}
			case "obj ": {
				int n = in.readInt();
				List<Object> reference = new ArrayList<>();
				for (int i = 0; i < n; i++)
					reference.add(readReferenceItem(in, in.readKey()));
				return reference;
			}
			case "doub":
				return in.readDouble();
			case "UntF": {
				String unit = in.readKey();
				return in.readDouble() + unit;
			}
			case "UnFl": {
				String unit = in.readKey();
				int n = in.readInt();
				List<String> values = new ArrayList<>();
				for (int i = 0; i < n; i++)
					values.add(in.readDouble() + unit);
				return values;
			}
			case "TEXT":
				return in.readUnicodeString();
			case "enum":
				return readId(in) + "." + readId(in);
			case "long":
				return in.readInt();
			case "comp":
				return in.readLong();
			case "bool":
				return in.readBoolean();
			case "type":
			case "GlbC":
				in.readUnicodeString();
				return readId(in);
			case "alis":
			case "tdta": {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				return data;
			}
			default:
				throw new IOException("Unknown descriptor item type '" + type + "'");
		}
	}

	private static Object readReferenceItem(PsdInputStream in, String type) throws IOException {
		switch (type) {
			case "prop":
				in.readUnicodeString();
				return readId(in) + "." + readId(in);
			case "Clss":
				in.readUnicodeString();
				return readId(in);
			case "Enmr":
				in.readUnicodeString();
				return readId(in) + "." + readId(in) + "." + readId(in);
			case "rele":
				in.readUnicodeString();
				return readId(in) + "[" + in.readInt() + "]";
			case "Idnt":
			case "indx":
				return in.readInt();
			case "name":
				in.readUnicodeString();
				return readId(in) + "." + in.readUnicodeString();
			default:
				throw new IOException("Unknown reference item type '" + type + "'");
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(classId).append(" {");
		String separator = "";
		for (Map.Entry<String, Object> item : items.entrySet()) {
			Object value = item.getValue();
			sb.append(separator).append(item.getKey()).append(": ")
					.append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
			separator = ", ";
		}
		return sb.append('}').toString();
	}
}
