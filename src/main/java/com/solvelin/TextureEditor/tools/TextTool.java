/*
 * Lets the user edit a text layer in place. A hidden EditText sits over the document view at the
 * text's canvas position, every text change is copied into the layer, and the layer draws the
 * visible text. anchorX and anchorY hold the canvas point where the text itself starts. onRefresh
 * derives the layer location from that point, places and sizes the editor in view pixels, and
 * updates the wrap box. Wrap handles, drags and the bottom menu options each change the anchor or
 * a layer property and then call refresh, which needs the editor that onCreate builds.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.EditCustomLayerTool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.tengine.drawables.rectangleEdge.TAntSelectionDrawable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TextTool extends EditCustomLayerTool<TextLayer, TextLayer.State>
{
private static final long serialVersionUID = -2567681819022021317L;

/**
 * Transient, so it is not serialized; _setupEditor builds it and adds it to the document view.
 */
private transient EditText editor;
private transient ArrayAdapter<?> fontListAdapter;
/**
 * Whether the font list previews the layer's own text; the "Preview text" menu item toggles it.
 */
private boolean fontPreviewText = false;
private transient List<String> fontNamesList;
private transient FontFamilyListMenu fontListMenu;
/**
 * Canvas pixel coordinates of the text's top-left corner, which is offset from the layer's
 * location by the measured textX/textY.
 */
private int anchorX, anchorY;
/**
 * NaN means no drag is in progress. While a drag runs, these keep the fractional canvas position,
 * so deltas smaller than a pixel are not lost to rounding.
 */
private float dragAnchorX = Float.NaN, dragAnchorY;
/**
 * Drawn around the text only while a wrap width is set; see _recreateHandles.
 */
private TAntSelectionDrawable wrapBox = new TAntSelectionDrawable();

/**
 * Package-private; the Info built by getNewInfo calls it through createTool.
 */
TextTool(TextLayer layer)
{
	super(getNewInfo(), layer);
}

/**
 * Describes the tool for the menu. validate clears any selected layer that is not a TextLayer, so
 * the tool starts with either a text layer or no layer, and it always allows the tool.
 */
public static Info<TextLayer> getNewInfo()
{
	return new Info<TextLayer>(R.string.t_Text, R.drawable.baseline_ab_24, "Text", "main menu")
	{
		private static final long serialVersionUID = 5237893539664008998L;

		@Override
		public TextTool createTool(TextLayer layer)
		{
			return new TextTool(layer);
		}

		@Override
		public boolean validate(Document document)
		{
			Layer selectedLayer = document.getSelectedLayer();
			if(selectedLayer != null && !(selectedLayer instanceof TextLayer))
				document.setSelectedLayer(null);
			return true;
		}
	};
}

/**
 * Creates the overlay editor, starts it invisible and attaches it to the current tab's document
 * view.
 */
private void _setupEditor()
{
	// A custom implementation of an EditText that catches KEY_BACK
	editor = new AppCompatEditText(TEApplication.getEditor())
	{
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// onKeyPreIme sees the back key before the input method consumes it. Passing the event
			// on to super lets the keyboard close as usual.
			if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
			{
				if( event.getAction() == KeyEvent.ACTION_UP )
				{
					editor.setVisibility(View.INVISIBLE);
				}
			}
			return super.onKeyPreIme(keyCode, event);
		}
	};
	// Keeps the keyboard from taking the whole screen in landscape, so the text on the canvas
	// stays visible while typing.
	editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	editor.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	editor.addTextChangedListener(new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String t = s.toString();
			// Pushes each edit into the layer at once; the layer, not the editor, renders the
			// glyphs.
			layer.setText(t);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Refreshes after every change, so the layer location and editor size follow the new
			// text extent.
			refresh();
		}
	});
	// Stays hidden until a tap lands inside its bounds; see onTap.
	editor.setVisibility(View.INVISIBLE);
	getTab().getDocumentView().addView(editor);
}

@Override
public void onCreate(CreateReason reason)
{
	super.onCreate(reason);

	TextLayer.Measure m = layer.measureSize();
	// This is the inverse of the location formula in onRefresh. For example, a layer at (100,50)
	// with textX=4 and textY=6 gives the anchor (104,56), and onRefresh maps it back to (100,50)
	// while the measure stays the same.
	anchorX = layer.getX() + m.textX;
	anchorY = layer.getY() + m.textY;

	// The editor must exist before refresh, because onRefresh applies the layer state to it and
	// sets its layout.
	_setupEditor();
	_recreateHandles();

	refresh();
}

