/*
 * A toolbar seekbar item tied to the editor's activity and fragment. While the fragment is not
 * initialised or allows no new action, it drops value changes. After each change it accepts, it
 * asks the current document for a fast redraw. Every constructor forwards its arguments to
 * SeekbarMenu with null as the first argument, then calls init, which stores the activity and the
 * fragment it exposes. getNewSeekEdit supplies the SeekEdit that applies the fragment check, so
 * the activity passed in must be a BEActivity.
 */
package com.zalvotec.BitmapEditor.menu;

import android.app.Activity;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;

public class BeSeekbarMenu
	extends SeekbarMenu {
	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PROTECTED STATIC VARIABLES
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC / PROTECTED INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PRIVATE / PACKAGE INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	Activity activity;
	/**
	 * Read from the activity once, in init; every later onValueChanged checks this stored
	 * reference.
	 */
	BEFragment frag;
	///////////////////////////////////////////////////////////////////////////
	// INITIALIZATION
	///////////////////////////////////////////////////////////////////////////
	public BeSeekbarMenu(String text, int icon, Activity activity, double initial, double minValue, double maxValue, boolean showTotalWidth, int decimals, int maxEditTextLengthToCalcTotalWidth, OnChangedListener onProgressChangedListener) {
		// The int is resolved through activity.getString, so it must be a string resource id; its
		// text takes the slot where the other constructors pass a sample string directly.
		super(null, text, icon, activity, initial, minValue, maxValue, showTotalWidth, decimals, activity.getString(maxEditTextLengthToCalcTotalWidth), onProgressChangedListener);
		// Runs after super returns, so activity and frag are still null while the SeekbarMenu
		// constructor runs.
		init(activity);
		}

	public BeSeekbarMenu(String text, int icon, Activity activity, double initial, double minValue, double maxValue, boolean showTotalWidth, int decimals, String sampleTestString, OnChangedListener onProgressChangedListener) {
		super(null, text, icon, activity, initial, minValue, maxValue, showTotalWidth, decimals, sampleTestString, onProgressChangedListener);
		init(activity);
		}

	public BeSeekbarMenu(String text, int icon, int editor_layout, Activity activity, double initial, double minValue, double maxValue, boolean showTotalWidth, int decimals, String sampleTest, OnChangedListener onProgressChangedListener) {
		super(null, text, icon, activity, initial, minValue, maxValue, showTotalWidth, decimals, sampleTest, onProgressChangedListener);
		init(activity);
		}
	private void init(Activity activity) {
		BeSeekbarMenu.this.activity = activity;
		// The cast throws ClassCastException for any activity that is not a BEActivity, so
		// construction fails there rather than at the first value change.
		BeSeekbarMenu.this.frag = (BEFragment)((BEActivity)BeSeekbarMenu.this.activity).frag;
		}
	///////////////////////////////////////////////////////////////////////////
	// ABSTRACT / PROTECTED / PRIVATE METHODS
	///////////////////////////////////////////////////////////////////////////
	@Override
	public SeekEdit getNewSeekEdit(Activity activity) {
		// big is a field inherited from SeekbarMenu and is passed through unchanged.
		return new SeekEdit(activity, big) {
			@Override public void onValueChanged(int progress) {
				// When the fragment refuses, super.onValueChanged is never reached, so the
				// SeekEdit's own handling of the value is skipped as well as the redraw.
				if (!BeSeekbarMenu.this.frag.fragNotInitialisedOrNoNewActionAllowed()) {
					super.onValueChanged(progress);

					// Runs after super, so the redraw follows whatever handling the new value
					// received.
					BeSeekbarMenu.this.frag.getCurTab().refreshFast();
					}
				}
			};
		}
	///////////////////////////////////////////////////////////////////////////
	// EVENTS LISTENERS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// ENUM - INNER CLASS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// INNER CLASS - OBJECT / BASE CLASS
	///////////////////////////////////////////////////////////////////////////
	}
