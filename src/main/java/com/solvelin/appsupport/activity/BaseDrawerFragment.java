package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The content of an activity's navigation drawer as a fragment: inflates getFragmentLayoutId() as
 * its root layout; an item listened to (listenItem) closes the drawer and goes to the activity's
 * onDrawerItemSelected.
 */
@SuppressWarnings("unchecked")
public abstract class BaseDrawerFragment<T extends ContentBaseActivity<?, ?, ?>> extends Fragment {

	public T activity;
	public Context ct;
	public ViewGroup fragRootLayout;

	public abstract int getFragmentLayoutId();

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		activity = (T) context;
		ct = context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);
		return fragRootLayout;
	}

	/** Called by the activity once the drawer is in place: opens it on an app start that allows it */
	public void init() {
		if (canOpenDrawerOnAppStart())
			activity.openDrawer();
	}

	protected boolean canOpenDrawerOnAppStart() {
		return true;
	}

	/** A click on the view of that id selects the item */
	protected void listenItem(final int id) {
		View v = fragRootLayout.findViewById(id);
		if (v != null)
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectItem(id);
				}
			});
	}

	/** Closes the drawer and passes the item to the activity */
	protected void selectItem(int id) {
		closeDrawer();
		activity.onDrawerItemSelected(id);
	}

	public void closeDrawer() {
		activity.closeDrawer();
	}

	/** Records what the user did in the drawer; nothing by default */
	public void logDrawerSelected(String eventDescription) {
	}
}
