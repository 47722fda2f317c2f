/*
 * Builds the thumbnail card for one filter in a shortcut list and, when it is tapped, opens that
 * filter's tool and fills the editor's bottom bar with a preview card for each of its presets.
 * Static state is shared by all instances: the thumbnail pose, which must be assigned before any
 * card is built, and weak references to the highlighted filter card and preset card, so selecting
 * a new card clears the old highlight. openFilter keeps the open filter tool's preset index when
 * switching filters. Each preset card's click either shows the current preset's options, switches
 * preset, or opens the tool.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.TextureEditor.widgets.ThumbMaterialCardView;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.lang.ref.WeakReference;

public class FilterShortcut<F extends Filter> extends ToolShortcut<FilterTool.Info<F>, Layer> {

	/**
	 * Its maximum width and height size every preview filter and card, so a null pose makes card
	 * creation fail.
	 */
	public static ThumbsManager.Pose pose;
	private static final long serialVersionUID = 7119594039142729487L;
	/**
	 * Weak references keep this static state from holding the highlighted cards after their list
	 * drops them.
	 */
	private static WeakReference<View> selectedFilterViewRef, selectedFilterPresetViewRef;

	FilterShortcut(FilterTool.Info<F> toolInfo) {
		super(toolInfo);
	}

	/**
	 * Creates the preset's filter over a rect of the pose's maximum thumbnail size, registers it
	 * with ThumbsManager to draw into the card's image view, and limits the text width to the
	 * thumbnail width.
	 */
	private static View _createThumbItem(final Filter.PresetBase preset, CharSequence title, final View.OnClickListener selectListener) {
		final TEEditorActivity activity = TEApplication.getEditor();
		int pW = pose.getMaxWidth();
		int pH = pose.getMaxHeight();

		ThumbMaterialCardView card = new ThumbMaterialCardView(activity);
		card.setText(title);
		card.setCheckedIconResource(R.drawable.baseline_edit_24);

		card.setOnClickListener(selectListener);

		// create filter preview
		Filter filterThumbPreset = preset.createFilter(new Rect(0, 0, pW, pH));
		ThumbsManager.SelectionSourceGenerator ssg = new ThumbsManager.SelectionSourceGenerator();
		ThumbsManager.add(new ThumbsManager.Target(card.imageView, ssg, pose, filterThumbPreset));

		card.textView.setMaxWidth(pW);
		card.setMinimumWidth(pW);
		card.setMinimumHeight(ThumbMaterialCardView.getHeight(activity));

		return card;
	}

	/**
	 * Does nothing without a selected document. An open FilterTool is replaced in place so
	 * switching filters does not stack a second filter tool on the first; otherwise the new tool
	 * is added, then options-screen, tool and filter analytics events are sent.
	 */
	private static void _openTool(FilterTool.Info fTool, Filter.PresetBase preset) {
		// open filters ToolOptions screen
		TEEditorActivity activity = TEApplication.getEditor();
		Toolchain toolchain = activity.getToolchain();
		Document doc = activity.getSelectedDocument();
		if (doc != null) {

			FilterTool tool = fTool.createTool(doc.getSelectedLayer(), preset);

			if (toolchain.getCurrentTool() instanceof FilterTool)
				toolchain.replaceCurrentTool(tool, false);
			else
				toolchain.add(tool);

			TEA.sendOptionsScreen("Effects");
			TEA.sendToolOpenEvent(fTool.getAnalyticsAction(), "OpenOptions Effects");
			TEA.sendFilterSelectedEvent(tool.getInfo().getAnalyticsLabel());
		}
	}

	/**
	 * Moves the preset highlight from the remembered view to v; passing null only clears it.
	 */
	private static void _selectFilterPreset(View v) {
		if (selectedFilterPresetViewRef != null) {
			View viewOld = selectedFilterPresetViewRef.get();
			if (viewOld != null)
				viewOld.setSelected(false);
		}
		if (v != null) {
			v.setSelected(true);
			selectedFilterPresetViewRef = new WeakReference<>(v);
		} else
			selectedFilterPresetViewRef = null;
	}

	public static void openFilter(FilterTool.Info info) {
		openFilter(info, true);
	}

	/**
	 * With createTool false only the preset list is rebuilt and the toolchain is left alone.
	 */
	public static void openFilter(final FilterTool.Info toolInfo, final boolean createTool) {
		D.w("createAndOpenTool=" + createTool);
		final TEEditorActivity activity = TEApplication.getEditor();

		// get selected preset
		int selectedPresetIndex = 0;

		// Keep the preset index of the open filter tool so the same position is shown. An index
		// past the new filter's presets falls back to the first; there is always at least one.
		Tool currTool = activity.getCurrentTool();
		if (currTool instanceof FilterTool) {
			selectedPresetIndex = ((FilterTool)currTool).selectedPresetIndex;
			D.w(">presetsIndex=" + (selectedPresetIndex));
		}

		final FilterTool.Info fTool = toolInfo;
		Filter.PresetBase[] presets = fTool.getPresets();
		if (selectedPresetIndex >= presets.length)
			selectedPresetIndex = 0;
		if (createTool)
			_openTool(fTool, presets[selectedPresetIndex]);

		activity.showBottomBar(R.id.presetsLinearLayout);
		ListView listView = activity.findBottomBarView(R.id.presetsListView);
		listView.setMargins(DIM.px(4));
		listView.setBackgroundDrawable(null);
		// Cleared first so a repeated call shows only this filter's presets, not the previous
		// filter's cards too.
		listView.removeAllItems();

		for (int i = 0; i < presets.length; i++) {
			final Filter.PresetBase preset = presets[i];
			// The listener runs later, so it captures these per-iteration copies rather than the
			// loop variable.
			final int presetsIndex = i;
			CharSequence titlePreset = preset.getTitle(activity);

			View.OnClickListener selectListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tool tool = TEApplication.getEditor().getCurrentTool();
					if (tool instanceof FilterTool) {

						// filters tool is already open
						FilterTool filterTool = (FilterTool)tool;

						// Presets are compared by identity, so only the exact preset object the
						// tool holds counts as the current one.
						if (filterTool.getPreset() == preset) {

							// selecting current preset: show its options
							filterTool.showOptions();

							TEA.sendFilterChosenEvent(filterTool.getInfo().getAnalyticsLabel());

						} else {

							// FilterTool is open, and we selected a different preset, switch
							filterTool.selectedPresetIndex = presetsIndex;
							D.w(">filterTool.selectedPresetIndex=" + (filterTool.selectedPresetIndex));
							_selectFilterPreset(view);
							filterTool.setPreset(preset);

							TEA.sendFilterPresetSelectedEvent(filterTool.getInfo().getAnalyticsLabel(), preset.getAnalyticsLabel());
						}
					} else {

						// FilterTool is not open yet, open it with the selected preset
						_openTool(toolInfo, preset);
					}
				}
			};

			listView.addItem(_createThumbItem(preset, titlePreset, selectListener));
		}

		// Highlights the card at the restored index so it matches the preset the tool opened with.
		_selectFilterPreset((ViewGroup)listView.getItemAt(selectedPresetIndex));

		listView.scrollTo(0, 0);
	}

	/**
	 * Same highlighting scheme as _selectFilterPreset, but for filter cards; clearing with null
	 * also clears the preset highlight.
	 */
	public static void selectFilter(View v) {
		if (selectedFilterViewRef != null) {
			View viewOld = selectedFilterViewRef.get();
			if (viewOld != null)
				viewOld.setSelected(false);
		}
		if (v != null) {
			v.setSelected(true);
			selectedFilterViewRef = new WeakReference<>(v);
		} else {
			selectedFilterViewRef = null;
			_selectFilterPreset(null);
		}
	}

	@Override
	public View createView(Context context) {

		// The shortcut card previews the filter's first preset, so getPresets must return at least
		// one entry.
		return _createThumbItem(toolInfo.getPresets()[0], toolInfo.getTitle(), new View.OnClickListener() {
			@Override
			public void onClick(View vW) {
				// when clicking on the selected item again, stop the preset preview
				if (vW.isSelected())
					FiltersTool.stopPresetPreview();
				else {
					// Highlights this card before openFilter rebuilds the preset bar and opens the
					// tool at the kept preset index.
					selectFilter(vW);
					vW.setSelected(true);
					openFilter(toolInfo);
				}
			}
		});
	}

	@Override
	public boolean isVisible() {

		TEApplication app = TEApplication.getApp();
		// Hidden only when the filter is slow and slow effects are off, or advanced and advanced
		// effects are off.
		return
			(app.getShowSlowEffects() || !toolInfo.isSlow())
				&& (app.getShowAdvancedEffects() || !toolInfo.isAdvanced())

			;
	}

	@Override
	public String toString() {
		return OH.format(this, "toolInfo=%s", toolInfo);
	}
}
