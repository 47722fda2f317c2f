/*
 * Binds a list of Thumb items to rows inflated from the thumb layout. Each row keeps a Holder in
 * its tag, so recycled rows skip the view lookups. The icon comes from a ready drawable, a named
 * drawable resource, or a size-suffixed "folder" default.
 */
package com.zalvotec.appchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.List;

public class Thumb_BaseAdapter extends BaseAdapter
{
	private static final String TAG = "Computer_List_BaseAdapter";

	private Context mcontext;

	private List<Thumb> mItems;

	class Holder
	{
		ImageView mfileIcon;
		TextView mfileName;
		TextView mfileComment;
	}

	/**
	 * Suffix used by resR. With 48, resR("folder") looks up the drawable named "folder_48".
	 */
	public int imgRes = 48;
	
	public Thumb_BaseAdapter(Context pcontext, List<Thumb> pItems)
	{
		mcontext = pcontext;
		mItems = pItems;
	}

	/**
	 * Always logs the message. Any failure while showing the toast is swallowed so that getView
	 * carries on.
	 */
	private void msg(String msg)
	{
		D.e("(" + msg + ")");
		try
		{
			Toast toast = Toast.makeText(mcontext, msg, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Throwable t)
		{
		}
	}

	public int getCount()
	{
		return mItems != null ? mItems.size() : 0;
	}

	public Thumb getItem(int position)
	{
		if (position >= 0 && position < getCount())
			return mItems.get(position);
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * getIdentifier returns 0 when no drawable of that name exists, which leaves the image view
	 * empty.
	 */
	public int getR(String name)
	{
		return mcontext.getResources().getIdentifier(name, "drawable", mcontext.getPackageName());
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		// Reads the list directly, unlike getItem, so the position must be valid and mItems
		// non-null.
		Thumb item = mItems.get(position);
		if (convertView != null)
			holder = (Holder) convertView.getTag();
		else
			holder = null;

		// A recycled view without a Holder tag is treated like a missing one, and a fresh row is
		// inflated.
		if (holder == null)
		{
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.thumb, null);
			holder = new Holder();
			holder.mfileIcon = (ImageView) convertView.findViewById(R.id.thumbicon);
			holder.mfileName = (TextView) convertView.findViewById(R.id.thumbname);
			holder.mfileComment = (TextView) convertView.findViewById(R.id.thumbcomment);
			convertView.setTag(holder);
		}

		D.d("item.iconResource=" + item.iconResource);
		
		if (holder != null && item != null)
		{
			try
			{
				// Order of precedence: a loaded drawable, then "none" to clear the image, then a
				// named resource, and when the name is empty, the folder default.
				if (item.icon != null)
					holder.mfileIcon.setImageDrawable(item.icon);
				else if (item.iconResource.equals("none"))
					holder.mfileIcon.setImageResource(0);
				else if (item.iconResource.length() > 0)
					holder.mfileIcon.setImageResource(getR(item.iconResource));
				else
					holder.mfileIcon.setImageResource(resR("folder"));
			}
			catch (OutOfMemoryError e)
			{
				// Only the icon is skipped on OutOfMemoryError; the name and comment below are
				// still set.
				A.sendNonFatalException(e);
				msg("Image is too big");
			}

			holder.mfileName.setText(item.name);
			holder.mfileComment.setText(item.comment);

			// Rows with an empty comment collapse that line. comment must be non-null here.
			holder.mfileComment.setVisibility(item.comment.length() > 0 ? View.VISIBLE : View.GONE);
		}

		return convertView;
	}

	public void notifyDataSetChanged()
	{
		D.i("()");
		super.notifyDataSetChanged();
	}
	
	public int resR(String name) {
		return getR(name + "_" + imgRes);
	}
}
