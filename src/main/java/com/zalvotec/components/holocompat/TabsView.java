/*
 * Lays out a horizontally scrolling strip of tabs, each followed by a divider view, plus an
 * optional 1dp line along the bottom. init places a HorizontalScrollView holding one horizontal
 * LinearLayout whose children run tab, separator, tab, separator, so tab n sits at child 2n and
 * its separator at 2n+1. addTab, removeTab, getTabAt, indexOfTab and getTabCount convert between
 * tab and child positions by that rule, and selectTab marks one tab selected and can scroll it to
 * the centre.
 */
package com.zalvotec.components.holocompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvotec.debug.D;

public class TabsView extends RelativeLayout{

    protected Context context;
    protected HorizontalScrollView hsv;
    protected LinearLayout ll, bl;
    /**
     * Values in dp until init multiplies them by density; being ints they truncate, e.g. at
     * density 1.5, 12 becomes 18 and 1 stays 1.
     */
    protected int mDividerMarginTop = 12;
    protected int mDividerMarginBottom = 12;
    protected int mDividerWidth = 1;
    protected boolean smallSeparator = true;

    public TabsView(Context context) {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, false, true);
    }
    
    public TabsView(Context context, AttributeSet attrs, boolean noBackground, boolean smallSeparator){
        super(context, attrs);
        init(context, attrs, noBackground, smallSeparator);
    }

    protected void init(Context context, AttributeSet attrs, boolean noBackground, boolean smallSeparator){
        this.context = context;
        this.smallSeparator = smallSeparator;
        mDividerMarginTop *= getResources().getDisplayMetrics().density;
        mDividerMarginBottom *= getResources().getDisplayMetrics().density;
        mDividerWidth *= getResources().getDisplayMetrics().density;
        
        hsv = new HorizontalScrollView(context);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setHorizontalFadingEdgeEnabled(false);
        addView(hsv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBaselineAligned(false);
        
        hsv.addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        /*	Add bottom divider line	*/
        if(!noBackground){
            bl = new LinearLayout(context);
            int style = Functions.getResIdFromThemeAttr(context, R.attr.dividerVertical);
            bl.setBackgroundResource(style);
            
            // A 1dp-high line pinned to the bottom edge, drawn with the theme's dividerVertical
            // drawable.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Functions.px(context, 1));
            lp.addRule(ALIGN_PARENT_BOTTOM);
            addView(bl, lp);
        }
    }
    
    @Override
    public void setBackgroundDrawable(Drawable background){
        super.setBackgroundDrawable(background);
        
        /*	Remove bottom divider line	*/
        if(background == null){
            // A null background also drops the bottom line; setting a background again later does
            // not bring it back.
            removeView(bl);
            bl = null;
        }
    }
    
    /*	Set whether separators between tabs should be short (true) or long (false)	*/
    public void setSmallSeparator(boolean smallSeparator){
        this.smallSeparator = smallSeparator;
    }
    
    public void onPageSelected(int position){
    	selectTab(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
    }

    /*	Private methods	*/

    public View getSeparator(){
        View v = new View(context);
        if(smallSeparator){
            // Short separators get a fixed width plus top and bottom margins so they do not span
            // the full height; long ones keep the defaults the row assigns when added.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mDividerWidth, LayoutParams.FILL_PARENT);
            params.setMargins(0, mDividerMarginTop, 0, mDividerMarginBottom);
            v.setLayoutParams(params);
        }
        
        int dividerVertical = Functions.getResIdFromThemeAttr(context, R.attr.dividerVertical);
        v.setBackgroundResource(dividerVertical);
        
        return v;
    }

    /*	Public methods	*/
    
    public void selectTab(View v){
    	selectTab(getTabIndex(ll.indexOfChild(v)));
    }
    
    public void selectTab(int position){
        selectTab(position, true);
    }
    
    public void selectTab(int position, boolean smoothScroll){
        // Positions at or past the tab count are ignored.
        if(position < getTabCount()){
            /*	Select the tab in view	*/
            int pos = 0;
            int childCount = ll.getChildCount();
            // Stepping by 2 visits tabs only, skipping separators; pos counts tabs.
            for (int i = 0; i < childCount; i += 2) {
                View tab = ll.getChildAt(i);
                tab.setSelected(pos == position);
                pos++;
            }
            
            if(smoothScroll){
                /*	Scroll to center the tab in the view	*/
                View selectedTab = ll.getChildAt(position*2);
                int w = selectedTab.getMeasuredWidth();
                int l = selectedTab.getLeft();
                
                // Scroll offset that centres the tab: l=300, w=100, width 400 gives
                // 300-200+50=150, placing the tab's centre at 200, mid-view.
                int x = (l - getWidth() / 2) + w / 2;
                
                hsv.smoothScrollTo(x, getScrollY());
            }
        }
    }
    
    public void addTab(View v){
        addTab(v, getTabCount());
    }
    
    public void addTab(View v, int index){
        int count = getTabCount();
        int sepIndex = index * 2;
        // Appending puts the separator one slot earlier: with [t0,s0], adding at 1 gives sepIndex
        // 1, so [t0,sN,s0], then the tab at 2 gives [t0,sN,t1,s0], keeping each tab followed by a
        // separator.
        if(index > 0 && index >= count) sepIndex--;
        
        ll.addView(getSeparator(), sepIndex);
        ll.addView(v, index * 2);
    }
    
    public void removeAllTabs(){
    	D.i("");
    	ll.removeAllViews();
    }
    
    public void removeTab(View v){
    	int index = indexOfTab(v);
    	if(index > -1){
    		/*	Remove the tab and the separator after it	*/
    		ll.removeViewAt(index * 2);
    		// After the first removal the tab's separator has shifted into the same slot, so the
    		// same index removes it.
    		ll.removeViewAt(index * 2);
    	}
    }
    
    private int getTabIndex(int childIndex){
    	// Rounds up: child 4 gives tab 2, the separator at child 3 also gives 2, and a child count
    	// of 2n gives n tabs.
    	return (int)Math.ceil((double)childIndex / 2d);
    }
    
    public int getTabCount(){
        return ll != null ? getTabIndex(ll.getChildCount()) : 0;
    }

    public View getTabAt(int index){
        return ll.getChildAt(index * 2);
    }
    
    public int indexOfTab(View v){
    	int index = ll.indexOfChild(v);
    	// -1 when the view is not a direct child of the row.
    	return index > -1 ? getTabIndex(index) : -1;
    }

}
