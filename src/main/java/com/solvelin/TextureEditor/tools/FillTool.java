/*
 * Flood-fills a connected region of one layer from a draggable seed handle, or clears it to
 * transparency in erase mode, with a live preview. onCreate places the handle and, on a worker,
 * swaps in a rasterized copy of the layer whose pixels become originalBmp. Every refresh refills
 * from originalBmp into filledBmp at the handle's layer-local pixel, and an applied conclusion
 * issues a FillCommand with the same color, tolerance and transparency setting.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.FillCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.utils.MemoryTrimmer;

public class FillTool extends RasterizedLayerTool
{
	public static final long serialVersionUID = -6757761901728866387L;

	/**
	 * Seed point in canvas coordinates; not transient, so it survives interface recreation and
	 * onCreate does not rebuild it then.
	 */
	private Tool<Layer, Tool.Info<Layer>>.ToolHandle originHandle;
	private transient ImageLayer fillLayer;
	private transient Bitmap originalBmp, filledBmp;

	private int fillColor = Color.GREEN;
	/**
	 * Color tolerance, 0 to 255 in the menu; the constructor sets it by mode.
	 */
	private int tolerance = 255;
	private boolean preserveTransparency = false;
	private boolean erase;

	private transient ColorOpt colorOpt;

	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>
			(R.string.t_Fill_area,
				R.drawable.baseline_format_color_fill_nobar_24,
				"FillArea", "layer menu")
		{
			private static final long serialVersionUID = 2627512387973625984L;

			@Override
			public Tool createTool(Layer targetLayer)
			{
				if (targetLayer == null)
					throw new IllegalArgumentException("FillTool only supports single layer application for now");

				return new FillTool(this, targetLayer, false);
			}

			@Override
			public boolean validate(Document doc)
			{
				if (doc.getLayers().size() == 1)
				{
					doc.setSelectedLayer(doc.getLayers().get(0));
				}
				else if (doc.getSelectedLayer() == null)
				{
					TEApplication.getEditor().showMessage(R.string.t_tool_FillArea_empty_selection_toast);

					return false;
				}

				return true;
			}
		};
	}

	public FillTool(Layer targetLayer)
	{
		this(getNewInfo(), targetLayer, false);
	}

	protected FillTool(Tool.Info<Layer> info, Layer targetLayer, boolean erasing)
	{
		super(info, targetLayer);

		this.erase = erasing;

		// Erase mode starts at 128, fill mode at 255, the top of the menu's range.
		if (erasing)
			tolerance = 128;
		else
			tolerance = 256 - 1;
	}

	private void _updateMenuItemsVisibility()
	{
		colorOpt.setVisible(!erase);
		menuBuilder.updateAfterItemsToggledVisibility();
	}

	@Override
	public void onCreate(CreateReason reason)
	{
		super.onCreate(reason);

		_updateMenuItemsVisibility();

		// A recreated interface keeps the existing handle, so one is only made on first creation.
		if (reason != CreateReason.INTERFACE_RECREATION)
		{
			Rect b = targetLayer.getBounds();

			originHandle
				= new ToolHandle(b.centerX(), b.centerY())
			{

				private static final long serialVersionUID = 8129507383842279266L;

				@Override
				public void onApplyConstraints()
				{
					// Clamping to left..right-1 then adding .5 puts the handle on a pixel centre:
					// with bounds 0 to 64, x 70.3 becomes 63.5 and x 12.9 becomes 12.5.
					Rect b = targetLayer.getBounds();

					// Keep the handle on the center of a pixel inside the layer
					_setXY((int) MH.clamp(getX(), b.left, b.right - 1) + .5f,
						(int) MH.clamp(getY(), b.top, b.bottom - 1) + .5f);
				}
			};
			addHandle(originHandle);

			// Erase mode asks for the canvas origin instead of the layer centre.
			if (erase)
			{
				originHandle.setLocation(0, 0);
			}
		}

		Document doc = getDocument();

		doc.runInWorkerAsync(new Runnable()
		{
			@Override
			public void run()
			{
				// Unlike DrawTool, a target layer is required here, and its rasterized copy
				// replaces it at the same index as the preview.
				fillLayer = targetLayer.rasterize();

				Document doc = getDocument();

				int idx = doc.getLayers().indexOf(targetLayer);

				drawOverrideLayers.set(idx, fillLayer);

				// originalBmp is never filled and is the source of every preview; filledBmp is a
				// same-size output.
				originalBmp = fillLayer.getTexture().readPixels(false);

				filledBmp = MemoryTrimmer.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(),
					Bitmap.Config.ARGB_8888);

				refresh();
			}
		});
	}


	@Override
	public void onConclusion(boolean apply)
	{
		if (apply)
		{
			// The command gets the handle's canvas coordinates truncated to whole pixels; erase
			// mode sends transparent as the color.
			int xx = (int) originHandle.getX();
			int yy = (int) originHandle.getY();
			FillCommand cmd = new FillCommand(erase ? Color.TRANSPARENT : fillColor, xx, yy, tolerance, preserveTransparency);

			executeUsync(cmd);
		}
		else
		{
			this.requestRender();
		}

	}

	@Override
	public void onTap(float x, float y)
	{
		Document doc = getDocument();

		// A tap moves the seed to the tapped canvas point and refills the preview.
		originHandle.setLocation(doc.getCanvasX(x), doc.getCanvasY(y));

		refresh();
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		colorOpt = new ColorOpt
			("Fill color",
				getString(R.string.t_Fill_color),
				R.drawable.baseline_format_color_fill_nobar_24,
				fillColor,
				new ColorMenu.OnColorChangedListener()
				{
					@Override
					public void onChanged(int color, boolean changing)
					{
						fillColor = color;

						refresh();
					}
				});

		PixelsOpt toleranceOpt = new PixelsOpt
			("Tolerance",
				getString(R.string.t_Tolerance),
				R.drawable.baseline_brightness_2_24,
				tolerance, 0, 255,
				new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float value)
					{
						// The float slider value is truncated, e.g. 127.8 becomes 127.
						tolerance = (int) value;

						refresh();
					}
				});

		CheckOpt eraseOpt = new CheckOpt
			("Erase",
				getString(R.string.t_Erase),
				R.drawable.baseline_erase_24,
				erase,
				new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Toggling erase hides or shows the fill color and refreshes, since the
						// preview fill color changes.
						erase = item.isChecked();

						_updateMenuItemsVisibility();

						refresh();

						return false;
					}
				});

		CheckOpt preserveTransparencyOpt = new CheckOpt
			("Preserve transparency",
				getString(R.string.t_Preserve_transparency),
				R.drawable.baseline_fill_all_24,
				preserveTransparency,
				new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						preserveTransparency = item.isChecked();

						refresh();

						return false;
					}
				});

		return
			menuBuilder
				.add(colorOpt)
				.add(toleranceOpt)
				.add(eraseOpt)
				.add(preserveTransparencyOpt);
	}

	@Override
	public void onRefresh(ToolHandle changedHandle)
	{
		// Skipped until the worker in onCreate has set originalBmp.
		if (originalBmp != null)
		{
			getDocument().scheduleRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					// Layer-local seed: with the handle at (40.5, 30.5) and the layer at (32, 16),
					// filling starts at pixel (8, 14).
					int xx = (int) originHandle.getX() - targetLayer.getX();
					int yy = (int) originHandle.getY() - targetLayer.getY();

					boolean filled = FillCommand.fillBitmap(originalBmp, filledBmp,
						erase ? Color.TRANSPARENT : fillColor,
						xx, yy, tolerance, preserveTransparency);

					// A point outside the layer fills nothing, as FillCommand does, so the layer shows as it is.
					fillLayer.getTexture().setPixels(filled ? filledBmp : originalBmp, true);
				}
			});
		}
		super.onRefresh(changedHandle);
	}
}
