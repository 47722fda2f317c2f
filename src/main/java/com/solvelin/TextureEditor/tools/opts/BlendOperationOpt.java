/*
 * A spinner option listing every blend operation, starting on the one whose id matches the integer
 * now held in the uniform. Choosing an entry writes that operation's id back into the uniform and
 * then refreshes the tool so the change shows.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter.BlendOperation;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class BlendOperationOpt extends SpinnerOpt<BlendOperation>
{
	public BlendOperationOpt(final String name, @DrawableRes int icon, final TUniformInt uniform, final Tool tool)
	{
		super(name, Tool.getString(R.string.t_Operation), icon, BlendOperation.getById(uniform.get()));
		addAll(BlendOperation.values());

		setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<BlendOperation>()
		{
			@Override
			public void onItemSelected(int position, BlendOperation value)
			{
				uniform.set(value.getId());
				tool.refresh();
			}
		});
	}
}
