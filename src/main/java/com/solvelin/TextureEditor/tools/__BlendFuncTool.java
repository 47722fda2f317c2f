/*
 * Edits the OpenGL blend function of one layer through six spinners, then either commits or
 * reverts the change. onCreate duplicates the layer's state. The bottom menu gives the layer its
 * own BlendMode, and each spinner writes one GL constant into it and requests a redraw, so the
 * canvas shows the result live. On success the current state is wrapped in an ApplyStateCommand
 * and executed; on cancel the duplicated state is set back on the layer. Three private enums pair
 * GLES20 constants with label resources and map a stored id back to its entry.
 */
package com.solvelin.TextureEditor.tools;

import android.opengl.GLES20;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.tools.abstracts.LayerDragTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.tengine.context.TContext;
import com.zalvotec.debug.D;

class __BlendFuncTool extends LayerDragTool
{

	private static final long serialVersionUID = 5286340353618025705L;

	// constructor parameter members
	private Layer<Layer.State> layer;
	
	// tool members

	private Layer.State layerOriginalState;
	
	public __BlendFuncTool(Layer layer)
	{
		super(getNewInfo());

		this.layer = layer;
	}

	/**
	 * Blend equations offered for both the RGB and the alpha channel; only add, subtract and
	 * reverse subtract are listed.
	 */
	private enum BlendEquation implements FilterProgram.LabeledIdEnum
	{
		FUNC_ADD(GLES20.GL_FUNC_ADD, R.string.GL_FUNC_ADD), FUNC_SUBTRACT(GLES20.GL_FUNC_SUBTRACT, R.string.GL_FUNC_SUBTRACT), FUNC_REVERSE_SUBTRACT(
				GLES20.GL_FUNC_REVERSE_SUBTRACT, R.string.GL_FUNC_REVERSE_SUBTRACT);

		/**
		 * id is the GLES20 constant stored in the blend mode, and labelRes is the string shown in
		 * the spinner.
		 */
		private int id, labelRes;

		private BlendEquation(int id, int labelRes)
		{
			this.id = id;
			this.labelRes = labelRes;
		}

		/**
		 * Linear search over the three entries. Any other id throws IllegalArgumentException,
		 * which propagates out of onCreateBottomMenu because that method calls getById for each
		 * spinner's starting selection.
		 */
		public static BlendEquation getById(int id)
		{
			for (BlendEquation be : BlendEquation.values())
				if (be.id == id)
					return be;
			throw new IllegalArgumentException();
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}
	}

	/**
	 * Source factors: fifteen GLES20 constants, including SRC_ALPHA_SATURATE.
	 */
	private enum BlendExprSrc implements FilterProgram.LabeledIdEnum
	{
		ZERO(GLES20.GL_ZERO, R.string.GL_ZERO), 
		ONE(GLES20.GL_ONE, R.string.GL_ONE), 
		SRC_COLOR(GLES20.GL_SRC_COLOR, R.string.GL_SRC_COLOR), 
		ONE_MINUS_SRC_COLOR(GLES20.GL_ONE_MINUS_SRC_COLOR, R.string.GL_ONE_MINUS_SRC_COLOR), 
		DST_COLOR(GLES20.GL_DST_COLOR, R.string.GL_DST_COLOR),
		ONE_MINUS_DST_COLOR(GLES20.GL_ONE_MINUS_DST_COLOR, R.string.GL_ONE_MINUS_DST_COLOR), 
		SRC_ALPHA(GLES20.GL_SRC_ALPHA, R.string.GL_SRC_ALPHA),
		ONE_MINUS_SRC_ALPHA(GLES20.GL_ONE_MINUS_SRC_ALPHA, R.string.GL_ONE_MINUS_SRC_ALPHA),
		DST_ALPHA(GLES20.GL_DST_ALPHA, R.string.GL_DST_ALPHA),
		ONE_MINUS_DST_ALPHA(GLES20.GL_ONE_MINUS_DST_ALPHA, R.string.GL_ONE_MINUS_DST_ALPHA),
		CONSTANT_COLOR(GLES20.GL_CONSTANT_COLOR, R.string.GL_CONSTANT_COLOR),
		ONE_MINUS_CONSTANT_COLOR(GLES20.GL_ONE_MINUS_CONSTANT_COLOR, R.string.GL_ONE_MINUS_CONSTANT_COLOR),
		CONSTANT_ALPHA(GLES20.GL_CONSTANT_ALPHA, R.string.GL_CONSTANT_ALPHA),
		ONE_MINUS_CONSTANT_ALPHA(GLES20.GL_ONE_MINUS_CONSTANT_ALPHA, R.string.GL_ONE_MINUS_CONSTANT_ALPHA),
		SRC_ALPHA_SATURATE(GLES20.GL_SRC_ALPHA_SATURATE, R.string.GL_SRC_ALPHA_SATURATE);
		
