/*
 * Reads and writes the system clipboard for text and URIs, and turns a clipboard URI into a
 * bitmap. getClipboardBitmap passes the result of getClipboardUri to IS.getInputStream and then to
 * BitmapFactory. getClipboardContent and getClipboardUri return null when nothing usable is
 * present. If a URI is refused with FileUriExposedException, setClipboardUri retries with the URI
 * from AH.getShareableUri. The deb overloads walk a ClipData, its description and each of its
 * items, passing every field to D.c and D.w.
 */
package com.solvelin.appsupport.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.PersistableBundle;

import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
public class CB {

    /**
     * Any field may be null, and string concatenation prints it as "null".
     */
    public static void deb(ClipData.Item item) {
        D.c(1, "item=" + item);
        D.w("item.getText()=" + item.getText());

        D.w("item.getHtmlText()=" + item.getHtmlText());

        D.w("item.getUri()=" + item.getUri());

        D.w("item.getIntent()=" + item.getIntent());
    }

    private static void deb(ClipData clipData) {
        D.c(1, "clipData=" + clipData);
        deb(clipData.getDescription());

        D.w("clipData.getItemCount()=" + clipData.getItemCount());
        for (int i = 0; i < clipData.getItemCount(); i++)
            deb(clipData.getItemAt(i));
    }

    private static void deb(ClipDescription clipDescription) {
        D.c(1, "clipDescription=" + clipDescription);
        D.w("clipDescription.getLabel()=" + clipDescription.getLabel());

        D.w("clipDescription.getMimeTypeCount()=" + clipDescription.getMimeTypeCount());
        for (int i = 0; i < clipDescription.getMimeTypeCount(); i++)
            D.w("clipDescription.getMimeType(" + i + ")=" + clipDescription.getMimeType(i));

        // ClipDescription.getExtras exists only from API 24, so older versions skip the extras;
        // the null check covers a clip with no extras set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle persistableBundle = clipDescription.getExtras();
            D.w("persistableBundle=" + persistableBundle);
            if (persistableBundle != null) {
                D.w("persistableBundle.size()=" + persistableBundle.size());
                for (String key : persistableBundle.keySet())
                    D.w(key + "=" + persistableBundle.get(key));
            }
        }
    }

    /**
     * Returns null when the decoder cannot read the stream as an image, or when opening or closing
     * the stream throws IOException, which is then shown through AH.showMessage.
     */
    public static Bitmap getClipboardBitmap(Context context) {
        try {
            try (InputStream input = IS.getInputStream(context, getClipboardUri(context))) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            AH.showMessage(context, "No clipboard data: " + e);
            return null;
        }
    }

    /**
     * Returns null unless a primary clip exists and its description lists text/plain. Only the
     * first item is read, and its plain text is preferred over its HTML text.
     */
    public static CharSequence getClipboardContent(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (!clipboard.hasPrimaryClip())
            return null;
        ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
        if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            return null;

        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null)
            return text;
        String htmlText = item.getHtmlText();
        if (htmlText != null)
            return htmlText;

        return null;
    }

    /**
     * Returns the first non-null URI in item order, e.g. a clip of [text, uri1, uri2] gives uri1,
     * or null when there is no clip or no URI item.
     */
    public static Uri getClipboardUri(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        D.w("clipboard.hasPrimaryClip()=" + cm.hasPrimaryClip());
        if (cm.hasPrimaryClip()) {

            ClipData clipData = cm.getPrimaryClip();

            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                D.w("uri=" + uri);
                if (uri != null)
                    return uri;
            }

        }

        if (D.isGoogleEmulator())
            AH.showMessage(context, "GG emulator replaces clipboard URI!");

        return null;
    }

    public static void setClipboardContent(Context context, String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(/*label*/null, text);
        // From API 33 the system shows its own copy confirmation, so the message here is limited
        // to API 32 (S_V2) and below.
        clipboard.setPrimaryClip(clip);

        // copy notification
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
            AH.showMessage(context, "Copied");
    }

    public static void setClipboardUri(Context context, Uri uri) {
        D.w("uri=" + uri);

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        try {
            // newUri queries the content resolver for the URI's MIME types to describe the clip.
            ClipData clip = ClipData.newUri(context.getContentResolver(), /*label*/null, uri);
            clipboard.setPrimaryClip(clip);
            // copy notification
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                AH.showMessage(context, "Copied");
        } catch (Throwable e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (e instanceof FileUriExposedException) {
                    Uri shareableUri = AH.getShareableUri(context, uri);

                    D.w(">uri=" + shareableUri);

                    setClipboardUri(context, shareableUri);
                    return;
                }
            }
            // The rethrow compiles without a throws clause because the try body throws no checked
            // exception; every other failure reaches the caller.
            throw e; // unhandled case
        }
    }

}
