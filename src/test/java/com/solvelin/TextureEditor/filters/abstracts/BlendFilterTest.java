/*
 * Checks the blend operations against the ids they are numbered by and their labels. Every id has
 * to map back to its own constant through getById, and every label, resolved through the
 * Robolectric application context, has to be non-empty and different from all the others.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlendFilterTest
{
	/**
	 * Ids are the old editor's pixel-operation positions, getById finds each one (0 included, the
	 * value a fresh u_operation holds), and every label is its own text.
	 */
	@Test
	public void operationIdsAndLabels()
	{
		// The application context is needed to turn each label resource id into text.
		Context ctx = RuntimeEnvironment.getApplication();
		BlendFilter.BlendOperation[] ops = BlendFilter.BlendOperation.values();
		// Pins the number of operations, so adding or removing one makes this test fail.
		assertEquals(21, ops.length);
		assertSame(BlendFilter.BlendOperation.REPLACE, BlendFilter.BlendOperation.getById(0));
		assertEquals(4, BlendFilter.BlendOperation.ADD.getId());
		assertEquals(10, BlendFilter.BlendOperation.VALUE.getId());
		assertEquals(13, BlendFilter.BlendOperation.AVERAGE.getId());
		assertEquals(14, BlendFilter.BlendOperation.OVERLAY.getId());
		Set<String> labels = new HashSet<>();
		for (BlendFilter.BlendOperation op : ops) {
			// Each operation has to round-trip through its id back to the same constant.
			assertSame(op, BlendFilter.BlendOperation.getById(op.getId()));
			String label = ctx.getString(op.getLabelRes());
			assertFalse(op.name(), label.isEmpty());
			// HashSet.add returns false for text it already holds, which flags a repeated label.
			assertTrue("label repeated: " + label, labels.add(label));
		}
		// Resolved in the default locale of the test run.
		assertEquals("Average", ctx.getString(BlendFilter.BlendOperation.AVERAGE.getLabelRes()));
	}
}
