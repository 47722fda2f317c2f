package com.solvelin.appsupport.adapter.worker;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that runs queued tasks one at a time, in the order they were added. A task that throws
 * is reported and the next one runs. After shutdown() pending tasks are dropped and new ones are
 * ignored.
 */
public class WorkerThread extends Thread {

	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private volatile boolean shutdown;

	public WorkerThread(String name) {
		super(name);
		setDaemon(true);
	}

	/** Queues a task; it runs after every task queued before it */
	public void addTask(Runnable task) {
		if (shutdown) {
			D.w("task ignored, worker " + getName() + " is shut down");
			return;
		}
		tasks.add(task);
	}

	/** Drops a task that has not started yet; a running task is not stopped */
	public boolean removeTask(Runnable task) {
		return tasks.remove(task);
	}

	/** Stops the thread once the running task (if any) returns */
	public void shutdown() {
		shutdown = true;
		tasks.clear();
		interrupt();
	}

	@Override
	public void run() {
		while (!shutdown) {
			Runnable task;
			try {
				task = tasks.take();
			} catch (InterruptedException e) {
				continue;
			}
			try {
				task.run();
			} catch (Throwable t) {
				D.e("task failed in worker " + getName() + ": " + t, t);
				A.sendNonFatalException(t);
			}
		}
	}
}
