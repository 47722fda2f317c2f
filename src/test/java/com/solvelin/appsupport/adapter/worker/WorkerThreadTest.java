/*
 * Tests a task queue run on its own thread under Robolectric: tasks are queued with addTask, taken
 * out with removeTask, and run after start until shutdown. Each test first holds the worker on a
 * task waiting on a CountDownLatch, so later tasks pile up unrun, then releases it and checks
 * which numbers reached the shared list.
 */
package com.solvelin.appsupport.adapter.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {

	/**
	 * Builds a task that adds n to done, so the list's contents and order show which tasks ran.
	 */
	private static Runnable add(final List<Integer> done, final int n) {
		return new Runnable() {
			@Override
			public void run() {
				done.add(n);
			}
		};
	}

	/**
	 * Tasks run one at a time in the order queued; a task that throws does not stop the next; a
	 * removed task that has not started never runs.
	 */
	@Test
	public void runsTasksInOrderPastFailuresAndRemovals() throws Exception {
		// Synchronized because the worker thread adds to it while the test thread reads it.
		final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch gate = new CountDownLatch(1), finished = new CountDownLatch(1);
		WorkerThread worker = new WorkerThread("test.worker");
		worker.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					// Holds the worker until gate opens; the 5 s bound stops a stuck test from
					// hanging.
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
		});
		worker.addTask(add(done, 1));
		worker.addTask(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("task failure");
			}
		});
		Runnable removed = add(done, 99);
		worker.addTask(removed);
		worker.addTask(add(done, 2));
		worker.addTask(new Runnable() {
			@Override
			public void run() {
				finished.countDown();
			}
		});
		// Removed before start, so this task cannot have begun; done should end as [1, 2], past
		// the throwing task.
		assertTrue(worker.removeTask(removed));
		worker.start();
		gate.countDown();

		// The last queued task opens finished, so every earlier task has had its turn.
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals(List.of(1, 2), new ArrayList<>(done));
		worker.shutdown();
	}

	/** Shutdown drops the tasks still queued, ends the thread, and later tasks are ignored */
	@Test
	public void shutdownDropsPendingTasksAndEndsTheThread() throws Exception {
		List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
		final CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
		WorkerThread worker = new WorkerThread("test.worker");
		worker.start();
		worker.addTask(new Runnable() {
			@Override
			public void run() {
				started.countDown();
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
		});
		worker.addTask(add(done, 1));
		// Ensures the worker is inside the blocking task at shutdown, leaving task 1 pending to be
		// dropped.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		worker.shutdown();
		worker.addTask(add(done, 2));
		gate.countDown();
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertTrue(done.isEmpty());
	}
}
