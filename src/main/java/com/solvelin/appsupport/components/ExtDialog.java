package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

/**
 * Dialog that is dismissed on the UI thread, swallowing "not attached to window manager" errors.
 */
public class ExtDialog extends Dialog {

    /* ------------------ Constructor -------------------- */

    public ExtDialog(Context context) {
        super(context);
    }

    public ExtDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Handle message based on resource ids.
     */
    public static ExtDialog.Builder showDialog(Context context, int message, int title) {
        // Returns the builder, not the dialog, because the dialog is created later on the UI
        // thread.
        return new Builder(context, message, title).createAndShow();
    }

    /**
     * Handle message based on character sequences.
     */
    public static ExtDialog.Builder showDialog(Context context, String message, String title) {
        return new Builder(context, message, title).createAndShow();
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * Alert builder with OK button, using text resources.
         */
        public Builder(Context context, int message, int title) {
            // Resource ids are resolved to text right away through the context.
            this(context, context.getText(message), context.getText(title), context.getString(R.string.t_Ok));
        }

        /**
         * Alert builder with OK button.
         */
        public Builder(Context context, CharSequence message, CharSequence title) {
            this(context, message, title, context.getString(R.string.t_Ok));
        }

        public Builder(Context context, CharSequence message, CharSequence title,
                       CharSequence positiveButtonText) {
            super(context);
            setTitle(title);
            setMessage(message);
            setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            d.dismiss();
                        }
                    });
        }

        @Override
        @Deprecated
        public AlertDialog create() {
            return super.create();
        }

        public ExtDialog.Builder createAndShow() {
            // create and show the dialog on the UI thread
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Calls the parent create directly, past the deprecated override; the shown
                    // dialog is a plain AlertDialog, so its dismiss does not go through ExtDialog.
                    Builder.super.create().show();
                }
            });
            // Off the UI thread this returns before the dialog exists, and the caller never gets a
            // handle to it.
            return this;
        }

        @Override
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            // Overridden only to narrow the return type for chaining.
            super.setOnDismissListener(onDismissListener);
            return this;
        }
    }


    /* ------------------ Methods -------------------- */

    /**
     * Method that runs on UI thread, because some Android versions seem to throw exception when dismissed from other than UI.
     */
    void _dismissDialogSafeOnlyOnUI() {
        try {
            super.dismiss();
        } catch (Throwable t) {
            // leave out "not attached to window manager" errors
            if (!(t instanceof IllegalArgumentException) || t.getMessage() == null
                    || !t.getMessage().contains("not attached to window manager"))
                A.sendNonFatalException(t);
            t.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Can be called from any thread; the actual dismiss is posted to the UI thread.
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                _dismissDialogSafeOnlyOnUI();
            }
        });
    }

}
