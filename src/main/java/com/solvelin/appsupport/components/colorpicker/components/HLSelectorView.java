/*
 * Color palette view that draws a bitmap with hues running left to right and light to dark running
 * top to bottom, and lets the user drag a circular selector over it. Touch positions are shifted
 * by half the selector height into bitmap coordinates, clipped, and stored as xPercent and
 * yPercent. They are then reported through OnColorChanged together with the color from calcCol,
 * and placeSelector moves the selector to match. The bitmap is built lazily in ensureCache at the
 * view size minus the offset on each side. It is dropped and rebuilt when the measured size or the
 * graph saturation changes.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.helper.ATR;

public class HLSelectorView extends FrameLayout {
    // drawing params
    private Drawable colorSelector;
    private OnColorChanged listener;
    private Paint paint;
    private ImageView selectorView;
    private Bitmap drawCache = null;
    /**
     * Sizes from the last onMeasure, which ensureCache falls back on before layout, while getWidth
     * and getHeight are still 0.
     */
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;
    /**
     * hue calculated from selector x position.
     * From 0 to 1
     */
    float xPercent;
    /**
     * value calculated from selector y position.
     * From 0 to 1
     */
    float yPercent;
    /**
     * saturation used to draw the graph
     */
    float graphSat = 1;
    /**
     * whether the current touch sequence started with a down event
     */
    private boolean down = false;

    public HLSelectorView(Context context) {
        super(context);
        init();
    }

    public HLSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HLSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * calculate back the color.
     * Color go from
     *         v = 1
     *    y = 0 |
     *          |_ x=1
     *         (0,0)
     */
    private int calcCol(float hue, double sat, double vy) {
        // vy is treated as lightness and sat as saturation. The third HSVA argument becomes
        // vy*(1+sat) up to 0.5 and vy+sat-vy*sat above it. For example, vy 0.25 with sat 1 gives
        // 0.5 and 1, while vy 0.75 with sat 1 gives 1.0 and a second argument of 2*1*(1-0.75) =
        // 0.5.
        double l;
        double s;
        if (vy <= 0.5) {
            s = 1.0 + sat;
            l = vy * s;
            s = sat;
        }else {
            s = vy + sat;
            l = s - vy * sat;
            s = 2.0 * sat;
            s *= (1.0 - vy);
        }

        return new HSVA(hue, (float)s, (float)l, 255).getColor();
    }

    private void ensureCache() {
        if (drawCache != null)
            return;

        if (paint == null)
            paint = new Paint();
        // Width falls back from the laid-out width to the measured width and then to the last
        // recorded measurement, and the selector offset on both sides is removed.
        int w = getWidth();
        if (w <= 0)
            w = getMeasuredWidth();
        if (w <= 0)
            w = lastMeasuredWidth;
        w = getBackgroundSize(w);

        int h = getHeight();
        if (h <= 0)
            h = getMeasuredHeight();
        if (h <= 0)
            h = lastMeasuredHeight;
        h = getBackgroundSize(h);

        // With no usable size yet, drawCache stays null and the next call tries again.
        if (w > 0 && h > 0) {
            LinearGradient lgradh = new LinearGradient(0, 0, w, 0, getHorisontalHuesColors(graphSat), null, Shader.TileMode.CLAMP);
            LinearGradient lgradw = new LinearGradient(0, 0, 0, h, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
            // OVERLAY over the white-to-black column turns the top edge white and the bottom edge
            // black, with the plain hue colors halfway down.
            ComposeShader shader = new ComposeShader(lgradw, lgradh, PorterDuff.Mode.OVERLAY);

            paint.setShader(shader);

            drawCache = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(drawCache).drawRect(0, 0, w, h, paint);
        }
    }

    private int getBackgroundSize(int measureSize) {
        return measureSize - getBackgroundOffset() * 2;
    }

    public static int[] getHorisontalHuesColors(float sat) {
        int amount = 7;
        // There are seven stops: hue 0 at index 0, then 60 degrees per index up to 360 at index 6,
        // so red appears at both ends. Brightness is (1+sat)/2, which is 1 for sat 1 and 0.5 for
        // sat 0.
        int steps = amount << 0;

        float val = (1 + sat) / 2;

        int[] colors = new int[steps];

        colors[0] = Color.HSVToColor(new float[] { 0, sat, val });

        colors[steps - 1] = Color.HSVToColor(new float[] { 360, sat, val });

        for (int i = 1; i < amount; i++) {
            float hue = 60 * i;

            colors[i << 0] = Color.HSVToColor(new float[] { hue, sat, val });
        }

        return colors;
    }

    private void init() {
        colorSelector = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);

        selectorView = new ImageView(getContext());
        selectorView.setImageDrawable(colorSelector);
        addView(selectorView, new LayoutParams(colorSelector.getIntrinsicWidth(), colorSelector.getIntrinsicHeight()));

        // ViewGroups skip onDraw by default, and this lets the palette bitmap be drawn.
        setWillNotDraw(false);
    }

    private void onColorChanged(boolean wasUserClick) {
        if (listener != null) {
            listener.colorChanged(this, getSelectedColor(), wasUserClick);
        }
    }

    private void placeSelector() {

        // selector should be positioned on background
        int w = getBackgroundWidth();
        int h = getBackgroundHeight();
        // selector should start from edges
        int selectorX = (int)Math.round((double) w * xPercent);
        int selectorY = (int)Math.round(h * (1.0 - yPercent));
        selectorX = Math.max(0, Math.min(selectorX, w));
        selectorY = Math.max(0, Math.min(selectorY, h));

        selectorView.layout(selectorX, selectorY, selectorX + selectorView.getWidth(), selectorY + selectorView.getHeight());
    }

    private void setColorFromPos(int x, int y, boolean wasUserClick) {
        // hue should be from 0f to 1f
        xPercent = (float)x / drawCache.getWidth();
        yPercent = 1f - (float)y / drawCache.getHeight();

        onColorChanged(wasUserClick);
    }

    private void setPosFromSatAndValue() {
        if (drawCache != null)
            placeSelector();
    }

    /**
     * Select color for selector position.
     *
     * @param x
     * will be clipped by bitmap width.
     * will be clipped by 0.
     * @param y
     * will be clipped by bitmap height.
     * will be clipped by 0.
     * @param wasUserClick
     */
    private void setSelectorPosition(final int x, final int y, boolean wasUserClick) {
        int x2 = x;
        int y2 = y;

        if (x2 < 0)
            x2 = 0;
        if (y2 < 0)
            y2 = 0;

        if (x2 > drawCache.getWidth() - 1)
            x2 = drawCache.getWidth() - 1;
        if (y2 > drawCache.getHeight() - 1)
            y2 = drawCache.getHeight() - 1;

        setColorFromPos(x2, y2, wasUserClick);
        placeSelector();
    }

    /**
     * Get height of palette.
     *
     * @return palette height.
     */
    public int getBackgroundHeight() {
        ensureCache();

        return drawCache.getHeight();
    }

    /**
     * Get offset of palette bitmap.
     *
     * @return palette offset.
     */
    public int getBackgroundOffset() {
        // Half the selector height, rounded up, which is 13 for a 25-pixel drawable. The palette
        // is inset by this on every side so the selector can reach its edges.
        return (int)Math.ceil(colorSelector.getIntrinsicHeight() / 2f);
    }

    /**
     * Get width of palette.
     *
     * @return palette width.
     */
    public int getBackgroundWidth() {
        ensureCache();
        return drawCache.getWidth();
    }

    public int getSelectedColor() {
        // xPercent is scaled to degrees, so 0.5 gives hue 180.
        return calcCol(xPercent * 360f, graphSat, yPercent);
    }

    public float getxPercent() {
        return xPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensureCache();
        if (drawCache != null)
            canvas.drawBitmap(drawCache, getBackgroundOffset(), getBackgroundOffset(), paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout places the selector ImageView at the frame's default position, so it is
        // moved back onto the stored percentages afterwards.
        ensureCache();
        setPosFromSatAndValue();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        lastMeasuredWidth = getMeasuredWidth();
        lastMeasuredHeight = getMeasuredHeight();

        // recalculate picture if width or height changed
        if (drawCache != null && (drawCache.getWidth() != getBackgroundSize(lastMeasuredWidth) || drawCache.getHeight() != getBackgroundSize(lastMeasuredHeight))) {
            recycleCache();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            down = true;

            // Event coordinates are shifted by the offset into palette bitmap coordinates.
            setSelectorPosition((int)event.getX() - getBackgroundOffset(), (int)event.getY() - getBackgroundOffset(), true);
            return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the finger still updates the position, but reports wasUserClick as false.
            down = false;

            setSelectorPosition((int)event.getX() - getBackgroundOffset(), (int)event.getY() - getBackgroundOffset(), false);
            return true;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE && down) {
            // A move without a preceding down is passed on to the superclass.
            setSelectorPosition((int)event.getX() - getBackgroundOffset(), (int)event.getY() - getBackgroundOffset(), true);
            return true;
        }

        return super.onTouchEvent(event);
    }

    void recycleCache() {
        if (drawCache != null) {
            drawCache.recycle();
            drawCache = null;
        }
    }

    public void setGraphSaturation(float sat) {
        if (graphSat != sat) {
            graphSat = sat;
            recycleCache();
            // The bitmap is rebuilt at once with the new saturation; an unchanged value does
            // nothing.
            ensureCache();
            invalidate();
        }
    }

    public void setOnHueOrValueChanged(OnColorChanged onHueChanged) {
        this.listener = onHueChanged;
    }

    /**
     * @param hue
     * from 0 to 1
     * @param value
     * from 0 to 1
     */
    public void setSelection(float hue, float value) {
        this.xPercent = hue;
        this.yPercent = value;

        // The listener is not notified, and if no bitmap exists yet the selector is only placed at
        // the next layout.
        setPosFromSatAndValue();
    }

    public interface OnColorChanged {
        void colorChanged(HLSelectorView view, int color, boolean wasUserClick);
    }
}
