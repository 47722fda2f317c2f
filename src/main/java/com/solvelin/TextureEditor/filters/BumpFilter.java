/*
 * Emboss-style 3x3 convolution. The weights are passed to ConvolveFilter as a mix of numbers and
 * expression strings that refer to the u_amount uniform, which BumpFilter(float) sets.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.ConvolveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class BumpFilter extends ConvolveFilter {

    private static final long serialVersionUID = 1696031517338129326L;

    private BumpFilter() {
    }

    public BumpFilter(float amount) {
        this();
        u_amount.set(amount);
    }

    // overrides

    @Override
    protected Object[][] _getKernel() {
        // Negative weights sit toward the top left and positive ones toward the bottom right, with
        // 1 in the center. The signed terms cancel, so the weights sum to 1 for any amount, and
        // with amount 0 only the center weight remains.
        return new Object[][]{
                new Object[]{"-u_amount", "-u_amount", 0},
                new Object[]{"-u_amount", 1, "+u_amount"},
                new Object[]{0, "+u_amount", "+u_amount"}
        };
    }

    public static class Preset extends Filter.PresetBase<BumpFilter> {
        private static final long serialVersionUID = 3805241601496957631L;

        public Preset(int id, String name, final float amount) {
            super(id, name, new FilterGenerator<BumpFilter>() {
                private static final long serialVersionUID = -5241064350836524515L;

                @Override
                public BumpFilter generate(Rect reqBounds) {
                    // The bounds are ignored, and only the fixed amount is used.
                    return new BumpFilter(amount);
                }
            });
        }

    }
}
