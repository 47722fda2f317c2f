package com.zalvotec.BitmapEditor.filters.image;

import static org.junit.Assert.assertEquals;

import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The old editor's image filters run on the port's images, as its filter command runs them. */
@RunWith(RobolectricTestRunner.class)
public class ImageFiltersTest {

	/** Takes the steps of a filter and cancels none. */
	static final ProgressEvents EVENTS = new ProgressEvents() {
		@Override public BEFragment.ProgressStep onStartProgress(String prog, int steps) { return null; }
		@Override public boolean onProgress(int step) { return false; }
		@Override public boolean onProgress(BEFragment.ProgressStep ps, int step) { return false; }
		@Override public void onEndProgress(String prog) { }
		@Override public void onEndProgress(BEFragment.ProgressStep ps) { }
		@Override public boolean allowMultiThreading() { return false; }
		@Override public void setAllowMultiThreading(boolean value) { }
		@Override public boolean isInProgress() { return false; }
	};

	/** The colours of every pixel of a 40x40 image after the filter. */
	static Set<Integer> colours(AbstractBufferedImageOp filter) throws Exception {
		BufferedImage out = filter.filter(new BufferedImage(40, 40, new int[40 * 40], EVENTS), null);
		Set<Integer> colours = new HashSet<>();
		for (int rgb : out.getRGB(0, 0, 40, 40, null, 0, 40))
			colours.add(rgb);
		return colours;
	}

	/** Weave without the image's colours: flat threads in the chosen start and end colours, gaps clear. */
	@Test
	public void weaveThreadsTakeTheChosenColours() throws Exception {
		WeaveFilter weave = new WeaveFilter(4, 4, 16, 16, false, false, false, 0xffff0000, 0xff00ff00, EVENTS);
		assertEquals(new HashSet<>(Arrays.asList(0xffff0000, 0xff00ff00, 0)), colours(weave));
	}
}
