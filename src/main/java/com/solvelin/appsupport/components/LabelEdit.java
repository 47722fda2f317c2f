/*
 * Shows a labelled, icon-decorated text field with a paste button and reports edits to an
 * OnChangedListener. A constructor inflates the layout through init, and setData must run before
 * the field works, since it binds the views and installs the focus and text listeners. Typing
 * reports each new text with the flag false, while losing focus commits the text to currentValue
 * and reports it with true. getValue returns only that committed value, so it lags behind text
 * that is still being typed.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.zalvotec.debug.KB;

public class LabelEdit extends LinearLayout {

    Activity activity;
    /**
     * Set only while setValue runs setText; the focus listener skips its commit while it is true.
     */
    boolean ignoreChangeEvents = false;

    public OnChangedListener onChangedListener;

    EditText et;
    /**
     * Last committed value, taken from setData, setValue or a focus loss rather than from each
     * keystroke.
     */
    String currentValue;

    public String getValue() {
        return currentValue;
    }

    /**
     * Rejects any non-Activity context with an Error, because activity is passed to the KB calls
     * in the focus listener. The layout is inflated without a parent, so layout attributes on its
     * root are not applied and addView gives it default parameters.
     */
    protected void init(Context context) {
        if (context instanceof Activity)
            activity = (Activity) context;
        else
            throw new Error("Context must be an activity: context=" + context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.label_edit, null);
        addView(v);
    }

    public void setData(String label, int iconResource, String value, int inputType) {
        et = (EditText) findViewById(R.id.menu_action_edit);
        // An inputType of 0 falls back to plain text.
        et.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);

        ((TextView) findViewById(R.id.menu_action_text)).setText(label);
        ((ImageView) findViewById(R.id.icon)).setImageResource(iconResource);
        findViewById(R.id.pasteButton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CharSequence s = CB.getClipboardContent(getContext());
                // Clipboard text goes through setValue, so it is committed without a focus change;
                // a null result only shows a message.
                if (s != null)
                    setValue(s.toString());
                else
                    AH.showMessage(LabelEdit.this, "Nothing to paste");
            }
        });

        currentValue = value;
        et.setText(value);
        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = ((EditText) v);

                // Gaining focus selects the whole text so that typing replaces it.
                if (v.isFocused()) {
                    et.selectAll();
                    KB.toggleKeyboard(activity);
                } else {
                    if (ignoreChangeEvents)
                        return;
                    currentValue = et.getText().toString();
                    if (onChangedListener != null)
                        onChangedListener.onChanged(currentValue, true);
                    KB.hideKeyboard(activity, et);
                }
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onChangedListener != null)
                    onChangedListener.onChanged(s.toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    /**
     * Before setData, et is null and only currentValue changes, and setData later replaces it with
     * its own value argument. The flag does not silence the text watcher, which still reports the
     * new text with false.
     */
    public void setValue(String value) {
        currentValue = value;
        if (et != null) {
            ignoreChangeEvents = true;
            et.setText(value);
            ignoreChangeEvents = false;
        }
    }

    public LabelEdit(Context context) {
        super(context);
        init(context);
    }

    public LabelEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LabelEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public interface OnChangedListener {
        void onChanged(String value, boolean hasFocus);
    }

}
