/*
 * Provides a toolbar menu item whose action view pairs a seek bar with an editable number field
 * and a unit label. The two are kept in step with each other, and every change reaches
 * OnChangedListener as a double. The views are found and wired only when the base class reports
 * the item created, so the fields stay null until then. Seek progress is an integer scaled by
 * 10^decimalsCount over the range. Percent mode treats the range as 1 and shows the value times
 * 100.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.F;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.helpers.OnProgressChangedListener;

public class SeekMnu extends ButnMnu
{
	public interface OnChangedListener
	{
		void onChanged(double value);
	}

	SeekBar  sb;
	EditText et;
	TextView unit;
	int      maxProgress;
	int decimalsCount;
	double              percent;
	boolean             showAsPercent;
	double              minValue;
	double              maxValue;
	static final int    percentProgressAccuracy = 4;

	/**
	 * In percent mode the value times 100 is cast to int, dropping any fraction; otherwise
	 * MH.numberFormat uses the given decimals.
	 */
	protected static CharSequence getTextValue(double v, int decimals, boolean asInt)
	{
		return String.valueOf(asInt ? (int)MH.round(v*100, percentProgressAccuracy)
				                     :MH.numberFormat(v, decimals));
	}

	public SeekMnu(String menuText, int menuIconResId
			, BEFragment f
			, final double defaultValue
			, final double _minValue
			, final double _maxValue
			, boolean showAsPercent
			, final int editTInputType0_text
			, int unitLabel_resId
	        , final OnChangedListener onChanged
	)
	{
		// Resolves the unit label resource through the fragment.
		this(menuText, menuIconResId, f, defaultValue, _minValue, _maxValue, showAsPercent
				, editTInputType0_text, f.getString(unitLabel_resId)
		, onChanged);
	}

	public SeekMnu(String menuText, int menuIconResId
			, final BEFragment f
			, final double defaultValue
			, final double _minValue
			, final double _maxValue
			, boolean _showAsPercent
			, final int editTInputType0_text
			, String unitLabel
	        , final OnChangedListener onChanged
	)
	{
		// Passes 0 for the tint.
		this(menuText, menuIconResId, 0, f, defaultValue, _minValue, _maxValue, _showAsPercent
		, editTInputType0_text, unitLabel, onChanged);
	}


	public SeekMnu(String menuText, int menuIconResId,
	               int tabResId_,
	               final BEFragment f,
	               final double defaultValue,
	               final double _minValue
			, final double _maxValue
			, final boolean _showAsPercent
			, final int editTInputType0_text
			, final String unitLabel
			, final OnChangedListener onChangedListener
	)
	{
		// Null listeners go to the base because onMenuItemCreatedListener is assigned just below.
		super(menuText, menuIconResId, null, null);
		this.showAsPercent     = _showAsPercent;
		this.minValue        = _minValue;
		this.maxValue        = _maxValue;
		this.tint            = tabResId_;

		this.onMenuItemCreatedListener = new OnMenuItemCreatedListener() {
		    @Override
		    public void onMenuItemCreated(MenuItem menuItem, View mi)
			{
				sb = (SeekBar) mi.findViewById(R.id.menu_action_seek);
				et = (EditText) mi.findViewById(R.id.menu_action_edit);
				unit = (TextView) mi.findViewById(R.id.menu_action_unit);

				et.setInputType(editTInputType0_text == 0 ? InputType.TYPE_CLASS_NUMBER
						: editTInputType0_text);

				// Percent mode example: range 1, decimalsCount 4, so maxProgress = 1 * 10^4 =
				// 10000, and a value of 0.25 sits at progress 2500.
				double range = _showAsPercent ? 1 : _maxValue-_minValue;
				// calculate decimals count
				decimalsCount = _showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(range);

				// calculate seekbar progress range
				maxProgress = (int) (range * (int) Math.pow(10, decimalsCount));
				(SeekMnu.this).sb.setMax(maxProgress);

				final double d = MH.round(defaultValue, decimalsCount);
				percent = MH.getValuePercent(d, _minValue, _maxValue);
				sb.setProgress((int) Math.round(percent * maxProgress));
				et.setText(getTextValue(d, decimalsCount, showAsPercent));
				// With no unit label, the fallback is "%" in percent mode and "p" otherwise.
				unit.setText(unitLabel != null ? unitLabel : (showAsPercent ? "%" : "p"));

				sb.setOnSeekBarChangeListener(new OnProgressChangedListener(f, BEFragment.RefreshType.FAST, new OnProgressChangedListener.OnChagedListener() {
					@Override
					public void onChanged(int progress)
					{
						// Maps the progress fraction back onto min..max, rounds it to
						// decimalsCount, and mirrors it into the edit field before notifying.
						double value = MH.round(MH.getPercentValue((double) progress / maxProgress, _minValue, _maxValue), decimalsCount);
						et.setText(getTextValue(value, decimalsCount, showAsPercent));
						onChangedListener.onChanged(value);
					}
				}));

				f.prepareEditText(et, BEFragment.RefreshType.FAST, new BEFragment.OnEditTextChangedListener() {
				    @Override
				    public void onTextChanged()
					{
						double value;
						try {
							if (showAsPercent) {
								// The field shows hundreds in percent mode, so the bounds are
								// scaled by 100 and the result is divided back; typing 25 with
								// range 0..1 gives 0.25.
								value = (double) F.parseEditFloat(et, (float) _minValue * 100, (float) _maxValue * 100) / 100;
								value = MH.round(value, decimalsCount);
							} else {
								value = MH.round(F.parseEditFloat(et, (float) _minValue, (float) _maxValue), decimalsCount);
							}
						} catch (Throwable ex) {
							// If parsing fails, the default is used and a message is shown; the
							// seek bar and listener are still updated with that default.
							value = defaultValue;
							AH.msg(f.activity, "Invalid line spacing value, please enter a value between "+ getTextValue(_minValue, decimalsCount, showAsPercent)+" and "+getTextValue(_maxValue, decimalsCount, showAsPercent));
						}
						double p = MH.getValuePercent(value, _minValue, _maxValue);
						sb.setProgress((int) Math.round(p * maxProgress));
						onChangedListener.onChanged(value);
					}
				});
		    }
		} ;
	}


	@Override
	public void addToSubMenu(Context context, MenuBuilder parent, Menu rootMenu, int addAfterId_ignored, Menu topMenu)
	{
		// The addAfterId argument is ignored; the item goes straight into topMenu and then gets
		// the seek layout as its action view.
		addMenuItem(context, topMenu, label, iconRes);
		this.setMenuActionView(context, parent, rootMenu, this.menuItem, R.layout.toolbar_action_seek);
	}

	public void setValue(double v)
	{
		// Calls made before the view exists are dropped, not stored for later.
		if(this.sb == null)
			return; // not yet created
		percent = MH.getValuePercent(v, minValue, maxValue);
		sb.setProgress((int) Math.round(percent * maxProgress));
		// Unlike the user paths, v is not rounded here and onChangedListener is not called
		// directly.
		et.setText(getTextValue(v, decimalsCount, showAsPercent));
	}
}
