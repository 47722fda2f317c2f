/*
 * A layer list item inflated from a layout: a checkable card holding a thumbnail, a label, and an
 * overlay shown while the layer is hidden. Clicks and long clicks on the card are passed on to
 * this view's own listeners, so callers attach their listeners to the LayerThumbView itself. The
 * thumbnail starts as a placeholder and is registered with ThumbsManager, together with a source
 * generator for the layer, the pose and the filter. Selection drives the card's checked state and
 * the label's right padding.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.google.android.material.card.MaterialCardView;
import com.zalvotec.debug.DIM;

public class LayerThumbView extends LinearLayout
{
    int labelPaddingLR;
    int labelPaddingRightChecked;
    int labelPaddingBottom;
    MaterialCardView materialCardView;
    LinearLayout linearLayout;
    private final ImageView visibleOverlay;
    private final TextView textView;

    public LayerThumbView(Context context, Layer layer, Document document, ThumbsManager.Pose pose, Filter filter)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_layer, this);

        materialCardView = (MaterialCardView) findViewById(R.id.materialCardView);
        // Passing the card's clicks to performClick lets listeners set on this view, such as those
        // in LayerListView, receive them.
        materialCardView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performClick();
            }
        });
        materialCardView.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                performLongClick();
                // The long click is reported as consumed whatever this view's listener returns.
                return true;
            }
        });
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        ImageView thumbView = (ImageView) findViewById(R.id.thumbView);
        thumbView.setImageResource(R.drawable.baseline_more_horiz_24);
        ThumbsManager.LayerSourceGenerator layerSourceGenerator = new ThumbsManager.LayerSourceGenerator(layer, document);
        // The target pairs the thumb image with its layer source, pose and filter; the placeholder
        // set above shows until ThumbsManager fills it.
        ThumbsManager.add(new ThumbsManager.Target(thumbView, layerSourceGenerator, pose, filter));

        visibleOverlay = (ImageView) findViewById(R.id.visibleOverlay);
        // The overlay starts out matching the layer's current visibility.
        setVisible(layer.getVisible());

        this.textView = (TextView) findViewById(R.id.textView);
        // The pose's max width caps the label's width.
        textView.setMaxWidth(pose.getMaxWidth());

        labelPaddingLR = DIM.px( 8f);
        labelPaddingRightChecked = DIM.px(24f);
        labelPaddingBottom = DIM.px( 2f);

        // This must come after the padding fields are set, because updateSelection reads them;
        // called earlier, it would apply zero padding.
        updateSelection();
    }

    public CharSequence getText()
    {
        return textView.getText();
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        updateSelection();
    }

    public void setText(String text)
    {
        this.textView.setText(text);
    }

    public void setVisible(boolean visible)
    {
        // The logic is inverted on purpose: the overlay is visible only while the layer is hidden.
        visibleOverlay.setVisibility(visible ? GONE : VISIBLE);
    }

    void updateSelection()
    {
        materialCardView.setChecked(isSelected());
        // The right padding grows from 8dp to 24dp while the item is selected.
        textView.setPadding(labelPaddingLR, 0, isSelected() ? labelPaddingRightChecked : labelPaddingLR, 0);
    }
}
