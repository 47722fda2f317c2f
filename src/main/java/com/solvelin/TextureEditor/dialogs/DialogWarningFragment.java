/*
 * Dialog fragment that shows a warning text with an attention title and a single OK button. The
 * text is passed in the arguments bundle under `dialog_msg` by `newInstance` and read back in
 * `onCreate`, so the dialog can be rebuilt from its arguments.
 */
package com.solvelin.TextureEditor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;

public class DialogWarningFragment extends DialogAbstractFragment
    {
    String warningMessage;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public DialogWarningFragment()
        {
        }

    public static DialogWarningFragment newInstance(String msg)
        {
        DialogWarningFragment frag = new DialogWarningFragment();
        Bundle args = new Bundle();
        args.putString("dialog_msg", msg);
        frag.setArguments(args);
        return frag;
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // Requires arguments set by `newInstance`; with no arguments bundle, `getArguments()` is
        // null and this line fails.
        warningMessage = getArguments().getString("dialog_msg");
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(TEApplication.getActiveActivity());
        builder.setTitle(R.string.t_WebBrowser_Attention);
        View warningView =
                LayoutInflater.from(TEApplication.getEditor()).inflate(R.layout.tool_actions_dlg_info, null);
        final TextView warningTV = (TextView) warningView.findViewById(R.id.info_text);
        warningTV.setText(warningMessage);
        builder.setView(warningView);
        builder.setPositiveButton(R.string.t_Ok, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int id)
            {
            // Cancelling is enough to dismiss; the button has no other effect.
            dialog.cancel();
            }
        });
        AlertDialog dlg = builder.create();
        return dlg;
        }
    }
