/*
 * Base for objects drawn by a renderer; it keeps one reusable 4x4 view matrix per drawable, which
 * subclasses reset to identity and then let the renderer map onto a target rectangle before
 * drawing.
 */
package com.solvelin.tengine.drawables;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.helpers.Arr;

import java.io.Serializable;

public abstract class TDrawable<P extends TProgram> implements Serializable {

    private static final long serialVersionUID = 6933220370939322782L;

    /**
     * Transient, so it is null after deserialization and rebuilt on first use.
     */
    private transient float[] viewMatrix;

    /**
     * Create and return view matrix for current drawable<br />
     */
    protected float[] _createViewMatrix(TRenderer renderer, float left_v, float top_v, float width_v, float height_v) {
        // The same cached array comes back on every call, so a caller must use it before asking
        // again; a null renderer leaves it as identity.
        float[] viewMatrix = _getViewMatrixIdentity();

        if (renderer != null) {
            renderer.applyViewToRectTransform(left_v, top_v, width_v, height_v, viewMatrix);
        }

        return viewMatrix;
    }

    /**
     * Return identity for the current drawable
     */
    protected float[] _getViewMatrixIdentity() {
        if (viewMatrix == null) {
            viewMatrix = new float[16];
        }
        Arr.copy(TRenderer.IDENTITY_MATRIX, viewMatrix);
        return viewMatrix;
    }

    public abstract void draw(TRenderer renderer);

    public void trimMemory(int level) {
        // default nothing
    }

    @Override
    public String toString() {
        return OH.format(this, "");
    }
}
