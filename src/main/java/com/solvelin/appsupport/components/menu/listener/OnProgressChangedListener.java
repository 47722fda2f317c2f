package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

/**
 * Seek bar listener that reports every progress change, by the user or by code, to one method.
 */
public abstract class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener {

	public abstract void onChanged(int progress);

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		onChanged(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
