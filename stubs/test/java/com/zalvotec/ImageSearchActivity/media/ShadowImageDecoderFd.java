// Stand-in for the device's image decoder (Robolectric's legacy ImageDecoder shadow) on SDK 31+: decodes file descriptor sources, e.g. ContentResolver.loadThumbnail.
package com.zalvotec.ImageSearchActivity.media;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's legacy shadow has no answer for the file descriptor form the platform uses from
 * SDK 31 on (with the length), so the decoder came back as null; the descriptor is read as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowImageDecoderFd extends ShadowImageDecoder {

	@Implementation(minSdk = 31)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
		// the legacy shadow decodes streams only
		return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
	}
}