/**
 * Also removes the wrap box from the document, so _recreateHandles can add it again without
 * drawing it twice.
 */
@Override
protected void _removeAllHandles()
{
	super._removeAllHandles();
	if(wrapBox != null)
		getDocument().removeDrawables(wrapBox);
}

private void _recreateHandles()
{
	_removeAllHandles();

	// Left and right wrap handles
	if(layer.getWrapWidth() > 0)
	{
		getDocument().addDrawables(wrapBox);

		addHandle(new ToolHandle()
		{
			private static final long serialVersionUID = 5101427288657121205L;

			@Override
			public void onApplyConstraints()
			{
				// The left handle sits on the text's left edge at half the text height.
				_setXY(anchorX, _centerY());
			}

			@Override
			public void onUpdateConstraints(float x, float y)
			{
				int ww = layer.getWrapWidth();
				// Moves the left edge and keeps the right edge fixed. With anchorX=100 and ww=200,
				// a drag to 80 gives width 220 and anchor 80, so the edge stays at 300. A drag to
				// 350 is clamped to 299, which leaves width 1.
				int nx = Math.min(Math.round(x), anchorX + ww - 1);
				TextLayer l = layer;
				l.setWrapWidth(ww + anchorX - nx);
				anchorX = nx;
			}
		});

		addHandle(new ToolHandle()
		{
			private static final long serialVersionUID = -904601278313120075L;

			@Override
			public void onApplyConstraints()
			{
				_setXY(anchorX + layer.getWrapWidth(), _centerY());
			}

			@Override
			public void onUpdateConstraints(float x, float y)
			{
				// Clamped so the width never drops below 1. With anchorX=100, a drag to x=40 gives
				// nx=101 and width 1.
				int nx = Math.max(Math.round(x), anchorX + 1);
				TextLayer l = layer;
				l.setWrapWidth(nx - anchorX);
			}
		});
	}
}

private float _centerY()
{
	TextLayer.Measure m = layer.measureSize();
	return anchorY + m.textHeight / 2f;
}

@Override
protected TextLayer _createNewLayer()
{
	TextLayer l = new TextLayer(getString(R.string.t_tool_Text_new_text));
	Document d = getDocument();
	// The text size is 7% of the shorter canvas side. A 1000x800 canvas gives round(56.0)=56.
	l.setTextSize(Math.round(Math.min(d.getCanvasWidth(), d.getCanvasHeight()) * .07f));
	// Starts with 25% spare room beyond the measured width, so a measured width of 200 gives a
	// wrap width of 250.
	l.setWrapWidth((int)(l.measureSize().width * 1.25));

	return l;
}

@Override
protected void _sendAnalyticsEventOnToolApply()
{
	super._sendAnalyticsEventOnToolApply();
	// Reports the applied font in addition to the base event.
	TEA.sendFontAppliedEvent(layer.getFontName());
}

@Override
public CharSequence getTitle()
{
	if(editLayerOriginalState == null)
		return getString(R.string.t_Text);
	return super.getTitle();
}

