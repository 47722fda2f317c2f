/*
 * A generic spinner whose entries are labeled id enums, with add helpers that resolve title string
 * resources and return the spinner for chaining. The uniform constructor stores the chosen entry's
 * id in an integer uniform and refreshes the tool. The other constructors leave selection handling
 * to the caller.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class SpinnerOpt<T extends FilterProgram.LabeledIdEnum> extends AbstractSpinnerMenu<T>
{
	public SpinnerOpt(String name, String title, Integer icon, T value)
	{
		super(name, title, _getIcon(icon), value);
	}

	public SpinnerOpt(String name, String title, Integer icon, T value, OnItemSelectedListener<T> onItemSelectedListener)
	{
		// The listener can only be attached after the base spinner has been constructed.
		this(name, title, icon, value);
		setOnItemSelectedListener(onItemSelectedListener);
	}

	public SpinnerOpt(String name, String title, Integer icon, final TUniformInt uniform, final Tool tool, T value)
	{
		super(name, title, _getIcon(icon), value);
		setOnItemSelectedListener(new OnItemSelectedListener<T>()
		{
			@Override
			public void onItemSelected(int position, T value)
			{
				uniform.set(value.getId());
				tool.refresh();
			}
		});
	}

	private static int _getIcon(Integer icon)
	{
		// Null and 0 both select the default radio button icon.
		return icon == null || icon == 0 ? R.drawable.baseline_radio_button_checked_24 : icon;
	}


	public SpinnerOpt<T> add(String name, final @StringRes int titleRes, T value, final @DrawableRes int icon)
	{
		// Uses the same icon whether the entry is selected or not.
		return add(name, titleRes, value, icon, icon);
	}

	public SpinnerOpt<T> add(String name, final @StringRes int titleRes, T value, final @DrawableRes int icon, final @DrawableRes int iconWhenSelected)
	{
		super.add(name, Tool.getString(titleRes), value, icon, iconWhenSelected);
		return this;
	}

	public SpinnerOpt<T> addAll(T[] allValues)
	{
		for(T value : allValues)
		{
			// Adds each value under its toString name, with its own label resource and 0 for both
			// icons, in array order.
			final @StringRes int titleRes = value.getLabelRes();
			add(value.toString(), titleRes, value, 0, 0);
		}
		return this;
	}
}
