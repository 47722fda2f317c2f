package com.solvelin.TextureEditor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.tengine.renderer.TRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transform tools' changes: pivot, rotation, mirroring, scale and move, and the bounds they give */
@RunWith(RobolectricTestRunner.class)
public class TransformMatrixTest {

	private static final Rect LAYER = new Rect(0, 0, 40, 30);

	private static TransformCommand.Changes aroundCenter() {
		return new TransformCommand.Changes(LAYER.centerX(), LAYER.centerY());
	}

	@Test
	public void rotationAndMirrorTurnAroundThePivot() {
		TransformCommand.Changes c = aroundCenter();
		assertTrue(c.isIdentity());
		assertEquals(new RectF(LAYER), c.getTransformedBoundsF(LAYER));

		c.rotationDeg = 90;
		assertFalse(c.isIdentity());
		PointF p = c.getTransformedPoint(0, 0);
		assertEquals(35f, p.x, 0.001f);
		assertEquals(-5f, p.y, 0.001f);
		// a quarter turn swaps width and height, the center stays
		assertEquals(new RectF(5, -5, 35, 35), c.getTransformedBoundsF(LAYER));

		TransformCommand.Changes flip = aroundCenter();
		flip.scaleX *= -1;
		p = flip.getTransformedPoint(0, 0);
		assertEquals(40f, p.x, 0.001f);
		assertEquals(0f, p.y, 0.001f);
		assertEquals(new RectF(LAYER), flip.getTransformedBoundsF(LAYER));
	}

	@Test
	public void scaleThenMoveAndTheRoundedFinalBounds() {
		TransformCommand.Changes c = aroundCenter();
		c.scale(2);
		c.translate(10, 0);
		assertEquals(new RectF(-10, -15, 70, 45), c.getTransformedBoundsF(LAYER));
		// the copy is independent
		TransformCommand.Changes copy = c.copy();
		copy.translate(5, 5);
		assertEquals(new RectF(-10, -15, 70, 45), c.getTransformedBoundsF(LAYER));

		// the final bounds of a quarter turn: the rotated size, the anti-alias margin (< 0.5 px) rounds away
		TransformCommand.Changes r = aroundCenter();
		r.rotationDeg = 90;
		Rect fin = r.getInfo(LAYER, null).getFinalBounds();
		assertEquals(LAYER.centerX(), fin.centerX());
		assertEquals(LAYER.centerY(), fin.centerY());
		assertEquals(30, fin.width());
		assertEquals(40, fin.height());
	}

	@Test
	public void theAntiAliasMarginFollowsEachAxisOfAStretchedView() {
		TRenderer renderer = new TRenderer("stretched", 40, 30);
		renderer.setViewZoom(0.5f, 1f); // a canvas unit: 0.5 px across, 1 px down
		TransformCommand.Changes c = aroundCenter();
		c.rotationDeg = 45;
		RectF b = c.getInfo(LAYER, renderer).scaledBounds;
		assertEquals(0.98f, -b.left, 0.001f);
		assertEquals(0.98f, b.right - 40, 0.001f);
		assertEquals(0.49f, -b.top, 0.001f);
		assertEquals(0.49f, b.bottom - 30, 0.001f);
	}
}