@Override
public void onRefresh(ToolHandle movedHandle)
{
	// Update the editor size/position
	Document d = getDocument();

	// Update layer location (size is already updated)
	TextLayer.Measure m = layer.measureSize();
	// Keeps the text's own corner pinned at the anchor when size or format changes shift the text
	// offset inside the layer.
	layer.setLocation(Math.round(anchorX) - m.textX, Math.round(anchorY) - m.textY);
	// Runs before the size, colour and shadow settings below, so those settings override whatever
	// the state sets on the editor.
	layer.getState().applyTo(editor);

	int w = layer.getWrapWidth();
	// The wrap width is in canvas pixels and is converted to view pixels for the editor's width.
	// Without a wrap width the editor sizes itself to its content.
	int lpw = w > 0 ? Math.round(d.getViewSizeX_v(w)) : FrameLayout.LayoutParams.WRAP_CONTENT;
	int lph = FrameLayout.LayoutParams.WRAP_CONTENT;
	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lpw, lph);
	// Subtracting the padding puts the editor's text area, not its outer edge, on the anchor's
	// view position.
	lp.leftMargin = Math.round(d.getViewX_vv(Math.round(anchorX)) - editor.getPaddingLeft());
	lp.topMargin = Math.round(d.getViewY_vv(Math.round(anchorY)) - editor.getPaddingTop());
	editor.setLayoutParams(lp);

	// Scales the font with the view zoom, so the caret height matches the rendered text.
	editor.setTextSize(d.getViewSizeY_v(layer.getTextSize()));
	// The text is fully transparent, and the shadow is cleared, so the editor only takes input and
	// shows the caret while the layer draws the visible text.
	editor.setTextColor(Color.TRANSPARENT);
	editor.getPaint().clearShadowLayer();
	editor.invalidate();

	super.onRefresh(movedHandle);

	if(wrapBox != null)
	{
		// The text is measured again here, after super.onRefresh, to frame the current text
		// extent.
		TextLayer.Measure m1 = layer.measureSize();
		wrapBox.setRect(new Rect(anchorX, anchorY, anchorX + m1.textWidth, anchorY + m1.textHeight));
	}
}

@Override
public void onDestroy(DestroyReason reason)
{
	// The editor is removed before the base teardown; hiding the keyboard afterwards uses whatever
	// view still has focus.
	getTab().getDocumentView().removeView(editor);

	_hideKeyboard();

	layer.renameToUserTextOnFirstApply();

	super.onDestroy(reason);
}

/**
 * Does nothing when no view has focus, because a window token is needed to hide the keyboard.
 */
