/*
 * Shows a popup keypad that types into one target EditText and reports back to the owning
 * BEFragment. The four-argument constructor stores the hex flag and fragment, then init inflates
 * the keypad layout and wires every button. Each call to show(etp) first runs setTarget, which
 * records the field and enables or disables the minus and dot keys from its input type, then
 * places the popup above the field. Key presses edit curET directly. OK dismisses the popup and
 * hands the same EditTextParams to frag.onEditTextChanged.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

/**
 * This class contains layout of virtual numpad, used in overlay window.
 * It also handles numpad visibility logic
 *
 */
public class NumpadPopupWindow extends PopupWindow
{
	Context context;
	/**
	 * Kept so close() can pass the same params object back to the fragment after editing.
	 */
	BEFragment.EditTextParams etp = null; // target editbox
	LinearLayout layout;
	/**
	 * Null until setTarget runs; every key listener dereferences it, so show or setTarget must be
	 * called before any key press.
	 */
	EditText curET = null;
	/**
	 * When false, init hides the two hex rows; the A-F buttons still get listeners.
	 */
	boolean hexKeys = false; // numpad will contain A-F buttons
	BEFragment frag;
	
	NumpadPopupWindow(Context context)
	{
		this(context, null, 0, false, null);
	}

	NumpadPopupWindow(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0, false, null);
	}

	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, false, null);
	}

	/**
	 * The shorter constructors all delegate here with hexKeys false and frag null.
	 */
	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle, boolean hexKeys, BEFragment frag)
	{
		super(context, attrs, defStyle);
		this.hexKeys = hexKeys;
		this.frag = frag;
		init(context);
	}

	/**
	 * Dismisses before notifying, so the fragment sees the finished text with the keypad already
	 * gone.
	 */
	private void close()
	{
		D.i("");
		dismiss();
		frag.onEditTextChanged(etp);
	}

	void init(Context context)
	{
		D.w("");
		this.context = context;
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		final LayoutInflater inflater = LayoutInflater.from(context);
		layout = (LinearLayout) inflater.inflate(R.layout.dlg_numpad, null);
		prepareNumButton((Button) layout.findViewById(R.id.num_0));
		prepareNumButton((Button) layout.findViewById(R.id.num_1));
		prepareNumButton((Button) layout.findViewById(R.id.num_2));
		prepareNumButton((Button) layout.findViewById(R.id.num_3));
		prepareNumButton((Button) layout.findViewById(R.id.num_4));
		prepareNumButton((Button) layout.findViewById(R.id.num_5));
		prepareNumButton((Button) layout.findViewById(R.id.num_6));
		prepareNumButton((Button) layout.findViewById(R.id.num_7));
		prepareNumButton((Button) layout.findViewById(R.id.num_8));
		prepareNumButton((Button) layout.findViewById(R.id.num_9));
		// The A-F buttons are wired unconditionally; whether the user can see them depends only on
		// the row visibility set below.
		prepareNumButton((Button) layout.findViewById(R.id.num_A));
		prepareNumButton((Button) layout.findViewById(R.id.num_B));
		prepareNumButton((Button) layout.findViewById(R.id.num_C));
		prepareNumButton((Button) layout.findViewById(R.id.num_D));
		prepareNumButton((Button) layout.findViewById(R.id.num_E));
		prepareNumButton((Button) layout.findViewById(R.id.num_F));

		layout.findViewById(R.id.num_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		layout.findViewById(R.id.num_clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				curET.setText("");
			}
		});
		layout.findViewById(R.id.num_del).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If a selection exists, num_delSelected has already emptied the field, so the
				// length check below skips the trim; otherwise the last character is dropped and
				// the cursor moves to the end.
				num_delSelected();
				Editable e = curET.getText();
				if (e.length() > 0) {
					curET.setText(e.subSequence(0, e.length() - 1));
					curET.setSelection(curET.getText().length()); // place cursor to the end
				}
			}
		});
		layout.findViewById(R.id.num_dot).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append(".");
			}
		});
		layout.findViewById(R.id.num_minus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append("-");
			}
		});

		// num_line_A and num_line_D are the rows hidden for decimal-only input.
		if (!hexKeys) {
			layout.findViewById(R.id.num_line_A).setVisibility(View.GONE);
			layout.findViewById(R.id.num_line_D).setVisibility(View.GONE);
		}
		
		layout.findViewById(R.id.num_main).setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

		D.w("v=" + layout);
		setContentView(layout);
	}

	// delete all selected text in current editbox
	void num_delSelected()
	{
		// Any non-empty selection clears the whole field, not just the selected span, before the
		// new key is applied.
		boolean sel = curET.getSelectionEnd() - curET.getSelectionStart() > 0;
		if (sel)
			curET.setText("");
	}

	/**
	 * The character inserted is the button's own caption text, so the layout's labels decide what
	 * each key types.
	 */
	void prepareNumButton(Button button)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append(((Button) v).getText());
				curET.setSelection(curET.getText().length()); // place cursor to the end
			}
		});
	}

	// set target editbox
	public void setTarget(BEFragment.EditTextParams etp)
	{
		if (etp == null)
			return;
		this.etp = etp;
		this.curET = etp.et;

		// decide numpad capabilities
		boolean number = (curET.getInputType() & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_NUMBER;
		boolean sign = (curET.getInputType() & EditorInfo.TYPE_NUMBER_FLAG_SIGNED) != 0;
		boolean decimals = (curET.getInputType() & EditorInfo.TYPE_NUMBER_FLAG_DECIMAL) != 0;

		// A key is enabled for non-numeric inputs, or for numeric inputs carrying the matching
		// flag; e.g. TYPE_CLASS_NUMBER with only TYPE_NUMBER_FLAG_SIGNED enables minus and
		// disables dot.
		layout.findViewById(R.id.num_minus).setEnabled(!number || sign);
		layout.findViewById(R.id.num_dot).setEnabled(!number || decimals);
	}

	public void show(BEFragment.EditTextParams etp)
	{
		if (etp == null)
			return;
		setTarget(etp);
		View et = etp.et;
		// show numpad above et, aligned to its right edge
		int xOffset = 0, yOffset = 0;
		int[] location = new int[2];
		curET.getLocationInWindow(location);
		// Subtracting 224dp from the field's right edge makes the right edges meet for a keypad of
		// that width; e.g. field at x=100px, width 400px, density 2 gives 100+400-448 = 52px.
		xOffset = location[0] + et.getWidth() - DIM.pxFromDp(context, 224f);
		yOffset = location[1] - DIM.pxFromDp(context, 230f);

		// Lifts the popup an extra 112dp so the two visible hex rows do not cover the field.
		if (hexKeys) {
			yOffset -= DIM.pxFromDp(context, 112f);
		}
		showAtLocation(curET, Gravity.TOP + Gravity.LEFT, xOffset, yOffset);
	}
}
