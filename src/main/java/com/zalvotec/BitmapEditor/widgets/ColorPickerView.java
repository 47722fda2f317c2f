package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;

import java.io.Serializable;

/**
 * Custom view which implements a color preview button and a color pick button.
 * Makes it easy to get / set the color and get informed of any changes by the user.
 */
public class ColorPickerView extends LinearLayout {

	/**
	 * All saved state lives in this one object, and onRestoreInstanceState replaces it wholesale.
	 */
	protected State state = new State();

	protected OnPickerActiveChangeListener onPickerActiveChangeListener;
	protected OnColorChangeListener onColorChangeListener;
	protected LogBitmap pickerBitmap;

	public Button colorPickerButton;
	public Button colorPreviewButton;

	/**
	 * Methods
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.colorPickerStyle);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		// Views must exist before attributes are read, because setColor updates the preview
		// button.
		_createViews();
		_readAttributes(context, attrs, defStyleAttr);
	}

	protected void _createViews() {
		inflate(getContext(), R.layout.widget_colorpicker, this);

		colorPreviewButton = (Button) findViewById(R.id.color_preview);
		colorPreviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				D.w();
				// still empty -> there's no actions for clicks on the preview
			}
		});

		colorPickerButton = (Button) findViewById(R.id.color_picker);
		colorPickerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				_setPickerActive(!state.isPickerActive, true);
			}
		});

		// update views
		_updateColorPickerDrawable();
	}

	protected void _readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Skipped in the layout editor, so the preview shows the default state.
		if (!isInEditMode()) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyleAttr, 0);
			try {
				// color
				int color = a.getColor(R.styleable.ColorPicker_color, 0);
				// An attribute value of 0 (fully transparent black) is treated as unset. No color
				// is set and the listener is not called.
				if (color != 0) {
					setColor(color);
				}
			} finally {
				// The TypedArray is recycled even if reading the color throws.
				a.recycle();
			}
		}
	}

	/**
	 * Sets the state color property.
	 * The {@link OnColorChangeListener}, if set, is notified about it together with {@code isUser}
	 *
	 * @param color  ARGB as an int where alpha is the MSB
	 * @param isUser Whether the user has set the color or if this was done by code / during initialization
	 */
	protected void _setColor(int color, boolean isUser) {
		// State is written before the preview update is posted, so the posted runnable reads the
		// new color.
		state.color = color;
		_updateColorPreviewBackground();
		// The listener is called straight away on the caller's thread, possibly before the preview
		// redraws.
		if (onColorChangeListener != null)
			onColorChangeListener.onColorChange(color, isUser);
	}

	/**
	 * Sets the state isPickerActive property.
	 * The {@link OnPickerActiveChangeListener}, if set, is notified about it together with {@code isUser}
	 *
	 * @param enable True to talke colors from the image and change the color property according to that
	 * @param isUser Whether the user has set the isPickerActive value or if this was done by code / during initialization
	 */
	protected void _setPickerActive(boolean enable, boolean isUser) {
		// Clicking the picker button flips this with isUser true. setPickerActive passes false.
		state.isPickerActive = enable;
		_updateColorPickerDrawable();
		if (onPickerActiveChangeListener != null)
			onPickerActiveChangeListener.onPickerActiveChange(enable, isUser);
	}

	protected void _updateColorPickerDrawable() {
		AH.runOnUiThread(new Runnable() {
			public void run() {
				int drawableId = state.isPickerActive ? R.drawable.ic_colorize_black_24dp
						: R.drawable.ic_colorize_off_black_24dp;
				colorPickerButton.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
			}
		});
	}

	protected void _updateColorPreviewBackground() {
		AH.runOnUiThread(new Runnable() {
			public void run() {
				// The preview background must be a LayerDrawable whose second layer (index 1) is a
				// GradientDrawable. Any other background is left unchanged.
				if (colorPreviewButton.getBackground() instanceof LayerDrawable) {
					LayerDrawable layers = (LayerDrawable) colorPreviewButton.getBackground();
					if (layers.getDrawable(1) instanceof GradientDrawable) {
						GradientDrawable layer1 = (GradientDrawable) layers.getDrawable(1);
						layer1.setColor(state.color);
						colorPreviewButton.invalidate();
					}
				}
			}
		});
	}

	public int getColor() {
		return state.color;
	}

	public boolean isPickerActive() {
		return state.isPickerActive;
	}

	/**
	 * @param state saved instance from {@link #onSaveInstanceState()}
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the Parcelable came from onSaveInstanceState below. The cast fails on any other
		// type.
		SavedSerializableState ss = (SavedSerializableState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Listeners are not told about restored values. Only the views are refreshed.
		this.state = (State) ss.serializable;

		// update views
		_updateColorPreviewBackground();
		_updateColorPickerDrawable();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedSerializableState ss = new SavedSerializableState(superState);
		// This stores a reference to the live State. It is serialized only when the parcel is
		// written.
		ss.serializable = this.state;
		return ss;
	}

	public void setColor(int color) {
		_setColor(color, false);
	}

	public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
		this.onColorChangeListener = onColorChangeListener;
	}

	public void setOnPickerActiveChangeListener(OnPickerActiveChangeListener onPickerActiveChangeListener) {
		this.onPickerActiveChangeListener = onPickerActiveChangeListener;
	}

	public void setPickerActive(boolean enabled) {
		_setPickerActive(enabled, false);
	}

	public void setPickerBitmap(LogBitmap pickerBitmap) {
		this.pickerBitmap = pickerBitmap;
	}

	/**
	 * Internal state.
	 * Its used as the only property of this class, so that the color and picker active
	 * state can be easily saved and restored.
	 */
	static class State implements Serializable {
		/**
		 * Fixed so a State serialized into saved instance state can still be read while its fields
		 * stay the same.
		 */
		private static final long serialVersionUID = -7226514220873836040L;

		int color = 0;
		boolean isPickerActive = false;
	}

	static class SavedSerializableState extends View.BaseSavedState {

		Serializable serializable;

		public SavedSerializableState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Read order must match writeToParcel: superclass data first, then the serializable.
		 */
		private SavedSerializableState(Parcel parcel) {
			super(parcel);
			serializable = (State) parcel.readSerializable();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeSerializable(serializable);
		}

		/**
		 * Android finds CREATOR by reflection when unparcelling, so it must stay public static
		 * even though nothing here uses it.
		 */
		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedSerializableState> CREATOR
				= new Parcelable.Creator<SavedSerializableState>() {
			public SavedSerializableState createFromParcel(Parcel in) {
				return new SavedSerializableState(in);
			}

			public SavedSerializableState[] newArray(int size) {
				return new SavedSerializableState[size];
			}
		};
	}

	public interface OnColorChangeListener {
		void onColorChange(int color, boolean isUser);
	}

	public interface OnPickerActiveChangeListener {
		void onPickerActiveChange(boolean isActive, boolean isUser);
	}
}
