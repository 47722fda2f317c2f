/*
 * Shows the top toolbar menu for a selected layer and routes each item to a command or a follow-up
 * tool. onCreate builds the toolbar, hides items that don't apply, and installs one click listener
 * that runs inside the editor's handled runner. The listener re-reads the document's current
 * selection, then executes a command (delete, reorder, merge, duplicate), starts an extra tool on
 * the toolchain, or changes editor state such as the copy reference. Pending drags from
 * LayerDragTool are applied before toolchain changes, before most commands and on conclusion. A
 * selection change makes the tool close itself and start a new one for the new layer, and most
 * actions also send an analytics event through TEA.
 */
package com.solvelin.TextureEditor.tools;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.DeleteCommand;
import com.solvelin.TextureEditor.commands.DuplicateCommand;
import com.solvelin.TextureEditor.commands.MergeDownCommand;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.commands.ReorderCommand;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.NoiseFilter;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.abstracts.LayerDragTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.TEA;

import java.lang.ref.WeakReference;

public class LayerTool extends LayerDragTool
{
    private static final long serialVersionUID = -4352900518007143003L;
    /**
     * The layer this tool was built for. The click handler mostly acts on the document's selected
     * layer instead, and onBeforeCommandExecution closes the tool once this layer is no longer in
     * the document.
     */
    protected Layer layer;

//	************************************************ CONSTRUCTOR ********************************************************

    LayerTool(Layer layer)
    {
        super(getNewInfo());

        this.layer = layer;
    }


//	************************************************ INHERITED **********************************************************


    @Override
    public boolean isModal()
    {
        return false;
    }

    public static final Tool.Info<Layer> getNewInfo()
    {
        // The Info has no label resource (0), empty strings for both names and the layers icon.
        // createTool rejects a null layer because onCreate reads the layer's name.
        return new Tool.Info<Layer>(0, R.drawable.baseline_layers_24, "", "") {
            private static final long serialVersionUID = -7321397358962976716L;

            @Override
            public LayerTool createTool(Layer layer)
            {
                if(layer == null)
                    throw new IllegalArgumentException();
                return new LayerTool(layer);
            }
        };
    }

