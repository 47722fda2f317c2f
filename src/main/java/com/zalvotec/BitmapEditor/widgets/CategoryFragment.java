/*
 * A pager page that shows the effects list for one filter category. Its index arrives through the
 * "id" argument, which is read when the view is created. onAttach finds the host BEFragment
 * through the activity. The first onStart after creation asks that host to fill the category, then
 * runs any callbacks queued through runWhenInitialised. onDestroy and onDetach mark the page
 * destroyed, so the pager adapter builds a replacement instead of reusing it.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.debug.D;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class CategoryFragment extends Fragment {

	public int id = 0;
	public BEFragment frag;
	public TabsView<?> effects_list;

	protected LinearLayout effects_presets_container;

	protected ArrayList<Runnable> onInitFinishListeners = new ArrayList<Runnable>();
	public boolean initialised;
	public boolean isDestroyed; // required to be public for {@link CategoryFSPagerAdapter#getItem()}

	/**
	 * Methods
	 */
	public CategoryFragment() {
		// invoked by the FragmentManager system to recreate the Fragment
		// from the arguments passed to {@link CategoryFSPagerAdapter}
		setRetainInstance(false);
	}

	/**
	 * Order matters: the category is populated before the queued callbacks run. The queue is
	 * cleared afterwards so each Runnable runs only once.
	 */
	private void onInitFinished() {
		frag.populateDisplayedCategory(id);
		for (Runnable r : onInitFinishListeners)
			r.run();
		onInitFinishListeners.clear();
	}

	@Override
	public void onAttach(Context context) {
		D.w("isDestroyed=" + isDestroyed + ", id=" + id + ", this=" + this);
		D.w("context=" + context);
		super.onAttach(context);
		// The activity's frag field is tried first. If it is null, the fragment tagged "frag" in
		// the support fragment manager is used, and if that is also null, attaching fails with an
		// Error.
		frag = (BEFragment) ((BEActivity) context).frag;
		D.w("frag=" + frag);
		if (frag == null) {
			frag = (BEFragment) ((BEActivity) context).getSupportFragmentManager().findFragmentByTag("frag");
			D.w("after rotation frag=" + frag);
		}
		if (frag == null)
			throw new Error("invalid state frag=" + frag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.item_pager_category, container, false);
		effects_list = (TabsView) rootView.findViewById(R.id.effects_list);
		effects_list.setSmallSeparator(false);
		readArgs();
		D.w("id=" + id + ", isDestroyed=" + isDestroyed + ", this=" + this + ", effects_list=" + effects_list);
		return rootView;
	}

	@Override
	public void onDestroy() {
		initialised = false;
		isDestroyed = true;
		frag = null;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isDestroyed = true;
		D.w("isDestroyed=" + isDestroyed + ", id=" + id + ", this=" + this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// called after views have been created on:
		// initial startup, after rotation
		if (!isDestroyed) {
			if (!initialised)
				onInitFinished();
			initialised = true;
		}
	}

	protected void readArgs() {
		id = getArguments().getInt("id");
		D.w("this.id=" + id);
	}

	/**
	 * On an initialised page r runs at once. Otherwise it waits in the queue until onInitFinished
	 * runs it during the first onStart.
	 */
	public void runWhenInitialised(Runnable r) {
		if (initialised)
			r.run();
		else
			onInitFinishListeners.add(r);
	}
}
