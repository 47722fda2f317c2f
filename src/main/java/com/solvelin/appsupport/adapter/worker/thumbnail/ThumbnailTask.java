package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.appsupport.adapter.worker.WorkerTask;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Task that loads image thumbnail and is meant to update views in an Adapter
 */
abstract public class ThumbnailTask<T> extends WorkerTask<T, ThumbnailRecycledItem<T>> {

    protected int thumbSizeX, thumbSizeY;

    /* ------------------ Constructor -------------------- */
    public ThumbnailTask(Activity activity, ThumbnailRecycledItem<T> recycledView,
                         int thumbSizeX, int thumbSizeY,
                         Runnable onLoadFinished) {
        super(activity, recycledView, onLoadFinished);
        this.thumbSizeX = thumbSizeX;
        this.thumbSizeY = thumbSizeY;
    }

    /* ------------------ Methods -------------------- */

    abstract public String getThumbnailPath();

    /**
     * @param thumbnailPath path of the thumb. If starts with http:// or https:// it's loaded from network, else from disk
     * @return Bitmap of the scaled image
     */
    public Bitmap loadThumbnail(String thumbnailPath) throws IOException {
        Bitmap b;
        // The thumbnail size reaches the loader as a Rect from the origin, e.g. 128x96 becomes
        // Rect(0, 0, 128, 96).
        Rect r = new Rect(0, 0, thumbSizeX, thumbSizeY);
        // The prefix check is case-sensitive; any other string, including an uppercase scheme, is
        // treated as a file path.
        if (thumbnailPath.startsWith("http://") || thumbnailPath.startsWith("https://"))
            b = BitmapLoader.getNativeBitmapFromUrl(thumbnailPath, r);
        else
            b = BitmapLoader.getNativeBitmapFromFile(thumbnailPath, r);
        return b;
    }

    @Override
    public boolean runTask() {
        boolean isImageLoaded = false;
        try {
            // if a new thumbnail was requested
            if (canceled) {
                return false;
            }
            String thumbnailPath = getThumbnailPath();
            // Checked again after resolving the path, so a cancel that arrives meanwhile stops the
            // task before the bitmap is touched.
            if (canceled) {
                return false;
            }
            if (thumbnailPath == null) {
                // the thumbnail shouldn't be loaded ( normal for empty records / holding views )
                recycledView.thumbnailPath = "";
                if (recycledView.thumbnailBitmap != null)
                    recycledView.thumbnailBitmap.recycle();
                recycledView.thumbnailBitmap = null;
            } else if (recycledView.thumbnailPath.equals(thumbnailPath) &&
                    recycledView.thumbnailBitmap != null) {
                // the requested thumbnail is already set in this thumbnail (ok)
                D.w("thumb already set");
            } else {
                // The path is stored before loading, so after a failed load the row has the new
                // path but a null bitmap; the already-set branch needs a non-null bitmap, so the
                // next run loads again.
                recycledView.thumbnailPath = thumbnailPath;
                // recycle current one if existing
                if (recycledView.thumbnailBitmap != null)
                    recycledView.thumbnailBitmap.recycle();
                // Cleared right after recycling so the recycled bitmap is never drawn while the
                // load runs.
                recycledView.thumbnailBitmap = null;
                Bitmap b;
                try {
                    b = loadThumbnail(thumbnailPath);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // A load failure returns here with no bitmap and skips the outer error
                    // handling.
                    return false;
                }
                recycledView.thumbnailBitmap = b;
                isImageLoaded = true;
            } // thumb different

        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                D.w("interupted for item=" + recycledView.item);
                // An interruption leaves the row's path and bitmap as they were.
                return false;
            } else {
                D.w("error loading thumb for item=" + recycledView.item);
                t.printStackTrace();
                recycledView.thumbnailPath = "";
                if (recycledView.thumbnailBitmap != null)
                    recycledView.thumbnailBitmap.recycle();
                recycledView.thumbnailBitmap = null;
            }
        }

        // True only when this run loaded a new bitmap and was not canceled; the already-set branch
        // also returns false.
        if (canceled || !isImageLoaded || recycledView.thumbnailBitmap == null)
            return false;

        return true;
    }

}
