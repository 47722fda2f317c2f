/*
 * Shows a document's layers as thumbnail items and keeps one LayerThumbView per layer in a map, so
 * items are reused across rebuilds. Each event handler hands its view changes to the editor's
 * runOnUiThreadHandled. A list change empties the view and re-adds the items in reverse order.
 * Name, visibility and selection changes update cached items in place. Clicking an item selects
 * its layer in the editor's selected document and requests a render, while a long click toggles
 * the layer's visibility.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.view.View;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.helper.WH;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LayerListView extends ListView<ListItem>
{
    /**
     * One base filter program is shared by every thumbnail of every list.
     */
    private static FilterProgram baseFilterProgram = FilterProgram.createBase();
    /**
     * Shared by all instances. LayerThumbView reads its max width, so the pose must be set before
     * the first item is created.
     */
    public static ThumbsManager.Pose pose;

    /**
     * A cache of items keyed by layer; the trim step in _recreateLayers removes entries for layers
     * no longer in the list.
     */
    private WeakHashMap<Layer, LayerThumbView> itemsByLayer = new WeakHashMap<Layer, LayerThumbView>();

    public LayerListView(Context context)
    {
        super(context, null, false, true, true);
    }

    protected LayerThumbView _createThumbItem(final Layer layer, final Document document)
    {
        LayerThumbView newItem = new LayerThumbView(context, layer, document, pose, baseFilterProgram);
        if(layer.getName() != null)
            newItem.setText(layer.getName());
        newItem.setTag(this);
        // The initial selection matches the document's selected layer at the moment the item is
        // built.
        newItem.setSelected(layer == document.getSelectedLayer());
        newItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _selectLayer(layer);

            }
        });
        newItem.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                document.toggleLayerVisibility(layer);
                return false;
            }
        });

        return newItem;
    }

    protected void _recreateLayers(final List<Layer> layers, final Document document)
    {
        TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
        {
            @Override
            public void run()
            {
                // All items are removed and then re-added, so the shown order always follows the
                // given list.
                removeAllItems();

                if (layers != null && document != null)
                {
                    for(int i = 0; i < layers.size(); i++)
                    {
                        Layer layer = layers.get(i);
                        LayerThumbView newItem = itemsByLayer.get(layer);
                        if (newItem == null)
                        {
                            newItem = _createThumbItem(layer, document);
                            itemsByLayer.put(layer, newItem);
                        }
                        else
                            _updateThumbItem(layer, newItem);

                        // Inserting each item at index 0 reverses the order: for layers [A, B, C],
                        // the items end up as C, B, A.
                        addItem(newItem, 0);
                    }
                    // drop cached thumbs of removed layers once enough of them pile up
                    if(itemsByLayer.size() > layers.size() + 10)
                    {
                        // For example, with 3 layers and 14 cached entries the check 14 > 13
                        // passes, and every entry whose layer is not in the list is removed.
                        Iterator<Map.Entry<Layer, LayerThumbView>> iterator = itemsByLayer.entrySet().iterator();
                        while (iterator.hasNext())
                        {
                            Map.Entry<Layer, LayerThumbView> entry = iterator.next();
                            if(!layers.contains(entry.getKey()))
                                iterator.remove();
                        }
                    }
                }
            }
        });
    }

    protected void _selectLayer(Layer layer) 
    {
        // Acts on the editor's currently selected document, not on the document the item was built
        // with.
        Document document = TEApplication.getEditor().getSelectedDocument();
        if (document != null)
        {
            document.setSelectedLayer(layer);
            document.requestRender();
        }
    }

    protected void _updateThumbItem(Layer layer, LayerThumbView item)
    {
        // Only text layers get their label refreshed when an item is reused, and the tooltip is
        // updated to match.
        if (layer instanceof TextLayer && !item.getText().equals(layer.getName()))
        {
            item.setText(layer.getName());
            WH.applyToolTipListener(item, item.getText());
        }
    }

    public void onLayerNameChanged(final Layer layer)
    {
        final LayerThumbView item = itemsByLayer.get(layer);
        if (item != null)
        {
            TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
            {
                @Override
                public void run()
                {
                    item.setText(layer.getName());
                }
            });
        }
    }

    public void onLayerVisibleChanged(final Layer layer)
    {
        final LayerThumbView item = itemsByLayer.get(layer);
        if (item != null)
        {
            TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
            {
                @Override
                public void run()
                {
                    item.setVisible(layer.getVisible());
                }
            });
        }
    }

    public void onLayersListChanged(List<Layer> layers, Document document)
    {
        _recreateLayers(layers, document);
    }

    public void onLayersListEmpty()
    {
        // Null arguments skip the refill, so the list is left empty.
        _recreateLayers(null, null);
    }

    public void onSelectedLayerChanged(final Layer selectedLayer)
    {
        TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
        {
            @Override
            public void run()
            {
                // Loops over every cached item, including ones not currently shown, so a re-added
                // item already has the right selection.
                for (Map.Entry<Layer, LayerThumbView> entry : itemsByLayer.entrySet())
                    entry.getValue().setSelected(entry.getKey() == selectedLayer);
            }
        });
    }


}
