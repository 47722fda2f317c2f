/*
 * Builds a 48dp-high tab from an optional icon and optional bold, upper-cased text, on the
 * background named by the theme's actionBarTabStyle. init stores the context, text and padding,
 * sets background and gravity, applies side padding through setCustomPadding, fixes the height,
 * then calls update. setText and setIcon store their value and call update, which creates the icon
 * and text views lazily and afterwards only shows, hides or refills them. setCustomPadding can be
 * called again later to switch between caller-given and style padding.
 */
package com.zalvotec.components.holocompat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.widget.CapitalizingTextView;

import java.util.Locale;

public class TabButton extends LinearLayout{

    Context context;
    CharSequence text;
    Drawable icon;
    /**
     * Optional {left, right} padding in pixels; null means the style's padding is used.
     */
    int[] customPadding;
    
    private CapitalizingTextView mTextView;
    /**
     * Left padding the text view got from its style when it was created, restored whenever no icon
     * is shown.
     */
    private int mTextPaddingLeft;
    private ImageView mIconView;


    public TabButton(Context context) {
        super(context, null);
        init(context, null, null);
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public TabButton(Context context, String text) {
        super(context, null);
        init(context, text, null);
    }
    
    public TabButton(Context context, String text, int[] customPadding) {
    	super(context, null);
    	init(context, text, customPadding);
    }

    private void init(Context context, String text, int[] customPadding) {
        // context must be set first because setCustomPadding, called below, reads this field.
        this.context = context;
        this.text = text;
        this.customPadding = customPadding;
        
        /*	Get the style-resource	*/
        int style = Functions.getResIdFromThemeAttr(context, R.attr.actionBarTabStyle);

        /*	Get background	*/
        int background = Functions.getResIdFromStyleAttr(context, style, android.R.attr.background);

        /*  Create tab skeleton    */
        setBackgroundResource(background);
        setGravity(Gravity.CENTER);
        setCustomPadding(customPadding);

        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp==null) {
            lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // 48dp in pixels, e.g. density 1.5 gives 72.5, truncated to 72.
        lp.height = Functions.px(context, 48);
        setLayoutParams(lp);
        
        update();
    }

    public void setText(CharSequence text){
        this.text = text;
        update();
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
        update();
    }

    public CharSequence getText(){
        return text;
    }

    public Drawable getIcon(){
        return icon;
    }
    
    public void setCustomPadding(int[] customPadding){
    	// Stores the array and reapplies the left and right padding, falling back to the style's.
    	// customPadding is read as {left, right} in pixels and must hold at least two entries.
    	this.customPadding = customPadding;
    	int style = Functions.getResIdFromThemeAttr(context, R.attr.actionBarTabStyle);
    	int paddingLeft = customPadding!=null ? customPadding[0] : Functions.getPxFromStyleAttr(context, style, android.R.attr.paddingLeft);
    	int paddingRight = customPadding!=null ? customPadding[1] : Functions.getPxFromStyleAttr(context, style, android.R.attr.paddingRight);
    	setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void update(){
        if(icon != null){
            if (mIconView == null) {
                ImageView iv = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                iv.setLayoutParams(lp);

                // Index 0 keeps the icon ahead of the text view.
                addView(iv, 0);
                mIconView = iv;
            }
            mIconView.setImageDrawable(icon);
            mIconView.setVisibility(VISIBLE);
        } else if (mIconView != null) {
            // Hidden and kept rather than removed, so a later icon reuses the view.
            mIconView.setVisibility(GONE);
            mIconView.setImageDrawable(null);
        }

        if(text!=null){
            if (mTextView == null) {
                // The third argument makes the theme's actionBarTabTextStyle the default style, so
                // the padding recorded below and other defaults come from it before the overrides
                // that follow.
                CapitalizingTextView tv = new CapitalizingTextView(getContext(), null, R.attr.actionBarTabTextStyle);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                tv.setLayoutParams(lp);

                addView(tv);
                mTextView = tv;
                mTextPaddingLeft = tv.getPaddingLeft();

                tv.setTextColor(Functions.getColorFromThemeAttr(context, R.attr.textColor));
            }
            // Upper-casing with Locale.US gives the same letters whatever the device locale, e.g.
            // no dotless i under a Turkish locale.
            mTextView.setTextCompat(text.toString().toUpperCase(Locale.US));
            mTextView.setVisibility(VISIBLE);
            // With an icon the text sits 16dp to its right; without one the remembered style
            // padding returns.
            mTextView.setPadding(icon!=null ? Functions.px(context, 16) : mTextPaddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
        } else if (mTextView != null) {
            mTextView.setVisibility(GONE);
            mTextView.setText(null);
        }

        if (mIconView != null) {
            // The content description follows the text, null included.
            mIconView.setContentDescription(text);
        }
    }
}
