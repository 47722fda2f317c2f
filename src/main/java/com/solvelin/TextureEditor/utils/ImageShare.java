/*
 * Holds an image shared into the app, given as a Uri, an Intent or an already decoded Bitmap, and
 * exposes its Uri, a display title and the image. The Uri and Intent constructors both end by
 * deriving a title from the Uri when none was supplied. The image is decoded only on the first
 * readImageScaledOptimizedSafe call and is then kept in the bitmap field.
 */
package com.solvelin.TextureEditor.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

public class ImageShare {
    private Context context;
    private Uri uri;
    private Bitmap bitmap;
    private String title;

    public ImageShare(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        _completeFromUri();
    }

    public ImageShare(Context context, Intent intent) {
        this.context = context;
        if(intent.getData() != null && !Str.isWhitespace(intent.getData().getPath()))
            this.uri = intent.getData();
        String uriStr = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!Str.isEmpty(uriStr) && uri == null && URI_PATTERN.matcher(uriStr).matches())
            try {
                this.uri = Uri.parse(uriStr);
            } catch (Throwable ignored) {}
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // A non-empty EXTRA_SUBJECT becomes the title, so _completeFromUri skips the display-name
        // lookup.
        if (!Str.isEmpty(title)) this.title = title;
        _completeFromUri();
    }

    @Deprecated
    public ImageShare(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    private void _completeFromUri() {
        // Runs only with a Uri and no title yet; a failed lookup is printed and leaves title null.
        // The greedy pattern below cuts everything up to the last '_2f', so 'a_2fb_2fimg.png'
        // becomes 'img.png'.
        if(uri != null && this.title == null){
            try {
                title = DocumentHelper.getContentResolverUriDisplayName(context, uri);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // strip the encoded path prefix from the title
            if (title != null)
                title = title.replaceFirst("^.*_2f", "");
        }
    }

    public Context getContext() {
        return context;
    }

    public Uri getFile() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Decodes on first call and returns the same bitmap afterwards; an instance built from a
     * Bitmap never needs a Uri, and one with neither throws IllegalStateException.
     */
    public Bitmap readImageScaledOptimizedSafe() {
        if (bitmap == null) {
            if (uri != null) bitmap = EditorHelper.readImageScaledOptimizedSafe(context, uri);
            else throw new IllegalStateException("No uri found to read image from");
        }
        return bitmap;
    }

    private static Pattern URI_PATTERN = Pattern.compile("^([a-z]+:|/)\\S+$");
}
