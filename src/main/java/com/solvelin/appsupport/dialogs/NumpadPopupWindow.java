/*
 * A pop-up on-screen keypad that types digits (and A–F when hexKeys is set), dot and minus into a
 * single EditText. The constructor inflates a decimal or hex layout and wires every key to edit
 * curET. show calls setTarget to pick the field and its EditTextParams, enable minus and dot
 * according to the field's input type, and then place the popup above the field. Because every key
 * handler writes to curET, show or setTarget must run before any key is pressed. The OK key
 * dismisses the popup and reports the change through etp.onEditTextChangedListener.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class NumpadPopupWindow extends PopupWindow
{


	LinearLayout layout;
	Context context;
	EditTextParams etp = null;
	EditText curET = null;
	/**
	 * Fixed at construction: it chooses the layout, whether the A–F keys and the clear key are
	 * wired, and how high the popup sits on older APIs.
	 */
	boolean hexKeys;

	public NumpadPopupWindow(Context context, AttributeSet attrs,
							 int defStyle, boolean hexKeys){
		super(context, attrs, defStyle);
		this.hexKeys = hexKeys;
		D.wc("hexKeys="+hexKeys);
		init(context);
	}

	/**
	 * Dismisses first and then calls the listener with true; etp and its listener must already be
	 * set by setTarget, or this throws.
	 */
	private void close() {
		D.i("");
		dismiss();
		etp.onEditTextChangedListener.onTextChanged(true);
	}

	void init(Context context)
	{
		D.w("");


		this.context = context;
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The inflated root is cast to LinearLayout, so both layouts must use one as their root.
		layout = (LinearLayout) inflater.inflate(hexKeys ? R.layout.dialog_numpad_hex : R.layout.dialog_numpad, null);

		Button btn0 = layout.findViewById(R.id.num_0);
		prepareNumButton(btn0);
		prepareNumButton(layout.findViewById(R.id.num_1));
		prepareNumButton(layout.findViewById(R.id.num_2));
		prepareNumButton(layout.findViewById(R.id.num_3));
		prepareNumButton(layout.findViewById(R.id.num_4));
		prepareNumButton(layout.findViewById(R.id.num_5));
		prepareNumButton(layout.findViewById(R.id.num_6));
		prepareNumButton(layout.findViewById(R.id.num_7));
		prepareNumButton(layout.findViewById(R.id.num_8));
		prepareNumButton(layout.findViewById(R.id.num_9));

		// Only the hex layout is given listeners for A–F.
		if(hexKeys) {
			prepareNumButton(layout.findViewById(R.id.num_A));
			prepareNumButton(layout.findViewById(R.id.num_B));
			prepareNumButton(layout.findViewById(R.id.num_C));
			prepareNumButton(layout.findViewById(R.id.num_D));
			prepareNumButton(layout.findViewById(R.id.num_E));
			prepareNumButton(layout.findViewById(R.id.num_F));
		}

		layout.findViewById(R.id.num_ok).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				close();
			}
		});

		// Clear is only wired for the decimal layout.
		if(!hexKeys)
		layout.findViewById(R.id.num_clear).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				curET.setText("");
			}
		});

		layout.findViewById(R.id.num_del).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// If any text is selected, the whole field is cleared first, so the deletion below
				// then finds it empty; with no selection, "123" becomes "12" and the cursor moves
				// to the end.
				num_delSelected();

				// delete last char
				Editable editable = curET.getText();
				if (editable.length() > 0) {
					curET.setText(editable.subSequence(0, editable.length() - 1));
					// reposition cursor
					curET.setSelection(curET.getText().length());
				}
			}
		});

		layout.findViewById(R.id.num_dot).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append(".");
			}
		});

		layout.findViewById(R.id.num_minus).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append("-");
			}
		});

		D.w("v="+layout);
		this.setContentView(layout);

	}



	/**
	 * Any non-empty selection clears the entire field, not only the selected part, so the next key
	 * replaces everything; for example, with "42" fully selected, pressing 7 leaves "7".
	 */
	void num_delSelected()
	{
		if (curET.getSelectionEnd() > curET.getSelectionStart()) {
			curET.setText("");
		}
	}

	/**
	 * The key's own label is what gets appended, so the layout's button text defines the inserted
	 * character; the cursor is then moved to the end.
	 */
	void prepareNumButton(Button b)
	{
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				num_delSelected();

				Button bb = (Button) v;
				curET.append(bb.getText());
				// reposition cursor
				curET.setSelection(curET.getText().length());

			}
		});
	}

	public void setTarget(EditTextParams etp)
	{
		// A null argument is ignored and the previous target is kept.
		if (etp == null) return;
		this.etp = etp;
		this.curET = etp.et;

		// A number-class field enables minus only with FLAG_SIGNED and dot only with FLAG_DECIMAL;
		// for example, CLASS_NUMBER|FLAG_SIGNED enables minus and disables dot, and a text-class
		// field enables both.
		boolean numClass = (curET.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
		boolean signed = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
		boolean decimal = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
		layout.findViewById(R.id.num_minus).setEnabled(!numClass || signed);
		layout.findViewById(R.id.num_dot).setEnabled(!numClass || decimal);
	}

	public void show(EditTextParams etp) {
		if(etp == null)
			return;
		setTarget(etp);

		// Reached when etp.et is null, because setTarget copied it into curET.
		if(curET == null)
			throw new Error("invalid curET=" + curET);
		View v = etp.et;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			D.w("#showAsDropDown");
			// A negative y offset of the field's height plus 240dp lifts the drop-down from below
			// the anchor to above it.
			showAsDropDown(v, 0, -(v.getHeight() + DIM.pxFromDp(context, 240)));
		}
		else {
			D.w("#showAtLocation");
			// top-left of the edit field on screen
			int[] loc_int = new int[2];
			curET.getLocationOnScreen(loc_int);
			// align keyboard right side of editfield
			int x = (loc_int[0] + v.getWidth()) - DIM.pxFromDp(context, 224);
			// above the edit field
			int y = (loc_int[1]) - DIM.pxFromDp(context, 230);
			// if keyboard has hex key - show keyboard higher
			if (hexKeys)
				y -= DIM.pxFromDp(context, 112);

			// Example at density 2: a field at x=100 that is 500px wide gives x=100+500-448=152;
			// at y=900 the decimal pad goes to 900-460=440 and the hex pad 224px higher still, at
			// 216. The context must be an Activity for this cast.
			showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
					x, y);
		}
    }
}
