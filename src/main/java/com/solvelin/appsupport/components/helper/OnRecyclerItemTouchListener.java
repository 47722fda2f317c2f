/*
 * Turns RecyclerView touches into AdapterView-style click and long-click callbacks, and gives
 * press feedback to rows. onInterceptTouchEvent records the RecyclerView and feeds each event to a
 * GestureDetector, whose callbacks find the child under the finger. On a down event over a
 * CheckedLinearLayoutCompat, that row is checked to show it is pressed. A scroll, long press,
 * tap-up or cancel clears it again. The listeners get a null parent, the child view, its adapter
 * position and an id of 0.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.components.CheckedLinearLayoutCompat;

public class OnRecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
	GestureDetector mGestureDetector;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

	/**
	 * Row currently shown as pressed, or null. At most one row is held, and unpressView releases
	 * it.
	 */
	protected CheckedLinearLayoutCompat pressedView;
	/**
	 * Set on every intercepted event, before the detector runs, so the gesture callbacks below can
	 * read it.
	 */
	private RecyclerView recView;

	public OnRecyclerItemTouchListener(Context context, AdapterView.OnItemClickListener mOnItemClickListener) {
		this(context, mOnItemClickListener, null);
	}

	public OnRecyclerItemTouchListener(Context context, AdapterView.OnItemClickListener mOnItemClickListener, AdapterView.OnItemLongClickListener mOnItemLongClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
		this.mOnItemLongClickListener = mOnItemLongClickListener;
		// Each callback looks up the child again from the event coordinates. A touch on empty
		// space (null child) fires nothing but still clears the pressed row.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				View child = recView.findChildViewUnder(e.getX(), e.getY());
				if(child != null && child instanceof CheckedLinearLayoutCompat) {
					pressView(child);
				}
				return super.onDown(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
				if(mOnItemLongClickListener != null) {
					View child = recView.findChildViewUnder(e.getX(), e.getY());
					if(child != null) {
						// Fires only if a long-click listener was supplied; a tap is then reported
						// only if the detector still sends onSingleTapUp after the long press.
						mOnItemLongClickListener.onItemLongClick(null, child, recView.getChildAdapterPosition(child), 0);
					}
				}
				unpressView();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			                        float distanceY) {
				unpressView();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if(mOnItemClickListener != null) {
					View child = recView.findChildViewUnder(e.getX(), e.getY());
					if(child != null) {
						mOnItemClickListener.onItemClick(null, child, recView.getChildAdapterPosition(child), 0);
					}
				}
				unpressView();
				// Returning true marks the tap as handled, so the detector reports the up event as
				// consumed to onInterceptTouchEvent.
				return true;
			}
		});

	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, final MotionEvent e) {
		recView = rv;
		// A cancel, for example when a parent takes over the gesture, would otherwise leave the
		// row checked.
		if(e.getAction() == MotionEvent.ACTION_CANCEL) {
			unpressView();
		}

		// The detector's result decides whether the RecyclerView intercepts this event.
		// onTouchEvent below does nothing with intercepted events.
		boolean res = mGestureDetector.onTouchEvent(e);
		return res;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	protected void pressView(View child) {
		if(child instanceof CheckedLinearLayoutCompat) {
			pressedView = (CheckedLinearLayoutCompat) child;
			pressedView.setChecked(true);
		}
	}

	protected void unpressView() {
		if(pressedView != null) {
			pressedView.setChecked(false);
			pressedView = null;
		}
	}
}