private void _hideKeyboard()
{
	TEEditorActivity editor = TEApplication.getEditor();
	View view = editor.getCurrentFocus();
	if(view != null)
	{
		InputMethodManager imm = (InputMethodManager)editor.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}

private void _sendTouchEvent(View v, int action, float x, float y)
{
	long now = SystemClock.uptimeMillis();
	// Down time and event time are both now, and meta state is 0. The event is recycled after the
	// view handles it synchronously.
	MotionEvent me = MotionEvent.obtain(now, now, action, x, y, 0);
	v.onTouchEvent(me);
	me.recycle();
}

@Override
public void onTap(float x, float y)
{
	Rect r = new Rect();
	editor.getHitRect(r);
	RectF rf = new RectF(r);
	// Taps outside the editor's hit rect, which is in its parent's coordinates, are ignored.
	if(rf.contains(x, y))
	{
		editor.setVisibility(View.VISIBLE);
		editor.requestFocus();
		// Posted, so it runs after the synthetic touches below have placed the caret, and
		// selecting all wins.
		editor.post(new Runnable()
		{
			@Override
			public void run()
			{
				editor.selectAll();
			}
		});

		// Converts the tap to the editor's local coordinates, because onTouchEvent expects
		// view-relative positions.
		float rx = x - editor.getX();
		float ry = y - editor.getY();
		_sendTouchEvent(editor, MotionEvent.ACTION_DOWN, rx, ry);
		_sendTouchEvent(editor, MotionEvent.ACTION_UP, rx, ry);

		refresh();
	}
}

@Override
public void onDrag(float dx, float dy)
{
	Document d = getDocument();
	// The first move of a gesture seeds the float position from the current anchor.
	if(Float.isNaN(this.dragAnchorX))
	{
		this.dragAnchorX = anchorX;
		this.dragAnchorY = anchorY;
	}
	// Converts view deltas to canvas units and rounds only the running total. At a zoom where one
	// view pixel is 0.4 canvas pixels, three moves add up to 1.2 and shift the anchor by 1, while
	// rounding each move would shift it by 0.
	dragAnchorX += d.getCanvasSizeX(dx);
	dragAnchorY += d.getCanvasSizeY(dy);
	anchorX = Math.round(dragAnchorX);
	anchorY = Math.round(dragAnchorY);
	refresh();
}

@Override
public void onDragEnd()
{
	// Resets so the next drag reseeds from the anchor, which handle moves may have changed in
	// between.
	dragAnchorX = Float.NaN;
	dragAnchorY = Float.NaN;
}

@Override
public void onPinch(float ratio, float nviewCenterX, float nviewCenterY)
{
	super.onPinch(ratio, nviewCenterX, nviewCenterY);

	// Zoom changes the view-pixel layout of the editor, so it is placed again.
	refresh();
}

@Override
public MenuBuilder onCreateBottomMenu(MenuBuilder mb)
{
	TEEditorActivity ea = TEApplication.getEditor();

	// Must fill the names before FontFamilyListMenu is built with this list.
	_updateFontNamesList();

	// Font size is limited to 1 to 500 pixels.
	mb.add(new PixelsOpt("Font size", getString(R.string.t_Font_size), R.drawable.baseline_format_size_24, layer.getTextSize(), 1, 500, v->
	{
		layer.setTextSize(v);
		refresh();
	}));
	mb.add(new ColorOpt("Color", getString(R.string.t_Color), R.drawable.baseline_format_color_text_nobar_24, layer.getTextColor(), (color, fromUser) ->
	{
		layer.setTextColor(color);
		refresh();
	}));
	mb.add(fontListMenu = new FontFamilyListMenu(ea, "Font", fontNamesList, TEApplication.getEditor().getFontInfoList(), fontName ->
	{
		layer.setFontName(fontName);
		refresh();
	}));
	mb.add(new SubMenu(getString(R.string.t_Text_format), R.drawable.baseline_format_bold_24)
		.add(new CheckMenu("Bold", getString(R.string.t_Bold), R.drawable.baseline_format_bold_24, layer.getBold(), item ->
		{
			layer.setBold(item.isChecked());
			refresh();

			TEA.sendOptionsMenuEvent("Bold");
			return true;
		}, null))
		.add(new CheckMenu("Italic", getString(R.string.t_Italic), R.drawable.baseline_format_italic_24, layer.getItalic(), item ->
		{
			layer.setItalic(item.isChecked());
			refresh();

			TEA.sendOptionsMenuEvent("Italic");
			return true;
		}, null))
		.add(new CheckMenu("Underline", getString(R.string.t_Underline), R.drawable.baseline_format_underlined_24, layer.getUnderline(), item ->
		{
			layer.setUnderline(item.isChecked());
			refresh();

			TEA.sendOptionsMenuEvent("Underline");
			return true;
		}, null))
		.add(new CheckMenu("Strike through", getString(R.string.t_Strike_through), R.drawable.baseline_strikethrough_s_24, layer.getStrikethrough(), item ->
		{
			layer.setStrikethrough(item.isChecked());
			refresh();

			TEA.sendOptionsMenuEvent("strikethrough");
			return true;
		}, null))
	)
	.add(new AbstractSpinnerMenu("Align", getString(R.string.t_Align), R.drawable.baseline_format_align_left_24, layer.getAlignment())
		.add("Left", getString(R.string.t_Left), Gravity.LEFT, R.drawable.baseline_format_align_left_24)
		.add("Center", getString(R.string.t_Center), Gravity.CENTER, R.drawable.baseline_format_align_center_24)
		.add("Right", getString(R.string.t_Right), Gravity.RIGHT, R.drawable.baseline_format_align_right_24)
		.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<Integer>()
	{
		@Override
		public void onItemSelected(int pos, Integer item)
		{
			layer.setAlignment(item);
			refresh();
		}
	}))
	.add(new CheckMenu("Justify", "Justify", R.drawable.baseline_format_align_justify_24, R.drawable.baseline_format_align_justify_24, layer.getJustify(), item ->
	{
		layer.setJustify(item.isChecked());
		refresh();

		TEA.sendOptionsMenuEvent("Justify");
		return false;
	}, null));

	mb.add(
	new SubMenu(getString(R.string.t_Shadow), R.drawable.baseline_ev_shadow_24)
		.add(new CheckMenu("Shadow", getString(R.string.t_Shadow), R.drawable.baseline_visibility_24, layer.getCastShadow(), item ->
		{
			layer.setCastShadow(item.isChecked());
			refresh();

			return true;
		}, null))
		.add(new SeekbarMenu("Shadow size", getString(R.string.t_Shadow_size), R.drawable.baseline_size_24, ea, layer.getShadowRadius(), .01, .5, false, 8192, null, new SeekbarMenu.OnChangedListener()
		{
			@Override
			public void onChanged(double value)
			{
				layer.setShadowRadius((float)value);
				refresh();
			}
		}))

		.add(new ColorOpt("Shadow color", getString(R.string.t_Shadow_color), R.drawable.baseline_format_color_text_nobar_24, layer.getShadowColor(), (color, fromUser) ->
		{
			layer.setShadowColor(color);
			refresh();
		}))
		.add(
			new SeekbarsSubMenu(getString(R.string.t_Shadow_position), R.drawable.baseline_gps_fixed_24)
				.add(new SeekbarMenu("Shadow X", getString(R.string.t_Shadow_X), R.drawable.baseline_swap_horiz_24, ea, layer.getShadowOffsetX(), -4.0, 4.0, true, 0, null, new SeekbarMenu.OnChangedListener()
				{
					@Override
					public void onChanged(double value)
					{
						layer.setShadowOffset((float)value, layer.getShadowOffsetY());
						refresh();
					}
				}))
				.add(new SeekbarMenu("Shadow Y", getString(R.string.t_Shadow_Y), R.drawable.baseline_swap_vert_24, ea, layer.getShadowOffsetY(), -4.0, 4.0, true, 0, null, new SeekbarMenu.OnChangedListener()
				{
					@Override
					public void onChanged(double value)
					{
						layer.setShadowOffset(layer.getShadowOffsetX(), (float)value);
						refresh();
					}
				}))
		)
	)

	.add(new SubMenu(getString(R.string.t_Font_options), R.drawable.baseline_font_download_24)
		.add(new CheckMenu("Preview text", getString(R.string.t_Preview_text), R.drawable.baseline_visibility_24, R.drawable.baseline_visibility_off_24, false, item ->
		{
			fontPreviewText = item.isChecked();
			updatePreviewText();

			return false;
		}, null))

		.add(new ButtonMenu(getString(R.string.t_Custom_font), R.drawable.baseline_upload_24, item ->
		{
			TEApplication.getEditor().startFontBrowseIntent();
			return true;
		}, null))
	)

	.add(new PercentOpt("Line spacing", getString(R.string.t_Line_spacing), R.drawable.baseline_format_line_spacing_24, layer.getLineSpacing(), .1f, 5f, v->
	{
		layer.setLineSpacing(v);
		refresh();
	}))
	.add(new CheckMenu("Auto fit", getString(R.string.t_Auto_fit), R.drawable.baseline_fit_screen_24, R.drawable.baseline_fit_screen_24, layer.getWrapWidth() == 0, item ->
	{
		// Checking it sets the wrap width to 0 (auto fit, no handles). Unchecking it wraps at half
		// the measured width, so 400 becomes 200. Handles are rebuilt to match the new mode.
		layer.setWrapWidth(item.isChecked() ? 0 : layer.measureSize().width / 2);
		_recreateHandles();
		refresh();

		TEA.sendOptionsMenuEvent("Autofit");
		return false;
	}, null));

	// Set after the menu exists, so the list shows the layer's current font as selected.
	fontListMenu.selectedFontName = layer.getFontName();

	// Must follow the assignment of fontListMenu, which updatePreviewText uses.
	updatePreviewText();

	return mb;
}