		private int id, labelRes;

		private BlendExprSrc(int id, int labelRes)
		{
			this.id = id;
			this.labelRes = labelRes;
		}

		public static BlendExprSrc getById(int id)
		{
			for (BlendExprSrc be : BlendExprSrc.values())
			{
				if (be.id == id)
				{
					return be;
				}
			}
			throw new IllegalArgumentException();
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}
	}

	/**
	 * Destination factors: the same list as BlendExprSrc without SRC_ALPHA_SATURATE. A layer whose
	 * dst factor holds that constant therefore makes getById throw when the menu is built.
	 */
	private enum BlendExprDst implements FilterProgram.LabeledIdEnum
	{
		ZERO(GLES20.GL_ZERO, R.string.GL_ZERO), 
		ONE(GLES20.GL_ONE, R.string.GL_ONE), 
		SRC_COLOR(GLES20.GL_SRC_COLOR, R.string.GL_SRC_COLOR), 
		ONE_MINUS_SRC_COLOR(GLES20.GL_ONE_MINUS_SRC_COLOR, R.string.GL_ONE_MINUS_SRC_COLOR), 
		DST_COLOR(GLES20.GL_DST_COLOR, R.string.GL_DST_COLOR),
		ONE_MINUS_DST_COLOR(GLES20.GL_ONE_MINUS_DST_COLOR, R.string.GL_ONE_MINUS_DST_COLOR), 
		SRC_ALPHA(GLES20.GL_SRC_ALPHA, R.string.GL_SRC_ALPHA),
		ONE_MINUS_SRC_ALPHA(GLES20.GL_ONE_MINUS_SRC_ALPHA, R.string.GL_ONE_MINUS_SRC_ALPHA),
		DST_ALPHA(GLES20.GL_DST_ALPHA, R.string.GL_DST_ALPHA),
		ONE_MINUS_DST_ALPHA(GLES20.GL_ONE_MINUS_DST_ALPHA, R.string.GL_ONE_MINUS_DST_ALPHA),
		CONSTANT_COLOR(GLES20.GL_CONSTANT_COLOR, R.string.GL_CONSTANT_COLOR),
		ONE_MINUS_CONSTANT_COLOR(GLES20.GL_ONE_MINUS_CONSTANT_COLOR, R.string.GL_ONE_MINUS_CONSTANT_COLOR),
		CONSTANT_ALPHA(GLES20.GL_CONSTANT_ALPHA, R.string.GL_CONSTANT_ALPHA),
		ONE_MINUS_CONSTANT_ALPHA(GLES20.GL_ONE_MINUS_CONSTANT_ALPHA, R.string.GL_ONE_MINUS_CONSTANT_ALPHA)
		;
		
		private int id, labelRes;

		private BlendExprDst(int id, int labelRes)
		{
			this.id = id;
			this.labelRes = labelRes;
		}

		public static BlendExprDst getById(int id)
		{
			for (BlendExprDst be : BlendExprDst.values())
			{
				if (be.id == id)
				{
					return be;
				}
			}
			throw new IllegalArgumentException();
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}
	}

	public static Info<Layer> getNewInfo()
	{
		// Icon 0 and empty strings are passed for the info. createTool refuses a null layer
		// because the constructor stores it and onCreate, the menu and onConclusion all
		// dereference it.
		return new Info<Layer>(R.string.BLEND_FUNC_TOOL, 0, "", "")
		{

			private static final long serialVersionUID = -5915586215433490497L;

			@Override
			public __BlendFuncTool createTool(Layer targetLayer)
			{
				if (targetLayer == null)
					throw new IllegalStateException("__BlendFuncTool requires a layer");
				return new __BlendFuncTool(targetLayer);
			}
		};
	}
	

