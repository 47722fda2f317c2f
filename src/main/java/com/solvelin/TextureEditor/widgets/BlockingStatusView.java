/*
 * Shows a status button listing the names of actions currently running through run(), and hides
 * itself while none are running. run() adds the name to a shared list under that list's lock,
 * refreshes the view, runs the work, then removes the name and refreshes again, even if the work
 * throws. Each refresh wraps its view changes in a Runnable handed to the editor's
 * runOnUiThreadHandled. That Runnable copies the list under the lock before touching any view.
 * isBlocked reads the same list under the same lock.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.helper.AH;
import com.google.android.material.button.MaterialButton;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;

public class BlockingStatusView extends LinearLayout
{
    /**
     * Duplicate names are allowed, and remove drops one occurrence, so two overlapping runs with
     * the same name keep it listed until both finish.
     */
    private final List<String> activeActionNames = new ArrayList<>();

    private MaterialButton progressMaterialButton;

    public BlockingStatusView(Context context)
    {
        this(context, null);
    }

    public BlockingStatusView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BlockingStatusView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        inflate(context, R.layout.blocking_status, this);

        progressMaterialButton = (MaterialButton) findViewById(R.id.progressMaterialButton);
    }

    private void _update()
    {
        TEApplication.getEditor().runOnUiThreadHandled(new Runnable()
        {
            @Override
            public void run()
            {
                List<String> names;
                synchronized (activeActionNames)
                {
                    // The copy is taken under the lock so the size check and the join below work
                    // on one stable snapshot while other threads add or remove names.
                    names = new ArrayList<>(activeActionNames);
                }
                boolean hasActions = names.size() > 0;
                setVisibility(!hasActions ? GONE : VISIBLE);

                if (hasActions)
                {
                    // For the names "Save" and "Export" the button reads "Save. Export".
                    progressMaterialButton.setText(Str.join(". ", names, "", ""));
                    progressMaterialButton.setIcon(AH.getProgressIndicatorDrawable(getContext()));
                }
                else
                {
                    progressMaterialButton.setText("");
                    progressMaterialButton.setIcon(null);
                }

            }
        });
    }

    public boolean isBlocked()
    {
        synchronized (activeActionNames)
        {
            return activeActionNames.size() > 0;
        }
    }

    public void run(String actionName, Runnable runnable)
    {
        synchronized (activeActionNames)
        {
            // The name is added before the runnable starts, so isBlocked returns true for the
            // whole time it runs.
            activeActionNames.add(actionName);
        }
        _update();

        try
        {
            runnable.run();
        }
        finally
        {
            // Running in finally means a throwing runnable still has its name removed and the view
            // refreshed; otherwise the status would stay visible.
            synchronized (activeActionNames)
            {
                activeActionNames.remove(actionName);
            }
            _update();

            D.wc("end activeActionNames.size()=" + activeActionNames.size());
        }
    }


}
