/*
 * Implements the text tool: it previews styled text inside a selection rectangle and commits it to
 * the document as a DrawTextCommand. The public fields hold the text and its style. They are
 * filled from the selected text layer in resetRect or from defaults in reset, changed by the
 * callbacks that buildMenu wires up, and read by draw and by the edit view. The selection is kept
 * in canvas coordinates and converted to sorted surface coordinates each time the overlay views
 * are placed. A floating button switches edit mode, and clicks inside or outside the selection do
 * the same. In edit mode an editable text view sits over the selection, and draw stops painting
 * the text into the surface bitmap.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.ListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.FontInfo;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.TextProp;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.components.EditTextBackEvent;
import com.zalvotec.BitmapEditor.helpers.OnTextChangedListener;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.IColoredTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Str;

import java.io.IOException;

/**
 * The style fields feed two paths: the live preview in draw, and the command built in execute from
 * an argument array. IColoredTool reaches the main text color through getColor and setColor.
 */
public class TextTool extends AbstractEditRectSelectionTool implements IColoredTool {
	
	/**
	 * When text is null, draw paints only the unselected layers and returns before any text or
	 * handles are drawn.
	 */
	public String text;
	/**
	 * size is in canvas units, and draw multiplies it by the view zoom. The menu lets lineSpacing
	 * range from 0.1 to 5, and reset sets it to 1.
	 */
	public float size, lineSpacing;
	/**
	 * When true, draw derives selection.right from the measured text width and hides the handles,
	 * and updatePreviewPositionSync leaves the edit view's width alone. It reaches
	 * drawMultilineText inverted.
	 */
	public boolean autofit;
	
	/** show the current text in the font list instead of the font names */
	public boolean fontPreviewText;
	
	/**
	 * Both views come from doc.worker caches in rebuildViews and are set to null in clean.
	 * previewEditText is passed to drawMultilineText and getEditTextBounds in every draw, and it
	 * also becomes the on-screen editor while editMode is true.
	 */
	EditTextBackEvent previewEditText;
	ImageButton editImageButton;
	/**
	 * At most one listener is attached at a time. Entering edit mode replaces it, and leaving edit
	 * mode detaches it and sets this to null.
	 */
	OnTextChangedListener textChangedListener;
	
	public String fontName;
	public boolean bold, italic, strikethru, underline;
	/**
	 * Holds Gravity.LEFT, Gravity.CENTER or Gravity.RIGHT, or -1 when getAlignment(String) gets a
	 * value it does not know.
	 */
	public int alignment;
	public int color, shadowColor;
	public boolean shadowCast;
	/**
	 * The menu ranges are 0.01 to 0.5 for the radius and -4 to 4 for each offset. reset sets them
	 * to 0.01, 0.05 and 0.05.
	 */
	public float shadowRadius, shadowOffsetX, shadowOffsetY;
	
	/**
	 * Set to frag.body in rebuildViews. The edit button is added to it there, and the edit view is
	 * added and removed by setEditMode.
	 */
	ViewGroup parent;
	
	
	/**
	 * While true, draw skips painting the text into the bitmap and the edit view shows it instead.
	 */
	boolean editMode = false;
	
	/**
	 * resetRect must run before rebuildViews, because the runnable that rebuildViews posts reads
	 * selection to place the views. The four corner handles and the top and bottom handles are
	 * disabled.
	 */
	public TextTool(BEDocument doc, ViewGroup parent, SelectionListener listener) {
		super(doc, listener);
		
		resetRect(doc);
		doc.invalidateSurfaceView();
		
		useHandleBL = useHandleTR = useHandleBR = useHandleTL = useHandleB = useHandleT = false;
		rebuildViews();
	}
	
