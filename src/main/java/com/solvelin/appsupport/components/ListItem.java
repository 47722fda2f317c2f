/*
 * Builds a row or tile of an optional icon and optional text entirely in code. Every setter stores
 * its value and calls update, which creates the icon and text views on first need and hides them
 * when their source is cleared. update also grays them while disabled and reapplies padding,
 * orientation and layout parameters for the current Style. Horizontal padding is read once in init
 * from a style resource and reused on each update, and selection is mirrored into the pressed
 * state so that selected items keep their pressed look.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.DO;

/**
 * Simple List item component with icon and text
 */
public class ListItem extends LinearLayout {

    public enum Style {
        Linear, Hover
    }

    protected Style style = Style.Linear;
    private TextView mTextView;
    private ImageView mIconView;
    Context context;

    Drawable icon;
    int iconResource;
    CharSequence text;

    /**
     * Holds the icon's own color filter while it is grayed, so that re-enabling can put it back;
     * iconGrayed marks that it was saved.
     */
    ColorFilter iconEnabledFilter;
    boolean iconGrayed;
    /**
     * Text colors captured when the text view is created, before any gray is applied, and restored
     * on enable.
     */
    ColorStateList textEnabledColors;

    int paddingLeft, paddingRight;

    public ListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public ListItem(Context context, String text) {
        super(context, null);
        init(context, null, text);
    }

    public ListItem(Context context) {
        super(context, null);
        init(context, null, null);
    }

    private void init(Context context, AttributeSet attrs, String text) {
        this.context = context;
        this.text = text;

        // Uses the style given in the XML attributes when there is one, otherwise the
        // listItemStyle theme attribute; its left and right padding are kept for the Linear style.
        int res = attrs != null && attrs.getStyleAttribute() > 0 ? attrs.getStyleAttribute() : AH.getResIdFromThemeAttr(context, R.attr.listItemStyle);
        paddingLeft = AH.getPxFromStyleAttr(context, res, android.R.attr.paddingLeft);
        paddingRight = AH.getPxFromStyleAttr(context, res, android.R.attr.paddingRight);

        setGravity(Gravity.CENTER);
        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

        update();
    }

    @Override
    public void draw(Canvas canvas) {
        // Re-asserts pressed before each draw while selected, since touch handling can clear the
        // pressed state on its own.
        if (isSelected())
            setPressed(true);
        super.draw(canvas);
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getText() {
        return text;
    }

    public TextView getTextView() {
        return mTextView;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
        update();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setPressed(selected);
    }

    public void setStyle(Style style) {
        this.style = style;
        update();
    }

    public void setText(CharSequence text) {
        this.text = text;
        update();
    }

    @Override
    public String toString() {
        return DO.d(this) + "{text=" + text + "}";
    }

    public void update() {
        // With neither a drawable nor a resource, the icon view is hidden and emptied rather than
        // removed, so it can be reused later.
        if (icon == null && iconResource == 0) {
            if (mIconView != null) {
                mIconView.setVisibility(View.GONE);
                mIconView.setImageDrawable(null);
            }
        } else {
            if (mIconView == null) {
                mIconView = new AppCompatImageView(getContext());
                mIconView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                ((LayoutParams) mIconView.getLayoutParams()).gravity = Gravity.CENTER;
                // Index 0 keeps the icon before the text even when the text view was created
                // first.
                addView(mIconView, 0);
            }

            // A drawable icon takes precedence over iconResource, and only a drawable is grayed
            // when disabled. Example: disabling saves filter F and applies light gray; disabling
            // again only reapplies the gray; enabling restores F and clears the flag.
            if (icon != null) {
                if (isEnabled()) {
                    if (iconGrayed) {
                        icon.setColorFilter(iconEnabledFilter);
                        iconGrayed = false;
                    }
                } else {
                    if (!iconGrayed) {
                        iconEnabledFilter = icon.getColorFilter();
                        iconGrayed = true;
                    }
                    icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                }

                mIconView.setImageDrawable(icon);
            } else {
                mIconView.setImageResource(iconResource);
            }

            mIconView.setVisibility(View.VISIBLE);
        }

        if (text != null) {
            if (mTextView == null) {
                mTextView = new TextView(getContext(), null, R.attr.listItemStyle);
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                addView(mTextView);
                textEnabledColors = mTextView.getTextColors();
            }

            if (!isEnabled())
                mTextView.setTextColor(Color.LTGRAY);
            else
                mTextView.setTextColor(textEnabledColors);

            mTextView.setText(text.toString());
            mTextView.setVisibility(View.VISIBLE);
        } else {
            if (mTextView != null) {
                mTextView.setVisibility(View.GONE);
                mTextView.setText(null);
            }
        }

        // The text doubles as the icon's content description, so a null text clears it.
        if (mIconView != null)
            mIconView.setContentDescription(text);

        setGravity(Gravity.CENTER);
        // Hover makes the item full width and vertical with only small vertical padding, while
        // Linear restores the style padding and lays out horizontally at full parent height.
        if (style == Style.Hover) {
            setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            int paddingV = DIM.px(context, 1);
            setPadding(0, paddingV, 0, paddingV);

            setOrientation(VERTICAL);
        } else {
            setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
            setOrientation(HORIZONTAL);

            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        }

        if (mTextView != null) {
            // In the Linear style with a drawable icon, the text gets the style's left padding as
            // the gap after the icon; an icon set through iconResource gets no gap.
            if (style != Style.Hover && icon != null && mTextView != null)
                mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());

            if (style == Style.Hover) {
                mTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                int p = DIM.px(context, 2);
                mTextView.setPadding(p, 0, 0, 0);
            } else
                mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

}
