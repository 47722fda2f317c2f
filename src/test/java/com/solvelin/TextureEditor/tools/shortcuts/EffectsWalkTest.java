package com.solvelin.TextureEditor.tools.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The effects list from the editor: every one of the 79 effects opens on the layer from its card,
 * previews, switches preset, shows and changes an option, and applies, leaving a rasterized layer
 * and a history step.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsWalkTest extends EditorTestBase
{
	@Test
	public void everyEffectOpensChangesPresetAndOptionAndApplies() throws Exception
	{
		openImage(galleryImage("effects.png", 24, 16, 0xFF336699));
		waitForLoaded();
		// the layer the effects go on, as a tap in the layers panel selects it
		document().setSelectedLayer(document().getLayers().get(0));
		TEApplication.getApp().setShowSlowEffects(true);
		TEApplication.getApp().setShowAdvancedEffects(true);

		editor.getToolchain().startExtra(new FiltersTool());
		idle();
		ListView<?> groups = editor.findBottomBarView(R.id.shortcutGroupsListView);
		int firstFilterGroup = editor.isAdvanced() ? 0 : Shortcuts.TOOLS_GROUP.length;
		int walked = 0;
		for (int g = 0; g < Shortcuts.FILTERS_GROUPS.length; g++) {
			groups.getItemAt(firstFilterGroup + g).performClick();
			idle();
			ListView<?> cards = editor.findBottomBarView(R.id.shortcutsListView);
			Shortcut[] shortcuts = Shortcuts.FILTERS_GROUPS[g].getShortcuts();
			assertEquals(shortcuts.length, cards.getItemsCount());
			for (int s = 0; s < shortcuts.length; s++) {
				walk(cards.getItemAt(s), ((FilterShortcut<?>) shortcuts[s]).toolInfo);
				walked++;
			}
		}
		assertEquals(79, walked);
	}

	@Test
	public void effectsFillAndRemoveTheirOwnBar() throws Exception
	{
		openImage(galleryImage("bar.png", 24, 16, 0xFF336699));
		waitForLoaded();
		// the toggles on the main screen's group list: no error
		clickMenu(R.id.actionShowSlowEffects);
		clickMenu(R.id.actionShowAdvancedEffects);
		assertNull(shownDialog());
		ListView<?> mainGroups = editor.findBottomBarView(R.id.shortcutGroupsListView);
		int groups = mainGroups.getItemsCount();

		// Effects lists each group once in its own bar; the main bar keeps its groups
		clickMenu(R.id.actionFilters);
		ListView<?> effectsGroups = editor.findBottomBarView(R.id.shortcutGroupsListView);
		assertNotSame(mainGroups, effectsGroups);
		assertEquals(groups, effectsGroups.getItemsCount());
		assertEquals(groups, mainGroups.getItemsCount());
		// the bar in front covers the one beneath and takes the touches its views don't
		View front = editor.getBottomContainer().getChildAt(editor.getBottomContainer().getChildCount() - 1);
		assertEquals(AH.getSurfaceContainerColor(editor), ((ColorDrawable) front.getBackground()).getColor());
		assertTrue(front.isClickable());

		// closing Effects removes its bar, the main one stays whole
		editor.onBackPressed();
		idle();
		assertSame(mainGroups, editor.findBottomBarView(R.id.shortcutGroupsListView));
		assertEquals(groups, mainGroups.getItemsCount());
		mainGroups.getItemAt(groups - 1).performClick();
		assertEquals(View.VISIBLE, editor.findBottomBarView(R.id.shortcutsLinearLayout).getVisibility());
	}

	/** The shadow's sliders start at the preset's values: Strong has radius 0 and offsets 50 */
	@Test
	public void shadowSlidersStartAtThePresetsValues() throws Exception
	{
		openImage(galleryImage("shadow.png", 24, 16, 0xFF336699));
		waitForLoaded();
		document().setSelectedLayer(document().getLayers().get(0));
		TEApplication.getApp().setShowAdvancedEffects(true);

		editor.getToolchain().startExtra(new FiltersTool());
		idle();
		ListView<?> groups = editor.findBottomBarView(R.id.shortcutGroupsListView);
		int firstFilterGroup = editor.isAdvanced() ? 0 : Shortcuts.TOOLS_GROUP.length;
		for (int g = 0; g < Shortcuts.FILTERS_GROUPS.length; g++) {
			Shortcut[] shortcuts = Shortcuts.FILTERS_GROUPS[g].getShortcuts();
			for (int s = 0; s < shortcuts.length; s++)
				if ("Shadow".equals(((FilterShortcut<?>) shortcuts[s]).toolInfo.getAnalyticsLabel())) {
					groups.getItemAt(firstFilterGroup + g).performClick();
					idle();
					((ListView<?>) editor.findBottomBarView(R.id.shortcutsListView)).getItemAt(s).performClick();
					idle();
				}
		}
		FilterTool<?> tool = (FilterTool<?>) editor.getCurrentTool();
		waitForWorker();
		// Strong, then its thumb again for the options
		ListView<?> presets = editor.findBottomBarView(R.id.presetsListView);
		presets.getItemAt(2).performClick();
		idle();
		presets.getItemAt(2).performClick();
		idle();
		assertEquals(0, slider(tool, R.string.t_Radius).getValue(), 0.001);
		assertEquals(50, slider(tool, R.string.t_X_offset).getValue(), 0.001);
		assertEquals(50, slider(tool, R.string.t_Y_offset).getValue(), 0.001);
		tool.conclude(false);
		idle();
	}

	private SeekbarMenu slider(FilterTool<?> tool, int labelRes)
	{
		for (ButtonMenu item : tool.menuBuilder.subitems)
			if (item instanceof SeekbarMenu && editor.getString(labelRes).equals(item.label))
				return (SeekbarMenu) item;
		throw new AssertionError(editor.getString(labelRes));
	}

	private void walk(View card, FilterTool.Info<?> info)
	{
		String name = info.getAnalyticsLabel();
		Layer target = document().getSelectedLayer();
		assertNotNull(name + ": selected layer of " + document().getLayers(), target);
		int historyPos = document().getHistory().getCurrentPosition();

		// open: the card opens the effect's tool on the layer with its first preset
		card.performClick();
		idle();
		FilterTool<?> tool = (FilterTool<?>) editor.getCurrentTool();
		assertSame(name, info.getClass(), tool.getInfo().getClass());
		waitForWorker();

		// preset: another preset's thumb
		ListView<?> presets = editor.findBottomBarView(R.id.presetsListView);
		assertEquals(name, info.getPresets().length, presets.getItemsCount());
		int p = presets.getItemsCount() > 1 ? 1 : 0;
		if (p == 1) {
			presets.getItemAt(1).performClick();
			idle();
			assertEquals(name, 1, tool.selectedPresetIndex);
		}

		// option: the active preset's thumb again shows the options; the first slider moves
		presets.getItemAt(p).performClick();
		idle();
		assertNotNull(name, tool.menuBuilder);
		for (ButtonMenu item : tool.menuBuilder.subitems)
			if (item instanceof SeekbarMenu) {
				SeekbarMenu seekbar = (SeekbarMenu) item;
				seekbar.setValue((seekbar.getMinValue() + seekbar.getMaxValue()) / 2);
				((SeekEdit) seekbar.getView()).onValueChanged();
				break;
			}
		waitForWorker();

		// apply: a rasterized layer in the target's place and a history step
		tool.conclude(true);
		waitFor(name + " applied", () -> document().getHistory().getCurrentPosition() == historyPos + 1);
		waitForWorker();
		Layer result = document().getSelectedLayer();
		assertTrue(name + ": " + result, result instanceof ImageLayer);
		assertNotSame(name, target, result);
		assertEquals(name, target.getId(), result.getId());

		// back to the effects of the group
		FiltersTool.stopPresetPreview();
		idle();
	}
}
