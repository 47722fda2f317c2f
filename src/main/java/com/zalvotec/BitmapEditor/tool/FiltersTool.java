/*
 * Keeps the chosen filter's name and up to nine parameter values, builds one option-menu control
 * per filter property, and draws a live preview of the filter over the layers. buildMenu reads the
 * filter chosen in the fragment and seeds each value either from the selected preset or from
 * values saved earlier through getValues. Each control writes its value back through setValue and
 * then asks for a fast refresh, which reaches draw, where a FiltersCommand is built from the
 * current name and values. panAndZoom and endPanAndZoom use the selected filter's type to decide
 * how much panning and zooming reaches the base tool.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.Filter;
import com.zalvotec.BitmapEditor.FilterProperty;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.Locale;

public class FiltersTool extends Tool implements IColoredTool {
	private String filterName;
	/**
	 * Parameter slots 0 to 8, written by setValue and passed in this order to FiltersCommand;
	 * setValue stores nothing for a property index above 8.
	 */
	private Object paramValue0 = 0, paramValue1 = 0, paramValue2 = 0, paramValue3 = 0, paramValue4 = 0, paramValue5 = 0, paramValue6 = 0, paramValue7 = 0, paramValue8 = 0;
	MenuBuilder mb;

	public FiltersTool(BEDocument document) {
		super(document);
	}

	/**
	 * Filter type TYPE_FITALL blocks panning. Every other type pans, including -1 (no filter selected).
	 */
	protected boolean _filterTypeCanPan(int type) {
		return type != Filter.TYPE_FITALL;
	}

	protected boolean _filterTypeCanZoom(int type) {
		// TYPE_NOZOOM and TYPE_FITALL block zooming. Every other type, including -1, allows it.
		return type != Filter.TYPE_FITALL && type != Filter.TYPE_NOZOOM;
	}

	/**
	 * Build menu with filter properties
	 */
	public void buildMenu(final BEFragment frag, ToolbarMenu menu, MenuBuilder mb, boolean isSetup) {
		final BEDocument tab = frag.getCurTab();
		this.mb = mb;

		// On setup, reset only requests a refresh; the values themselves are reseeded from the
		// preset in the loop below.
		if (isSetup)
			reset(tab);

		// A negative id throws an Error before the filter list is read, so this method needs a
		// filter already chosen.
		if (frag.chosen_details_filter_id < 0)
			throw new Error("invalid frag.chosen_details_filter_id=" + frag.chosen_details_filter_id);
		Filter f = frag.allFilters.get(frag.chosen_details_filter_id);
		filterName = f.name;
		// Null when the filter tool has no filter name yet, which forces the preset path below.
		Object[] values = frag.toolFilters.getValues();
		for (int i = 0; i < f.properties.length; i++) {
			final FilterProperty bp = f.properties[i];
			final int j = i;

			// Saved values are turned into strings so they parse the same way as preset strings: a
			// saved Float 0.5 becomes "0.5" for parseFloat, and Boolean true becomes "true" for
			// isTruthy.
			String val = isSetup || values == null ? f.getPresetParamAsString(frag.selected_filter_preset_id, i)// selected filter_preset param default value
					: String.valueOf(values[i]);
			// Each branch stores the parsed value at once, so draw uses it even if the user never
			// touches the control.
			if (bp.type == FilterProperty.Type.BOOL) {
				final boolean bval = FilterProperty.isTruthy(val);
				setValue(tab, j, bval);
				mb.add(new CheckMenu(null, Str.capitalize(bp.name), bp.icon, bval, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setValue(tab, j, item.isChecked());
						doc.refreshFast();
						return false;
					}
				}, null));
			} else if (bp.type == FilterProperty.Type.COLOR) {
				final int col = Integer.parseInt(val);
				setValue(tab, j, col);

				mb.add(new BeColorMenu(Str.capitalize(bp.name), bp.icon, col, frag.activity, new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int value, boolean isLive) {
						setValue(tab, j, value);
						doc.refreshFast();
					}
				}, BEFragment.getOnShowColorPopupWindowListener(tab)));
			} else if (bp.type == FilterProperty.Type.LIST) {
				final int idx = Integer.parseInt(val);
				setValue(tab, j, idx);

				// listValues is comma separated and the stored value indexes into it: with "a,b,c"
				// and val "1" the spinner first shows "b". Items are added in the same order, so a
				// spinner index equals the stored value.
				String[] names = bp.listValues.split(",");
				SpinnerMenu sp = new SpinnerMenu(Str.capitalize(bp.name), bp.icon, names[idx]);
				for (String name : names)
					sp.add(name, 0);
				sp.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int nIdx, String sVal) {
						// Selections are ignored while the fragment allows no new action, so the
						// stored value stays unchanged.
						if (frag.noNewActionAllowed()) {
							return;
						}
						setValue(tab, j, nIdx);
						doc.refreshFast();
					}
				});
				mb.add(sp);
			} else {
				final float cVal = Float.parseFloat(val);
				setValue(tab, j, cVal);
				// PERC and GEOM_PERC show as percentages with "%", ANGLE gets "°", PIXELS gets
				// "px", and any other numeric type has no unit.
				final boolean isPerc = bp.type == FilterProperty.Type.PERC || bp.type == FilterProperty.Type.GEOM_PERC;
				String unit = null;
				if (bp.type == FilterProperty.Type.PERC || bp.type == FilterProperty.Type.GEOM_PERC)
					unit = "%";
				if (bp.type == FilterProperty.Type.ANGLE)
					unit = "°";
				if (bp.type == FilterProperty.Type.PIXELS)
					unit = "px";

				mb.add(new BeSeekbarMenu(Str.capitalize(bp.name), bp.icon, bp.tint, frag.activity, cVal, bp.min, bp.max, isPerc, 0, unit,
						new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double value) {
								// The seekbar's double is narrowed to float so the slot keeps the
								// same type that cVal set at build time.
								setValue(tab, j, (float) value);
								doc.refreshFast();
							}
						}));
			}
		}
		// After the property controls comes an overflow submenu holding the Preview toggle and
		// Reset.
		MoreSubMenu msm = new MoreSubMenu();
		mb.add(msm);

		// @formatter:off
		msm.add(
			frag.effectsPreviewMnu = new CheckMenu(null, frag.t(R.string.Preview),
										R.drawable.ic_compare_black_24dp,
										frag.effects_preview,
										new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem item) {
												if(frag.noNewActionAllowed()) return false;
												// With both ids at -1 the user only sees a prompt
												// and the preview is not toggled; either way the
												// click is logged and counted as handled.
												if (frag.chosen_details_filter_id == -1 && frag.selected_filter_id == -1) { // no selected filter yet
													AH.msg(frag.activity, frag.t(R.string.alert_select_desired_effect));
												} else {
													frag._toggleEffectsPreview(item.isChecked());
													tab.refreshFast();
												}
												frag.logOptionsMenuSelected("Preview");
												return true;
											}
										}, 
										new ButtonMenu.OnMenuItemCreatedListener() {
											@Override
											public void onMenuItemCreated(MenuItem mi, View v) {
											}
										}));
		msm.add(new ButtonMenu(frag.t(R.string.Reset),
					R.drawable.ic_backspace_black_24dp,
					new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Reset is passed to the fragment as a ResetOptions action for the
							// current action type.
							frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
							return true;
						}
					}, 
					null));
		// @formatter:on
	}

	@Override
	public void draw(BEDocument document, BEDocument.DrawArgs drawArgs) throws IOException {
		// no filter selected yet, or draft preview: only the layers are drawn
		if (filterName != null && drawArgs.type != BELayer.RenderType.DRAFT) {
			drawArgs.fastPreview(//
					new FiltersCommand(document, filterName, //
							paramValue0, paramValue1, paramValue2, paramValue3, paramValue4, //
							paramValue5, paramValue6, paramValue7, paramValue8));
		}

		// Layers are drawn after the filter preview is queued, so they always reach the surface,
		// even with no filter.
		drawArgs.draw(document.getLayers());
	}

	@Override
	public void endPanAndZoom(BEDocument document) {
		int type = getSelectedFilterType();
		// Only TYPE_FITALL blocks both pan and zoom, so that is the one type that skips ending the
		// gesture.
		if (_filterTypeCanPan(type) || _filterTypeCanZoom(type)) // in case of wrong type, reset = do nothing
			super.endPanAndZoom(document);
	}

	@Override
	public int getColor() {
		// This tool has no color to report; any call through IColoredTool fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDebugInfo() {
		return "name=" + filterName + "|sel=" + (doc == null || doc.frag == null ? "?" : doc.frag.chosen_details_filter_id) + "|" + paramValue0 + ";" + paramValue1 + ";" + paramValue2
				+ ";" + paramValue3 + ";" + paramValue4 + ";" + paramValue5 + ";" + paramValue6 + ";" + paramValue7 + ";" + paramValue8;
	}

	protected int getSelectedFilterType() {
		int type = -1;
		if (doc != null && doc.frag != null) {
			// The details filter id takes precedence over selected_filter_id; for example, -1 and
			// 3 give the type of filter 3. With no document, no fragment or both ids negative, the
			// result is -1.
			int filterIdx = doc.frag.chosen_details_filter_id >= 0 ? doc.frag.chosen_details_filter_id : doc.frag.selected_filter_id;
			if (filterIdx >= 0)
				type = doc.frag.allFilters.get(filterIdx).type;
		}
		return type;
	}

	/**
	 * This is used to save values between UI recreates
	 */
	public Object[] getValues() {
		// A null result tells buildMenu to use preset defaults instead.
		return filterName == null ? null : new Object[] { paramValue0, paramValue1, paramValue2, paramValue3, paramValue4, paramValue5, paramValue6, paramValue7, paramValue8 };
	}

	@Override
	public void panAndZoom(BEDocument document, float xDiffVft, float yDiffVft, float zoom) {
		int type = getSelectedFilterType();
		boolean allowPan = _filterTypeCanPan(type);
		boolean allowZoom = _filterTypeCanZoom(type);
		// For TYPE_NOZOOM the pan offsets pass through and zoom is sent as -1; for TYPE_FITALL
		// nothing is forwarded.
		if (allowPan || allowZoom) // in case of wrong type, reset = do nothing
			super.panAndZoom(document, allowPan ? xDiffVft : 0, allowPan ? yDiffVft : 0, allowZoom ? zoom : -1);
	}

	@Override
	public void rebuildViews() {
		// nothing
	}

	public void reset(BEDocument document) {
		document.refreshFast();
	}

	@Override
	public void setColor(int color) {
		// The color argument is not stored; the call only asks the fragment to apply effects.
		doc.frag.applyEffects();
	}

	/**
	 * An index outside 0 to 8 matches no branch and leaves every slot unchanged.
	 */
	public void setValue(BEDocument document, int i, Object o) {
		if (i == 0)
			paramValue0 = o;
		if (i == 1)
			paramValue1 = o;
		if (i == 2)
			paramValue2 = o;
		if (i == 3)
			paramValue3 = o;
		if (i == 4)
			paramValue4 = o;
		if (i == 5)
			paramValue5 = o;
		if (i == 6)
			paramValue6 = o;
		if (i == 7)
			paramValue7 = o;
		if (i == 8)
			paramValue8 = o;
	}

	/**
	 * Replaces the name and all nine slots together, then refreshes so the next draw previews the
	 * new settings.
	 */
	public void setValues(BEDocument document, String filterName, Object value0, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6, Object value7, Object value8) {
		this.filterName = filterName;
		paramValue0 = value0;
		paramValue1 = value1;
		paramValue2 = value2;
		paramValue3 = value3;
		paramValue4 = value4;
		paramValue5 = value5;
		paramValue6 = value6;
		paramValue7 = value7;
		paramValue8 = value8;
		document.refreshFast();
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "{Filter %s}", filterName);
	}

	@Override
	public void touchUp(BEDocument document, MotionEvent event) {
		// A refresh on touch up happens only while a color picker is active.
		if (frag.activeColorPicker != null && frag.activeColorPicker.isPickerActive())
			document.refreshFast();
	}
}