	@SuppressWarnings("unchecked")
	@Override
	protected Tool _getResetTool()
	{
		// A reset starts a fresh tool on the same layer instead of restoring fields in this
		// instance.
		return new __BlendFuncTool(layer);
	}
	

	@Override
	public void onConclusion(boolean success)
	{
		if (success)
		{
			// The live state already holds the spinner edits; it is wrapped in a command and
			// passed to executeUsync.
			executeUsync(new ApplyStateCommand(layer, layer.getState()));
		}
		else
		{
			// Cancel puts back the copy from onCreate and redraws, so the canvas drops the edits.
			layer.setState(layerOriginalState);
			requestRender();
		}
	}

	
	@Override
	public void onCreate(CreateReason cr)
	{
		super.onCreate(cr);
		
		// Taken here so that onConclusion(false) has a state to restore.
		layerOriginalState = layer.getState().duplicate(false, null);
	}
	

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder mb)
	{
		Layer.State state = layer.getState();
		// A layer with no blend mode shows SRC_OVER's values as the starting spinner selections.
		// The layer gets its own copy, so the spinners never change a shared preset.
		final TContext.BlendMode blendMode = new TContext.BlendMode(state.blendMode != null ? state.blendMode : TContext.BlendMode.SRC_OVER);
		// The spinners below mutate this same object, so setting it on the layer here is what lets
		// their writes reach the layer.
		layer.setBlendMode(blendMode);

		// Six spinners: equation, source factor and destination factor for RGB, then the same
		// three for alpha. Each starts at the entry getById finds for the current field and lists
		// every enum value. For example, picking GL_ZERO under RGB dst stores GLES20.GL_ZERO in
		// dstRGB and redraws.
		return mb
				.add(new SpinnerOpt<>("RGB Equation", "RGB Equation", null, BlendEquation.getById(blendMode.equationRGB), new AbstractSpinnerMenu.OnItemSelectedListener<BlendEquation>()
				{
					@Override
					public void onItemSelected(int sel, BlendEquation value)
					{
						// Each listener overwrites one field of the layer's blendMode copy and
						// then redraws. No other state is copied or rebuilt.
						blendMode.equationRGB = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendEquation.values()))
				.add(new SpinnerOpt<>("RGB src", "RGB src", null, BlendExprSrc.getById(blendMode.srcRGB), new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprSrc>()
				{

					@Override
					public void onItemSelected(int sel, BlendExprSrc value)
					{
						blendMode.srcRGB = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendExprSrc.values()))
				.add(new SpinnerOpt<>("RGB dst", "RGB dst", null, BlendExprDst.getById(blendMode.dstRGB), new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprDst>()
				{

					@Override
					public void onItemSelected(int sel, BlendExprDst value)
					{
						blendMode.dstRGB = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendExprDst.values()))
				.add(new SpinnerOpt<>("A Equation", "A Equation", null, BlendEquation.getById(blendMode.equationA), new AbstractSpinnerMenu.OnItemSelectedListener<BlendEquation>()
				{
					@Override
					public void onItemSelected(int sel, BlendEquation value)
					{
						// Alpha fields are set independently of the RGB ones, so equationA may
						// differ from equationRGB.
						blendMode.equationA = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendEquation.values()))
				.add(new SpinnerOpt<>("A src", "A src", null, BlendExprSrc.getById(blendMode.srcA), new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprSrc>()
				{

					@Override
					public void onItemSelected(int sel, BlendExprSrc value)
					{
						blendMode.srcA = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendExprSrc.values()))
				.add(new SpinnerOpt<>("A dst", "A dst", null, BlendExprDst.getById(blendMode.dstA), new AbstractSpinnerMenu.OnItemSelectedListener<BlendExprDst>()
				{

					@Override
					public void onItemSelected(int sel, BlendExprDst value)
					{
						blendMode.dstA = value.getId();
						D.e("## blendMode*=" + blendMode);

						requestRender();
					}
				}).addAll(BlendExprDst.values()));
	}
}