    @Override
    public void onCreate(CreateReason reason)
    {
        TEEditorActivity editor = TEApplication.getEditor();
        // A layer without a name gets an empty title rather than null.
        String title = layer.getName() != null ? layer.getName() : "";
        // Builds the toolbar from the layer menu resource; the third argument is true only when
        // the tool is created with reason ADD.
        _createTopToolbar(title, R.menu.layer, reason == CreateReason.ADD);

        Menu menu = topToolbar.getMenu();
        MenuItem mi = menu.findItem(R.id.actionEdit);

        Document document = getDocument();
        // The edit item takes its icon from the selected layer's edit tool when that layer is an
        // EditableLayer, and is hidden otherwise. The click handler below still opens tools only
        // for shape and text layers.
        Layer selectedLayer = document.getSelectedLayer();
        if(selectedLayer instanceof EditableLayer)
            mi.setIcon(((EditableLayer) selectedLayer).getEditToolInfo().getIconRes());
        else
            mi.setVisible(false);


        // The debug items are hidden every time; findItem returns null when the menu lacks an
        // item, hence the check.
        for (int id: new int[]{R.id.actionDebug1, R.id.actionDebug2, R.id.actionDebug3})
        {
            mi = menu.findItem(id);
            if (mi != null) // might not be compiled
                mi.setVisible(false);
        }


        topToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(final MenuItem i)
            {
                // Each click runs through runHandled and re-reads the editor, document and
                // selection, because the selection may have changed since onCreate.
                TEApplication.getEditor().runHandled(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TEEditorActivity editor = TEApplication.getEditor();
                        Document document = getDocument();
                        Layer selectedLayer = document.getSelectedLayer();
                        if (i.getItemId() == R.id.actionEdit)
                        {
                            // Only shape and text layers get an edit tool here; any other
                            // selection just triggers a render.
                            if (selectedLayer instanceof ShapeLayer)
                            {
                                getToolchain().startExtra(new ShapeTool((ShapeLayer) selectedLayer));
                                TEA.sendLayerMenuEvent("Shape_tool");
                            }
                            else if (selectedLayer instanceof TextLayer)
                            {
                                getToolchain().startExtra(new TextTool((TextLayer) selectedLayer));
                                TEA.sendLayerMenuEvent("Text_tool");
                            }
                            requestRender();
                        }
                        else if (i.getItemId() == R.id.actionDelete)
                        {
                            delete();
                            TEA.sendLayerMenuEvent("Delete");
                        }
                        else if (i.getItemId() == R.id.actionBringToFront)
                        {
                            // The reorder commands receive only a direction; no layer is passed
                            // from here.
                            executeUsync(new ReorderCommand(ReorderCommand.Reorder.BRING_TO_FRONT));
                            TEA.sendLayerMenuEvent("Bring_to_front");
                        }
                        else if (i.getItemId() == R.id.actionBringForward)
                        {
                            executeUsync(new ReorderCommand(ReorderCommand.Reorder.BRING_FORWARD));
                            TEA.sendLayerMenuEvent("Bring_forward");
                        }
                        else if (i.getItemId() == R.id.actionSendBackward)
                        {
                            executeUsync(new ReorderCommand(ReorderCommand.Reorder.SEND_BACKWARD));
                            TEA.sendLayerMenuEvent("Send_backward");
                        }
                        else if (i.getItemId() == R.id.actionSendToBack)
                        {
                            executeUsync(new ReorderCommand(ReorderCommand.Reorder.SEND_TO_BACK));
                            TEA.sendLayerMenuEvent("Send_to_back");
                        }
                        else if (i.getItemId() == R.id.actionMergeLayers)
                        {
                            mergeDown();
                            TEA.sendLayerMenuEvent("Merge_down");
                        }
                        else if (i.getItemId() == R.id.actionDuplicate)
                        {
                            duplicate();
                            TEA.sendLayerMenuEvent("Duplicate");
                        }
                        else if (i.getItemId() == R.id.actionDuplicateInNewProject)
                        {
                            duplicateInNewProject();
                        }
                        else if (i.getItemId() == R.id.actionCopyLayer)
                        {
                            // Stored as a WeakReference, so the copy does not keep the layer
                            // alive. If nothing else holds the layer, the reference can clear, and
                            // PasteTool then reports the paste as missing.
                            editor.copyLayerRef = new WeakReference<>(selectedLayer);
                            editor.showMessage(R.string.t_tool_Copy_copied);
                        }
                        else if (i.getItemId() == R.id.actionToggleVisibility)
                        {
                            // Visibility goes straight to the document rather than through
                            // executeUsync like the reorder and delete actions.
                            document.toggleLayerVisibility(selectedLayer);
                            TEA.sendLayerMenuEvent("Toggle_visibility");
                        }
                        else if (i.getItemId() == R.id.actionAlign)
                        {
                            // Most tool items follow this pattern: start the tool as an extra on
                            // the toolchain with the selected layer, then send a menu event, an
                            // OpenOptions event and an options-screen event under the same name.
                            getToolchain().startExtra(new AlignTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Align");
                            TEA.sendLayerMenuEvent("OpenOptions Align");
                            TEA.sendOptionsScreen("Align");
                        }
                        else if (i.getItemId() == R.id.actionRenameLayer)
                        {
                            // Rename uses the tool's own layer field, not the selection read
                            // above.
                            editor.promptUserToRenameLayer(layer);
                            TEA.sendLayerMenuEvent("RenameLayer");
                        }
                        else if (i.getItemId() == R.id.actionProperties)
                        {
                            getToolchain().startExtra(new LayerPropertiesTool(selectedLayer));
                            TEA.sendLayerMenuEvent("LayerProperties");
                            TEA.sendLayerMenuEvent("OpenOptions LayerProperties");
                            TEA.sendOptionsScreen("LayerProperties");
                        }
                        else if (i.getItemId() == R.id.actionFillArea)
                        {
                            getToolchain().startExtra(new FillTool(selectedLayer));
                            TEA.sendLayerMenuEvent("FillArea");
                            TEA.sendLayerMenuEvent("OpenOptions FillArea");
                            TEA.sendOptionsScreen("FillArea");
                        }
                        else if (i.getItemId() == R.id.actionCrop)
                        {
                            getToolchain().startExtra(new CropTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Crop");
                            TEA.sendLayerMenuEvent("OpenOptions Crop");
                            TEA.sendOptionsScreen("Crop");
                        }
                        else if (i.getItemId() == R.id.actionSelect)
                        {
                            getToolchain().startExtra(new SelectTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Select");
                            TEA.sendLayerMenuEvent("OpenOptions Select");
                            TEA.sendOptionsScreen("Select");
                        }
                        else if (i.getItemId() == R.id.actionResize)
                        {
                            getToolchain().startExtra(new ResizeTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Resize");
                            TEA.sendLayerMenuEvent("OpenOptions Resize");
                            TEA.sendOptionsScreen("Resize");
                        }
                        else if (i.getItemId() == R.id.actionTransform)
                        {
                            getToolchain().startExtra(new TransformTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Transform");
                            TEA.sendLayerMenuEvent("OpenOptions Transform");
                            TEA.sendOptionsScreen("Transform");
                        }
                        else if (i.getItemId() == R.id.actionFlip)
                        {
                            getToolchain().startExtra(new FlipTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Flip");
                            TEA.sendLayerMenuEvent("OpenOptions Flip");
                            TEA.sendOptionsScreen("Flip");
                        }
                        else if (i.getItemId() == R.id.actionAutoCrop)
                        {
                            getToolchain().startExtra(new AutoCropTool(selectedLayer));
                            TEA.sendLayerMenuEvent("AutoCrop");
                            TEA.sendLayerMenuEvent("OpenOptions AutoCrop");
                            TEA.sendOptionsScreen("AutoCrop");
                        }
                        else if (i.getItemId() == R.id.actionFilters)
                        {
                            // FiltersTool is the only tool here built without a layer.
                            getToolchain().startExtra(new FiltersTool());
                            TEA.sendLayerMenuEvent("Filters");
                            TEA.sendLayerMenuEvent("OpenOptions Filters");
                            TEA.sendOptionsScreen("Filters");
                        }
                        else if (i.getItemId() == R.id.actionDraw)
                        {
                            getToolchain().startExtra(new DrawTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Draw");
                            TEA.sendLayerMenuEvent("OpenOptions Draw");
                            TEA.sendOptionsScreen("Draw");
                        }
                        else if (i.getItemId() == R.id.actionRotate)
                        {
                            getToolchain().startExtra(new RotateTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Rotate");
                            TEA.sendLayerMenuEvent("OpenOptions Rotate");
                            TEA.sendOptionsScreen("Rotate");
                        }
                        else if (i.getItemId() == R.id.actionEraser)
                        {
                            getToolchain().startExtra(new EraserTool(selectedLayer));
                            TEA.sendLayerMenuEvent("Eraser");
                            TEA.sendLayerMenuEvent("OpenOptions Eraser");
                            TEA.sendOptionsScreen("Eraser");
                        }
                        else if (i.getItemId() == R.id.actionEraseArea)
                        {
                            getToolchain().startExtra(new EraseAreaTool(selectedLayer));
                            TEA.sendLayerMenuEvent("EraseArea");
                            TEA.sendLayerMenuEvent("OpenOptions EraseArea");
                            TEA.sendOptionsScreen("EraseArea");
                        }
                        else if (i.getItemId() == R.id.actionDebug1)
                        {
                            // debug: deliberate crash
                            int j = 1 / 0;
                        }
                        else if (i.getItemId() == R.id.actionDebug2)
                        {
                            // Adds a noise filter with fixed settings and renders; the title
                            // refresh then shows the layer's filter debug summary on the item.
                            selectedLayer.addFilter(new NoiseFilter(0.25f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1));
                            document.requestRender();
                            _updateAddFiltersTitle(selectedLayer);
                        }
                        else if (i.getItemId() == R.id.actionDebug3)
                        {
                            // Removes every filter from the selection, renders, and refreshes the
                            // debug item title to match.
                            selectedLayer.clearFilters();
                            document.requestRender();
                            _updateAddFiltersTitle(selectedLayer);
                        }
                        else if (i.getItemId() == R.id.actionMore)
                        {
                            // Opening the overflow refreshes the debug filter item title before it
                            // is shown.
                            _updateAddFiltersTitle(selectedLayer);
                        }
                    }
                });
                // Returns true for every item, so each click counts as handled whatever its id.
                return true;


            }
        });
    }

    /**
     * Does nothing before the toolbar exists, when the menu lacks the debug item, or when the
     * layer is null.
     */
    private void _updateAddFiltersTitle(Layer layer)
    {
        if (topToolbar == null)
            return;
        Menu menu = topToolbar.getMenu();
        MenuItem ma = menu.findItem(R.id.actionDebug2);
        if (ma != null && layer != null)
            ma.setTitle("[DEBUG] Add Filters ("+layer.__getFiltersDebug()+")");
    }

    /**
     * Left empty so the layer menu gets no apply item.
     */
    @Override
    protected void _addApplyMenuItem(Toolbar toolbar)
    {
        // no apply item for the layer menu
    }

    @Override
    protected int _getCloseIconRes()
    {
        return R.drawable.baseline_arrow_back_24;
    }

    @Override
    public void onToolchainChanged(Toolchain newtc)
    {
        // Pending drags are settled before the base class reacts to the toolchain switch.
        applyLayerDrags();
        super.onToolchainChanged(newtc);
    }

    @Override
    public void onConclusion(boolean apply)
    {
        // Drags are applied first, then the selection is cleared, so no layer stays selected once
        // the menu concludes.
        applyLayerDrags();
        getDocument().setSelectedLayer(null);
        requestRender();
    }

    @Override
    public void onSelectedLayerChanged(Layer selectedLayer)
    {
        // The tool closes itself first. For a non-null selection it then starts a fresh tool from
        // the same Info; clearing the selection only closes it, which also keeps createTool from
        // ever receiving null.
        close();
        if(selectedLayer != null)
            getToolchain().startExtra(info.createTool(selectedLayer));
    }

    @Override
    public void onBeforeCommandExecution(Command c) {
        // Every command except MoveToCommand first settles pending drags. Then the tool closes if
        // its own layer is no longer in the document's list.
        if (!(c instanceof MoveToCommand))
            applyLayerDrags();
        if (!getDocument().getLayers().contains(layer)) {
            close();
        }
    }

//	********************************************* COMMANDS / ACTIONS (PUBLIC) *******************************************
    public void mergeDown()
    {
        Document document = getDocument();
        Layer selectedLayer = document.getSelectedLayer();

        // The merge runs only when the selection sits after another layer in the list. For layers
        // [A, B], selecting B gives index 1 and merges, while A gives 0 and shows the toast. No
        // selection gives -1 and also shows the toast.
        if(document.getLayers().indexOf(selectedLayer) > 0)
            executeUsync(new MergeDownCommand());
        else
            TEApplication.getEditor().showMessage(R.string.t_tool_MergeDown_no_layers_beneath_toast);
    }

    public void duplicate()
    {
        // DuplicateCommand receives the same value, 50, for both arguments.
        final int scale = 50;
        executeUsync(new DuplicateCommand(scale, scale));
    }

    public void duplicateInNewProject()
    {
        Document document = getDocument();
        final Layer sel = document.getSelectedLayer();

        // The duplicate is made inside a runnable scheduled on the document and moved to 0,0. Only
        // then is it passed to the UI thread, where it opens as a new tab.
        document.scheduleRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // The selection is captured when the menu item runs, so a later selection change
                // does not affect which layer is copied.
                final Layer dup = sel.duplicate(true);
                dup.setLocation(0, 0);

                TEEditorActivity editor = TEApplication.getEditor();
                editor.runOnUiThreadHandled(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        EditorHelper.addTab(dup);
                    }
                });

            }
        });
        // The render request is made right after scheduling, without waiting for the runnable to
        // finish.
        document.requestRender();
    }

    public void delete()
    {
        // DeleteCommand is built without a layer reference; which layer it removes is left to the
        // command.
        executeUsync(new DeleteCommand());
    }
}
