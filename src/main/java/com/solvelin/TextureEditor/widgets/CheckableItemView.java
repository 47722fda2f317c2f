/*
 * A card with an icon above a caption, whose checked state follows the view's selected state. The
 * constructor and setSelected both call updateSelection, which copies isSelected into the card's
 * checked state. The card returns itself as its context-menu info, so a context-menu handler
 * receives the card and can read its text. Static helpers read the shortcut thumb and label
 * heights from dimension resources, and getHeight adds them.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.TextureEditor.R;
import com.google.android.material.card.MaterialCardView;
import com.zalvotec.debug.DIM;

public class CheckableItemView extends MaterialCardView
implements ContextMenu.ContextMenuInfo
{
    LinearLayout container;
    public ImageView imageView;
    public TextView textView;

    public CheckableItemView(Context context)
    {
        // Uses the elevated card style attribute as the default style.
        this(context, null, R.attr.materialCardViewElevatedStyle);
    }
    public CheckableItemView(Context context, String text)
    {
        this(context);
        setText(text);
    }

    public CheckableItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The card must be checkable for the setChecked call in updateSelection to show the
        // checked icon; a zero margin places that icon flush with the card edge.
        setCheckable(true);
        setClickable(true);
        setFocusable(true);
        setCheckedIconMargin(0);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // Padding is 8dp on the left, right and top and 2dp at the bottom, converted to pixels.
        int padLR = DIM.px(8f), padTop = padLR, padBottom = DIM.px(2f);
        container.setPadding(padLR, padTop, padLR, padBottom);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(container);

        imageView = new FastImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // A placeholder stays until setIcon or setIconResource supplies an image.
        imageView.setImageResource(R.drawable.baseline_more_horiz_24);
        container.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        textView = new TextView(context, null, R.attr.textAppearanceCaption);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setFreezesText(true);
        textView.setPadding(0, DIM.px(4f), 0, 0);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The caption is fixed at 36dp high; longer text is cut off with an ellipsis at the end.
        container.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, DIM.px(36f));

        // Syncs the checked state with the initial selected state, which is false for a new view.
        updateSelection();
    }

    /**
     * Adds two resource heights. For example, a 64px thumb and a 20px label give 84.
     */
    public static int getHeight(Context context)
    {
        return getThumbHeight(context) + getLabelHeight(context);
    }
    public static int getLabelHeight(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.shortcut_label_size);
    }
    public static int getThumbHeight(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.shortcut_thumb_size);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        // Returning the card itself lets a context-menu callback cast the menu info back to this
        // view.
        return this;
    }

    public CharSequence getText()
    {
        return textView.getText();
    }

    public void setIcon(Drawable drawable)
    {
        imageView.setImageDrawable(drawable);
    }
    public void setIconResource(int resId)
    {
        imageView.setImageResource(resId);
    }
    @Override
    @Deprecated
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        updateSelection();
    }
    public void setText(CharSequence text)
    {
        textView.setText(text);
    }
    /**
     * The checked state is derived only from isSelected, so setSelected is the way to change it.
     */
    public void updateSelection()
    {
        super.setChecked(isSelected());
    }

}
