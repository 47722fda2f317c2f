/*
 * Adapts a seekbar menu's double-valued change callback to either a float listener, scaled by a
 * multiplier that defaults to 1, or an int listener that gets the raw value cast to int.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

import com.solvelin.appsupport.components.menu.SeekbarMenu;

public class OnChangedWrapper implements SeekbarMenu.OnChangedListener {

	private OnChangedFloatListener floatListener;
	private OnChangedIntListener intListener;
	private double multiplier = 1.;

	public OnChangedWrapper(OnChangedFloatListener listener) {
		floatListener = listener;
	}

	public OnChangedWrapper(OnChangedFloatListener listener, double multiplier) {
		floatListener = listener;
		this.multiplier = multiplier;
	}

	public OnChangedWrapper(OnChangedIntListener listener) {
		intListener = listener;
	}

	@Override
	public void onChanged(double v) {
		// Each constructor sets only one listener, so one branch applies; for example, v 0.5 with
		// multiplier 100 delivers 50f, while an int listener given 2.9 receives 2.
		if (floatListener != null)
			floatListener.onChanged((float)(v * multiplier));
		else if (intListener != null)
			intListener.onChanged((int)v);
	}
}
