/*
 * A submenu holding two non-checkable percent seekbars, one for x and one for y, named and titled
 * by appending " x" and " y". The first constructor reports every change together with the other
 * slider's current value and a ChangeSource saying which slider moved. The second writes each axis
 * into its own component of a two-component uniform and refreshes the tool. setValue moves both
 * sliders.
 */
package com.solvelin.TextureEditor.tools.opts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class PercentXYOpt extends SeekbarsSubMenu
{
	/**
	 * Tells an OnChange receiver which slider produced the change.
	 */
	public enum ChangeSource
	{
		USER_X_CHANGE, USER_Y_CHANGE
	}

	public interface OnChange
	{
		void onChange(float x, float y, ChangeSource source);
	}

	/**
	 * Each listener reads the other slider's current value, so both fields must be set before
	 * either slider can report a change.
	 */
	private PercentOpt optX, optY;

	public PercentXYOpt(String name, final String title, int icon,
						float minX, float maxX, float stepX,
						float minY, float maxY, float stepY,
						final OnChange onChange)
	{
		super(title, icon);

		// A null icon makes the x slider use PercentOpt's default horizontal icon, while y is
		// given the vertical swap icon.
		optX = new PercentOpt(	name + " x",
								false, title + " x",
								null,
								0, minX, maxX, stepX,
								new OnChangedFloatListener()
								{
									@Override
									public void onChanged(float value)
									{
										// A null onChange is allowed; slider changes are then
										// dropped.
										if (onChange != null)
											onChange.onChange(value, (float)optY.getValue(), ChangeSource.USER_X_CHANGE);
									}
								});
		add(optX);

		optY = new PercentOpt(	name + " y",
								false, title + " y",
								R.drawable.baseline_swap_vert_24,
								0, minY, maxY, stepY,
								new OnChangedFloatListener()
								{
									@Override
									public void onChanged(float value)
									{
										if (onChange != null)
											onChange.onChange((float)optX.getValue(), value, ChangeSource.USER_Y_CHANGE);
									}
								});
		add(optY);
	}

	public PercentXYOpt(String name, String title, int icon,
						float minX, float maxX,
						float minY, float maxY,
						final TUniformVec2 uniform, final Tool tool)
	{
		super(title, icon);

		optX = new PercentOpt(	name + " x",
								false, title + " x",
								null,
								0,
								uniform.getX(), minX, maxX,
								new OnChangedFloatListener()
								{
									@Override
									public void onChanged(float value)
									{
										uniform.setX(value);
										tool.refresh();
									}
								});
		add(optX);

		optY = new PercentOpt(	name + " y",
								false, title + " y",
								R.drawable.baseline_swap_vert_24,
								0,
								uniform.getY(), minY, maxY,
								new OnChangedFloatListener()
								{
									@Override
									public void onChanged(float value)
									{
										uniform.setY(value);
										tool.refresh();
									}
								});
		add(optY);
	}

	public void setValue(float x, float y)
	{
		// Sets x before y.
		optX.setValue(x);
		optY.setValue(y);
	}
}
