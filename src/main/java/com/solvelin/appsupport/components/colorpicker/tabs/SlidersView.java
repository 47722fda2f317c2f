package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;

/**
 * Four labelled sliders that together give a color. Subclasses name and scale the sliders
 * (setValues) and map them to and from a color (getColor, setColor).
 */
public abstract class SlidersView extends LinearLayout implements ColorPickerView.ColorSelector {
    protected SeekBar seekBar0, seekBar1, seekBar2, seekBar3;
    protected TextView textView0, textView1, textView2, textView3;
    private OnColorChangedListener listener;

    public SlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlidersView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        textView0 = new TextView(getContext());
        seekBar0 = addSlider(textView0);
        textView1 = new TextView(getContext());
        seekBar1 = addSlider(textView1);
        textView2 = new TextView(getContext());
        seekBar2 = addSlider(textView2);
        textView3 = new TextView(getContext());
        seekBar3 = addSlider(textView3);
        setValues();
    }

    private SeekBar addSlider(final TextView label) {
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SeekBar seekBar = new SeekBar(getContext());
        addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue(label, seekBar);
                // Changes made by setColor are not reported.
                if (fromUser)
                    onColorChanged(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onColorChanged(false);
            }
        });
        return seekBar;
    }

    private void onColorChanged(boolean fromTouch) {
        if (listener != null)
            listener.onColorChanged(getColor(), fromTouch);
    }

    /** Names the sliders and sets their ranges. */
    protected abstract void setValues();

    /** Subclasses move the sliders to the color first; this shows each slider's value after its name. */
    @Override
    public void setColor(int color) {
        showValue(textView0, seekBar0);
        showValue(textView1, seekBar1);
        showValue(textView2, seekBar2);
        showValue(textView3, seekBar3);
    }

    private void showValue(TextView label, SeekBar seekBar) {
        CharSequence text = label.getText();
        String name = text.toString().replaceFirst(": \\d+$", "");
        label.setText(name + ": " + seekBar.getProgress());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        /**
         * @param newColor  the new color in ARGB
         * @param fromTouch whether the change is part of an ongoing touch
         */
        void onColorChanged(int newColor, boolean fromTouch);
    }
}
