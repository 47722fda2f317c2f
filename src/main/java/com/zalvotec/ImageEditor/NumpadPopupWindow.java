/*
 * Shows a popup keypad that types into one target EditText. The keypad has digits, dot and minus,
 * plus optional rows for the keys A to F. Call show(EditText), or setTarget, before any key is
 * pressed, because every key handler writes to curET. The OK key dismisses the popup and hands the
 * edited field to the IEFragment given to the full constructor. Only that constructor can set
 * hexKeys and frag; the others pass false and null.
 */
package com.zalvotec.ImageEditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zalvotec.debug.D;

public class NumpadPopupWindow extends PopupWindow {
	
	Context context;
	/**
	 * The field that every key edits. It stays null until setTarget receives a non-null view.
	 */
	EditText curET = null;
	boolean hexKeys = false;
	IEFragment frag;
	
	/**
	 * hexKeys must be assigned before init runs, because init decides from it whether the extra
	 * rows are hidden.
	 */
	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle, boolean hexKeys, IEFragment frag) {
        super(context, attrs, defStyle);
        this.hexKeys = hexKeys;
        this.frag = frag;
        init(context);
    }
	NumpadPopupWindow(Context context) {
		this(context, null, 0, false, null);
	}
	NumpadPopupWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0, false, null);
	}
	NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false, null);
	}

	void init(Context context){
 		D.w("");
 		this.context = context;
 		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// The popup sizes itself to the inflated keypad layout.
		setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup take touches and close on outside taps, instead of
		// passing input to the window below.
		setFocusable(true);
		
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_numpad, null);
        
		prepareNumButton((Button)v.findViewById(R.id.num_0));
		prepareNumButton((Button)v.findViewById(R.id.num_1));
		prepareNumButton((Button)v.findViewById(R.id.num_2));
		prepareNumButton((Button)v.findViewById(R.id.num_3));
		prepareNumButton((Button)v.findViewById(R.id.num_4));
		prepareNumButton((Button)v.findViewById(R.id.num_5));
		prepareNumButton((Button)v.findViewById(R.id.num_6));
		prepareNumButton((Button)v.findViewById(R.id.num_7));
		prepareNumButton((Button)v.findViewById(R.id.num_8));
		prepareNumButton((Button)v.findViewById(R.id.num_9));
		
		// The A to F buttons are always wired. Without hexKeys their rows are hidden below, so
		// they just can't be reached.
		prepareNumButton((Button)v.findViewById(R.id.num_A));
		prepareNumButton((Button)v.findViewById(R.id.num_B));
		prepareNumButton((Button)v.findViewById(R.id.num_C));
		prepareNumButton((Button)v.findViewById(R.id.num_D));
		prepareNumButton((Button)v.findViewById(R.id.num_E));
		prepareNumButton((Button)v.findViewById(R.id.num_F));
		
		
		v.findViewById(R.id.num_ok).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		v.findViewById(R.id.num_clear).setOnClickListener(new android.view.View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				curET.setText("");
			}
		});
		v.findViewById(R.id.num_del).setOnClickListener(new android.view.View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				// If text is selected, the whole field is cleared first. Otherwise one character
				// is cut from the end and the cursor moves back to the end.
				num_delSelected();
		        
				Editable str = curET.getText();
				if(str.length()>0){
					curET.setText(str.subSequence(0, str.length()-1));
					curET.setSelection(curET.getText().length());
				}
			}
		});
		v.findViewById(R.id.num_dot).setOnClickListener(new android.view.View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				num_delSelected();
		        
				curET.append(".");
			}
		});
		v.findViewById(R.id.num_minus).setOnClickListener(new android.view.View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				num_delSelected();
		        
				curET.append("-");
			}
		});	
		
		// Without hex mode, the two rows num_line_A and num_line_D are removed from the layout.
		// The popup is then shorter, which show accounts for.
		if(!hexKeys){
			v.findViewById(R.id.num_line_A).setVisibility(View.GONE);
			v.findViewById(R.id.num_line_D).setVisibility(View.GONE);
		}
		
		//set popup background
		int actionDropDownStyle = Functions.getResIdFromThemeAttr(context, R.attr.actionDropDownStyle);
		// The background comes from the current theme's actionDropDownStyle popupBackground, so
		// the keypad matches the action bar's drop-downs.
		int popupBackground = Functions.getResIdFromStyleAttr(context, actionDropDownStyle, android.R.attr.popupBackground);
		v.findViewById(R.id.num_main).setBackgroundResource(popupBackground);
		D.w("v="+v);
		
		setContentView(v);
    }
	
	private void close(){
		D.i("");
		dismiss();
		// Dismisses the popup first, then notifies the fragment so it can read the final text.
		frag.onEditTextChanged(curET);
	}
	
	void prepareNumButton(Button btn){
		D.w("");
		btn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				num_delSelected();
				
				// Appends the button's label, such as "7" or "B", and then moves the cursor to the
				// end so later keys append after it.
				curET.append(((Button)v).getText());
					curET.setSelection(curET.getText().length());
				}
			});
	} 
	
	void num_delSelected(){
		// A non-empty selection means the whole field is replaced. For example, with "123" fully
		// selected, pressing 4 leaves "4".
		if(curET.getSelectionEnd()>curET.getSelectionStart()) 
			curET.setText("");
	}
	
	public void setTarget(EditText v){
        if(v != null){
            curET = v;
         }
    }
	
	public void show(EditText v){
		D.i("v="+v);
		if(v!=null){
			setTarget(v);
			int[] pos = new int[2];
			curET.getLocationInWindow(pos);
			
			// Places the popup's left edge at the field's right edge minus px(context, 224f), and
			// its top at the field's top minus px(context, 230f), so it opens above the field. For
			// example, with the field at (100, 800), width 300, and px returning 448 and 460, the
			// popup goes to (-48, 340).
			int x = pos[0] + v.getWidth() - Functions.px(context, 224f);
			int y = pos[1] - Functions.px(context, 230f);
			D.w("x=" + x);
			D.w("y=" + y);
			// Hex mode moves the popup up by a further px(context, 112f) to make room for the two
			// extra rows.
			if (hexKeys)
				y -= Functions.px(context, 112f);
			
			D.w("x=" + x);
			D.w("y=" + y);
			
			showAtLocation(curET, Gravity.LEFT | Gravity.TOP, x, y);
		}
	}
}
