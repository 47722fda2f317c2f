/*
 * A callback that receives an Android Rect describing a resize.
 */
package com.zalvotec.ImageEditor;

import android.graphics.Rect;

public interface ResizeListener {
    public void onResize( Rect rectangle);
}
