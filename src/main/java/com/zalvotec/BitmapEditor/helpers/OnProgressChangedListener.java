package com.zalvotec.BitmapEditor.helpers;

import android.widget.SeekBar;

import com.zalvotec.BitmapEditor.BEFragment;

/*
 * For filter which has adjustable parameter is necessary to determine
 * which processing function to call. So it is implemented SeekBarChangeListener
 * this object in function onProgressChanged apply on desired function
 * params filter and during change and refresh picture at again.
 */
public class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener
{
	OnChagedListener onChagedListener;
	BEFragment		   frag;
	BEFragment.RefreshType refreshType;

	public static interface OnChagedListener
	{
		void onChanged(int newValue);
	}

	public OnProgressChangedListener(BEFragment frag, BEFragment.RefreshType refreshType, OnChagedListener onChagedListener)
	{
		this.frag = frag;
		this.refreshType = refreshType;
		this.onChagedListener = onChagedListener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
	{
		// While the fragment is not ready or no new action is allowed, the value is dropped, not
		// deferred, so the listener never sees it.
		if (frag.fragNotInitialisedOrNoNewActionAllowed())
			return;// no action needed

		// The value is applied before refreshing so the redraw uses it; fromUser is ignored, so
		// setProgress from code also triggers this.
		onChagedListener.onChanged(value);
		// Any other refresh type only updates the value without redrawing.
		if (refreshType == BEFragment.RefreshType.FAST)
			frag.getCurTab().refreshFast();
		if (refreshType == BEFragment.RefreshType.FULL)
			frag.getCurTab().refreshFull();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}
}
