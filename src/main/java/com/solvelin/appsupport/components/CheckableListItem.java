/*
 * Row view built in code that shows an optional icon, text and check mark, used inside dropdown
 * lists. Every setter stores its value and calls update(), which creates child views lazily on
 * first need, shows or hides them, and colors them from the enabled and checked state. A checked
 * row swaps to the opposite theme text color and forces the pressed state in draw so the
 * background highlight shows. Horizontal padding comes from the theme's spinnerItemStyle.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

/**
 * Mini-view used inside a dropdown list to show current selected item with multiple views.
 */
public class CheckableListItem extends CheckedLinearLayoutCompat {

    /* ------------------ Variables -------------------- */

    Context context;
    Drawable icon;
    CharSequence text;
    /**
     * Picks the inverse primary text color; a checked row flips this choice again in update().
     */
    boolean invertedTheme; // ! invert = useful for dropdowns from action bar (spinners)
    int textAppearance;

    private TextView mTextView;
    private ImageView mIconView;
    private CheckBox mCheckBox;

    /* ------------------ Constructor -------------------- */

    // used by layout inflation
    // note that must be public
    public CheckableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated rows start with null text, so no TextView exists until setText is called.
        init(context, attrs, null);
    }

    public CheckableListItem(Context context) {
        super(context, null);
        init(context, null, null);
    }

    public CheckableListItem(Context context, String text) {
        super(context, null);
        init(context, null, text);
    }

    /* ------------------ Methods -------------------- */

    private void init(Context context, AttributeSet attrs, String text) {
        this.context = context;

        this.text = text;

        // Resolves the theme's spinnerItemStyle, then reads that style's text appearance and
        // left/right padding. Only the horizontal padding is replaced; top and bottom keep their
        // current values.
        int textAppearanceRes = AH.getResIdFromThemeAttr(context, android.R.attr.spinnerItemStyle);
        textAppearance = AH.getResIdFromStyleAttr(context, textAppearanceRes, android.R.attr.textAppearance);
        int pl = AH.getPxFromStyleAttr(context, textAppearanceRes, android.R.attr.paddingLeft);
        int pr = AH.getPxFromStyleAttr(context, textAppearanceRes, android.R.attr.paddingRight);

        setPadding(pl, getPaddingTop(), pr, getPaddingBottom());
        setGravity(Gravity.CENTER_VERTICAL);

        // Runs once here so the constructor text, if any, is already shown.
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        // While checked, the pressed state is forced on every draw so the background selector
        // shows the highlight; setChecked(false) clears it.
        if (isChecked()) {
            setPressed(true); // draws selected area
        }
        super.draw(canvas);
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (!checked)
            setPressed(false); // clears the selected area forced on while checked
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        update();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        update();
    }

    public void setInvertedTheme(boolean invertedTheme) {
        this.invertedTheme = invertedTheme;
        update();
    }

    public void setText(CharSequence text) {
        this.text = text;
        update();
    }

    /**
     * XOR flips the flag when checked: with invertedTheme true and the row checked, invert becomes
     * false and textColorPrimary is used.
     */
    public void update() {
        // a checked item uses the opposite theme colors
        boolean invert = invertedTheme;
        if (isChecked())
            invert ^= true;

        if (isChecked()) {
            // Created once on first check and appended after the other children. It is
            // non-focusable and non-clickable so it doesn't take focus or clicks from the row
            // itself.
            if (mCheckBox == null) {
                mCheckBox = new CheckBox(getContext());
                mCheckBox.setFocusable(false);
                mCheckBox.setFocusableInTouchMode(false);
                mCheckBox.setClickable(false);
                this.addView(mCheckBox);
            }

            mCheckBox.setChecked(true);
            mCheckBox.setVisibility(VISIBLE);
        } else if (mCheckBox != null) {
            mCheckBox.setVisibility(GONE);
            mCheckBox.setChecked(false);
        }

        if (icon != null) {
            if (mIconView == null) {
                mIconView = new ImageView(getContext());
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                mIconView.setLayoutParams(lp);
                // Index 0 keeps the icon first even when the text or check box was added earlier.
                this.addView(mIconView, 0); // at the start
            }
            // The filter is set on the drawable itself: disabled turns it light gray through
            // SRC_IN, enabled removes any filter.
            if (isEnabled())
                icon.setColorFilter(null);
            else
                icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

            mIconView.setImageDrawable(icon);
            mIconView.setVisibility(VISIBLE);
        } else if (mIconView != null) {
            mIconView.setVisibility(GONE);
            mIconView.setImageDrawable(null);
        }

        if (text != null) {
            // Tries the activity inflater's factory first so the TextView matches what layout
            // inflation would create, and falls back to a plain TextView when there is no factory
            // or it returns null.
            if (mTextView == null) {
                // if used programatically
                if (getContext() instanceof Activity && ((Activity) getContext()).getLayoutInflater().getFactory() != null)
                    mTextView = (TextView) ((Activity) getContext()).getLayoutInflater().getFactory().onCreateView("TextView", getContext(), null);
                if (mTextView == null)
                    mTextView = new TextView(getContext());
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                this.addView(mTextView);
            }
            // The color is resolved from the theme on every update, so toggling checked or enabled
            // recolors the text.
            if (isEnabled())
                mTextView.setTextColor(AH.getColorFromThemeAttr(context, invert ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary));
            else
                mTextView.setTextColor(Color.LTGRAY);

            mTextView.setText(text.toString());
            mTextView.setVisibility(VISIBLE);
        } else if (mTextView != null) {
            mTextView.setVisibility(GONE);
            mTextView.setText(null);
        }

        // Gives the icon the row text as its accessibility description; when text is null the
        // description is cleared.
        if (mIconView != null)
            mIconView.setContentDescription(text);

        // special handling for text
        if (mTextView != null) {
            // Adds an 8-unit gap between icon and text, only when an icon is set.
            if (icon != null)
                mTextView.setPadding(DIM.px(context, 8), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());

            // Weight 1 lets the text take the space between the icon and the check box, which
            // pushes the check box to the end of the row.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            mTextView.setLayoutParams(lp);
        }
    }

}
