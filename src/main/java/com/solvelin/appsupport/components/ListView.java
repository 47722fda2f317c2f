/*
 * Holds a scrollable strip of views: init puts either a vertical ScrollView or a
 * HorizontalScrollView into this layout with a LinearLayout ll inside it, and every item is added
 * to ll. Item margins set by setMargins are applied as items are added. selectItem marks one child
 * selected and scrolls so that it sits in the middle, and onInterceptTouchEvent takes over drags
 * that the inner scroller cannot follow. scrollTo and scrollBy go to the inner scroller rather
 * than to this layout.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

/**
 * - supports HorizontalScrollView and ScrollView<br>
 * - supports maintaining choices (selected items)
 *
 * @param <T> type of items to be added
 */
public class ListView<T extends View> extends RelativeLayout {

	protected Context context;

	protected LinearLayout ll;
	private HorizontalScrollView scrollViewH;
	private ScrollView scrollViewV;

	protected int itemMarginBefore, itemMarginAfter;

	float lastEventX, lastEventY;
	boolean isVerticalScroll;
	/**
	 * Minimum finger movement along the scroll axis before a move counts as a drag; set in init.
	 */
	float maxClickMovePx = 0;

	public int getItemsCount() {
		return ll != null ? ll.getChildCount() : 0;
	}

	public void removeAllItems() {
		ll.removeAllViews();
	}

	/**
	 * Unchecked cast, so callers must only add views of type T. An index outside the children
	 * gives null.
	 */
	public T getItemAt(int id) {
		return (T) ll.getChildAt(id);
	}

	public int indexOfItem(View c) {
		int id = ll.indexOfChild(c);
		if (id > -1)
			return id;
		else
			return -1;
	}

	protected void init(Context context, AttributeSet attrs, boolean isGroup, boolean isVerticalScroll, boolean fillViewport) {
		maxClickMovePx = DIM.px(context, 2);

		this.context = context;
		this.isVerticalScroll = isVerticalScroll;

		// Exactly one of scrollViewV and scrollViewH is created and the other stays null; later
		// methods branch on which one exists.
		if (isVerticalScroll) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			scrollViewV = new ScrollView(context);
			scrollViewV.setVerticalScrollBarEnabled(true);

			scrollViewV.setVerticalFadingEdgeEnabled(false);
			addView(scrollViewV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

			if (fillViewport) {
				scrollViewV.setFillViewport(true);
			}
		} else {
			setGravity(Gravity.CENTER_VERTICAL);
			scrollViewH = new HorizontalScrollView(context);
			scrollViewH.setHorizontalScrollBarEnabled(false);

			scrollViewH.setHorizontalFadingEdgeEnabled(false);
			addView(scrollViewH, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			if (fillViewport) {
				scrollViewH.setFillViewport(true);
			}
		}

		ll = new LinearLayout(context);
		ll.setBaselineAligned(false);

		if (isVerticalScroll) {
			ll.setOrientation(LinearLayout.VERTICAL);
			scrollViewV.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ll.setGravity(fillViewport ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
		} else {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			scrollViewH.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Horizontal items align to the bottom, and are also centered horizontally when
			// fillViewport stretches ll.
			ll.setGravity(fillViewport ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM);
		}
	}

	public ListView(Context context, AttributeSet attrs, boolean isGroup, boolean isScrollVertical, boolean fillViewport) {
		super(context, attrs);
		init(context, attrs, isGroup, isScrollVertical, fillViewport);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, true, false, false);
	}

	public ListView(Context context) {
		this(context, null);
	}

	public void setMargins(int margin) {
		setMargins(margin, margin);
	}

	/**
	 * Sets ll's padding at both ends of the scroll axis and stores the values for items added
	 * later; items already added keep their old margins.
	 */
	public void setMargins(int before, int after) {
		itemMarginBefore = before;
		itemMarginAfter = after;

		if (isVerticalScroll)
			ll.setPadding(0, before, 0, after);
		else
			ll.setPadding(before, 0, after, 0);
	}

	public void setSpacing(int spacing) {
		// Halves the spacing for each side: with 10, each item gets 5 on the left and 5 on the
		// right, so horizontal neighbours end up 10 apart.
		setMargins(spacing / 2);
	}

	public void addItem(View i) {
		this.addItem(i, getItemsCount());
	}

	public void addItem(View i, int atPos) {
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = DIM.px(2);
		ll.addView(i, atPos, lp);

		// Margins are set on the params the child now holds, since LinearLayout replaces params
		// that are not its own type with its own copy on add.
		MarginLayoutParams mlp = (MarginLayoutParams) i.getLayoutParams();
		mlp.leftMargin = itemMarginBefore;
		mlp.rightMargin = itemMarginAfter;
	}

	public void selectItem(View item) {
		int i = ll.indexOfChild(item);
		selectItem(i);
	}

	public void selectItem(int position) {
		selectItem(position, true);
	}

	/**
	 * Positions at or past the count change nothing. A negative position, such as -1 from
	 * selectItem(View) for a view not in the list, deselects every item.
	 */
	public void selectItem(int position, boolean smoothScroll) {
		if (position >= getItemsCount())
			return;

		View selectedView = null;
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);

			if (i == position)
				selectedView = v;

			v.setSelected(v == selectedView);
		}

		if (smoothScroll && selectedView != null) {
			if (scrollViewV != null) {
				int h = selectedView.getMeasuredHeight();
				// Centers the item: top 300 and height 100 in a 400-high list give y = 300 - 200 +
				// 50 = 150, which puts the item's middle at the list's middle.
				int y = selectedView.getTop() - getHeight() / 2 + h / 2;

				scrollViewV.smoothScrollTo(scrollViewV.getScrollX(), y);
			} else {
				int w = selectedView.getMeasuredWidth();
				int x = selectedView.getLeft() - getWidth() / 2 + w / 2;

				scrollViewH.smoothScrollTo(x, getScrollX());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollViewH != null) {
			float ex = ev.getRawX();
			float dx = ex - lastEventX;

			// dx < 0 means the finger moves left, so the check asks whether the content can still
			// scroll right. Example: at the right end, with a threshold of 2 pixels, a 3-pixel
			// leftward move is intercepted and the scroller gets a cancel. lastEventX advances
			// only on events that are not intercepted.
			if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(dx) >= maxClickMovePx && !scrollViewH.canScrollHorizontally(dx < 0 ? 1 : -1))
				return true;
			else
				lastEventX = ex;
		} else if (scrollViewV != null) {
			float ey = ev.getRawY();
			float dy = ey - lastEventY;

			if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(dy) >= maxClickMovePx && !scrollViewV.canScrollVertically(dy < 0 ? 1 : -1))
				return true;
			else
				lastEventY = ey;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollViewH != null) {
			AH.setWH(scrollViewH, -1f, -2f);
			scrollViewH.scrollTo(x, y);
		} else if (scrollViewV != null)
			scrollViewV.scrollTo(x, y);
	}

	@Override
	public void scrollBy(int x, int y) {
		if (scrollViewH != null)
			scrollViewH.scrollBy(x, y);
		else if (scrollViewV != null)
			scrollViewV.scrollBy(x, y);
	}

	/**
	 * listener to notify when view changes size
	 */
	public interface OnSizeChangeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

}
