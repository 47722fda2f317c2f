/*
 * Opens the effects picker, which shows shortcut groups and their filter shortcuts in the editor's
 * bottom bar. When the interface is rebuilt, onCreate reopens the bar that matches the group
 * selection inherited from ShortcutsTool, and stopPresetPreview ends a running filter preview.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.ShortcutsTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;

public class FiltersTool extends ShortcutsTool
{
	private static final long serialVersionUID = 5579163871489416914L;

	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>(R.string.t_Effects,
			R.drawable.baseline_auto_awesome_24,
			"Effects", "main menu")
		{
			private static final long serialVersionUID = 3349637105808335277L;

			@Override
			public FiltersTool createTool(Layer targetLayer)
			{
				return new FiltersTool();
			}
		};
	}

	public FiltersTool()
	{
		super(getNewInfo());
	}

	@Override
	public void onCreate(CreateReason reason)
	{
		super.onCreate(reason);

		if (reason == CreateReason.INTERFACE_RECREATION)

		{
			// A group index above -1 means a group was open, so its shortcuts are shown; otherwise
			// the group list is.
			if (selectedGroupIndex > -1)
			{
				TEApplication.getEditor().showBottomBar(R.id.shortcutsLinearLayout);
			}
			else
			{
				TEApplication.getEditor().showBottomBar(R.id.shortcutGroupsListView);
			}

		}

	}

	public static void stopPresetPreview()
	{
		TEEditorActivity ma = TEApplication.getEditor();

		// Drops the filter tool from the toolchain before returning to the shortcuts bar and
		// clearing the chosen filter.
		getToolchain().removeFrom(FilterTool.class);

		ma.showBottomBar(R.id.shortcutsLinearLayout);

		FilterShortcut.selectFilter(null);
	}

}
