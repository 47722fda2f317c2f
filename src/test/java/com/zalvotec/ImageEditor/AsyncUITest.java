package com.zalvotec.ImageEditor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncUITest {

	/**
	 * A task sent while the worker has not yet made its handler waits for it and then runs. The
	 * worker here starts a little after the send, as a busy worker thread would.
	 */
	@Test
	public void aTaskSentBeforeTheWorkerIsReadyRuns() throws Exception {
		AsyncUI ui = new AsyncUI();
		final AsyncThread worker = new AsyncThread(ui.uiHandler);
		ui.thread = worker;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				worker.start();
			}
		}.start();

		final CountDownLatch ran = new CountDownLatch(1);
		ui.runFunctionAsync(new Object[] {}, new AnonymousFunction<Object>() {
			public Object[] function(Object[] prm) {
				ran.countDown();
				return null;
			}
		}, null);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
