package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The content fragment of a ContentBaseActivity: inflates getFragmentLayoutId() as its root
 * layout, adds its items to the activity's options menu, and receives the drawer and consent
 * events of the activity.
 */
@SuppressWarnings("unchecked")
public abstract class BaseContentFragment<APP extends BaseApplication<?>, ACT extends ContentBaseActivity<?, ?, ?>> extends Fragment {

	public ACT activity;
	public APP app;
	/** The activity's options menu, once it has been created */
	public Menu menu;
	public ViewGroup fragRootLayout;
	/** True once the activity finished its creation (see ContentBaseActivity.onPostCreate) */
	public boolean initialised;

	public abstract int getFragmentLayoutId();

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		activity = (ACT) context;
		app = (APP) activity.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);
		return fragRootLayout;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		inflateMenu();
	}

	/** Adds the fragment's items to menu */
	protected void inflateMenu() {
	}

	/** Called once the activity has finished its creation */
	protected void onInitFinished() {
		initialised = true;
	}

	public boolean isFinishing() {
		return activity == null || activity.isFinishing() || isRemoving();
	}

	public void onDrawerItemSelected(int itemId) {
	}

	/** Called when the first-start consent flow is over */
	public void onConsentDialogClosed() {
	}

	/** Reports an error of a background process to the user */
	public void handleProcessError(Throwable ex) {
		if (activity != null)
			activity.handleNonFatalException(ex);
	}
}
