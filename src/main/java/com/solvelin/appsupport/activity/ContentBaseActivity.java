/*
 * Hosts one content fragment in R.id.container, created by reflection from the subclass's second
 * type argument when none exists under the tag "frag". initContentLayout runs the base layout
 * setup before initFragment, so the container exists first. onPostCreate finishes setup of a
 * fragment not yet initialised, and drawer and consent events are forwarded to it.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.javax.genericclasses.GenericClasses;

@Deprecated
public abstract class ContentBaseActivity<APP extends BaseApplication<?>, F extends BaseContentFragment<?, ?>, AS extends BaseActivityState> extends BaseActivity<APP, AS> {
    public F frag;

    /**
     * Resolves the class of type argument index (0 APP, 1 F, 2 AS) from the runtime subclass; the
     * unchecked cast trusts that index.
     */
    private <T> Class<T> _getBasicActivityGenericType(int index) {
        Class<?>[] arguments = GenericClasses.resolveRawArguments(ContentBaseActivity.class, this);
        return (Class<T>)arguments[index];
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(frag != null && !frag.initialised)
            frag.onInitFinished();
    }

    protected F getNewFragment() {
        try {
            // F needs an accessible no-argument constructor; reflection failures are rethrown as
            // RuntimeException.
            return (F) _getBasicActivityGenericType(1).newInstance();
        } catch(InstantiationException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up the tag first reuses a fragment the FragmentManager restored instead of
        // adding a second one.
        frag = (F) fragmentManager.findFragmentByTag("frag");
        if(frag == null) {
            frag = getNewFragment();
            if (frag != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.container, frag, "frag");
                ft.commit();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return hasDrawer() ? R.layout.activity_basic_content_with_drawer : R.layout.activity_basic_content;
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        initFragment();
    }

    @Override
    protected void onDestroy() {
        frag = null;
        super.onDestroy();
    }

    @Override
    public void onDrawerItemSelected(int itemId) {
        super.onDrawerItemSelected(itemId);

        if(frag != null)
            frag.onDrawerItemSelected(itemId);
    }

    @Override
    protected void onConsentDialogClosed() {
        // Skipped while finishing; otherwise frag must already exist.
        if(isFinishing()) return;

        frag.onConsentDialogClosed();
    }

    @Override
    public boolean isFinishingOrDestroyed() {
        return false;
    }
}
