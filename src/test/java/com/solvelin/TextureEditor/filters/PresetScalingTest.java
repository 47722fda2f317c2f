/*
 * Checks that each preset's sizes are fractions of the shorter side of the rectangle it is created
 * for. Weave gaps and sizes, marble scales and diffuse scale are worked through on layers and
 * thumbnails of different shapes, while wood keeps its scale in pixels, turns its angle into
 * radians and stores its blend operation by id.
 */
package com.solvelin.TextureEditor.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Preset sizes are fractions of the target's shorter side, so one preset looks alike on a
 * thumbnail and on the layer.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetScalingTest
{
	@Test
	public void presetSizesScaleWithTheShorterSide()
	{
		// The shorter side is 750, and the weave fractions below are multiplied by it.
		Rect layer = new Rect(0, 0, 750, 1000);
		WeaveFilter weave = new WeaveFilter.Preset(R.string.Weaved_Wool, "Weaved Wool", 0.064f, 0.128f, 0.032f, 0.016f, false, true, true, 0xFFFFFFF0, 0xFFFFFBEB)
				.createFilter(layer);
		// 0.064 times 750 gives 48, and 0.128 times 750 gives 96; the sizes are 0.032 times 750,
		// which is 24, and 0.016 times 750, which is 12.
		assertEquals(48, weave.u_gap_c.getX(), 1e-3);
		assertEquals(96, weave.u_gap_c.getY(), 1e-3);
		assertEquals(24, weave.u_size_c.getX(), 1e-3);
		assertEquals(12, weave.u_size_c.getY(), 1e-3);

		// On a 200 by 100 thumbnail the shorter side is 100, so 0.005 becomes 0.5 and 0.030
		// becomes 3.
		MarbleFilter thumb = new MarbleFilter.Preset(R.string.Small, "Small", 0.005f, 0.030f, 1, 1).createFilter(new Rect(0, 0, 200, 100));
		assertEquals(0.5f, thumb.u_scale_c.getX(), 1e-4);
		assertEquals(3f, thumb.u_scale_c.getY(), 1e-4);

		// On 1200 by 1000 the shorter side is 1000, so 0.004 becomes 4.
		assertEquals(4f, new DiffuseFilter.Preset(R.string.Soft, "Soft", 0.004f).createFilter(new Rect(0, 0, 1200, 1000)).u_scale_c.get(), 1e-4);

		// Wood's scale is in pixels and its angle becomes radians
		WoodFilter wood = new WoodFilter.Preset(R.string.Woody, "Woody", 0.5f, 200, 10, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51)
				.createFilter(layer);
		// 200 stays 200 whatever the layer size, and the 90 degrees come out as pi over 2.
		assertEquals(200, wood.u_scale_c.get(), 0);
		assertEquals(Math.PI / 2, wood.u_angle.get(), 1e-5);
		assertEquals(BlendFilter.BlendOperation.AVERAGE.getId(), wood.u_operation.get());
	}
}