	@Override
	public void rebuildViews() {
		// Reassigned on every rebuild, so later adds and removes go to the current fragment body.
		this.parent = frag.body;
		
		// Both views start hidden. updatePreviewPositionSync makes them visible once they have
		// been placed.
		previewEditText = doc.worker.textViewCache.get();
		previewEditText.setVisibility(View.GONE);
		
		editImageButton = doc.worker.imageButtonCache.get();
		editImageButton.setVisibility(View.GONE);
		
		editImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(!editMode);
			}
		});
		
		// The button is a square twice the handle's outer radius on each side; for example, radius
		// 20 gives 40 by 40. updatePreviewPositionSync shifts it back by one radius, which centres
		// it on the selection's top-left corner.
		int eibs = (int)defaultHandleDesign.sOuterRadius * 2;
		D.w("wc=" + eibs);
		AH.addViewToParent(editImageButton, parent, false, new RelativeLayout.LayoutParams(eibs, eibs));
		D.w("editImageButton WH=" + editImageButton.getWidth() + "x" + editImageButton.getHeight());
		
		// Positioning is posted to the view's queue rather than done here. The selection is
		// converted to surface coordinates and sorted with Geom.sort before it is applied.
		previewEditText.post(new Runnable() {
			@Override public void run() {
				Rect surfaceRect = doc.getPainter().getSurfaceRect(selection);
				surfaceRect = Geom.sort(surfaceRect);
				updatePreviewPositionSync(surfaceRect);
			}
		});
	}
	
	@Override
	public void clean() {
		// Leaving edit mode first copies the edited text into text, then removes the edit view and
		// detaches its listener. The references are nulled only after that.
		if(editMode)
			setEditMode(false);
		
		// Only the button is removed here. The edit view leaves its parent only through
		// setEditMode(false).
		parent.removeView(editImageButton);
		previewEditText = null;
		editImageButton = null;
		
		super.clean();
	}
	
	/**
	 * Handles three cases. With no selected layer, the canvas rect is grown by 10% on every side
	 * (width 1000 becomes 1200). If the surface rect cannot hold that, the selection falls back to
	 * the middle half of the surface, so 800x600 becomes a centred 400x300. A text layer supplies
	 * its text rect offset by the layer position, plus every style field. Any other layer supplies
	 * its canvas rect and leaves the style fields unchanged.
	 */
	private void resetRect(BEDocument doc) {
		if( ! doc.hasSelectedLayer()) {
			selection = doc.getPainter().getCanvasRect();
			RectF nrv = new RectF(selection);
			nrv.inset(-selection.width() * 0.1f, -selection.height() * 0.1f);
			if( ! doc.getPainter().getCanvasSurfaceRectF().contains(nrv)) {
				selection = Geom.round(doc.getPainter().getCanvasSurfaceRectF());
				selection.inset(selection.width() / 4, selection.height() / 4);
			}
		}
		else {
			BELayer layer = doc.getSelectedLayer();
			if(layer.isTextLayer()) {
				TextProp tp = layer.textProp;
				selection = Geom.offset(tp.lTextRect, layer.getX(), layer.getY());
				text = tp.text;
				size = tp.size;
				fontName = tp.fontName;
				bold = tp.bold;
				italic = tp.italic;
				strikethru = tp.strikethru;
				underline = tp.underline;
				alignment = tp.alignment;
				autofit = tp.autofit;
				color = tp.color;
				lineSpacing = tp.lineSpacing;
				shadowCast = tp.shadowCast;
				shadowRadius = tp.shadowRadius;
				shadowOffsetX = tp.shadowOffsetX;
				shadowOffsetY = tp.shadowOffsetY;
				shadowColor = tp.shadowColor;
			}
			else {
				selection = doc.getSelectedLayer().getCanvasRect();
			}
		}
	}
	
	@Override
	public void initInterface(boolean justSetSelectionArgs) {
		
	}
	
	/**
	 * A tap inside the selection, tested in sorted surface coordinates, enters edit mode, and a
	 * tap outside leaves it. Both paths end in setEditMode, which refreshes the document.
	 */
	@Override
	public void click(final BEDocument doc, MotionEvent ev) {
		
		if(Geom.sort(doc.getPainter().getSurfaceRect(selection)).contains((int)ev.getX(), (int)ev.getY())) {
			setEditMode(true);
		}
		else
			setEditMode(false);
	}
	
	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// The unselected layers are always drawn first, so the text preview lands on top of them.
		D.w("text=" + text);
		
		args.draw(doc.getUnselectedLayers());
		
		if(text == null)
			return;
	
		// Scales the canvas-unit size to the screen: size 40 at zoom 2 becomes 80.
		float textSizeOnCanvas = size * doc.getViewZoom();
		Rect surfaceRect = args.painter.getSurfaceRect(selection);
		
		surfaceRect = Geom.sort(surfaceRect);
		updatePreviewPositionAsync(surfaceRect);
		// Skipped in edit mode because the edit view already shows the text over this rectangle.
		if( ! editMode)
			doc.worker.drawMultilineText(
					previewEditText,
					args.painter.shared.surface.bmp,
					surfaceRect,
					text,
					fontName,
					getColor(),
					textSizeOnCanvas,
					bold,
					italic,
					strikethru,
					underline,					
					alignment,
					 ! autofit,
					lineSpacing,
					shadowCast,
					shadowRadius,
					shadowOffsetX,
					shadowOffsetY,
					getShadowColor());
		
		
		// The measured text bounds come back in surface pixels, are converted with getCanvasLength
		// and rounded up. The bottom always follows the text height, and the right edge follows
		// the width only in autofit. For example, a canvas length of 60.2 gives bottom = top + 61.
		Rect tb = doc.worker.getEditTextBounds(previewEditText, surfaceRect);
		
		if(autofit)
			selection.right = (int) Math.ceil(selection.left + args.painter.getCanvasLength(tb.width()));
		selection.bottom = (int) Math.ceil(selection.top + args.painter.getCanvasLength(tb.height()));
		
		// In autofit the width follows the text, so the resize handles are hidden.
		drawHandles = ! autofit;
		drawHandlers(doc, args);
		drawLayerPreview = false;
	}
	
	/**
	 * args must hold 16 entries whose types, in order, are String, String, Integer, Float, four
	 * Booleans, Integer, Boolean, Float, Boolean, three Floats and Integer. A shorter array or a
	 * wrong type throws during the casts. The command uses the current selection, and replay is
	 * ignored.
	 */
	@Override
	public void execute(BEDocument doc, boolean replay, Object[] args) {
		doc.executeCommand(new DrawTextCommand(doc, selection, (String)args[0], (String)args[1],
				(Integer)args[2], (Float)args[3], (Boolean)args[4], (Boolean)args[5], (Boolean)args[6],
				(Boolean)args[7], (Integer)args[8], (Boolean)args[9], (Float)args[10], (Boolean)args[11],
				(Float)args[12], (Float)args[13], (Float)args[14], (Integer)args[15]));
	}
	
	
	/**
	 * With initializeMode, reset runs first so that every item below reads the default values as
	 * its starting state. Each item captures the field values at build time.
	 */
	public void buildMenu(final BEFragment frag, final ToolbarMenu toolbarMenu, MenuBuilder b, boolean initializeMode) {
		final BEDocument tab = frag.getCurTab();
		final Activity a = frag.activity;
		Context ctx = frag.activity;
		
		
		if(initializeMode)
			reset(frag, tab);
		
		// The font size ranges from 1 to 500, and the callback only stores the new value.
		b.add(new BeSeekbarMenu(frag.t(R.string.Font_size), R.drawable.ic_format_size_black_24dp, frag.activity, size, 1, 500, false, 0, null, new SeekbarMenu.OnChangedListener() {
			@Override
			public void onChanged(double value) {
				size = (float)value;
			}
		}))
		.add(new BeColorMenu(frag.t(R.string.Color), R.drawable.ic_format_color_text_black_24dp, color, frag.activity, new ColorMenu.OnColorChangedListener() {
			@Override
			public void onChanged(int newColor, boolean isLive) {
				setColor(newColor);
				tab.refreshFast();
			}
		}, BEFragment.getOnShowColorPopupWindowListener(tab)))
		.add(new ListMenu(null, frag.t(R.string.Font), R.drawable.ic_font_download_black_24dp, null, new ListMenu.ListMenuListener() {
			@Override
			public ArrayAdapter<?> getAdapter(final ListPopupWindow lpw) {
				D.w();
				
				frag.initFonts();
				int width = DIM.px(a, 200);
				lpw.setWidth(width);
				
				final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {							
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						D.w();
						// While the fragment allows no new action, the pick is ignored and the
						// popup stays open.
						if(frag.noNewActionAllowed())
							return;
						// pos indexes frag.fontNamesList, while getView reads frag.fontInfos at
						// the same position, so the two lists must share their order.
						fontName = frag.fontNamesList.get(pos);
						BEA.sendBehaviorEvent("text font selections", fontName, 0.1f);
						tab.refreshFast();
						lpw.dismiss();
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				frag.fontNamesListAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, frag.fontNamesList) {
					
					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						// Recycled rows are styled only once, when created, and are made
						// non-clickable so that the click listener set below handles taps.
						if(convertView == null) {
							TextView tv = new TextView(a);
							convertView = tv;
							tv.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
							tv.setTextSize(22);
							int padding = DIM.px(ctx, 16);
							int paddingVertical = DIM.px(ctx, 8);
							tv.setPadding(padding, paddingVertical, padding, paddingVertical);
							tv.setClickable(false);
							tv.setFocusable(false);
							tv.setFocusableInTouchMode(false);
						}
						
						final TextView textView = (TextView)convertView;
						final FontInfo fi = frag.fontInfos.get(position);
						
						// The handler is set on every bind because a recycled row can show a
						// different position. It calls the selection listener directly, with a
						// null parent.
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								D.w("");
								listener.onItemSelected(null, textView, position, 0);
							}
						});
						
						// The typeface changes only when the row does not already show this font's
						// name. In preview mode the row shows the user's text, so the typeface is
						// set on every bind.
						if( ! fi.name.equals(textView.getText()))
							textView.setTypeface(fi.tryGetTypeface());
						
						// Preview mode shows the user's text, cut to three lines with an ending
						// ellipsis. Whitespace-only text falls back to the font name on a single
						// line.
						if(fontPreviewText && ! Str.isWhitespace(text)) {
							textView.setText(text);
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setMaxLines(3);
						}
						else {
							textView.setText(fi.name);
							textView.setEllipsize(null);
							textView.setMaxLines(1);
						}
						
						return convertView;
					}
				};
				
				return frag.fontNamesListAdapter;
			}

			@Override
			public void onItemSelected(String id) {} // the rows' listener above picks the font
		}, null))
		.add(new SubMenu(frag.t(R.string.Text_format), R.drawable.ic_format_bold_black_24dp)
				.add(new CheckMenu(null, frag.t(R.string.Bold), R.drawable.ic_format_bold_black_24dp, bold, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(frag.noNewActionAllowed())
							return true;
						frag.logOptionsMenuSelected("Bold");
						bold = ! bold;
						tab.refreshFast();	
						
						return true;
					}
				}, null))
				.add(new CheckMenu(null, frag.t(R.string.Italic), R.drawable.ic_format_italic_black_24dp, italic, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(frag.noNewActionAllowed())
							return true;
						frag.logOptionsMenuSelected("Italic");
						italic = ! italic;
						tab.refreshFast();
						
						return true;
					}
				}, null))
				.add(new CheckMenu(null, frag.t(R.string.Underline), R.drawable.ic_format_underlined_black_24dp, underline, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(frag.noNewActionAllowed())
							return true;
						frag.logOptionsMenuSelected("Underline");
						underline = ! underline;
						tab.refreshFast();
						
						return true;									
					}
				}, null))
				.add(new CheckMenu(null, frag.t(R.string.Strike_through), R.drawable.ic_format_strikethrough_black_24dp, strikethru, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(frag.noNewActionAllowed())
							return true;
						frag.logOptionsMenuSelected("strikethru");
						strikethru = ! strikethru;
						tab.refreshFast();
						
						return true;									
					}
				}, null))
		)
		.add(new MoreSubMenu()
				.add(new SpinnerMenu(frag.t(R.string.Align), getAlignment(alignment))
						.add(frag.t(R.string.Left), getAlignment(Gravity.LEFT), R.drawable.ic_format_align_left_black_24dp)
						.add(frag.t(R.string.Center), getAlignment(Gravity.CENTER), R.drawable.ic_format_align_center_black_24dp)
						.add(frag.t(R.string.Right), getAlignment(Gravity.RIGHT), R.drawable.ic_format_align_right_black_24dp)
						.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
							@Override
							public void onItemSelected(int position, String value) {
								if(frag.noNewActionAllowed())
									return;
								alignment = getAlignment(value);
								tab.refreshFast();
							}
						})
				)
				.add(new SubMenu(frag.t(R.string.Shadow), R.drawable.ic_photo_library_black_24dp)
						.add(new CheckMenu(null, frag.t(R.string.Cast_shadow), R.drawable.ic_visibility_black_24dp, shadowCast, new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if(frag.noNewActionAllowed())
									return true;
								// Unlike the format toggles, this item reads the item's checked
								// state.
								shadowCast = item.isChecked();
								tab.refreshFast();
								
								return true;
							}
						}, null))
						.add(new BeSeekbarMenu(frag.t(R.string.Shadow_size), R.drawable.ic_size_black_24dp, frag.activity, shadowRadius, 0.01, 0.5, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double value) {
								shadowRadius = (float)value;
							}
						}))
						.add(new BeColorMenu(frag.t(R.string.Shadow_color), R.drawable.ic_format_color_text_black_24dp, shadowColor, frag.activity, new ColorMenu.OnColorChangedListener() {
							@Override
							public void onChanged(int newColor, boolean isLive) {
								setShadowColor(newColor);
								tab.refreshFast();
							}
						}, BEFragment.getOnShowColorPopupWindowListener(tab)))
						.add(new SeekbarsSubMenu(frag.t(R.string.Shadow_position), R.drawable.ic_gps_fixed_black_24dp)
								.add(new BeSeekbarMenu(frag.t(R.string.Shadow_X), R.drawable.ic_swap_horiz_black_24dp, frag.activity, shadowOffsetX, -4, 4, true, 0, null, new SeekbarMenu.OnChangedListener() {
									@Override
									public void onChanged(double value) {
										shadowOffsetX = (float)value;
									}
								}))
								.add(new BeSeekbarMenu(frag.t(R.string.Shadow_Y), R.drawable.ic_swap_vert_black_24dp, frag.activity, shadowOffsetY, -4, 4, true, 0, null, new SeekbarMenu.OnChangedListener() {
									@Override
									public void onChanged(double value) {
										shadowOffsetY = (float)value;
									}
								}))
						)
				)
		)
		.add(new MoreSubMenu()
				.add(new SubMenu(frag.t(R.string.Font_options), R.drawable.ic_font_download_black_24dp)
						.add(new CheckMenu(null, frag.t(R.string.Preview_text), R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, false, new MenuItem.OnMenuItemClickListener() {
							// The item always starts unchecked, whatever fontPreviewText holds.
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								fontPreviewText = item.isChecked();
								
								return false;
							}
						}, null))				
						.add(new ButtonMenu( frag.t(R.string.Custom_font), R.drawable.ic_file_upload_black_24dp, new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The type is open to any content, and EXTRA_MIME_TYPES narrows
								// the picker to font types. The result goes back to the fragment
								// under request code 96.
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("*/*");
								intent.putExtra(Intent.EXTRA_MIME_TYPES, new String [] {
										"font/ttf",
										"font/opentype",
										"application/font-woff",
										"application/font-woff2",
										"application/font-sfnt",
										"application/x-font-type1",
										"application/x-font-ttf",
										"application/x-font-opentype",
										"application/x-truetype-font",
										"application/vnd.ms-fontobject",
										"image/svg+xml",
								});
								
								intent.addCategory(Intent.CATEGORY_OPENABLE);							
								
								try {
									frag.startActivityForResult(
											Intent.createChooser(intent, "Select a font file"),
											96);							
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(a, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
								}
								
								return true;
							}
						}, null))								
				)
				.add(new BeSeekbarMenu(frag.t(R.string.Line_spacing), R.drawable.ic_format_line_spacing_black_24dp, frag.activity, lineSpacing, 0.1, 5, true, 0, null, new SeekbarMenu.OnChangedListener() {
					@Override
					public void onChanged(double value) {
						lineSpacing = (float)value;
					}
				}))
				.add(new CheckMenu(null, frag.t(R.string.Auto_fit), R.drawable.ic_autocrop_black_24dp, R.drawable.ic_autocrop_black_24dp, autofit, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(frag.noNewActionAllowed())
							return false;
						frag.logOptionsMenuSelected("Autofit");
						autofit = ! autofit;
						item.setChecked(autofit);
						tab.refreshFast();
						
						return false;
					}
				}, null))
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The reset is delegated to the fragment's action handling rather than
						// calling reset directly.
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						
						return true;
					}
				}, null))
		);
	}
	
	
	@Override
	public int getColor() {
		return color;
	}
	
	@Override
	public void setColor(int color) {
		this.color = color;
	}
	
	public int getShadowColor() {
		return shadowColor;
	}
	
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}
	
	/**
	 * Maps a Gravity constant to the spinner string. Any other value gives null.
	 */
	String getAlignment(int imageSpinner) {
		return imageSpinner == Gravity.LEFT ? "Left" : imageSpinner == Gravity.CENTER ? "Center" : imageSpinner == Gravity.RIGHT ? "Right" : null;
	}
	
	/**
	 * Reverse of getAlignment(int). Any other string, null included, gives -1.
	 */
	int getAlignment(String imageString) {
		return "Left".equals(imageString) ? Gravity.LEFT : "Center".equals(imageString) ? Gravity.CENTER : "Right".equals(imageString) ? Gravity.RIGHT : -1;
	}
	
	/**
	 * The size comes from the smaller side of the surface rect: a 1000x800 surface gives 800 / 9.5
	 * = 84.2, which rounds to 84 before the bounds of 1 and 500 apply. A zero width uses 60 dp in
	 * pixels instead. resetRect runs last, so a selected text layer overwrites all these defaults
	 * with its own values.
	 */
	public void reset(BEFragment frag, BEDocument doc) {
		D.w();
		if( ! frag.fontsInitialised)
			frag.initFonts();
		
		float canvasWidth = doc.getPainter().getCanvasSurfaceRectF().width();
		RectF canvasRect = doc.getPainter().getCanvasSurfaceRectF();
		float smallerCanvasSide = Math.min(canvasRect.width(), canvasRect.height()); 
		float size;
		//size the text from the smaller canvas side, or use a default when the canvas has no width
		if(canvasWidth > 0) {
			size =(float) MH.clamp((Math.round(smallerCanvasSide / 9.5f)), 1, 500);
		}
		else {
			size = DIM.px(frag.activity, 60);
		}
		
		
		this.text = frag.t(R.string.Your_text);
		this.size = size;
		this.bold = false;
		this.italic = false;
		this.strikethru = false;
		this.underline = false;
		this.alignment = Gravity.LEFT;
		this.autofit = false;
		this.lineSpacing = 1f;
		
		this.shadowCast = true;
		this.shadowRadius = 0.01f;
		this.shadowOffsetX = 0.05f;
		this.shadowOffsetY = 0.05f;
		
		this.fontName = "sans";
		this.color = 0xffffffff;
		this.shadowColor = 0xff000000;
		this.fontPreviewText = false;
		
		resetRect(doc);
		doc.refreshFast();
		
	}
	
	public void setSize(BEDocument doc, Rect rect) {
		// Copies the rect, so later changes to the caller's Rect do not move the selection.
		selection = new Rect(rect);
		doc.refreshFast();
	}
	
	/**
	 * Requires rebuildViews to have run, since it posts to editImageButton. The rect is captured
	 * and applied when the posted runnable runs.
	 */
	protected void updatePreviewPositionAsync(final Rect surfaceRect) {
		D.w();
		//position the views later on the UI thread
		editImageButton.post(new Runnable() {
			@Override
			public void run() {
				updatePreviewPositionSync(surfaceRect);
			}			
		});
	}
	
	/**
	 * The null checks let this run after clean. The edit view gets the selection width only when
	 * autofit is off, and it is placed at the selection's top-left. The button is moved up and
	 * left by the handle radius; for example, radius 20 with left 100 gives a margin of 80.
	 */
	protected void updatePreviewPositionSync(Rect surfaceRect) {
		D.w();
		if(previewEditText != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewEditText.getLayoutParams();
			if( ! autofit)
				lp.width = surfaceRect.width();
			lp.leftMargin = surfaceRect.left;
			lp.topMargin =  surfaceRect.top;
			previewEditText.setLayoutParams(lp);
			previewEditText.setVisibility(View.VISIBLE);
			
			D.w("previewEditText=" + previewEditText);
			D.w("lp.leftMargin=" + lp.leftMargin);
			D.w("lp.topMargin=" + lp.topMargin);
		}
		
		if(editImageButton != null) {
			int offset = (int)defaultHandleDesign.sOuterRadius;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editImageButton.getLayoutParams();
			lp.leftMargin = surfaceRect.left - offset;
			lp.topMargin = surfaceRect.top - offset;
			editImageButton.setLayoutParams(lp);
			editImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	void setEditMode(boolean editMode) {
		D.w("edit=" + editMode);
		this.editMode = editMode;
		
		// Entering edit mode shows the done icon on an accent background and adds the edit view at
		// wrap-content size. The view is made focusable with select-all-on-focus, so typing
		// replaces the whole text.
		if(editMode) {
			editImageButton.setBackgroundDrawable(DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorAccent));
			editImageButton.setImageDrawable(DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_done_black_24dp));
			
			AH.addViewToParent(previewEditText, parent, false, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			previewEditText.setClickable(true);
			previewEditText.setFocusable(true);
			previewEditText.setFocusableInTouchMode(true);
			previewEditText.setSelectAllOnFocus(true);
			previewEditText.requestFocus();
			
			
			// Removing the old listener first keeps exactly one listener attached across repeated
			// entries.
			if(textChangedListener != null)
				previewEditText.removeTextChangedListener(textChangedListener);
			textChangedListener = new OnTextChangedListener() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					D.w("### s=" + s);
					D.w("### editMode=" + TextTool.this.editMode);
					// The editMode check ignores text events once edit mode has ended. The check
					// on frag.hasCurTab skips refreshes when the fragment has no current tab.
					if(TextTool.this.editMode && frag.hasCurTab()) {
						text = previewEditText.getText().toString();
						doc.refreshFast();
					}
				}
			};
			previewEditText.addTextChangedListener(textChangedListener);
			
			// The back key on the input method ends edit mode, just as the button and outside taps
			// do.
			previewEditText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
				@Override
				public void onImeBack(EditTextBackEvent ctrl, String text) {
					setEditMode(false);
				}
			});
			
			
			
			Rect surfaceRect = doc.getPainter().getSurfaceRect(selection);
			surfaceRect = Geom.sort(surfaceRect);
			updatePreviewPositionSync(surfaceRect);
			KB.showKeyboard(frag.activity, previewEditText);
		}
		else {
			// Leaving edit mode restores the edit icon on the primary-colour background.
			editImageButton.setBackgroundDrawable(DH.getAttrTintedDrawable(doc.ct, R.drawable.ic_selected_black_30dp, R.attr.colorPrimary));
			editImageButton.setImageDrawable(DH.getDrawableTintedMenuAction(doc.frag.activity, R.drawable.ic_edit_black_24dp));
			// The edited text is read before the view is removed, so the next draw renders the
			// latest text into the bitmap.
			text = previewEditText.getText().toString();
			if(textChangedListener != null) {
				previewEditText.removeTextChangedListener(textChangedListener);
				textChangedListener = null;
			}
			parent.removeView(previewEditText);
			
			//hide the keyboard once the edit box is removed
			previewEditText.post(new Runnable() {
				@Override
				public void run() {
					KB.hideKeyboard(frag.activity, frag.activity.getCurrentFocus());
				}
			});
		}
		
		// The refresh makes draw either paint the text again or leave it to the edit view,
		// depending on the new mode.
		doc.refreshFast();
	}
}
