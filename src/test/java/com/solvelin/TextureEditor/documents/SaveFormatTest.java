/*
 * Checks how save formats are looked up from a file path's extension, with null for an unknown,
 * missing or empty extension and for a null path. Also covers how fixExtension rewrites names, the
 * secondary extension, and which bitmap compression format each format uses. Last, a format
 * written with Java serialization through the FileFormat interface has to read back as the
 * identical constant.
 */
package com.solvelin.TextureEditor.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.solvelin.appsupport.helper.SaveLocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The file formats: found by name or extension, fixed names, and kept unique through serialization */
@RunWith(RobolectricTestRunner.class)
public class SaveFormatTest {

	@Test
	public void formatsAreFoundByTheExtensionOfAFileName() {
		// Only the text after the last dot counts, and the upper-case JPEG still matches the JPG
		// format through its secondary extension.
		assertSame(SaveFormat.JPG, SaveFormat.getByFilePath("Holiday.2024.JPEG"));
		assertSame(SaveFormat.JPG, SaveFormat.getFromFilePath("/sdcard/a.jpg"));
		assertSame(SaveFormat.IEF, SaveFormat.getByFilePath("project.ief"));
		assertSame(SaveFormat.LIM, SaveFormat.getByFilePath("layers.lim"));
		assertNull(SaveFormat.getByFilePath("notes.txt"));
		assertNull(SaveFormat.getByFilePath("no-extension"));
		// A trailing dot leaves an empty extension and gives null, and a null path gives null
		// rather than throwing.
		assertNull(SaveFormat.getByFilePath("trailing."));
		assertNull(SaveFormat.getByFilePath(null));
		assertEquals("png", SaveFormat.getExtension("a.b.png"));

		// A wrong extension is replaced, an accepted secondary extension such as jpeg is left as
		// it is, and a bare name gets the primary extension appended.
		assertEquals("photo.webp", SaveFormat.WEBP.fixExtension("photo.png"));
		assertEquals("photo.jpeg", SaveFormat.JPG.fixExtension("photo.jpeg"));
		assertEquals("photo.lim", SaveFormat.LIM.fixExtension("photo"));
		assertEquals("jpeg", SaveFormat.JPG.getSecondaryExtension());
		assertSame(Bitmap.CompressFormat.JPEG, SaveFormat.JPG.getCompressFormat());
		// the layered formats keep a PNG thumbnail
		assertSame(Bitmap.CompressFormat.PNG, SaveFormat.IEF.getCompressFormat());
	}

	@Test
	public void aFormatStaysTheSameConstantThroughSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
			// Written as an array of the interface type, so the read-back goes through ordinary
			// object deserialization and not through any SaveFormat-specific path.
			os.writeObject(new SaveLocationHelper.FileFormat[]{SaveFormat.LIM, SaveFormat.JPG});
		}
		SaveLocationHelper.FileFormat[] read;
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (SaveLocationHelper.FileFormat[]) is.readObject();
		}
		// assertSame demands the very same constants; an equal but separate copy would fail.
		assertSame(SaveFormat.LIM, read[0]);
		assertSame(SaveFormat.JPG, read[1]);
		// mimeType is read as a field of the deserialized object.
		assertEquals("image/jpeg", read[1].mimeType);
	}
}
