/*
 * Shows a scrollable grid of checkable image entries, each pairing a display name, an image path
 * and a checked flag. onCreateItemResourceId names the row layout and onCreateItemView caches that
 * row's views in a RecycledItem holder. onUpdateView binds an Item to a holder, and the click
 * listeners change that bound Item's flag and report it through itemEventListener.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalvotec.classes.GeneralItemThread;
import com.zalvotec.classes.GeneralVGridScrollable;
import com.zalvotec.debug.D;

public class ChecksList extends GeneralVGridScrollable<ChecksList.Item, ChecksList.RecycledItem> {
	public static class Item {
		public String name;
		public String path;
		public boolean checked;
		public Item(String name, String path, boolean checked) {
			this.name = name;
			this.path = path;
			this.checked = checked;
		}
		/**
		 * Copies all three fields, so toggling checked on the copy leaves the source Item
		 * unchanged.
		 */
		public Item(Item item) {
			this(item.name, item.path, item.checked);
		}
	}
	public static class RecycledItem {
		View itemView;
		Item item = null;
		ImageView imageView;
		CheckBox checkBox;
		/**
		 * Each holder owns its own image loader; onUpdateView sets imageViewData.path and asks it
		 * to reload asynchronously.
		 */
		GeneralItemThread rit = new GeneralItemThread();
		GeneralItemThread.ImageData imageViewData;
	}
	public ChecksList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChecksList(Context context) {
		super(context);
	}
	protected String getEmptyLabelText() {
		return "No images added.";
	}
	@Override
	public int onCreateItemResourceId() {
		return com.zalvotec.BitmapEditor.R.layout.checks_list_item;
	}
	@Override
	public RecycledItem onCreateItemView(View itemView) {
		RecycledItem ret = new RecycledItem();
		ret.itemView = itemView.findViewById(R.id.itemView);
		ret.imageView = (ImageView)itemView.findViewById(R.id.imageView);
		ret.checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
		ret.imageViewData = ret.rit.newImageData(ret.imageView);
		return ret;
	}
	@Override
	public void onCreateSelectionListenerTriggers(final RecycledItem item, final int position) {
		// Row click toggles the flag of item.item, read at click time, so after recycling it acts
		// on whichever Item onUpdateView bound last, and mirrors the new state onto the checkbox.
		item.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				D.i("#2# position=" + position);
				item.item.checked = !item.item.checked;
				item.checkBox.setChecked(item.item.checked);
				itemEventListener.onEvent(item.item);
			}
		});
		item.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox has already changed its own state by the time this runs, so the
				// flag is read back from it rather than toggled again.
				item.item.checked = ((CheckBox)v).isChecked();
				itemEventListener.onEvent(item.item);
			}
		});
	}
	@Override
	public void onUpdateView(RecycledItem item, Item data, int position) {
		// The click listeners act on this field, so it must point at the currently shown data.
		item.item = data;
		item.checkBox.setText(data.name);
		item.checkBox.setChecked(data.checked);
		item.imageViewData.path = data.path;
		item.rit.updateImagesAsync();
	}
}
