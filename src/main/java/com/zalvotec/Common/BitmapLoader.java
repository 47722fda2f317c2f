/*
 * Loading funnels into getBitmapFromStream, which picks a decoder from LoadOptions.extension. For
 * tga, the whole stream is read into bytes through IS and passed to TargaReader. For dds, the
 * stream goes to DDSLoader. Anything else goes to BitmapFactory through getNativeBitmapFromStream.
 * Callers supply a StreamRetrieval for a file path, URL, raw resource or asset, and the loader
 * calls get() each time it needs a fresh stream, closing each one in a finally block. The native
 * path may open the source twice: first to read bounds and choose a sample size, then to decode.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zalvotec.debug.D;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Decodes bitmaps from files, URLs and resources. Each call opens its streams through its own
 * retrieval object, so concurrent calls do not read another call's path.
 */
public class BitmapLoader {

    public static Bitmap getBitmapFromFile(String filepath)
            throws IOException {
        // Passing a null Rect leaves the size limits at -1, so no scaling happens, while the
        // extension is still taken from the path.
        return getBitmapFromFile(filepath, (Rect) null);
    }

    public static Bitmap getBitmapFromFile(String filepath, Rect size)
            throws IOException {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        // The extension comes from the path, so a name ending in .TGA or .dds picks the matching
        // decoder; a name with no dot gives null and goes to BitmapFactory.
        return getBitmapFromStream(retrieval,
                size, LoadOptions.getExtension(filepath));
    }

    public static Bitmap getBitmapFromFile(String filepath, LoadOptions loadOptions)
            throws IOException {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        // Here the caller's LoadOptions decide the decoder, so its extension field, not the file
        // name, selects TGA or DDS handling.
        return getBitmapFromStream(retrieval, loadOptions);
    }


