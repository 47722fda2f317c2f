/*
 * Keeps released textures for reuse by exact size. obtain scans from the most recently released
 * entry, drops read-only entries, and returns the first match, or else a new texture without
 * mipmaps. release adds a texture and evicts the oldest entries until the total pixel count fits
 * maxPixels, then calls TRenderer.GC.
 */
package com.solvelin.tengine.textures;

import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

public class TTexturePool {
    private final List<TTexture> pool = new ArrayList<>();
    private int maxPixels;

    TTexturePool(int maxPixels) {
        this.maxPixels = maxPixels;
    }

    public TTexture obtain(int w, int h) {
        synchronized(pool) {
            if(pool.size() > 0) {
                // Walking backwards keeps indexes valid after removal and prefers recent entries.
                for(int a = pool.size() - 1; a >= 0; a--) {
                    TTexture texture = pool.get(a);
                    if(texture.isReadOnly())
                        pool.remove(a);
                    else if(texture.getWidth() == w && texture.getHeight() == h)
                        return pool.remove(a);
                }
            }
        }
        return new TTexture(w, h, false);
    }

    private void _removeOverflowEntries() {
        // A maxPixels of 0 or below turns off eviction.
        if(maxPixels > 0) {
            boolean shouldGC = false;
            synchronized(pool) {
                int sumPixels = 0;
                for(TTexture texture : pool)
                    sumPixels += texture.getWidth() * texture.getHeight();
                D.i("[TTexturePool] sumPixels=" + EditorHelper.KB(sumPixels) + " / " + EditorHelper.KB(maxPixels));
                // Example: maxPixels 1000000 and four 512×512 entries (1048576 pixels) evict one,
                // leaving 786432.
                while(sumPixels > maxPixels) {
                    TTexture texture = pool.remove(0);
                    sumPixels -= texture.getWidth() * texture.getHeight();
                    shouldGC = true;
                }
            }
            if(shouldGC)
                TRenderer.GC();
        }
    }

    public void release(TTexture texture) {
        if(texture.isReadOnly()) {
            D.w("[TTexturePool] release() called with read-only texture");
            return;
        }
        synchronized(pool) {
            pool.add(texture);
            _removeOverflowEntries();
        }
    }

    public void setMaxPixels(int maxPixels) {
        this.maxPixels = maxPixels;
        _removeOverflowEntries();
    }
}