private void updatePreviewText()
{
	// Newlines become spaces so the preview fits one line. Null turns the preview off.
	String previewTextString = fontPreviewText ? layer.getText().replace("\n", " ") : null;
	fontListMenu.setPreviewText(previewTextString);
}

/**
 * Refills the same list object instead of replacing it, so anything holding the reference sees the
 * new names.
 */
private List<String> _updateFontNamesList()
{
	if(this.fontNamesList == null)
		fontNamesList = new ArrayList<>();
	else
		fontNamesList.clear();

	TEEditorActivity ea = TEApplication.getEditor();
	for(FontInfo fontInfo : ea.getFontInfoList())
	{
		String fontName = fontInfo.getName();
		fontNamesList.add(fontName);
	}

	return fontNamesList;
}

public void notifyFontsListChanged()
{
	_updateFontNamesList();
	// fontListAdapter is checked for null before the adapter is told the data changed.
	if(fontListAdapter != null)
	{
		fontListAdapter.notifyDataSetChanged();
	}
}

/**
 * Default serialization; the transient editor, adapter, name list and font menu come back null
 * after reading.
 */
private void writeObject(ObjectOutputStream oos) throws IOException
{
	oos.defaultWriteObject();
}

private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
{
	ois.defaultReadObject();
}
}
