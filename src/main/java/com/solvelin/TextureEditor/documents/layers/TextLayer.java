/*
 * Holds a text block as a layer and turns it into a texture by styling an Android TextView and
 * drawing it onto a bitmap. Every styling value lives in the serializable State, and each setter
 * writes one field and then calls _recreateTexture. That method wraps a TextBitmapLoadable around
 * the same State object and copies the texture's size back into the state. State.applyToAndMeasure
 * styles a TextView, measures it against wrapWidth and enlarges the box to fit the shadow, giving
 * both the bitmap size and the text offset. Because the texture is transient, getTexture rebuilds
 * it on first use after deserialization.
 */
package com.solvelin.TextureEditor.documents.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.helper.VH;
import com.solvelin.tengine.loadables.BitmapLoadable;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Layer that renders its text into a texture.
 */
public class TextLayer extends TextureLayer<TextLayer.State
        > implements EditableLayer<TextLayer
        > {

    private static final long serialVersionUID = -9007967354085248879L;

    /**
     * Not serialized, so it is null after deserialization until getTexture or a setter rebuilds
     * it.
     */
    protected transient TTexture texture;

    /**
     * Becomes true once renameToUserTextOnFirstApply has copied non-empty text into the layer
     * name, and nothing in this class resets it.
     */
    private boolean layerNameIsUserText;

    /**
     * The texture is built first so the state already has the rendered width and height. The name
     * then starts as the initial text, but the flag stays false, so the first apply of non-empty
     * text renames the layer once more.
     */
    private TextLayer(State state) {
        super(state);
        _recreateTexture();
        setName(state.text);
        layerNameIsUserText = false;
    }

    public TextLayer(String initialText) {
        this(new State(initialText));
    }

    /**
     * Replaces the texture with a new one whose loadable reads the shared State, so it reflects
     * every field set before this call. The state's width and height then follow the texture size,
     * including any shadow padding.
     */
    private void _recreateTexture() {
        texture = new TTexture(new TextBitmapLoadable(state), true);  // texture is generated from a bitmap the TextView is drawn onto
        texture.setName("TLt");
        TRenderer.GC();
        state.width = texture.getWidth();
        state.height = texture.getHeight();
    }

    /**
     * Only the default fields are read; the transient texture stays null here and is rebuilt
     * lazily in getTexture.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Creates a new TextLayer which is a copy of this layer
     *
     * @return A new TextLayer with all properties copied from this layer
     */
    @Override
    public TextLayer duplicate(boolean copyTexture) {
        // copyTexture only reaches State.duplicate, which does not use it, so the copy always
        // renders a fresh texture through the private constructor.
        State newState = state.duplicate(copyTexture, "copy");
        return _duplicateFieldsTo(new TextLayer(newState));
    }

    /**
     * Maps the stored gravity back to a name by exact equality, so any value other than
     * Gravity.RIGHT or Gravity.CENTER, for example Gravity.CENTER_HORIZONTAL, reports "left".
     */
    public String getAlign() {
        int alignment = getAlignment();
        D.w("alignment=" + alignment);
        String align;
        if (alignment == Gravity.RIGHT)
            align = "right";
        else if (alignment == Gravity.CENTER)
            align = "center";
        else
            align = "left";
        D.w("align=" + align);
        return align;
    }

    /**
     * A zero alignment is replaced with Gravity.LEFT and written back into the state, but the
     * texture is not rebuilt for this change.
     */
    public int getAlignment() {
        if (state.alignment == 0)    // unset alignment falls back to left
            state.alignment = Gravity.LEFT;
        return state.alignment;
    }

    public boolean getBold() {
        return state.bold;
    }

    public boolean getCastShadow() {
        return state.castShadow;
    }

    @Override
    public Tool.Info<TextLayer> getEditToolInfo() {
        return TextTool.getNewInfo();
    }

    public String getFontName() {
        return state.fontName;
    }

    public boolean getItalic() {
        return state.italic;
    }

    public boolean getJustify() {
        return state.justify;
    }

    public float getLineSpacing() {
        return state.lineSpacingMult;
    }

    public int getShadowColor() {
        return state.shadowColor;
    }

    public float getShadowOffsetX() {
        return state.shadowOffsetX;
    }

    public float getShadowOffsetY() {
        return state.shadowOffsetY;
    }

    public float getShadowRadius() {
        return state.shadowRadius;
    }

    public boolean getStrikethrough() {
        return state.strikethrough;
    }

    public String getText() {
        return state.text;
    }

    public int getTextColor() {
        return state.textColor;
    }

    public float getTextSize() {
        return state.textSize;
    }

    @Override
    public TTexture getTexture() {
        // Lazy rebuild, needed after deserialization because the texture field is transient.
        if (texture == null)
            _recreateTexture();
        return texture;
    }

    public boolean getUnderline() {
        return state.underline;
    }

    public int getWrapWidth() {
        return state.wrapWidth;
    }

    // measures size of this text block using a TextView of the editor
    public Measure measureSize() {
        // A new TextView is created on each call, using the editor as context, so the result uses
        // the state's current values and leaves no view behind.
        TextView textView = new TextView(TEApplication.getEditor());
        return state.applyToAndMeasure(textView);
    }

    public void renameToUserTextOnFirstApply() {
        // The text becomes the name only once and only if it is non-empty; after that, text
        // changes no longer rename the layer.
        if (!layerNameIsUserText && !"".equals(getText())) {
            setName(getText());
            layerNameIsUserText = true;
        }
    }

    /**
     * Inverse of getAlign: an unknown string falls back to Gravity.LEFT, and a null argument
     * throws a NullPointerException from equals.
     */
    public void setAlign(String align) {
        int alignment;
        if (align.equals("right"))
            alignment = Gravity.RIGHT;
        else if (align.equals("center"))
            alignment = Gravity.CENTER;
        else
            alignment = Gravity.LEFT;
        setAlignment(alignment);
    }

    /**
     * Like most setters, this rebuilds the texture on every call, even when the value is
     * unchanged.
     */
    public void setAlignment(int alignment) {
        state.alignment = alignment;
        _recreateTexture();
    }

    public void setBold(boolean on) {
        state.bold = on;
        _recreateTexture();
    }

    public void setCastShadow(boolean on) {
        state.castShadow = on;
        _recreateTexture();
    }

    public void setFontName(String fontName) {
        state.fontName = fontName;
        _recreateTexture();
    }

    public void setItalic(boolean on) {
        state.italic = on;
        _recreateTexture();
    }

    public void setJustify(boolean on) {
        D.w("on=" + on);
        state.justify = on;
        _recreateTexture();
    }

    public void setLineSpacing(float multiplier) {
        state.lineSpacingMult = multiplier;
        _recreateTexture();
    }

    public void setShadowColor(int color) {
        state.shadowColor = color;
        _recreateTexture();
    }

    public void setShadowOffset(float x, float y) {
        state.shadowOffsetX = x;
        state.shadowOffsetY = y;
        _recreateTexture();
    }


    public void setShadowRadius(float radius) {
        state.shadowRadius = radius;
        _recreateTexture();
    }

    /**
     * This function cannot be used for TextLayer:
     * TextLayer's size is computed from its text and must not be changed directly.
     *
     * @throws RuntimeException
     */
    @Override
    public void setSize(int w, int h) {
        // The layer size always comes from the rendered texture in _recreateTexture, so direct
        // resizing is refused.
        throw new RuntimeException("TextLayer's size must not be changed directly");
    }

    @Override
    public void setState(TextLayer.State state) {
        // After the new state is installed the texture is rebuilt, so the loadable reads the new
        // State object rather than the old one.
        super.setState(state);
        _recreateTexture();
    }

    public void setStrikethrough(boolean on) {
        state.strikethrough = on;
        _recreateTexture();
    }

    public void setText(String text) {
        state.text = text;
        _recreateTexture();
    }

    public void setTextColor(int color) {
        state.textColor = color;
        _recreateTexture();
    }

    public void setTextSize(float size) {
        state.textSize = size;
        _recreateTexture();
    }

    public void setUnderline(boolean on) {
        state.underline = on;
        _recreateTexture();
    }

    public void setWrapWidth(int wrapWidth) {
        // Unlike the other setters, this one skips the rebuild when the width is unchanged.
        if (wrapWidth != state.wrapWidth) {
            state.wrapWidth = wrapWidth;
            _recreateTexture();
        }
    }

    /**
     * Shadow radius and offsets are stored as fractions of textSize. For example, textSize 40 with
     * the defaults gives a 6 px blur radius and a 4 px offset in each direction.
     */
    public static class State extends Layer.State {
        private static final long serialVersionUID = 6727738271542143581L;
        protected String text;
        protected int textColor = Color.WHITE, alignment = Gravity.LEFT;
        protected boolean bold, italic, underline, strikethrough, castShadow = true, justify;
        protected String fontName;    // null = default
        protected float textSize = 40, shadowRadius = 0.15f, shadowOffsetX = 0.1f, shadowOffsetY = 0.1f, lineSpacingMult = 1f;
        protected int shadowColor = Color.BLACK;
        protected int wrapWidth = 0;

        public State(String text) {
            // The 1x1 size is replaced by the texture size as soon as the owning layer calls
            // _recreateTexture.
            super(1, 1);
            this.text = text;
        }

        /**
         * Scales the shadow by textSize, so the shadow grows in proportion to the text.
         * Antialiasing, strike-through and underline are set on every call, so a reused Paint has
         * no earlier flags left over.
         */
        private void applyTo(Paint paint) {
            paint.setAntiAlias(true);
            paint.setStrikeThruText(strikethrough);
            paint.setUnderlineText(underline);
            if (castShadow)
                paint.setShadowLayer(shadowRadius * textSize, shadowOffsetX * textSize, shadowOffsetY * textSize, shadowColor);
            else
                paint.clearShadowLayer();
            _applyTypeface(paint);
        }

        /**
         * Example with a 100x50 text, textSize 40 and the default shadow: the shadow rect is
         * offset to (4,4,104,54) and inset by -6 to (-2,-2,110,60). The bitmap is then 112x62, and
         * the text is drawn at (2,2).
         */
        private Measure applyToAndMeasure(TextView textView) {
            applyTo(textView);

            Point textSize = VH.measureViewSize(textView, wrapWidth);
            int textWidth = textSize.x, textHeight = textSize.y;

            // On older platforms the line height minus the font spacing is taken off the measured
            // height, and the result is kept at 1 or more.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int fontSpacing = textView.getPaint().getFontMetricsInt(null);
                int lineHeight = textView.getLineHeight();
                // for pre-Lollipop, TextView height includes extra space above & below
                int extraHeightBeforeAndAfter = lineHeight - fontSpacing;
                textHeight = Math.max(textSize.y - extraHeightBeforeAndAfter, 1);
            }

            RectF rect = new RectF(0, 0, textWidth, textHeight);
            if (castShadow) {
                rect.offset(shadowOffsetX * this.textSize, shadowOffsetY * this.textSize);
                rect.inset(-shadowRadius * this.textSize, -shadowRadius * this.textSize);
            }
            Rect roundedRect = new Rect();
            rect.roundOut(roundedRect);
            // The union keeps the text itself inside the box even when a large negative offset
            // moves the shadow away from it.
            roundedRect.union(0, 0, textWidth, textHeight);

            Measure result = new Measure();
            result.width = Math.max(textWidth, roundedRect.width());
            result.height = Math.max(textHeight, roundedRect.height());
            result.textX = Math.max(-roundedRect.left, 0);    // shift text when the shadow extends past the left/top edge
            result.textY = Math.max(-roundedRect.top, 0);

            result.textWidth = textWidth;
            result.textHeight = textHeight;
            return result;
        }

        /**
         * Looks up the font by name; a null or unknown name falls back to the first entry of the
         * editor's font list. Device fonts get real bold and italic style flags. Other fonts are
         * loaded in the normal style and imitated with fake bold and a -0.25 skew.
         */
        protected void _applyTypeface(Paint paint) {
            TEEditorActivity editor = TEApplication.getEditor();
            FontInfo fontInfo = FontFamilyListMenu.getFontInfo(editor.getFontInfoList(), fontName);
            if (fontInfo == null)
                fontInfo = editor.getFontInfoList().get(0);

            Typeface tf;

            if (fontInfo.isDeviceFont()) {
                int styleFlags = 0;
                if (bold)
                    styleFlags |= Typeface.BOLD;
                if (italic)
                    styleFlags |= Typeface.ITALIC;

                tf = fontInfo.tryGetTypeface(editor, styleFlags);
            } else {    // manual styling

                tf = fontInfo.tryGetTypeface(editor, Typeface.NORMAL);
                if (bold)
                    paint.setFakeBoldText(true);
                if (italic)
                    paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }

        /**
         * Writes the whole state into a view, used both for measuring and rendering and for an
         * EditText, whose selection is clamped to the new text length when the text is replaced.
         */
        public void applyTo(TextView textView) {
            if (!textView.getText().toString().equals(text)) {    // if text content is the same, don't apply it, so an EditText keeps its cursor
                int tvSelectionStart = textView.getSelectionStart(), tvSelectionEnd = textView.getSelectionEnd();
                textView.setText(text);
                if (textView instanceof EditText)
                    ((EditText) textView).setSelection(Math.min(tvSelectionStart, textView.getText().length()), Math.min(tvSelectionEnd, textView.getText().length()));
            }
            Paint paint = new Paint();
            applyTo(paint);
            // Paint.set copies the whole Paint, including its default color and size, so the text
            // color and size must be applied after it.
            textView.getPaint().set(paint);
            textView.setTextColor(textColor);
            // TextView.setTextSize(float) reads the value in scaled pixels, so pixel sizes depend
            // on the display scaling.
            textView.setTextSize(textSize);
            textView.setGravity(alignment);
            CH.setTextViewJustify(textView, justify);
            // A multiplier of zero or less leaves the view's existing line spacing unchanged.
            if (lineSpacingMult > 0)
                textView.setLineSpacing(0, lineSpacingMult);
        }

        /**
         * Every styling field is copied here before the base state copies its own fields with the
         * name suffix; a new field needs adding here and in getVisualHash.
         */
        public <S extends State> S copyTo(S newState, String nameSuffix) {
            newState.text = text;
            newState.textColor = textColor;
            newState.textSize = textSize;
            newState.fontName = fontName;
            newState.bold = bold;
            newState.italic = italic;
            newState.underline = underline;
            newState.strikethrough = strikethrough;
            newState.alignment = alignment;
            newState.castShadow = castShadow;
            newState.shadowRadius = shadowRadius;
            newState.shadowColor = shadowColor;
            newState.shadowOffsetX = shadowOffsetX;
            newState.shadowOffsetY = shadowOffsetY;
            newState.lineSpacingMult = lineSpacingMult;
            newState.wrapWidth = wrapWidth;
            newState.justify = justify;
            return super.copyTo(newState, nameSuffix);
        }

        @Override
        public State duplicate(boolean copyTexture, String nameSuffix) {
            // The copy is made from a fresh State with the same text, so copyTexture has no effect
            // for text states.
            return copyTo(new State(text), nameSuffix);
        }

        @Override
        public int getVisualHash() {
            // Combines the base hash with every styling field, so any visual change gives a
            // different hash; a null font name adds 0.
            return OH.hash(super.getVisualHash(), text.hashCode()
                    , OH.hash(textColor), OH.hash(textSize), fontName != null ? fontName.hashCode() : 0
                    , OH.hash(bold), OH.hash(italic), OH.hash(underline)
                    , OH.hash(strikethrough), OH.hash(alignment), OH.hash(castShadow)
                    , OH.hash(shadowRadius), OH.hash(shadowColor), OH.hash(shadowOffsetX)
                    , OH.hash(shadowOffsetY), OH.hash(lineSpacingMult), OH.hash(wrapWidth)
                    , OH.hash(justify)
            );
        }
    }

    /**
     * Result of applyToAndMeasure: the full bitmap size including shadow padding, the text's
     * offset inside it, and the text's own size.
     */
    public static class Measure {
        public int width, height;  // final bmp size
        // pos of text layout start, lifted due to eg. shadow offset + negative blur
        public int textX, textY;
        /**
         * Size of the text alone, without shadow padding.
         */
        public int textWidth, textHeight;

        @Override
        public String toString() {
            return OH.format(this, "size=%dx%d, textPos=%dx%d",
                    width, height, textX, textY);
        }
    }

    /**
     * Renders a TextView's data with Paint options etc to a Bitmap, used by TextLayer to generate a texture
     */
    private static class TextBitmapLoadable extends BitmapLoadable {

        private static final long serialVersionUID = 8709120274202663274L;

        /**
         * The State is shared with the layer rather than copied, so a reload after a setter
         * renders the new values.
         */
        protected State state;

        TextBitmapLoadable(State state) {
            this.state = state;
        }

        @Override
        protected Point _readSize() {
            // A throwaway TextView is used, so measuring does not disturb any view shown in the
            // editor.
            TextView textView = new TextView(TEApplication.getEditor());
            Measure size = state.applyToAndMeasure(textView);
            return new Point(size.width, size.height);
        }

        @Override
        public MemoryBitmapLoadable asMemory() {
            return null;
        }

        @Override
        public void load(Writer writer) {
            // render TextView to Bitmap
            TextView textView = new TextView(TEApplication.getEditor());

            Measure size = state.applyToAndMeasure(textView);

            // ARGB_8888 keeps the area around the text and shadow transparent.
            Bitmap bitmap = MemoryTrimmer.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);

            // ignores clipping so the shadow outside the text bounds is drawn too
            Canvas canvas = new Canvas(bitmap) {
                @Override
                public boolean clipRect(float left, float top, float right, float bottom) {
                    return true;
                }
            };
            // Moving the origin by textX and textY leaves room for a shadow that reaches past the
            // left or top edge.
            canvas.translate(size.textX, size.textY);

            // layout to full size
            textView.layout(0, 0, size.width, size.height);
            // Drawing uses the styled TextView, so wrapping, gravity, justification and line
            // spacing match what was measured.
            textView.draw(canvas);

            // The finished bitmap is handed to the writer.
            writer.createFrom(bitmap);
        }
    }
}