    public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval,
                                             Rect size,
                                             String extension)
            throws IOException {
        LoadOptions loadOptions = new LoadOptions(size, extension);
        return getBitmapFromStream(streamRetrieval, loadOptions);
    }

    public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval,
                                             LoadOptions loadOptions)
            throws IOException {
        // TGA is matched case-insensitively and read fully into memory, because TargaReader
        // decodes from a byte array; size limits in loadOptions are not applied on this path.
        if (loadOptions != null && "tga".equalsIgnoreCase(loadOptions.extension)) {
            D.e("loading TGA...");
            InputStream is = null;
            try {
                is = streamRetrieval.get();
                byte[] bytes = IS.getByteArrayFromFile(is);
                return TargaReader.decode(bytes);
            } finally {
                if (is != null)
                    is.close();
            }
        } else if (loadOptions != null && "dds".equals(loadOptions.extension)) {
            // DDS uses a case-sensitive compare, so the extension must already be lowercase, as
            // getExtension makes it.
            D.e("loading DDS...");
            InputStream is = null;
            try {
                DDSLoader ddsLoader = new DDSLoader();
                is = streamRetrieval.get();
                return ddsLoader.loadFromStream(is);
            } finally {
                if (is != null)
                    is.close();
            }
        } else {
            // A null loadOptions also lands here and decodes at full size.
            return getNativeBitmapFromStream(streamRetrieval, loadOptions);
        }
    }

    public static Bitmap getBitmapFromUrl(String url,
                                          Rect size,
                                          String extension)
            throws IOException {
        UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
        // The URL string is kept in the filepath field; nothing is opened until a decoder calls
        // get().
        retrieval.filepath = url;
        return getBitmapFromStream(retrieval, size, extension);
    }


    /**
     * Unlike getBitmapFromFile, this never looks at the extension and always decodes with
     * BitmapFactory.
     */
    public static Bitmap getNativeBitmapFromFile(String filepath,
                                                 Rect size)
            throws IOException {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        return getNativeBitmapFromStream(retrieval, size);
    }

    public static Bitmap getNativeBitmapFromResource(Context ctx,
                                                     int resId,
                                                     LoadOptions loadOptions)
            throws IOException {
        // A resource id of 0 is rejected by the retrieval when get() runs, not here.
        ResourceStreamRetrieval retrieval = new ResourceStreamRetrieval();
        retrieval.context = ctx;
        retrieval.resourceId = resId;

        return getNativeBitmapFromStream(retrieval,
                loadOptions);
    }


    public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval,
                                                   Rect size)
            throws IOException {
        // A null size leaves maxWidth at -1, which skips the bounds pass below.
        LoadOptions loadOptions = new LoadOptions(size);
        return getNativeBitmapFromStream(streamRetrieval, loadOptions);
    }

    public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval,
                                                   LoadOptions loadOptions)
            throws IOException {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // The bounds pass runs only when a max width is set or a sample size above 1 is forced; a
        // maxHeight with maxWidth left at -1 does not trigger it.
        if (loadOptions != null && (loadOptions.maxWidth > 0 || loadOptions.inSampleSize > 1)) {
            InputStream is = null;
            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // returns no pixels, but it still consumes the stream, hence the second get() below.
            bitmapOptions.inJustDecodeBounds = true;
            try {
                is = streamRetrieval.get();
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                // A forced positive sample size wins; otherwise the larger image side is divided
                // by the larger limit, floored, and kept at least 1. Example: a 4000x3000 image
                // with limits 1024x768 gives floor(4000/1024) = 3.
                if (loadOptions.inSampleSize > 0)
                    bitmapOptions.inSampleSize = loadOptions.inSampleSize;
                else
                    bitmapOptions.inSampleSize = (int) Math.max(Math.floor((float) Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight) /
                            Math.max(loadOptions.maxWidth, loadOptions.maxHeight)), 1);
            } finally {
                if (is != null)
                    is.close();
            }
        }

        // A fresh stream is needed because the bounds pass already read the first one, so every
        // retrieval must be able to open its source more than once.
        InputStream is = null;
        try {
            is = streamRetrieval.get();
            // Cleared so this pass returns pixels, while keeping any inSampleSize chosen above.
            bitmapOptions.inJustDecodeBounds = false;

            // BitmapFactory returns null rather than throwing when the data cannot be decoded.
            return BitmapFactory.decodeStream(is, null, bitmapOptions);
        } finally {
            if (is != null)
                is.close();
        }
    }


    public static Bitmap getNativeBitmapFromUrl(String url,
                                                Rect size)
            throws IOException {
        UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
        retrieval.filepath = url;
        return getNativeBitmapFromStream(retrieval, size);
    }

    /**
     * The defaults of -1 and 0 mean no size limit and no forced sampling, so a default instance
     * decodes at full size with no extension dispatch.
     */
    public static class LoadOptions {
        public int maxWidth = -1;
        public int maxHeight = -1;
        /**
         * If positive, this sample size will be used no matter what and
         * max-width/height will not be checked at all.
         */
        public int inSampleSize = 0;
        public String extension;

        public LoadOptions() {
        }

        public LoadOptions(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /**
         * A value of 1 or less never triggers the bounds pass; 2 decodes every second pixel in
         * each direction.
         */
        public LoadOptions(int inSampleSize) {
            this.inSampleSize = inSampleSize;
        }

        /**
         * A null Rect keeps both limits at -1.
         */
        public LoadOptions(Rect size) {
            if (size != null) {
                maxWidth = size.width();
                maxHeight = size.height();
            }
        }

        public LoadOptions(Rect size, String extension) {
            if (size != null) {
                maxWidth = size.width();
                maxHeight = size.height();
            }
            this.extension = extension;
        }

        /**
         * Takes the text after the last dot, lowercased with Locale.US so the result does not vary
         * with the device locale: photo.Final.PNG gives png, and README gives null.
         */
        public static String getExtension(String fileName) {
            int dot_idx = fileName.lastIndexOf(".");
            if (dot_idx != -1)
                return fileName.substring(dot_idx + 1).toLowerCase(Locale.US);

            return null;
        }

        @Override
        public String toString() {
            // Locale.US keeps the number formatting in log output stable.
            return String.format(Locale.US, "{LoadOptions max-size=%dx%d ext=%s ss=%d}", maxWidth, maxHeight, extension, inSampleSize);
        }
    }

    /**
     * These retrievals wrap opening failures in an unchecked RuntimeException, since their get()
     * methods declare no checked exceptions.
     */
    public static class FileStreamRetrieval implements StreamRetrieval {
        protected String filepath;

        @Override
        public InputStream get() {
            try {
                // A new FileInputStream is opened on every call, which the two-pass native decode
                // depends on.
                return new FileInputStream(filepath);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class UrlStreamRetrieval implements StreamRetrieval {
        protected String filepath;

        @Override
        public InputStream get() {
            // A null URL is refused before any URL parsing.
            if (filepath == null)
                throw new RuntimeException("invalid filepath=" + filepath);

            try {
                return new URL(filepath).openStream();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class ResourceStreamRetrieval implements StreamRetrieval {
        protected Context context;
        protected int resourceId;

        @Override
        public InputStream get() {
            // Resource id 0 is refused up front.
            if (resourceId == 0)
                throw new RuntimeException("invalid resourceId=" + resourceId);

            try {
                // Any failure, including a missing resource or a null context, is wrapped in a
                // RuntimeException.
                return context.getResources().openRawResource(resourceId);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Unlike the other retrievals, this one is filled in through its constructor; no loader method
     * here builds one, so callers pass it to getBitmapFromStream themselves.
     */
    public static class AssetStreamRetrieval implements StreamRetrieval {
        protected AssetManager assetManager;
        protected String filePath;

        public AssetStreamRetrieval(AssetManager assetManager, String filePath) {
            this.assetManager = assetManager;
            this.filePath = filePath;
        }

        @Override
        public InputStream get() {
            try {
                return assetManager.open(filePath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
