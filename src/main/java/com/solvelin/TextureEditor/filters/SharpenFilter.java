package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.ConvolveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Sharpen.
 */
public class SharpenFilter extends ConvolveFilter {
	private static final long serialVersionUID = 7731179447608853807L;


	private SharpenFilter() {
	}

	/**
	 * @param amount  strength, 0 = nothing happens
	 */
	public SharpenFilter(float amount) {
		this();
		u_amount.set(amount);
	}

	// ConvolveFilter >>

	@Override
	protected Object[][] _getKernel() {
		// Entries are shader expressions of u_amount. The weights always sum to 1 (1 + 4a - 4a),
		// so flat areas keep their color and amount 0 is the identity. For example, amount 0.5
		// gives a centre of 3.0 and neighbours of -0.5.
		return new Object[][] {
			{0, "-u_amount", 0},
			{"-u_amount", "(1.0 + 4.0*u_amount)", "-u_amount"},
			{0, "-u_amount", 0},
		};
	}

	// << ConvolveFilter

	/**
	 * Represents a built-in filter preset
	 */
	public static class Preset extends Filter.PresetBase<SharpenFilter> {
		private static final long serialVersionUID = -8242831126606788956L;

		/**
		 * @param id      built-in preset id
		 * @param nameId  preset name
		 * @param amount  sharpen strength
		 */
		public Preset(int id, String nameId,
		              final float amount) {
			super(id, nameId, new FilterProgram.FilterGenerator<SharpenFilter>() {
				private static final long serialVersionUID = -2904652540473709584L;

				@Override
				public SharpenFilter generate(Rect storeRes_c) {
					return new SharpenFilter(amount);
				}
			});
		}
	}

}
