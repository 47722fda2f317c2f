/*
 * Fades a view between alpha levels and keeps the reached alpha after each fade ends. fadeTo
 * starts each new AlphaAnimation from the alpha sampled from the previous one, so an interrupted
 * fade continues smoothly. The listener then either hides the view at zero alpha or starts a
 * constant animation lasting Integer.MAX_VALUE ms to hold the value.
 */
package com.zalvotec.BitmapEditor.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Animation which preserves alpha
 */
public class PersistentAlphaAnimation implements Animation.AnimationListener {
	
	/**
	 * Latest fade started; end events from older animations are ignored by comparing against it.
	 */
	AlphaAnimation anim;
	View targetView;
	
	public PersistentAlphaAnimation(View targetView) {
		this.targetView = targetView;
	}
	
	public void fadeTo(float alpha, int duration) {
		this.fadeTo(alpha, duration, 0, null);
	}
	
	public void fadeTo(float alpha, int duration, int startOffset) {
		this.fadeTo(alpha, duration, startOffset, null);
	}
	
	public void fadeTo(float alpha, int duration, int startOffset, Interpolator interpolator) {
		// The start alpha is sampled before anim is replaced, so a fade interrupted at 0.3
		// continues from 0.3 instead of jumping.
		anim = new AlphaAnimation(this.getCurrentAlpha(), alpha);
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(this);
		if (interpolator != null)
			anim.setInterpolator(interpolator);
		
		// make the image at least visible
		targetView.setVisibility(View.VISIBLE);
		
		// start effect
		targetView.startAnimation(anim);
	}
	
	public void fadeTo(float alpha, int duration, Interpolator interpolator) {
		this.fadeTo(alpha, duration, 0, interpolator);
	}
	
	public float getCurrentAlpha() {
		// With no fade yet, the view is taken as fully opaque.
		if (anim == null)
			return 1.0f;
		
		Transformation animCurrentState = new Transformation();
		this._gettingTransform = true;
		// Sampling past the end can fire onAnimationEnd re-entrantly, hence the flag around this
		// call.
		anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animCurrentState);
		this._gettingTransform = false;
		float alphaCurrent = animCurrentState.getAlpha();
		return alphaCurrent;
	}
	
	/*
	 * AnimationListener interface, keeps the reached alpha and handles View visibility
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * True only while getCurrentAlpha samples the transformation.
	 */
	volatile boolean _gettingTransform = false;
	
	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			if (animation == anim)
			{
				// ignore end events triggered by getTransformation() in getCurrentAlpha()
				if (this._gettingTransform)
					return;
				
				// Sampled at end time, this gives the fade's final alpha.
				float alphaCurrent = getCurrentAlpha();
				
				if (alphaCurrent == 0.0f) {
					// animation is over, hide image
					targetView.setVisibility(View.INVISIBLE);
				} else {
					// hold the current alpha with a forever-animation
					AlphaAnimation forever = new AlphaAnimation(alphaCurrent, alphaCurrent);
					forever.setDuration(Integer.MAX_VALUE);
		    		targetView.startAnimation(forever);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
