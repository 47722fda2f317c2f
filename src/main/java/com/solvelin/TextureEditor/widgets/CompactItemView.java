/*
 * A vertical, centred item that adds an icon view and a caption view only once an icon or text is
 * set. Every setter stores its value and calls update. update creates any missing child, shows or
 * hides it, and turns both light grey while disabled. It remembers the icon's original colour
 * filter and the caption's original colours so it can restore them when the item is enabled again.
 * Selection is shown as the pressed state, both in setSelected and on every draw. Horizontal
 * padding comes from the theme's list item style.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.DO;

public class CompactItemView extends LinearLayout
{
    Context context;
    CharSequence text;
    Drawable icon;
    int iconResource;
    int paddingCenter;
    int paddingLeft;
    int paddingRight;

    /**
     * The colour filter the icon had before it was greyed out; it is put back when the item is
     * enabled again.
     */
    ColorFilter iconEnabledFilter;
    /**
     * The drawable that currently carries the grey filter, or null. It stops a second update while
     * disabled from saving the grey filter as the original.
     */
    private Drawable tintedIcon;
    /**
     * The caption's default colours, captured once when the caption view is created.
     */
    private ColorStateList textEnabledColors;

    /**
     * Use set* methods to assign icon/text
     */
    public CompactItemView(Context context)
    {
        super(context, null);
        init(context, null, null);
    }

    public CompactItemView(Context context, String text)
    {
        super(context, null);
        init(context, null, text);
    }

    public CompactItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, null);
    }

    private void init(Context context, AttributeSet attrs, String text)
    {
        this.context = context;
        this.text = text;

        // Uses the style attribute from the XML tag if one is set, and otherwise the theme's
        // listItemStyle. That style's resource supplies the left and right padding.
        int listItemStyle = attrs != null && attrs.getStyleAttribute() > 0 ? attrs.getStyleAttribute() : R.attr.listItemStyle;
        int resId = AH.getResIdFromThemeAttr(context, listItemStyle);

        paddingLeft = AH.getPxFromStyleAttr(context, resId, android.R.attr.paddingLeft);
        paddingRight = AH.getPxFromStyleAttr(context, resId, android.R.attr.paddingRight);

        // The default gap between icon and caption is 12dp, applied as the caption's top padding.
        paddingCenter = DIM.px(12f);

        setGravity(Gravity.CENTER);
        // Only the left and right padding are replaced; the existing top and bottom padding are
        // kept.
        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

        update();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Sets pressed again on every draw, so a selected item keeps its pressed look even after
        // something else clears the pressed state.
        if (isSelected())
        {
            setPressed(true);
        }
        super.draw(canvas);
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public CharSequence getText()
    {
        return text;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        update();
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;

        update();
    }

    public void setIconResource(int iconResource)
    {
        this.iconResource = iconResource;

        update();
    }

    public void setPaddingCenter(int paddingCenter)
    {
        this.paddingCenter = paddingCenter;
        update();
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        setPressed(selected);
    }

    public void setText(CharSequence text)
    {
        this.text = text;

        update();
    }

    @Override
    public String toString()
    {
        return DO.d(this) + "{text=" + text + "}";
    }

    public void update()
    {
        // When both a drawable and a resource id are set, the drawable wins.
        if (icon != null || iconResource != 0)
        {
            if (mIconView == null)
            {
                ImageView v = new AppCompatImageView(getContext());
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                v.setLayoutParams(params);
                // Inserting at index 0 keeps the icon above the caption even when the caption was
                // created first.
                addView(v, 0);
                mIconView = v;
            }
            if (icon != null)
            {
                if (isEnabled())
                {
                    // On re-enable, the saved filter is restored only if this same drawable was
                    // the one tinted; a newly set icon is left as it is.
                    if (tintedIcon == icon)
                    {
                        icon.setColorFilter(iconEnabledFilter);
                        tintedIcon = null;
                    }
                }
                else
                {
                    // The original filter is saved once per drawable. On later updates while
                    // disabled, tintedIcon already equals icon, so the grey filter never
                    // overwrites the saved one.
                    if (tintedIcon != icon)
                    {
                        iconEnabledFilter = icon.getColorFilter();
                        tintedIcon = icon;
                    }
                    // SRC_IN paints every opaque pixel light grey while keeping the icon's alpha
                    // shape.
                    icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                }
                mIconView.setImageDrawable(icon);
            }
            else
                mIconView.setImageResource(iconResource);
            mIconView.setVisibility(VISIBLE);
        }
        else if (mIconView != null)
        {
            // The icon view is hidden and cleared rather than removed, so it is reused when an
            // icon is set again.
            mIconView.setVisibility(GONE);
            mIconView.setImageDrawable(null);
        }
        if (text != null)
        {
            if (mTextView == null)
            {
                mTextView = new TextView(getContext(), null, R.attr.textAppearanceCaption);
                addView(mTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textEnabledColors = mTextView.getTextColors();
            }
            if (!isEnabled())
                mTextView.setTextColor(Color.LTGRAY);
            else
                mTextView.setTextColor(textEnabledColors);
            mTextView.setText(text.toString());

            mTextView.setPadding(0, paddingCenter, 0, 0);

            mTextView.setVisibility(VISIBLE);
        }
        else if (mTextView != null)
        {
            mTextView.setVisibility(GONE);
            mTextView.setText(null);
        }

        // The icon's content description follows the text, and becomes null when there is no text.
        if (mIconView != null)
            mIconView.setContentDescription(text);

        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
    }

    private TextView mTextView;
    private ImageView mIconView;
}
