/*
 * Checks the GLSL text produced by the FilterFunctions helpers as plain strings in an ordinary
 * JUnit test, with no Android runtime. The cases cover when expr adds brackets, how indent treats
 * line ends, the premultiplied source-over merge, the unrolling and cap of turbulence octaves, and
 * how the blend-operation code takes its inputs and extra alpha.
 */
package com.solvelin.TextureEditor.filters.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;

import org.junit.Test;

/**
 * The GLSL text the filters splice into their shaders.
 */
public class FilterFunctionsTest
{
	@Test
	public void exprWrapsOnlyCompoundExpressions()
	{
		// Identifiers, member access and literals stay bare after trimming; anything with an
		// operator, a leading minus or a call is wrapped in brackets.
		assertEquals("coordXC_uu", FilterFunctions.expr("coordXC_uu"));
		assertEquals("tc.rgb", FilterFunctions.expr(" tc.rgb "));
		assertEquals("1.", FilterFunctions.expr("1."));
		assertEquals("(coordXC_cc - u_offset_c)", FilterFunctions.expr("coordXC_cc - u_offset_c"));
		assertEquals("(-1.0)", FilterFunctions.expr("-1.0"));
		assertEquals("(f(x))", FilterFunctions.expr("f(x)"));
	}

	@Test
	public void indentPrefixesEveryLineAndEndsWithNewline()
	{
		// A missing final newline is added, and an existing one is not doubled.
		assertEquals("    a;\n    b;\n", FilterFunctions.indent("    ", "a;\nb;"));
		assertEquals("  a;\n", FilterFunctions.indent("  ", "a;\n"));
	}

	@Test
	public void mergeColorsIsPremultipliedSourceOver()
	{
		// oc is composited over bc: bc is kept only where oc's alpha leaves room.
		assertEquals("gl_FragColor = oc + bc * (1.0 - oc.a);\n", FilterFunctions.CODE_mergeColors("oc", "bc", "gl_FragColor"));
	}

	@Test
	public void turbulenceUnrollsOctavesUpToTheCount()
	{
		// With a count of 5 the octave factors double through 1, 2 and 4, and 8 would pass the
		// count, so three terms are written, each divided by its own factor.
		assertEquals("\n" +
				"t = 0.0;\n" +
				"t += abs(perlinNoise2D(1.0 * (pos * .01))) / 1.0;\n" +
				"t += abs(perlinNoise2D(2.0 * (pos * .01))) / 2.0;\n" +
				"t += abs(perlinNoise2D(4.0 * (pos * .01))) / 4.0;\n",
				FilterFunctions.CODE_turbulence2D("pos * .01", 5, "t"));
		// capped at 64: 1, 2, 4 ... 64 are 7 terms
		String capped = FilterFunctions.CODE_turbulence2D("p", 1000, "t");
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
		// counts the occurrences; doubling from 1 up to 64 gives 7 terms.
		assertEquals(7, capped.split("perlinNoise2D", -1).length - 1);
	}

	@Test
	public void blendOperationWritesPremultipliedResult()
	{
		// Passing "-" as the extra alpha leaves c1's alpha without a multiplier, as the assertions
		// below show.
		String normal = FilterFunctions.CODE_blendOperation(BlendFilter.BlendOperation.NORMAL, "tc", "u_contourColor", "-", "gl_FragColor");
		assertTrue(normal, normal.contains("vec4 bo_c1 = tc;"));
		assertTrue(normal, normal.contains("vec4 bo_c2 = u_contourColor;"));
		assertTrue(normal, normal.contains("float bo_a1 = bo_c1.a;"));
		assertTrue(normal, normal.contains("gl_FragColor = vec4(bo_rgb * bo_a1 + bo_c2.rgb * bo_a2, bo_a1 + bo_a2);"));

		// extra alpha multiplies c1's; EXCHANGE swaps the inputs
		String extra = FilterFunctions.CODE_blendOperation(BlendFilter.BlendOperation.EXCHANGE, "a", "b", "m", "o");
		// EXCHANGE swaps its inputs, so the second argument becomes c1.
		assertTrue(extra, extra.contains("vec4 bo_c1 = b;") && extra.contains("vec4 bo_c2 = a;"));
		// Any other extra-alpha text is multiplied into c1's alpha.
		assertTrue(extra, extra.contains("float bo_a1 = bo_c1.a * m;"));
	}
}
