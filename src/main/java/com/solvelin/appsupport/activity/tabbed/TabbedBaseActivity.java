/*
 * Keeps the open document tabs as a list inside the application's state object, mirrors that list
 * into a TabLayout through TabbedBaseAdapter, and shows each tab's content view inside the
 * tabsHolder ViewGroup. Adding, removing or selecting a tab first changes the shared state list
 * and the selected tab, then switches content visibility, and then posts a UI-thread refresh of
 * the tab strip and of the close menu item. Code that walks or changes the tab list synchronizes
 * on the list object itself. initTabLayout must run before the adapter is used, and
 * initContentLayout sets the holder and recovers tabs loaded from state. If the state cannot be
 * read, the state file is deleted and the tabs are cleared.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.google.android.material.tabs.TabLayout;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class TabbedBaseActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>>, T extends TabbedBaseActivityTab, AS extends TabbedBaseActivityState>extends BaseActivity<APP, AS> 
{
    public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";
    /**
     * Static, so it is shared by every instance in the process and is not reset in this code; each
     * anonymous tab takes the next number, giving "Untitled 1", then "Untitled 2".
     */
    public static int nextTabAnonymousNameId = 1;

    public TabLayout tabsLayout;
    public TabbedBaseAdapter<T> tabbedBaseAdapter;
    protected ViewGroup tabsContentsHolder;

    private void clearTabsIfInitialized()
    {
        // Uses getStateIfAny, so nothing is cleared when no state exists yet; only the state is
        // emptied and the selection set to null, while the views and the adapter are left as they
        // are.
        TabbedBaseApplicationState<TabbedBaseActivityTab> state = (TabbedBaseApplicationState)((TabbedBaseApplication<?>) app).getStateIfAny();
        if (state != null)
        {
            ArrayList<TabbedBaseActivityTab> tabs = state.getTabs();
            if (tabs != null)
            {
                tabs.clear();
            }
            state.setSelectedTab(null);
        }
    }

    /**
     * The tab class is found as type argument 1 (T) of TabbedBaseActivity for the runtime
     * subclass. It must have a public (String, int) constructor, and any reflection failure is
     * rethrown unchecked.
     */
    private T createTab(String fileName, int drawableResId)
    {
        try
        {
            // A null name becomes an anonymous one; with the counter at 3, the tab is named
            // "Untitled 3".
            if (fileName == null)
                fileName = TAB_ANONYMOUS_NAME_PREFIX + (nextTabAnonymousNameId ++);

            // resolve the generic tab class of this activity, then call its (String, int) constructor
            final Class<T> tabClass = (Class<T>) GenericClasses.resolveRawArguments(TabbedBaseActivity.class, this)[1];
            D.e("## tabClass="+tabClass);
            T tab = tabClass.getConstructor(String.class, Integer.TYPE).newInstance(fileName, drawableResId);
            return tab;
        } catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected void _updateActionBarAsync()
    {
        AH.runOnUiThread(this, new Runnable()
        {
            @Override
            public void run()
            {
                // Rebuilds the strip before the index lookup, so that getTabAt finds a Tab for
                // every list entry.
                updateTabs();
                synchronized (getTabs())
                {
                    int index = getTabs().indexOf(getSelectedTab());
                    if (index != -1) // selected tab is found
                    {
                        TabLayout.Tab tab = tabsLayout.getTabAt(index);
                        if (tab != null) // the tab is initialized (converted from app state to layout)
                        {
                            // tab.select() fires onTabSelected, which would call selectTab and
                            // then this method again; suppressing the adapter callback breaks that
                            // loop.
                            tabbedBaseAdapter.dontRunOnTabClicked();
                            tab.select();
                            tabbedBaseAdapter.runOnTabClicked();
                        }
                    }
                }

                updateTabMenu();
            }
        });
    }

    protected void _updateTabsVisibility()
    {
        synchronized (getTabs())
        {
            // Only the selected tab stays VISIBLE and every other one becomes GONE; a null
            // selection hides them all.
            for (T tab : getTabs())
                tab.setVisible(tab == getSelectedTab());
        }
    }

    public void addTab(int pos, T tab)
    {
        synchronized (getTabs())
        {
            // Any negative pos appends the tab; otherwise the tab is inserted at pos and later
            // tabs shift right.
            if (pos > -1)
                getTabs().add(pos, tab);
            else
                getTabs().add(tab);
        }

        // The content view is attached before selectTab, so the visibility switch finds a
        // contentView to show.
        tab.addContentView(TabbedBaseActivity.this, this.tabsContentsHolder);

        registerOnBackPressedWhenAddingTab();

        selectTab(tab);
    }

    public void addTab(T tabbed)
    {
        addTab(-1, tabbed);
    }

    @Override
    public void applySettings(boolean recreateIfLocaleChanged)
    {
        super.applySettings(recreateIfLocaleChanged);

        T tab = getSelectedTab();
        if (tab != null)
            tab.applySettings();
    }

    public void clearTabsSafe()
    {
        try
        {
            // Deletes the persisted tab files before clearing the state, so the cleared tabs are
            // not restored from those files later.
            AutoPersistable.deleteAllPersistFiles(app);
            clearTabsIfInitialized();
            showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
        } catch (Throwable t)
        {
            logNonFatalException(t);
            showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
        }
    }

    protected TabbedBaseAdapter<T> createTabAdapter()
    {
        return new TabbedBaseAdapter<>(getTabs(), hideSingleTab(), this, new TabbedBaseAdapter.OnSelectListener()
        {
            @Override
            public void onSelect(final int i)
            {
                ArrayList<T> tabs = getTabs();
                T tab = null;
                synchronized (tabs)
                {
                    // The index comes from the TabLayout; if the list has already shrunk, an
                    // out-of-range index is ignored instead of throwing.
                    if (i < tabs.size())
                        tab = tabs.get(i);
                }
                if (tab != null)
                    selectTab(tab);
            }
        });
    }

    public T getSelectedTab()
    {
        return ((TabbedBaseApplicationState<T>) ((TabbedBaseApplication<?>) app).getState()).getSelectedTab();
    }

    public ArrayList<T> getTabs()
    {
        TabbedBaseApplicationState<T> manager;
        try
        {
            manager = ((TabbedBaseApplicationState<T>) ((TabbedBaseApplication<?>) app).getState());
        } catch (Throwable t)
        {
            // Any failure to read the state ends here. A ClassCastException is logged with an
            // extra hint, because a saved state written for another state class is read this way.
            if (t instanceof ClassCastException)
                D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
            BaseActivity.logNonFatalException(t);

            // the app state was broken (current code is not compatible with the reading of the previous state)
            File stateFile = ((TabbedBaseApplication) app).getStateFile();
            if (stateFile.exists())
            {
                D.w("Deleting stateFile=" + stateFile);
                stateFile.delete();
            }
            // we should do something with the tabs (opened documents, a message)
            clearTabsSafe();
            // The state is read again after the file is deleted and the tabs cleared; if it fails
            // a second time, the exception propagates.
            manager = ((TabbedBaseApplicationState<T>) ((TabbedBaseApplication<?>) app).getState());
        }
        return manager.getTabs();
    }

    protected boolean hideSingleTab()
    {
        // True makes the tab strip show only when there are at least two tabs, and lets
        // updateTitle show the name of a single tab.
        return true;
    }

    @Override
    protected void initContentLayout()
    {
        super.initContentLayout();

        ViewGroup croot = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
        // Children are always taken at index 0, because removing one shifts the rest down. Each
        // child is removed before it is added, because a view can have only one parent.
        while (croot.getChildCount() > 0)
        {
            View v = croot.getChildAt(0);
            croot.removeView(v);
            rootLayout.addView(v);
        }

        // This only resolves once the moved children are in rootLayout.
        tabsContentsHolder = ((ViewGroup) findViewById(R.id.tabsHolder));

        // if we have tabs (from state), recover them
        if (getTabs().size() > 0)
        {
            ((TabbedBaseApplication) app).recoverTabsSafe(TabbedBaseActivity.this, ((TabbedBaseApplication) app).promptToAutoRecoverTabs);
        }
    }

    @Override
    protected void initState(Bundle savedState, Intent intent)
    {
        super.initState(savedState, intent);

        // With no tabs in the state, persisted files left by earlier tabs are deleted.
        if (getTabs().size() == 0)
        {
            // no tabs, delete previous file(s) in use
            AutoPersistable.deleteAllPersistFiles(app);
        }
    }

    public void initTabAdapter()
    {
        tabbedBaseAdapter = createTabAdapter();
    }

    @Override
    protected void initTabLayout()
    {
        super.initTabLayout();

        // The adapter constructor reads tabsLayout and adds a listener to it, so the adapter would
        // fail if created before this assignment.
        tabsLayout = BAH.insertTabLayout(this);

        // must be called after tabsLayout initialized
        initTabAdapter();
    }

    @Override
    public boolean isMainAppActivity()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret = super.onCreateOptionsMenu(menu);

        updateTabMenu();

        return ret;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDrawerItemSelected(final int id)
    {
        // add new tab menu item clicked
        try {
            // The icon alternates with the tab count: 0 tabs gives the edit icon and 1 tab gives
            // the save icon. A missing resource is ignored, and the super call still runs.
            if (id == R.id.actionNewTab)
                addTab(createTab(null, getTabs().size() % 2 == 0 ? R.drawable.baseline_edit_24 : R.drawable.baseline_save_24));
        } catch (Resources.NotFoundException e) { }

        super.onDrawerItemSelected(id);
    }

    @Override
    public void onPersistState()
    {
        // Each tab persists itself inside the list lock, before the activity-level persistence in
        // super.
        synchronized (getTabs())
        {
            for (final T tab : getTabs())
                runHandled(new Runnable()
                {
                    public void run()
                    {
                        tab.onPersistState();
                    }
                });
        }
        super.onPersistState();
    }

    @Override
    protected void onResume()
    {
        try
        {
            // Any throwable from resuming the activity or the selected tab is logged, and the tabs
            // are cleared instead of crashing.
            super.onResume();

            T tab = getSelectedTab();
            if (tab != null)
                tab.callOnResumeIfNotJustCalled();
        } catch (Throwable t)
        {
            // make sure there is no exception at this step
            logNonFatalException(t);
            clearTabsSafe();
        }
    }

    @Override
    public void onTabsReset()
    {
        super.onTabsReset();

        updateTabMenu();
    }

    @Override
    public void recoverTabs()
    {
        super.recoverTabs();

        registerOnBackPressedWhenAddingTab();

        // Recovered tabs get their views lazily: only the tab passed to selectTab builds its
        // content view now, and the others build theirs when first selected.
        for (T tab : getTabs())
            tab.pendingAddContentView = true;

        selectTab(getSelectedTab());
    }

    public void registerOnBackPressedWhenAddingTab()
    {
        // called when a tab is added, so that the back press is handled while documents are open
        registerOnBackPressed();
    }

    /**
     * @return true if tab was removed;
     *         false if tab is not in tab list (cant be removed);
     */
    public boolean removeTab(T tab)
    {
        // Returns false and reports the tab when it is not in the list; otherwise it picks a new
        // selection, destroys the tab, and persists the state.
        ArrayList<T> tabs = getTabs();

        synchronized (tabs)
        {
            int tabIndex = tabs.indexOf(tab);
            if (tabIndex < 0) // tab not found: already removed ?!
            {
                A.sendNonFatalException("TabbedBaseActivity.removeTab() not in tabs, tab=" + tab + ", tabs.size="+ tabs.size());
                return false;
            }

            tabs.remove(tab);
            if (tab == getSelectedTab())
            {
                int size = tabs.size();
                if (size == 0)
                    selectTab(null);
                else
                {
                    // The next selection is the tab that slid into the removed index, or the
                    // previous one when the last tab was removed. For example, removing index 2 of
                    // 3 leaves size 2 and selects index 1, while removing index 0 of 3 selects the
                    // new index 0.
                    int selIndex = tabIndex >= size ? tabIndex - 1 : tabIndex;
                    T t = tabs.get(selIndex);
                    try
                    {
                        // If selecting the neighbour throws, the error is reported and the
                        // selection falls back to null, so the removal still completes.
                        selectTab(t);
                    } catch (Throwable e)
                    {
                        A.sendNonFatalException(e);
                        showMessage("Error selecting tab '" + t.name + "' on index="+selIndex);
                        selectTab(null);
                    }
                }
            }
        }
        // Runs outside the lock and detaches the removed tab's view from its parent.
        tab.destroy();

        // after the last tab was destroyed, reset menu etc
        if (tabs.size() == 0)
        {
            // These steps run only when the last tab is gone: the back handler is released, the
            // bar is refreshed to drop the tab strip and the close item, and the persisted files
            // are deleted.
            unregisterOnBackPressedWhenAllTabsRemoved();

            _updateActionBarAsync();

            // no more tabs, remove previous file(s)
            AutoPersistable.deleteAllPersistFiles(app);
        }

        // Runs after every successful removal, so the persisted state no longer lists the closed
        // tab.
        onPersistState();

        return true;
    }

    public void selectTab(T tab)
    {
        ((TabbedBaseApplicationState<T>) ((TabbedBaseApplication<?>) app).getState()).setSelectedTab(tab);

        _updateTabsVisibility();

        if (tab != null)
        {
            // The content view is built here for a tab marked by recoverTabs; the flag is cleared
            // first, so it is built only once.
            if (tab.pendingAddContentView)
            {
                tab.pendingAddContentView = false;
                tab.addContentView(this, this.tabsContentsHolder);
            }
        }

        _updateActionBarAsync();

        // onSelected runs last, after the view exists and is visible.
        if (tab != null)
            tab.onSelected();
    }

    public boolean tabsOnTop()
    {
        return false;
    }

    public void unregisterOnBackPressedWhenAllTabsRemoved()
    {
        unregisterOnBackPressed();
    }

    protected void updateTabMenu()
    {
        if (menu != null)
        {
            final ArrayList<T> tabs = getTabs();
            // The document menu is inflated only while the close item is missing and tabs exist,
            // so it is never added twice; the close item is removed again once the list becomes
            // empty.
            if (menu.findItem(R.id.actionClose) == null)
            {
                if (tabs.size() > 0)
                {
                    MenuInflater menuInflater = getMenuInflater();
                    D.w("menuInflater=" + menuInflater);
                    menuInflater.inflate(R.menu.menu_document, menu);

                    menu.findItem(R.id.actionClose).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Closes whichever tab is selected at click time, not the one selected
                            // when the listener was made.
                            final T selectedTab = getSelectedTab();
                            if (selectedTab != null)
                                removeTab(selectedTab);
                            else
                                A.sendNonFatalException("close clicked without selected tab, tabs="+tabs);
                            return false;
                        }
                    });
                }
            } else
            {
                if (tabs.size() == 0)
                    menu.removeItem(R.id.actionClose);
            }
        }
    }

    public void updateTabs()
    {
        tabbedBaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateTitle()
    {
        String title;
        // With 3 tabs the activity title is used. With 1 tab, and if
        // canShowSingleTabTitleInActionbar allows it, the tab's name is used. With 0 tabs the
        // activity title is used.
        if (hideSingleTab())
        {
            int tabCount = getTabs().size();
            if (tabCount > 1)
                title = getActionbarTitle();
            else if (tabCount > 0 && canShowSingleTabTitleInActionbar())
                title = getTabs().get(0).name;
            else
                title = getActionbarTitle();
        }
        else
            title = getActionbarTitle();


        // no title in landscape when several tabs are shown
        if (AH.isLandscapeOrientation(this) && getTabs().size() > 1)
            title = null;

        // In landscape with more than one tab, the title is set to null.
        menuToolbar.setTitle(title);
    }
}
