/*
 * Lets the user paint freehand strokes onto a layer, or onto a new canvas-sized image layer when
 * none is given, with a live preview and stroke undo and redo. Touch events build
 * DrawCommand.Stroke paths in strokesHistory, and historyPos marks the active prefix. Each refresh
 * redraws the active strokes over the layer's original pixels into the preview, and only an
 * applied conclusion commits them as a DrawCommand.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.DrawCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.zalvotec.utils.MemoryTrimmer;

import java.util.ArrayList;
import java.util.List;

public class DrawTool extends RasterizedLayerTool
{
	private static final boolean DEBUG = false;

	private void _debug(String s)
	{
	}

	public static final long serialVersionUID = -1016999168187249432L;

	/**
	 * Transient preview state, rebuilt by onCreate rather than restored.
	 */
	private transient ImageLayer drawLayer;
	private transient Bitmap originalBmp, drawnBmp;

	private final List<DrawCommand.Stroke> strokesHistory = new ArrayList<>();

	private DrawCommand.Stroke newStroke = new DrawCommand.Stroke();
	/**
	 * Index of the last active stroke; -1 means none, so after three strokes and one undo it is 1
	 * and strokes 0 and 1 are drawn.
	 */
	private int historyPos = -1;
	/**
	 * Cleared when a second finger lands or the finger lifts, so a multi-touch gesture never
	 * extends a stroke.
	 */
	private transient boolean drawingStroke = false;
	private transient ColorOpt colorOpt;

	/**
	 * Discards any redo tail first: with five strokes and historyPos 2, the last two are removed
	 * and the new stroke lands at index 3.
	 */
	private void _startStroke(float x, float y)
	{
		synchronized (strokesHistory)
		{
			// Drop the strokes that were undone before starting a new one
			while (historyPos + 1 < strokesHistory.size())
			{
				strokesHistory.remove(historyPos + 1);
			}
			strokesHistory.add(newStroke);
		}
		historyPos++;

		newStroke.path.moveTo(x, y);
	}

	private void _addStrokePoint(float x, float y)
	{
		newStroke.path.quadTo(x, y);
	}

	public DrawTool()
	{
		this(null);
	}

	public DrawTool(final Layer targetLayer)
	{
		this(getNewInfo(), targetLayer, false);
	}

	protected DrawTool(Tool.Info<Layer> info, Layer targetLayer, boolean erasing)
	{
		super(info, targetLayer);

		newStroke.erase = erasing;
	}

	private ArrayList<DrawCommand.Stroke> _getCurrentStrokes()
	{
		synchronized (strokesHistory)
		{
			// A copy of the active prefix, so callers can iterate while touches keep changing the
			// list; it is empty when historyPos is -1.
			return new ArrayList<>(strokesHistory.subList(0, historyPos + 1));
		}
	}

	private void _updateMenuItemsVisibility()
	{
		colorOpt.setVisible(!newStroke.erase);
		menuBuilder.updateAfterItemsToggledVisibility();
	}

	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>
			(R.string.t_Draw,
				R.drawable.baseline_edit_24,
				"Pencil", "layer menu")
		{
			private static final long serialVersionUID = 2717051091248486140L;

			@Override
			public Tool createTool(Layer targetLayer)
			{
				return new DrawTool(this, targetLayer, false);
			}
		};
	}

	@Override
	public void onCreate(CreateReason reason)
	{
		super.onCreate(reason);

		_updateMenuItemsVisibility();

		getDocument().runInWorkerAsync(new Runnable()
		{

			@Override
			public void run()
			{
				Document doc = getDocument();


				if (targetLayer != null)
				{
					// The rasterized copy replaces the target at the same index in the override
					// list and serves as its preview.
					drawLayer = targetLayer.rasterize();

					int idx = doc.getLayers().indexOf(targetLayer);

					drawOverrideLayers.set(idx, drawLayer);
				}
				else
				{
					// Without a target, strokes go to a fresh canvas-sized image appended as the
					// preview.
					drawLayer = new ImageLayer(doc.getCanvasWidth(), doc.getCanvasHeight());

					drawOverrideLayers.add(drawLayer);
				}

				// originalBmp is never drawn on and is the base of every redraw; drawnBmp is a
				// same-size scratch bitmap.
				originalBmp = drawLayer.getTexture().readPixels(false);

				drawnBmp = MemoryTrimmer.createBitmap
					(originalBmp.getWidth(), originalBmp.getHeight(),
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
			// Only strokes up to historyPos are committed; undone ones are dropped.
			DrawCommand cmd = new DrawCommand(_getCurrentStrokes());
			executeUsync(cmd);
		}
		else
		{
			requestRender();
		}
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		colorOpt = new ColorOpt("Color",
			getString(R.string.t_Color),
			R.drawable.baseline_format_color_fill_nobar_24,
			newStroke.color,
			new ColorMenu.OnColorChangedListener()
			{
				@Override
				public void onChanged(int color, boolean changing)
				{
					// Settings change only newStroke; finished strokes are separate objects and
					// keep their values.
					newStroke.color = color;
				}
			});

		CheckOpt eraseOpt
			= new CheckOpt("Erase",
			getString(R.string.t_Erase),
			R.drawable.baseline_erase_24,
			newStroke.erase,
			new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					newStroke.erase = item.isChecked();

					_updateMenuItemsVisibility();

					return false;
				}
			});

		PixelsOpt sizeOpt
			= new PixelsOpt("Size",
			getString(R.string.t_Size),
			R.drawable.baseline_format_size_24,
			newStroke.width, 1, 500,
			new OnChangedFloatListener()
			{
				@Override
				public void onChanged(float value)
				{
					newStroke.width = value;
				}
			});

		ButtonOpt undoOpt
			= new ButtonOpt(R.string.t_Undo,
			R.drawable.baseline_undo_24,
			new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Undo only moves historyPos; the stroke stays for redo until a new stroke
					// trims it.
					if (historyPos >= 0)
					{
						historyPos--;

						refresh();
					}

					return false;
				}
			});

		ButtonOpt redoOpt
			= new ButtonOpt(R.string.t_Redo,
			R.drawable.baseline_redo_24,
			new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					if (historyPos + 1 < strokesHistory.size())
					{
						historyPos++;

						refresh();
					}

					return false;
				}
			});

		CheckOpt smoothOpt
			= new CheckOpt("Smooth edges",
			getString(R.string.t_Smooth_edges),
			R.drawable.baseline_blur_on_24,
			newStroke.smooth,
			new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					newStroke.smooth = item.isChecked();

					requestRender();

					return false;
				}
			});


		return
			menuBuilder
				.add(colorOpt)
				.add(eraseOpt)
				.add(sizeOpt)
				.add(undoOpt)
				.add(redoOpt)
				.add(smoothOpt);
	}

	@Override
	public void onRefresh(final ToolHandle changedHandle)
	{
		// originalBmp stays null until the worker in onCreate finishes, so earlier refreshes draw
		// nothing.
		if (originalBmp != null)
		{
			getDocument().scheduleRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					// Clearing and replaying all active strokes each time is what makes undo and
					// redo visible.
					drawnBmp.eraseColor(Color.TRANSPARENT);

					float dl = 0;
					float dt = 0;

					// Strokes are in canvas coordinates; shifting by the negative layer position
					// maps them to layer pixels, e.g. a layer at (10, 20) puts canvas point (15,
					// 25) at (5, 5).
					if (targetLayer != null)
					{
						dl = -targetLayer.getX();
						dt = -targetLayer.getY();
					}

					DrawCommand.drawBitmap(drawnBmp, originalBmp, _getCurrentStrokes(),
						dl, dt);

					drawLayer.getTexture().setPixels(drawnBmp, true);
				}
			});
		}

		super.onRefresh(changedHandle);
	}

	public void setColor(final int color)
	{
		newStroke.color = color;
	}

	public void setWidth(int width)
	{
		newStroke.width = width;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Document doc = getDocument();

		// Convert screen coordinates to canvas coordinates
		float x = doc.getCanvasX(event.getX());
		float y = doc.getCanvasY(event.getY());

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Only arms drawing; the stroke is created on the first move, or at ACTION_UP for
				// a tap.
				drawingStroke = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (drawingStroke)
				{
					drawingStroke = false;
					// A fresh Stroke built from the current one replaces it, so later gestures
					// cannot append to the finished path.
					newStroke = new DrawCommand.Stroke(newStroke);
					refresh();
				}
				break;


			case MotionEvent.ACTION_MOVE:
				if (drawingStroke)
				{
					// contains tells whether this gesture's stroke is in history yet.
					if (!strokesHistory.contains(newStroke))
					{
						_startStroke(x, y);
					}
					else
						_addStrokePoint(x, y);

					refresh();

					return true;
				}

				break;
			case MotionEvent.ACTION_UP:
				if (drawingStroke)
				{
					drawingStroke = false;
					// Stop tracking the movement
					if (!strokesHistory.contains(newStroke))
					{
						// A tap still records a stroke; the 0.01 offset gives the path length so
						// it leaves a dot.
						_startStroke(x, y);
						_addStrokePoint(x + 0.01f, y + 0.01f);
					}

					newStroke = new DrawCommand.Stroke(newStroke);

					refresh();

					return true;
				}
				break;

			case MotionEvent.ACTION_OUTSIDE:
				break;
		}

		// Unhandled events, including moves while not drawing, go to the base tool.
		return super.onTouchEvent(event);
	}
}
