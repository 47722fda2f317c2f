/*
 * Base class for editor tools. It manages a tool's views and handles from onCreate to onDestroy: a
 * fading top toolbar with close and OK actions, an optional bottom menu toolbar with a More
 * submenu, and draggable handles registered as drawables on the current document. Static shortcuts
 * look up the editor, tab and document afresh on each call, and getTab throws when no tab is
 * selected, so most methods need a selected tab. Touches go to the handles first. Taps on another
 * layer conclude the tool and change the selection, while drags and pinches pan and zoom the
 * document. Info describes a tool type and creates instances, and it stores resource entry names
 * that it resolves back to ids when asked.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.content.res.Resources;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.TextureEditor.tools.drawables.Handle;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.PresetsSubMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.views.TRendererView;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.DIM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Tool<L extends Layer, I extends Tool.Info<L>> implements TRendererView.OnInteractionListener, Serializable {
    
    /**
     * Used both for the fade-in when a tool is added and for the fade-out on remove or conclusion.
     */
    private final static int TOP_TOOLBAR_FADE_DURATION_MS = 250;
    
    /**
     * Only ADD fades the top toolbar in. Every reason rebuilds both toolbars.
     */
    public enum CreateReason {ADD, RESET, REPLACE, INTERFACE_RECREATION}
    
    /**
     * REMOVE, CONCLUDE_APPLY and CONCLUDE_CANCEL fade the top toolbar out. QUICK_REMOVE, RESET and
     * REPLACE remove it at once.
     */
    public enum DestroyReason {CONCLUDE_APPLY, CONCLUDE_CANCEL, REMOVE, QUICK_REMOVE, RESET, REPLACE}
    
    private static final long serialVersionUID = 5069636492985908340L;
    
    /**
     * Not transient, so the handles are serialized with the tool. Each handle in the list is also
     * added to the document's drawables, and _removeAllHandles undoes both.
     */
    private List<ToolHandle> handles = new ArrayList<>();
    /**
     * Null while no top toolbar is shown. During a fade-out it stays set until the deferred
     * removal runs.
     */
    public transient Toolbar topToolbar;
    protected transient LinearLayout bottomToolbarContainer; // created per open
    
    protected I info; // info describing a tool type and methods to create that tool type on request
    
    public Tool(I info) {
        this.info = info;
    }
    
    /// Shortcuts
    
    public static String getString(int resId, Object... formatArgs) {
        // Resolves the string through the current editor activity, with formatArgs applied as
        // format arguments.
        return TEApplication.getEditor().getString(resId, formatArgs);
    }
    
    public static Toolchain getToolchain() {
        TEEditorActivity editor = TEApplication.getEditor();
        return editor.getToolchain();
    }
    
    /**
     * Throws NoSelectedTabFoundException instead of returning null, and getDocument, requestRender
     * and executeUsync all fail the same way.
     */
    public static TEApplicationTab getTab() {
        TEApplicationTab tab = TEApplication.getEditor().getSelectedTab();
        if (tab == null)
            throw new TEApplication.NoSelectedTabFoundException();
        return tab;
    }
    
    public static Document getDocument() {
        return getTab().getDocument();
    }
    
    public static void requestRender() {
        getDocument().requestRender();
    }
    
    public static void executeUsync(Command command) {
        // Hands the command to the selected tab.
        getTab().executeUsync(command);
    }
    
    /// Events
    
    public void onCreate(CreateReason createReason) {
        // The top toolbar is rebuilt on every create reason but fades in only on ADD. For example,
        // INTERFACE_RECREATION rebuilds it without animation.
        _createTopToolbar(createReason == CreateReason.ADD);
        _recreateBottomView(createReason);
    }
    
    /**
     * This hook and the empty ones after it are for subclasses to override. The base class does
     * nothing in them.
     */
    public void onToolchainChanged(Toolchain toolchain) {
    }
    
    public void onConclusion(boolean apply) {
    }
    
    public void onShow() {
    }
    
    public void onHide() {
    }
    
    public void onSelectedLayerChanged(Layer newSelectedLayer) {
    }
    
    public void onBeforeCommandExecution(Command command) {
    }
    
    /** when a property in the handle changes like handle a handle location
     * @param congestedHandle handle that changed triggering this call, can be null
     *                        when you like to refresh all the handles */
    public void onRefresh(ToolHandle congestedHandle) {
        // Skips the handle that caused the refresh, so it keeps the position it was just given
        // while the others re-apply their constraints. A null argument matches no handle, so every
        // handle is refreshed.
        for (ToolHandle handle : handles) {
            if (handle != congestedHandle) {
                handle.onApplyConstraints();
            }
        }
        requestRender();
    }
    
    public void onDestroy(DestroyReason destroyReason) {
        // The bottom toolbar, the handles and the draw-override layers are removed immediately.
        // Only the top toolbar can linger while it fades.
        TEEditorActivity ea = TEApplication.getEditor();
        if (topToolbar != null) {
            // For example, close() passes REMOVE and fades, whereas RESET drops the toolbar at
            // once.
            boolean fade = destroyReason == DestroyReason.REMOVE || destroyReason == DestroyReason.CONCLUDE_APPLY || destroyReason == DestroyReason.CONCLUDE_CANCEL;
            
            if (!fade) {
                ea.removeTopToolbar(topToolbar);
                topToolbar = null;
            } else {
                // Loads the framework's fade-out and overrides its duration with the same value
                // the fade-in uses.
                final Animation anim = AnimationUtils.loadAnimation(ea, android.R.anim.fade_out);
                anim.setDuration(TOP_TOOLBAR_FADE_DURATION_MS);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // remove the toolbar after the animation callback has returned
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The editor may be gone by the time the posted runnable runs, so
                                // removal is skipped when it is null, but the field is still
                                // cleared.
                                TEEditorActivity ea = TEApplication.getEditorIfAny();
                                if (ea != null)
                                    ea.removeTopToolbar(Tool.this.topToolbar);
                                Tool.this.topToolbar = null;
                            }
                        });
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                
                // Goes through the editor's UI-thread runner, and the field is read when the
                // runnable runs, not when it is posted.
                ea.runOnUiThreadHandled(new Runnable() {
                    @Override
                    public void run() {
                        Tool.this.topToolbar.startAnimation(anim);
                    }
                });
            }
        }
    
        _removeBottomViews();
    
        _removeAllHandles();
    
        // Passing null to setDrawOverrideLayers clears any layers a subclass set to draw in place
        // of the document's own.
        Document doc = getDocument();
        doc.setDrawOverrideLayers(null);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no editor the event is left unhandled, which also avoids getDocument throwing.
        if (TEApplication.getEditorIfAny() == null)
            return false;
        Document doc = getDocument();
        // Handles are asked in the order they were added, and the first one that consumes the
        // event stops the loop, so later handles never see it.
        for (Handle handle : handles) {
            if (handle.onTouchEvent(doc, event))
                return true;
        }
        return false;
    }
    
    @Override
    public void onTap(float x, float y) {
        // isModal returns true in this class, so taps change the selection only in subclasses that
        // override it to false.
        if (isModal())
            return;
        Document doc = getDocument();
        // Converts view coordinates to canvas coordinates before hit-testing the layers.
        Layer tappedLayer = doc.getLayerAt(doc.getCanvasX(x), doc.getCanvasY(y));
        if (tappedLayer != doc.getSelectedLayer()) {
            // The tool is concluded with changes applied before the selection moves, so it
            // finishes on the layer it was editing.
            conclude(true);
            doc.setSelectedLayer(tappedLayer);
            doc.requestRender();
        }
    }
    
    @Override
    public void onDrag(float dx, float dy) {
        Document doc = getDocument();
        // Drags are pan gestures, and each one schedules a render.
        doc.pan(dx, dy);
        doc.requestRender();
    }
    
    @Override
    public void onPinch(float centerX, float centerY, float factor) {
        Document doc = getDocument();
        // Zooms around the given centre by factor, then schedules a render.
        doc.pinch(centerX, centerY, factor);
        doc.requestRender();
    }
    
    @Override
    public void onDragEnd() {
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }
    
    public void onContextItemSelected(MenuItem item) {
    }
    
    public boolean onPrepare() {
        return true;
    }
    
    public void close() {
        // REMOVE makes onDestroy fade the top toolbar out.
        getToolchain().removeFrom(this, DestroyReason.REMOVE);
    }
    
    public void reset() {
        // Swaps this tool for a fresh instance that Info creates with a null layer, through
        // _getResetTool.
        getToolchain().replaceCurrentTool(_getResetTool(), true);
    }
    
    /// Helpers
    
    public void addHandle(ToolHandle handle) {
        // Constraints are applied before the handle is registered for drawing, so its first drawn
        // position is already constrained.
        handles.add(handle);
        handle.onApplyConstraints();
        getDocument().addDrawables(handle);
    }
    
    /** Avoids to force child to call with a parameter*/
    public void refresh() {
        onRefresh(null);
    }
    
    /** Close tool and remove it's handles */
    public void conclude(boolean acceptChanges) {
        try {
            // The tool is removed from the toolchain first, and onConclusion runs only if that
            // succeeds.
            getToolchain().removeFrom(this, acceptChanges ? DestroyReason.CONCLUDE_APPLY : DestroyReason.CONCLUDE_CANCEL);
            onConclusion(acceptChanges);
        } catch (TEApplication.NoSelectedTabFoundException ex) {
            // With no selected tab the failure is reported as non-fatal and swallowed, and
            // onConclusion is not called.
            A.sendNonFatalException(new Error("missing tab to conclude this=" + this, ex));
            ex.printStackTrace();
        }
    }
    
    public CharSequence getTitle() {
        try {
            return info.getTitle();
        } catch (Resources.NotFoundException ex) {
            // Wraps the missing resource in an Error that names the stored resource entry name.
            throw new Error("Resource not found: res=" + info.titleResName + " for this=" + this, ex);
        }
    }
    
    private int getIconRes() {
        TEEditorActivity ea = TEApplication.getEditor();
        // Looks up the drawable id from the entry name stored in info.
        return AH.getDrawableResourceId(ea, info.iconResName);
    }
    
    public I getInfo() {
        return info;
    }
    
    /** Preventing focused layer from changing (from selection or other tools). */
    public boolean isModal() {
        return true;
    }
    
    public boolean onBackPressed() {
        TEEditorActivity ea = TEApplication.getEditorIfAny();
        // Concludes without applying only while the editor activity is running, yet it always
        // returns true, so the back press is consumed either way.
        if (TEApplication.isActivityRunning(ea))
            conclude(false);
        return true;
    }
    
    @Override
    public String toString() {
        return OH.format(this, "");
    }
    
    /// Internals
    
    private void _createTopToolbar(boolean enterToolAnimation) {
        // Builds a toolbar with the tool's own title and no menu resource.
        _createTopToolbar(0, enterToolAnimation);
    }
    
    private void _createTopToolbar(int menuRes, boolean animated) {
        _createTopToolbar(getTitle(), menuRes, animated);
    }
    
    protected void _createTopToolbar(CharSequence title, int menuRes, boolean animated) {
        TEEditorActivity ea = TEApplication.getEditor();
        
        // Any previous top toolbar is removed first, so recreating the views never stacks two
        // toolbars.
        if (topToolbar != null)
            ea.removeTopToolbar(topToolbar);
        
        topToolbar = (Toolbar) ea.getLayoutInflater().inflate(R.layout.toolbar_hover, null);
        topToolbar.setBackgroundColor(AH.getSurfaceContainerColor(ea));
    
        // The navigation icon closes the tool without applying changes.
        topToolbar.setNavigationIcon(_getCloseIconRes());
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conclude(false);
            }
        });
        topToolbar.setTitle(title);
        // Zero means no menu resource, and the inflation step is skipped.
        if (menuRes != 0)
            ea.getMenuInflater().inflate(menuRes, topToolbar.getMenu());
    
        // Runs before the OK item is added, so items a subclass adds come before OK in the menu.
        onTopToolbarCreated(topToolbar);
    
        _addApplyMenuItem(topToolbar);
        
        ea.addTopToolbar(topToolbar);
        
        // Only a toolbar created for ADD fades in. Otherwise it appears at once.
        if (animated) {
            Animation anim = AnimationUtils.loadAnimation(ea, android.R.anim.fade_in);
            anim.setDuration(TOP_TOOLBAR_FADE_DURATION_MS);
            topToolbar.startAnimation(anim);
        }
    }
    
    protected int _getCloseIconRes() {
        return R.drawable.baseline_close_24;
    }
    
    /** Extension for tools that may want to have non-conclude functioning menu item occupy the OK place */
    protected void onTopToolbarCreated(Toolbar topToolbar) {
    }
    
    protected void _addApplyMenuItem(Toolbar topToolbar) {
        // The OK item is always shown as an action. Its click runs through the tab's
        // interactHandled, sends analytics and then concludes with changes applied.
        MenuItem mi = topToolbar.getMenu().add(R.string.t_Ok);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.baseline_check_24);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getTab().interactHandled(new Runnable() {
                    @Override
                    public void run() {
                        _sendAnalyticsEventOnToolApply();
                        conclude(true);
                    }
                });
                return true;
            }
        });
    }
    
    protected void _sendAnalyticsEventOnToolApply() {
        // getAnalyticsLabel throws IllegalStateException when the Info has no analytics label, so
        // an OK click on such a tool fails.
        TEA.sendOptionsMenuEvent("CloseOptionsOk " + info.getAnalyticsLabel());
    }
    
    /**
     * Returning null makes the tool show no bottom toolbar and no More submenu.
     */
    public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
        return menuBuilder;
    }
    
    public transient MenuBuilder menuBuilder;
    public transient MenuToolbar bottomToolbar;
    
    protected void _recreateBottomView(CreateReason createReason) {
        // The field must be assigned here, before _createMoreSubMenu runs, because that method
        // reads menuBuilder when it builds the presets submenu.
        menuBuilder = onCreateBottomMenu(new MenuBuilder());
        if (menuBuilder == null)
            return;
    
        MoreSubMenu moreMenu = _createMoreSubMenu();
        // The More submenu is appended after the subclass's items, so it comes last.
        if (moreMenu != null)
            menuBuilder.add(moreMenu);
    
        _createBottomToolbar(menuBuilder);
    }
    
    private void _createBottomToolbar(final MenuBuilder menuBuilder) {
        TEEditorActivity ea = TEApplication.getEditor();
    
        // Removes any earlier bottom toolbar, so a recreation replaces it instead of adding a
        // second one.
        _removeBottomToolbar();
        
        bottomToolbarContainer = new LinearLayout(ea);
        bottomToolbarContainer.setGravity(Gravity.CENTER);
        bottomToolbarContainer.setBackgroundColor(AH.getSurfaceContainerColor(ea));
        // Making the container clickable keeps touches on empty toolbar space from reaching views
        // underneath.
        bottomToolbarContainer.setClickable(true);
        
        bottomToolbar = new MenuToolbar(ea);
        bottomToolbar.backIconRes = R.drawable.baseline_close_24;
        LinearLayout.LayoutParams bottomToolbarLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomToolbarLp.gravity = Gravity.CENTER;
        bottomToolbarContainer.addView(bottomToolbar, bottomToolbarLp);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        ea.getBottomContainer().addView(bottomToolbarContainer, lp);
    
        // The menu is built asynchronously from the captured builder, and the toolbar's back
        // action cancels the tool.
        bottomToolbar.showMenuAsync(new MenuToolbar.MenuBuilderGetter() {
            @Override
            public MenuBuilder getMenuBuilder() {
                return menuBuilder;
            }
        }, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                conclude(false);
            }
        });
    }
    
    /**
     * Subclasses can override this to remove extra bottom views.
     */
    protected void _removeBottomViews() {
        _removeBottomToolbar();
    }
    
    private void _removeBottomToolbar() {
        // Does nothing when no bottom toolbar exists, so repeated destroys do not fail.
        if (bottomToolbarContainer != null) {
            TEEditorActivity ea = TEApplication.getEditor();
            ea.getBottomContainer().removeView(bottomToolbarContainer);
            bottomToolbarContainer = null;
        }
    }
    
    protected Tool _getResetTool() {
        // The cast of null to L selects createTool(L), so subclasses must accept a null layer on
        // reset.
        return info.createTool((L) null);
    }
    
    protected void _removeAllHandles() {
        Document doc = getDocument();
        // The handles are removed from the document's drawables before the list is cleared, so
        // none stays drawn.
        doc.removeDrawables(handles);
        handles.clear();
    }
    
    protected MoreSubMenu _createMoreSubMenu() {
        MoreSubMenu vsm = new MoreSubMenu();
        // Presets are grouped under the runtime class's simple name, so each subclass gets its own
        // preset list, and the reset button is passed in alongside.
        vsm.add(new PresetsSubMenu(TEApplication.getEditor().getPresetsDb(), this.getClass().getSimpleName(), menuBuilder, getNewResetButtonMenu()));
        return vsm;
    }
    
    /// Getters
    
    private ButtonMenu getNewResetButtonMenu() {
        return new ButtonMenu(getString(R.string.t_Reset),
            R.drawable.baseline_backspace_24,
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Consumes the click after swapping in a fresh tool through reset().
                    reset();
                    return true;
                }
            }, null);
    }
    
    /// Children
    
    public abstract class ToolHandle extends Handle {
        
        private static final long serialVersionUID = 2084066898846951928L;
        
        protected ToolHandle() {
            this(0, 0);
        }
        
        protected ToolHandle(float x, float y) {
            super(x, y, DIM.px(TEApplication.getEditor(), 16f));
        }
        
        @Override
        public void setLocation(float x, float y) {
            super.setLocation(x, y);
            // Every move re-applies the constraints, so a handle cannot be placed outside its
            // limits.
            onApplyConstraints();
        }
        
        @Override
        public void onDragStart() {
            Tool.requestRender();
        }
        
        @Override
        public void onDragged(float offsetX, float offsetY) {
            // The subclass sees the raw offset before the base applies it. The tool then refreshes
            // every other handle.
            onUpdateConstraints(offsetX, offsetY);
            super.onDragged(offsetX, offsetY);
            Tool.this.onRefresh(this);
        }
        
        /** Called while dragging, before the drag offset is applied to the handle. */
        public void onUpdateConstraints(float offsetX, float offsetY) {
        }
        
        @Override
        public void onDragEnd() {
            Tool.requestRender();
        }
        
        /** Applies the position limits; called when the handle is added, moved or refreshed. */
        public abstract void onApplyConstraints();
    }
    
    /** a structure describing a type of a tool and methods for creating tool related object */
    public static abstract class Info<L extends Layer> implements Serializable {
        
        public static final long serialVersionUID = 407620133118000051L;
        
        protected String titleResName;
        String iconResName;
        
        String analyticsLabel;
        String analyticsAction;
        /**
         * Transient, so after deserialization getAnalyticsLabel falls back to the raw label until
         * open runs again.
         */
        transient String openedAnalyticsLabel;
        
        public Info(int titleRes, int iconRes, String analyticsLabel, String analyticsAction) {
            TEEditorActivity ea = TEApplication.getEditorIfAny();
            // A zero resource id is stored as a null name, which makes getTitle return null.
            this.titleResName = (titleRes != 0 ? AH.getResourceEntryName(ea, titleRes) : null);
            this.iconResName = (iconRes != 0 ? AH.getResourceEntryName(ea, iconRes) : null);
            this.analyticsLabel = analyticsLabel;
            this.analyticsAction = analyticsAction;
        }
        
        /**
         * Tool is generated and added to the toolchain
         * @param doc document containing top layer
         */
        public void open(Document doc) {
            // Nothing opens when validate fails. The selected layer is cast unchecked to L. The
            // analytics label is rewritten into a separate field: "X" becomes "OpenOptions X", and
            // "$labelOpt_X" becomes "X". getAnalyticsLabel returns the rewritten form afterwards.
            if (!validate(doc))
                return;
            Toolchain toolchain = getToolchain();
            L topLayer = (L) doc.getSelectedLayer();
            Tool tt = createTool(topLayer);
            // The tool is started in the toolchain before any analytics are sent, and nothing is
            // sent when analyticsLabel is null.
            toolchain.startExtra(tt);
            if (analyticsLabel != null) {
                if (!analyticsLabel.contains("$labelOpt_")) {
                    TEA.sendOptionsScreen(analyticsLabel);
                    openedAnalyticsLabel = "OpenOptions " + analyticsLabel;
                } else
                    openedAnalyticsLabel = analyticsLabel.replace("$labelOpt_", "");
                TEA.sendToolOpenEvent(analyticsAction, openedAnalyticsLabel);
            }
        }
        
        public String getTitle() {
            // Returns null when the Info was built with a zero title resource. Otherwise it
            // resolves the entry name back to an id and loads the string.
            return titleResName == null ? null :
                    Tool.getString(AH.getStringResourceId(TEApplication.getEditor(), titleResName));
        }
        
        public int getIconRes() {
            return AH.getDrawableResourceId(TEApplication.getEditor(), iconResName);
        }
        
        public String getAnalyticsLabel() {
            if (analyticsLabel == null)
                throw new IllegalStateException();
            return openedAnalyticsLabel != null ? openedAnalyticsLabel : analyticsLabel;
        }
        
        public String getAnalyticsAction() {
            if (analyticsAction == null)
                throw new IllegalStateException();
            return analyticsAction;
        }
        
        /**
         * Can receive null, both from reset and when the document has no selected layer.
         */
        public abstract Tool createTool(L layer);
        
        /** Checks whether the tool can be opened on the given document. */
        public boolean validate(Document doc) {
            return true;
        }
    }
}
