/*
 * Keeps one double value in sync between a seek bar and an edit text inside an inflated layout,
 * within minValue and maxValue. The constructor inflates the layout. setMinValue, setMaxValue and
 * setShowAsPercent must then be called before setData, which finds the child views and derives the
 * progress scale from the range. Seek bar drags go through onValueChanged(progress) to update the
 * text and notify the listener. Text edits are parsed, pushed back through setValue and reported
 * with onValueChanged(); setValue raises ignoreChangeEvents so its own view updates are not
 * reported back as user input.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

public class SeekEdit extends LinearLayout
{
	/**
	 * With 4, percent mode sizes the seek bar as range 1 times 10^4, so it has 10000 steps.
	 */
	final static int percentProgressAccuracy = 4;
		// decimals precision; 4 means percent seekbar will have values like 0.0456
	
	Activity activity;
	/**
	 * In percent mode values are fractions in 0-1, e.g. 0.25 for 25%; minValue and maxValue are
	 * compared against that scale too.
	 */
	double minValue, maxValue, currentValue;
	int maxProgress;
	
	TextView unit;
	EditText et;
	SeekBar sb;
	
	boolean showAsPercent;
	/**
	 * valueChangedCount counts onValueChanged() calls since resetValueChangedCount(), which backs
	 * isFirstChange().
	 */
	int decimalsCount, valueChangedCount;
	
	public interface OnChangedListener
	{
		void onChanged(double value);
	}
	
	public OnChangedListener onChangedListener;
	
	/**
	 * Nanosecond timestamp of the last numpad popup, used to ignore touches within one second of
	 * it.
	 */
	long lastTimeShownNumpad = 0;
	/**
	 * True only while setValue updates the views, so the seek bar and text listeners return
	 * instead of treating that update as user input.
	 */
	boolean ignoreChangeEvents = false;
	
	/**
	 * When true, progress maps to value on a logarithmic scale, which needs minValue and maxValue
	 * above zero.
	 */
	boolean geometricSeekbar = false;
	
	public void setGeometricSeekbar(boolean geometricSeekbar)
	{
		this.geometricSeekbar = geometricSeekbar;
		// sb is assigned only in setData, so this setter must be called after setData.
		sb.setProgress(getProgressFromValue(currentValue));
	}
	
	public SeekEdit(Context context, boolean big)
	{
		super(context);
		init(context, big);
	}
	
	/**
	 * Interpolates in log space: with min 1, max 100 and percent 0.5, lmid is ln 10, so the result
	 * is 10.
	 */
	private double geometricMix(double min, double max, double percent)
	{
		double lmin = Math.log(min), lmax = Math.log(max);
		double lmid = lmin + (lmax - lmin) * percent;
		return Math.pow(Math.E, lmid);
	}
	
	/**
	 * Inverse of geometricMix: value 10 between 1 and 100 gives (ln 10 - 0) / ln 100 = 0.5.
	 */
	private double geometricUnmix(double min, double max, double value)
	{
		double lmin = Math.log(min), lmax = Math.log(max);
		double lvalue = Math.log(value);
		return (lvalue - lmin) / (lmax - lmin);
	}
	
	private int getProgressFromValue(double value)
	{
		double percent; // 0-1
		if (geometricSeekbar)
		{
			// The error is only logged; the log mapping still runs with the non-positive bound.
			if (minValue <= 0 || maxValue <= 0)
				D.e("Invalid geometric range: " + minValue + " - " + maxValue);
			percent = geometricUnmix(minValue, maxValue, value);
		} else
			percent = MH.getValuePercent(value, minValue, maxValue);
		// Scales the 0-1 fraction to seek bar steps, e.g. 0.5 of 10000 steps is progress 5000.
		return (int) Math.round(percent * maxProgress);
	}
	
	/**
	 * In percent mode the value is scaled by 10^4, rounded, divided by 100 and cut to an int:
	 * 0.0456 becomes 456, then 4.56, shown as "4". decimalsCount is not read.
	 */
	protected static CharSequence getTextValue(double value, int decimalsCount, boolean showAsPercent)
	{
		return String.valueOf(showAsPercent ?
				(int) (Math.round(value * Math.pow(10, percentProgressAccuracy)) / 100.0) :
				MH.toString(value));
	}
	
	// progress 0 -> maxProgress
	private double getValueFromProgress(int progress)
	{
		double percent = progress / (double) maxProgress; // 0-1
		double value;
		if (geometricSeekbar)
			value = geometricMix(minValue, maxValue, percent);
		else
			value = MH.getPercentValue(percent, minValue, maxValue);
		// Rounded to decimalsCount, the same precision setData used to size the scale.
		return MH.round(value, decimalsCount);
	}
	
	public double getMaxValue() { return maxValue; }
	
	public double getMinValue() { return minValue; }
	
	public double getValue() { return currentValue; }
	
	protected void init(Context context, boolean big)
	{
		// The activity is kept for the keyboard helpers and the numpad popup; any other context
		// stops construction with an Error.
		if (context instanceof Activity)
			activity = (Activity) context;
		else
			throw new Error("Context must be an activity: context=" + context);
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(big ? R.layout.seek_edit_big : R.layout.seek_edit, null);
		addView(view);
	}
	
	/**
	 * @return True right after the first value change since the last resetValueChangedCount()
	 */
	public boolean isFirstChange() { return valueChangedCount == 1; }
	
	public void onValueChanged()
	{
		valueChangedCount++;
		onChangedListener.onChanged(currentValue);
	}
	
	/**
	 * Seek bar path: the progress becomes the value, the text is rewritten, and then the listener
	 * is told.
	 */
	public void onValueChanged(int progress)
	{
		currentValue = getValueFromProgress(progress);
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		onValueChanged();
	}
	
	// Can be invoked by external components
	public void prepareEditText(final Context activity, final EditText editText, final boolean showNumpadPopop,
								final boolean hideKb, final EditTextParams.OnEditTextChangedListener onEditTextChangedListener)
	{
		// With the numpad, the soft keyboard is hidden and the popup replaces typing. Losing focus
		// then commits the text through the listener with remove true.
		if (showNumpadPopop)
		{
			KB.hideKeyboard(activity, editText);
			final EditTextParams etp = new EditTextParams(editText, onEditTextChangedListener);
			// Show popup on click
			editText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// 1e9 nanoseconds is one second, so repeated touch events from one tap open a
					// single popup; every touch is consumed either way.
					if (System.nanoTime() - lastTimeShownNumpad > 1e9f)
					{
						EditText editText = (EditText) v;
						lastTimeShownNumpad = System.nanoTime();
						if (hideKb)
							AH.requestFocusWithoutKeyboard(activity, editText);
						else
							editText.requestFocus();
						editText.selectAll();
						new NumpadPopupWindow
								(activity, null, R.attr.listPopupWindowStyle,
									false).show(etp);
					}
					return true;
				}
			});
			editText.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					EditText editText = (EditText) v;
					if (v.isFocused())
					{
						editText.selectAll();
						if (hideKb)
							KB.hideKeyboard(activity, v);
					} else
						onEditTextChangedListener.onTextChanged(true);
				}
			});
		} else
		{
			// Without the numpad, each keystroke reports with remove false, so the typed text is
			// not rewritten while the user edits.
			editText.setSelectAllOnFocus(true);
			editText.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{ }
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{ }
				
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					onEditTextChangedListener.onTextChanged(false);
				}
			});
		}
	}
	
	public void resetValueChangedCount() { valueChangedCount = 0; }
	
	// Does not call onValueChanged!
	public void setData(String name, int icon, final double def,
						int inputType, String unit, final boolean showNumpadPopop,
						final boolean hideKb)
	{
		sb = findViewById(R.id.menu_action_seek);
		et = findViewById(R.id.menu_action_edit);
		this.unit = findViewById(R.id.menu_action_unit);
		
		// An inputType of 0 selects signed decimal numbers.
		et.setInputType(inputType == 0 ? InputType.TYPE_CLASS_NUMBER |
							InputType.TYPE_NUMBER_FLAG_SIGNED |
									  InputType.TYPE_NUMBER_FLAG_DECIMAL : inputType);
		((TextView) findViewById(R.id.menu_action_text)).setText(name);
		((ImageView) findViewById(R.id.icon)).setImageResource(icon);
		
		// Percent mode always spans 0-1 for the scale, whatever minValue and maxValue are.
		double range = showAsPercent ? 1 : maxValue - minValue;
		decimalsCount = showAsPercent ? percentProgressAccuracy :
				MH.getDecimalsCount(range);
		// Example: range 1 with 4 decimals gives maxProgress 10000, one step per smallest unit.
		maxProgress = (int) (range * (int) Math.pow(10,
				decimalsCount));
		sb.setMax(maxProgress);
		
		// def is rounded to the same precision as the scale.
		currentValue = MH.round(def, decimalsCount);
		sb.setProgress(getProgressFromValue(currentValue));
		
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		// Without a unit, "%" is shown in percent mode and "p" otherwise.
		this.unit.setText(unit == null ? (showAsPercent ? "%" : "p") : unit);
		
		// For changes generated by user UI
		sb.setOnSeekBarChangeListener(new OnProgressChangedListener()
		{
			public void onChanged(int progress)
			{
				if (ignoreChangeEvents) return;
				onValueChanged(progress);
			}
		});
		
		prepareEditText(activity, et, showNumpadPopop, hideKb,
			new EditTextParams.OnEditTextChangedListener() {
					public void onTextChanged(boolean remove)
					{
						if (ignoreChangeEvents) return;
						
						try
						{
							// Percent text is entered as 0-100, so the bounds are scaled by 100
							// for parsing and the result is divided back: "25" becomes 0.25.
							if (!showAsPercent) // For normal
								currentValue = MH.round(
										AH.parseEditFloat(et, (float) minValue, (float) maxValue), decimalsCount);
							else
								// For percentage: convert 0-100 to 0-1
								currentValue = MH.round(
										AH.parseEditFloat(et, (float) minValue * 100, (float) maxValue * 100) / 100.0,
										decimalsCount);
						} catch (Throwable t)
						{
							// Any throw while parsing falls back to def; the range message is
							// shown only in numpad mode.
							if (showNumpadPopop)
								AH.showMessage(et,
									"Value must be between " +
											getTextValue(minValue, decimalsCount,
												showAsPercent) + " and " +
										getTextValue(maxValue, decimalsCount,
											showAsPercent));
							currentValue = def;
						}
						
						// The seek bar always follows the value; the text is rewritten only when
						// remove is true, i.e. on focus loss in numpad mode.
						setValue(currentValue, remove);
						onValueChanged();
					}
				} );
	}
	
	public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
	
	public void setMinValue(double minValue) { this.minValue = minValue; }
	
	public void setOnChangedListener(OnChangedListener onChangedListener)
	{
		this.onChangedListener = onChangedListener;
	}
	
	// Must be called before setData()
	public void setShowAsPercent(boolean showAsPercent) { this.showAsPercent = showAsPercent; }
	
	// Only updates value of internal components - does not trigger callbacks
	public void setValue(double value, boolean editTextActive)
	{
		// Before setData no views are known, so the call is ignored and currentValue stays
		// unchanged.
		if (sb == null) return;
		
		currentValue = value;
		
		ignoreChangeEvents = true;
		sb.setProgress(getProgressFromValue(value));
		if (editTextActive)
			et.setText(getTextValue(value, decimalsCount, showAsPercent));
		ignoreChangeEvents = false;
	}
}
