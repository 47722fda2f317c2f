/*
 * Defines the base for a tab shown by the tabbed activity. The tab holds a weak reference to its
 * activity, a content view built by the subclass and placed in the activity's holder, and a flag
 * for attaching that view lazily. The lifecycle hooks do nothing by default. Resume calls are
 * throttled to at most one per second, and a failing restoreState removes the tab from its
 * activity.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DO;

import java.lang.ref.WeakReference;

/**
 * Base class for a tab shown by a TabbedBaseActivity.
 */
public abstract class TabbedBaseActivityTab<ACT extends TabbedBaseActivity>extends ThumbItem
{
    public static String DEFAULT_TAB_NAME = "Untitled";
    private static final long serialVersionUID = -627885607600374309L;

    /**
     * Transient fields are not serialized, so after deserialization getActivity() throws until
     * setActivity or addContentView runs again.
     */
    private transient WeakReference<ACT> activityRef; // weak not to leak activity
    public transient View contentView;
    /**
     * Not transient: recoverTabs sets it, and TabbedBaseActivity.selectTab clears it before
     * building the view.
     */
    public boolean pendingAddContentView;
    /**
     * Starts at 0, so the first resume call always runs.
     */
    long lastResumeMs;

    public TabbedBaseActivityTab()
    { }

    /**
     * Creates a tab read from a parcel.
     */
    protected TabbedBaseActivityTab(Parcel in)
    {
        readFromParcel(in);
    }

    public TabbedBaseActivityTab(String name)
    {
        super(name, false, 0);
    }

    public TabbedBaseActivityTab(String name, int iconResId)
    {
        super(name, false, iconResId);
    }

    /**
     * Attaches the tab content view to the given holder and restores the persisted state;
     * the tab is removed if the state can not be restored.
     */
    public void addContentView(ACT activity, ViewGroup tabsContentsHolder)
    {
        setActivity(activity);

        contentView = createContentView(tabsContentsHolder);
        ViewParent contentViewParent = contentView.getParent();
        // Only re-parents when the view is not already in this holder, so calling this again with
        // the same holder does not add the view twice.
        if (tabsContentsHolder != contentViewParent)
        {
            // the content view was attached to a different ViewGroup (probably if activity was recreated)
            if (contentViewParent != null)
                ((ViewGroup) contentViewParent).removeView(contentView);
            tabsContentsHolder.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        try{
            restoreState();
        } catch (Throwable ex)
        {
            D.e(ex);
            activity.showMessage(R.string.t_read_persisted_state_error_toast_v2);
            A.sendNonFatalException(ex);
            // On a failed restore the tab is removed from the activity, which also destroys it and
            // persists the state.
            activity.removeTab(this);
        }
    }

    public void applySettings()
    { }

    public void callOnResumeIfNotJustCalled()
    {
        long now = System.currentTimeMillis();
        // With a call at 5000 ms, a call at 5400 ms is skipped and a call at 6100 ms runs; this
        // stops onSelected and the activity's onResume from resuming the tab twice in a row.
        if (now - lastResumeMs > 1000)
        {
            lastResumeMs = now;
            onResume();
        }
        else
            D.w("skipped onResume() because was just called before");
    }

    public abstract View createContentView(ViewGroup parentViewGroup);

    public void destroy()
    {
        if (contentView != null)
        {
            // A view that was never attached has no parent and is left alone.
            ViewGroup viewGroup = (ViewGroup) contentView.getParent();
            if (viewGroup != null) // attached
                viewGroup.removeView(contentView);
        }
    }

    public ACT getActivity()
    {
        ACT activity = getActivityIfAny();
        if (activity == null)
            throw new IllegalStateException("No editor activity found");
        return activity;
    }

    public ACT getActivityIfAny()
    {
        return activityRef == null ? null : activityRef.get();
    }

    public View getContentView()
    {
        return contentView;
    }

    public String getName()
    {
        return name;
    }

    public String getPropertiesDebug()
    {
        return "name=\"" + name + "\"";
    }

    /**
     * @return the tab name, or DEFAULT_TAB_NAME, if no name found.
     */
    public String getUsableName()
    {
        return name != null ? name : DEFAULT_TAB_NAME;
    }

    public void onPersistState()
    { }

    public void onResume()
    { }

    public void onSelected()
    {
        callOnResumeIfNotJustCalled();
    }

    public void restoreState()
    { }

    public void setActivity(ACT activity)
    {
        this.activityRef = new WeakReference(activity);
    }

    public void setVisible(boolean visible)
    {
        if (this.contentView != null)
            this.contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public String toString()
    {
        return DO.d(this) + "(" + getPropertiesDebug() + ")";
    }
}
