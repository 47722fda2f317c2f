/*
 * Binds a list of thumbnail items to gallery cells inflated from one layout, applying a shared
 * padding, an optional fixed thumbnail size and an optional title to every cell. Selection state
 * from the parent adapter drives the card's checked look and the title's right padding, and card
 * clicks are forwarded to the enclosing AdapterView's item click listener. Each Item holds a
 * bitmap, a drawable wrapping it, a title and a load status, and its setters update image and
 * status together. Changing a display setting calls notifyDataSetChanged so visible cells rebind
 * with the new value.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.graphics.Size;
import com.google.android.material.card.MaterialCardView;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.debug.DIM;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.List;

public class ThumbGalleryAdapter <T extends ThumbGalleryAdapter.Item> extends SelectableArrayListAdapter<T>
{
	/**
	 * Title is shown only when this is true and the item's title is non-null.
	 */
	protected boolean mShowItemTitle = true;
	/**
	 * Null leaves the image view's layout params untouched; otherwise it is the outer cell size,
	 * including padding on both sides.
	 */
	protected Size mThumbSize;
	protected int mThumbPadding = 0;

	public ThumbGalleryAdapter(Context context)
	{
		super(context, R.layout.item_gallery);
	}

	public ThumbGalleryAdapter(Context context, List<T> galleryItems)
	{
		super(context, R.layout.item_gallery, 0, galleryItems);
	}

	public boolean getShowItemTitle()
	{
		return mShowItemTitle;
	}

	public int getThumbPadding()
	{
		return mThumbPadding;
	}

	public Size getThumbSize()
	{
		return mThumbSize;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		//init
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gallery, null);
		}
		// Padding is reapplied on every bind because a recycled view may still carry the padding
		// from before a setThumbPadding call.
		convertView.setPadding(mThumbPadding, mThumbPadding, mThumbPadding, mThumbPadding);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		MaterialCardView materialCardView = (MaterialCardView) convertView.findViewById(R.id.materialCardView);

		// get & validate params
		final T item = getItem(position);
		final boolean selected = isSelected(position);
		image.setImageDrawable(item.drawable);
		// validate image size
		if (mThumbSize != null)
		{
			ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
			// The check compares against the full thumb size, but the padded size is what gets
			// stored, so with nonzero padding the params are rewritten on each bind.
			boolean needChange = layoutParams == null || layoutParams.width != mThumbSize.width || layoutParams.height != mThumbSize.height;
			if (needChange)
			{
				// Padding is subtracted twice per axis: a 120x100 thumb with padding 4 gives an
				// image of 112x92.
				int totalPadding = mThumbPadding * 2;
				layoutParams.width = mThumbSize.width - totalPadding;
				layoutParams.height = mThumbSize.height - totalPadding;
				image.setLayoutParams(layoutParams);
			}
		}

		boolean showTitle = mShowItemTitle && item.title != null;

		// Text is set even when hidden, so a recycled cell never keeps a previous item's title.
		titleView.setText(item.title);
		titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		// A selected cell passes 20 instead of 8 through DIM.px for the right padding; left
		// padding always uses 8.
		titleView.setPadding(DIM.px(8.0F), 0, DIM.px(selected ? 20.0F : 8.0F), 0);

		//Checked item
		materialCardView.setChecked(selected);

		//Click action
		materialCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parent instanceof android.widget.AdapterView) {
					AdapterView adapterView = ((AdapterView) parent);
					// The click is reported with a null AdapterView argument, the card as the
					// view, and the id the adapter view gives for this position; parents that are
					// not AdapterViews ignore it.
					adapterView.getOnItemClickListener().onItemClick(null, v, position, adapterView.getItemIdAtPosition(position));
				}
			}
		});

		// The item is kept as the view's tag so a caller holding only the cell can get its item
		// back.
		convertView.setTag(item);

		return convertView;
	}

	public void setShowItemTitle(boolean showTitle)
	{
		if (showTitle != mShowItemTitle)
		{
			mShowItemTitle = showTitle;
			notifyDataSetChanged();
		}
	}

	public void setThumbPadding(int thumbPadding)
	{
		if (thumbPadding != mThumbPadding)
		{
			mThumbPadding = thumbPadding;
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the other setters, this notifies even when the same size is passed again.
	 */
	public void setThumbSize(Size thumbSize)
	{
		mThumbSize = thumbSize;
		notifyDataSetChanged();
	}

	/**
	 * Bitmap and drawable are transient, so only title and status survive serialization.
	 */
	public static class Item implements Serializable
	{
		private static final long serialVersionUID = -2354062587815659014L;

		// item info
		protected transient Bitmap bitmap;
		protected transient Drawable drawable;
		public String title;
		// item status
		public Status status = Status.PENDING;

		public Item()
		{
		}

		/**
		 * The copy shares the same Bitmap and Drawable objects as the source.
		 */
		public Item(Item item)
		{
			this.status = item.status;
			this.bitmap = item.bitmap;
			this.drawable = item.drawable;
			this.title = item.title;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		/**
		 * If decoding yields null while the status is LOADED, the three-argument overload throws.
		 */
		public void setBitmap(Resources resources, int imageRes, Status status)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(resources, imageRes);
			setBitmap(resources, bitmap, status);
		}

		public void setBitmap(Resources resources, Bitmap bitmap)
		{
			// The status follows the bitmap: non-null gives LOADED, null gives ERROR_OTHER.
			setBitmap(resources, bitmap, bitmap != null ? Status.LOADED : Status.ERROR_OTHER);
		}

		/**
		 * The drawable is built only from a non-null bitmap; with a null bitmap the drawable
		 * becomes null while the bitmap field is set to the cached error image.
		 */
		public void setBitmap(Resources resources, Bitmap bitmap, Status updatedStatus)
		{
			// check logic
			if (bitmap == null && updatedStatus == Status.LOADED)
			{
				throw new InvalidParameterException("LOADED status must have a non-null Bitmap");
			}
			//Drawable
			this.drawable = (bitmap != null) ? new BitmapDrawable(resources, bitmap) : null;
			// update status
			this.status = updatedStatus;
			// update bitmap
			if (bitmap != null)
			{
				this.bitmap = bitmap;
			} else
			{
				// ERROR bitmap:
				this.bitmap = SearchHelper.loadResourceImageCached(resources, R.drawable.baseline_error_24);
			}
		}

		/**
		 * A non-error status passes a null bitmap, so setStatus(LOADING) ends with a null
		 * drawable, the error image as bitmap and status LOADING.
		 */
		public void setStatus(Resources resources, Status updatedStatus)
		{
			// error statuses get the error image, others no bitmap
			Bitmap updatedBitmap = Status.isError(updatedStatus) ? SearchHelper.loadResourceImageCached(resources, R.drawable.baseline_error_24) : null;
			setBitmap(resources, updatedBitmap, updatedStatus);
		}

		public enum Status {
			/**
			 * Item not started yet
			 */
			PENDING,
			/**
			 * Item is loading and so is not yet ready
			 */
			LOADING,
			/**
			 * Item is loaded and ready (only successfully loaded bitmap)
			 */
			LOADED,
			/**
			 * Error - out of memory
			 */
			ERROR_OOM,
			/**
			 * Error - other reason
			 */
			ERROR_OTHER;

			/** return TRUE only if one of ERROR_* flags is set */
			public static boolean isError(Status status)
			{
				return (status == ERROR_OTHER || status == ERROR_OOM);
			}
		}
	}
}
