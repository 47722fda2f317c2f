/*
 * Runs a batch of Runnables. Callers submit tasks, then executeAllTasks runs them either in order
 * on the calling thread or across a shared fixed pool, waits for all, and clears the list. The
 * finished-task counter is per instance, while the pool is static and shared.
 */
package com.zalvotec.BitmapEditor.utils;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects tasks and runs them all in executeAllTasks: on one pool thread per core, or on the
 * calling thread when single-threaded work is preferred or the ProgressEvents forbid threads.
 */
public class CoreExecutor {
	private static final int CORES = Runtime.getRuntime().availableProcessors();
	/**
	 * Created on the first multi-threaded run with CORES daemon threads, then reused by every
	 * instance.
	 */
	private static ExecutorService pool;

	private final ProgressEvents event;
	private final List<Runnable> tasks = new ArrayList<>();
	/**
	 * Atomic because pool threads increment it while another thread may read it through
	 * getProgress.
	 */
	private final AtomicInteger done = new AtomicInteger();
	private boolean preferSingleThreaded;

	public CoreExecutor(ProgressEvents event) {
		this.event = event;
	}

	public CoreExecutor setPreferSingleThreaded(boolean preferSingleThreaded) {
		this.preferSingleThreaded = preferSingleThreaded;
		return this;
	}

	public void submit(Runnable task) {
		tasks.add(task);
	}

	/** The number of tasks finished so far. */
	public int getProgress() {
		return done.get();
	}

	public void executeAllTasks() {
		// Runs on the calling thread for fewer than two tasks, fewer than two cores, or when
		// asked. For example, one task on eight cores runs inline.
		boolean single = preferSingleThreaded || CORES < 2 || tasks.size() < 2
				|| (event != null && !event.allowMultiThreading());
		try {
			if (single) {
				for (Runnable task : tasks) {
					task.run();
					done.incrementAndGet();
				}
				return;
			}
			List<Future<?>> futures = new ArrayList<>(tasks.size());
			for (final Runnable task : tasks)
				futures.add(pool().submit(new Runnable() {
					public void run() {
						task.run();
						done.incrementAndGet();
					}
				}));
			// Blocks until every task ends. A failure surfaces when its future is reached in
			// submit order.
			for (Future<?> f : futures)
				f.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} finally {
			// Runs on success and failure alike, so the instance can take a new batch. The done
			// counter is not reset.
			tasks.clear();
		}
	}

	private static synchronized ExecutorService pool() {
		if (pool == null)
			pool = Executors.newFixedThreadPool(CORES, r -> {
				Thread t = new Thread(r, "CoreExecutor");
				t.setDaemon(true);
				return t;
			});
		return pool;
	}
}
