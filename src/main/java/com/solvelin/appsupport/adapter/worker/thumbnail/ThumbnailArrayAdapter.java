/*
 * Base adapter whose rows get image thumbnails loaded on the worker by a ThumbnailTask. When a
 * recycled row is bound, getRecycledItemView drops the cached bitmap if the row now holds a
 * different object. runTask then builds a ThumbnailTask sized by the lazily resolved thumb
 * dimensions. That task asks getThumbnailPathForItem for the path and is handed a Runnable that
 * calls onLoadFinished. Subclasses supply the default sizes and override the path lookup; a null
 * path means the row shows no thumbnail.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.view.View;

import com.solvelin.appsupport.adapter.worker.WorkerArrayAdapter;
import com.solvelin.appsupport.adapter.worker.WorkerThread;

import java.util.List;

/**
 * Item with image thumbnails that load in background
 */
abstract public class ThumbnailArrayAdapter<T, TRI extends ThumbnailRecycledItem<T>> extends WorkerArrayAdapter<T, TRI> {

    /**
     * Zero means not yet resolved: getThumbSizeX/Y fill these from the subclass defaults on first
     * use, so a default of 0 is looked up again on every call.
     */
    protected int thumbSizeX = 0;
    protected int thumbSizeY = 0;

    /* ------------------ Constructor -------------------- */
    public ThumbnailArrayAdapter(Activity activity, int rowResourceId,
                                 WorkerThread workerThread, List<T> objects) {
        super(activity, rowResourceId, workerThread, objects);
    }

    /* ------------------ Methods -------------------- */
    @Override
    public TRI getNewRecycledItem() {
        // The cast to TRI is unchecked, so a subclass with its own item type supplies its own item
        // here.
        return (TRI) new ThumbnailRecycledItem<>();
    }

    @Override
    protected TRI getRecycledItemView(View rowView, int position) {
        ThumbnailRecycledItem<T> ri = (ThumbnailRecycledItem<T>) super.getRecycledItemView(rowView, position);
        // if thumbnail needs re-drawing
        if (ri.itemHasChanged) { // the row now holds a different object, previous thumbnail is useless
            // Only the reference is dropped here, not recycled. ThumbnailTask skips loading only
            // when the path matches and the bitmap is non-null, so null forces a reload.
            ri.thumbnailBitmap = null;
        }
        return (TRI) ri;
    }

    abstract protected int getDefaultThumbSizeX();

    abstract protected int getDefaultThumbSizeY();

    protected int getThumbSizeX() {
        if (thumbSizeX == 0)
            thumbSizeX = getDefaultThumbSizeX();
        return thumbSizeX;
    }

    protected int getThumbSizeY() {
        if (thumbSizeY == 0)
            thumbSizeY = getDefaultThumbSizeY();
        return thumbSizeY;
    }

    protected void onLoadFinished(TRI ri) {
    }

    /**
     * With null, ThumbnailTask sets the item's path to "" and recycles and clears any bitmap it
     * holds instead of loading.
     */
    protected String getThumbnailPathForItem(TRI ri) {
        // default implementation, re-implement for different behaviour
        return null;
    }

    @Override
    protected void runTask(final TRI ri) { // final for the anonymous classes
        // pass control to parent class (the worker)
        super.runTask(ri,
                new ThumbnailTask<T>(activity, ri,
                        getThumbSizeX(), getThumbSizeY(),
                        new Runnable() {
                            @Override
                            public void run() {
                                onLoadFinished(ri);
                            }
                        }
                ) {
                    @Override
                    public String getThumbnailPath() {
                        return getThumbnailPathForItem((TRI) this.recycledView);
                    }
                });
    }
}
