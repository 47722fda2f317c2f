/*
 * A checkable card with an icon above a single-line label, and its checked icon at the bottom-end
 * corner. updateSelection copies the selected state into the checked state and widens the label's
 * right padding from 4dp to 24dp while checked. setText also attaches a tooltip with the same
 * text. Static helpers read the thumb and label heights from dimension resources.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.TextureEditor.R;
import com.solvelin.appsupport.helper.WH;
import com.google.android.material.card.MaterialCardView;
import com.zalvotec.debug.DIM;

public class ThumbMaterialCardView extends MaterialCardView
{
    /**
     * 4dp in pixels, set before the constructor body runs and used as the label's side padding.
     */
    int pad = DIM.px(getContext(), 4f);

    LinearLayout container;

    public ImageView imageView;
    public TextView textView;

    public ThumbMaterialCardView(Context context)
    {
        this(context, null, R.attr.materialCardViewElevatedStyle);
    }

    public ThumbMaterialCardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setCheckable(true);
        setClickable(true);
        setFocusable(true);
        setCheckedIconMargin(0);
        setCheckedIconGravity(Gravity.BOTTOM | Gravity.END);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        imageView = new FastImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.baseline_more_horiz_24);
        container.addView(imageView);

        textView = new TextView(context, null, R.attr.textAppearanceTiny);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setFreezesText(true);
        textView.setGravity(Gravity.CENTER);
        // The label fills the card's width, and its height is the same dimension that
        // getLabelHeight returns, so getHeight matches thumb plus label.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getLabelHeight(getContext()));
        container.addView(textView, params);

        updateSelection();
    }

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
    @Deprecated
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        updateSelection();
    }

    public void setText(CharSequence text)
    {
        textView.setText(text);
        // The tooltip is attached to the whole card, not just the label.
        WH.applyToolTipListener(this, text);
    }

    public void updateSelection()
    {
        super.setChecked(isSelected());
        // isChecked reads the state just set above, so a checked card gets 24dp of right padding
        // and an unchecked one gets pad.
        textView.setPadding(pad, 0, isChecked() ? DIM.px(24f) : pad, 0);
    }

}
