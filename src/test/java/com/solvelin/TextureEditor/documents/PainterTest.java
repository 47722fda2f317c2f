/*
 * Exercises the painter that applies a layer's filter passes, against a document opened through
 * the editor test base, which each test must wait on before use. Painted bounds are checked for a
 * blur, for a shear with exact numbers, and with bounds preservation forced. A pass-through
 * counting filter shows by its draw count whether a slow pass's result is reused across renders
 * and dropped once the layer is invalidated. Rasterizing through a blur is checked to produce an
 * image layer whose bounds and texture take in the blurred margin.
 */
package com.solvelin.TextureEditor.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.commands.RasterizeCommand;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.GaussianFilter;
import com.solvelin.TextureEditor.filters.ShearFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The painter runs a layer's filter passes: painted area, cached slow results, rasterizing */
@RunWith(RobolectricTestRunner.class)
public class PainterTest extends EditorTestBase {

	/** A filter that copies its input and counts its draws; slow ones are kept by the painter */
	static class CountingFilter extends FilterProgram {
		/**
		 * The test thread reads this count inside waitFor lambdas while draws happen during
		 * document rendering, so an atomic counter keeps the value visible between the two.
		 */
		final AtomicInteger draws = new AtomicInteger();
		/**
		 * Read each time passes are queued and copied onto the queued pass's isSlow flag, so it
		 * has to be set before the filter is first rendered.
		 */
		boolean slow;

		CountingFilter() {
			// The vertex shader only hands the texture coordinate on, and the fragment shader
			// samples u_texture at the coordinate spliced in by CODE_coordXC_uu, so the output is
			// a copy of the input.
			super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
					"varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_FragColor = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n}");
		}

		@Override
		public void queuePasses(FilterPassQueue q) {
			// Exactly one pass is queued, the filter itself, which is what lets the draw count
			// stand for the number of times the pass ran.
			q.add(this).isSlow = slow;
		}

		@Override
		public void draw() {
			// Counted before delegating, so every call is recorded even though super.draw does the
			// actual copying.
			draws.incrementAndGet();
			super.draw();
		}
	}

	@Test
	public void filtersGrowThePaintedAreaUnlessTheBoundsArePreserved() {
		openNewImage(100, 50, Color.WHITE);
		waitForLoaded();
		Painter painter = new Painter();
		// An offset rectangle of 100 by 50; with no filters the painted area is this same
		// rectangle as floats.
		Rect bounds = new Rect(10, 10, 110, 60);
		assertEquals(new RectF(bounds), painter.getPaintedBounds(bounds));

		// Only containment and a strictly larger size are checked here, not the exact margin the
		// blur adds.
		painter.add(new GaussianFilter(4));
		RectF blurred = painter.getPaintedBounds(bounds);
		assertTrue(blurred.toString(), blurred.contains(new RectF(bounds)) && blurred.width() > 100 && blurred.height() > 50);

		// Forcing preserved bounds gives back the input rectangle even though the blur is still
		// queued.
		painter.setForcePreserveBounds(true);
		assertEquals(new RectF(bounds), painter.getPaintedBounds(bounds));
	}

	@Test
	public void aShearWidensThePaintedAreaByHalfTheShearOfTheSize() {
		openNewImage(100, 50, Color.WHITE);
		waitForLoaded();
		Painter painter = new Painter();
		painter.add(new ShearFilter(0.4f, -0.2f));
		// Each side grows by the shear's size on the same axis, halved: 0.4 times 100 over 2 gives
		// 20 left and right, and 0.2 times 50 over 2 gives 5 top and bottom; the sign of the shear
		// does not matter.
		assertEquals(new RectF(-20, -5, 120, 55), painter.getPaintedBounds(new Rect(0, 0, 100, 50)));
	}

	@Test
	public void aSlowFiltersResultIsKeptUntilTheLayerChanges() {
		openNewImage(40, 30, Color.WHITE);
		waitForLoaded();
		Layer layer = document().getLayers().get(0);
		// Taken before the filter is added, so the next assertion can show that adding it changes
		// the visual hash.
		int hash = layer.getVisualHash();
		CountingFilter filter = new CountingFilter();
		filter.slow = true;
		layer.addFilter(filter);
		assertNotEquals("the filter changes what the layer shows", hash, layer.getVisualHash());

		// The first render runs the slow pass once; waitForWorker after each later request makes
		// sure those frames are done before the count is read.
		document().requestRender();
		waitFor("a frame through the filter", () -> filter.draws.get() == 1);
		waitForWorker();
		document().requestRender();
		waitForWorker();
		document().requestRender();
		waitForWorker();
		assertEquals("the kept result is drawn again", 1, filter.draws.get());

		// Invalidating the layer drops the kept result, so the next render has to draw the pass
		// again.
		layer.invalidate();
		document().requestRender();
		waitFor("the filter to run again", () -> filter.draws.get() == 2);
	}

	@Test
	public void rasterizingABlurredLayerKeepsTheBlurredArea() {
		openNewImage(40, 30, Color.WHITE);
		waitForLoaded();
		// The command runs asynchronously; the history reaching position 1 is the sign that it has
		// been applied.
		tab().executeUsync(new RasterizeCommand(new GaussianFilter(3)));
		waitFor("the rasterized layer", () -> document().getHistory().getCurrentPosition() == 1);
		Layer raster = document().getLayers().get(0);
		assertTrue(raster instanceof ImageLayer);
		Rect b = raster.getBounds();
		// The rasterized bounds reach past 0..40 and 0..30 on every side because the blurred
		// margin is kept, and the texture is exactly as wide as those bounds.
		assertTrue(b.toString(), b.left < 0 && b.top < 0 && b.right > 40 && b.bottom > 30);
		assertEquals(b.width(), ((ImageLayer) raster).getTexture().getWidth());
	}
}
