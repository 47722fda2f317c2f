package com.solvelin.TextureEditor.documents.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

/**
 * Old steps go to sleep (their states dropped) outside the awake window, which the history-entries
 * setting sizes; moving to a sleeping step replays the commands from the newest awake step before it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentHistoryTest extends EditorTestBase {

	@Test
	public void movingToASleepingStepReplaysFromTheNewestAwakeStepBeforeIt() {
		// the limit is cached statically: an earlier test of this JVM may have read another setting
		ReflectionHelpers.setStaticField(DocumentHistory.class, "MAX_AWAKE_HISTORY_STATES", 0);
		openNewImage(100, 80, 0xFFFFFFFF);
		waitForLoaded();
		DocumentHistory history = document().getHistory();
		int awake = history._getMaxAwakeHistoryStates();
		// the setting (history entries, default 10) plus the current step
		assertEquals(TEApplication.getApp().getHistoryEntries() + 1, awake);

		final Layer layer = document().getLayers().get(0);
		int n = awake + 3;
		for (int i = 1; i <= n; i++) {
			final int step = i;
			tab().executeUsync(new MoveToCommand(layer, step, 2 * step));
			waitFor("step " + i, () -> history.getCurrentPosition() == step);
		}

		HistorySteps steps = history.getAllSteps();
		assertEquals(n + 1, steps.size());
		assertTrue("the first step never sleeps", steps.get(0).isAwake());
		assertFalse(steps.get(1).isAwake());
		assertFalse(steps.get(3).isAwake());
		assertTrue(steps.get(n).isAwake());
		assertEquals(0, steps.getNewestAwakePosBefore(3));
		assertEquals(n - 1, steps.getNewestAwakePosBefore(n));

		// back to step 2, asleep: its states come from replaying steps 1 and 2 on step 0
		final CountDownLatch done = new CountDownLatch(1);
		history.moveUsync(2 - n, done::countDown);
		waitFor("the replay", () -> done.getCount() == 0);
		assertEquals(2, history.getCurrentPosition());
		Layer replayed = document().getLayers().get(0);
		assertEquals(2, replayed.getX());
		assertEquals(4, replayed.getY());
		assertTrue("the step reached is awake again", steps.get(2).isAwake());
	}
}
