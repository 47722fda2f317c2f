/*
 * Runs image filters for previews on a fixed pool sized to the processor count, and hands each
 * result to a callback on the worker thread. Pending and running work can be dropped by shutting
 * the pool down and replacing it. This happens either at once or after a delay, where a newer
 * delayed request can cancel an older one.
 */
package com.zalvotec.BitmapEditor.utils;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.F;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbPreviewManager {

	protected ThreadPoolExecutor executor;
	

	public ThumbPreviewManager() {
		this._recreateExecutor();
	}

	protected void _recreateExecutor() {
		int threads = Runtime.getRuntime().availableProcessors();		
		// Queue holds at most 1000 tasks; once it is full, further submissions are rejected by the
		// executor's default policy.
		executor = new ThreadPoolExecutor (threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000));
	}
	
	public synchronized void queueFilterWork(final BufferedImage bmp, final BufferedImageOp filter, final Runnable1<BufferedImage> callback) {
		executor.submit(new Runnable() { @Override public void run() { BufferedImage tmp = null;
			if (bmp != null && !bmp.isRecycled()) {
				try {
					tmp = filter.filter(bmp, null);
				} catch (Throwable e) {
					e.printStackTrace();
					if (!F.hasIgnorableRootError(e))
					{
						BEA.sendDebugEvent("ThumbPreviewManager.queueFilterWork() error", "error=" + ErrorDescriptor.getExceptionInfo(e));
						e.printStackTrace();
					}
				}
				if (callback != null)
					callback.run(Thread.interrupted() ? null : tmp);
			}
			}});
	}
	
	Thread shutdownAndClearQueueThread;
	
	public synchronized void shutdownAndClearQueue() {
		// The pool is replaced only while a task is running; if tasks are only queued, the queue
		// is kept.
		if (executor.getActiveCount() > 0)
		{
			executor.shutdownNow();
			_recreateExecutor();			
		}
	}
	
	public void shutdownAndClearQueueDelayed(final long millis, boolean delayedOverride) {
		if (delayedOverride && shutdownAndClearQueueThread != null)
			shutdownAndClearQueueThread.interrupt();

		shutdownAndClearQueueThread = new Thread(new Runnable() { @Override public void run() {
			try {
				Thread.sleep(millis);
				// Clears the field only if no newer delayed thread has replaced this one.
				if (shutdownAndClearQueueThread == Thread.currentThread())
					shutdownAndClearQueueThread = null;
				shutdownAndClearQueue();
			} catch (InterruptedException e) {
			}
		}});
		shutdownAndClearQueueThread.start();
	}

}
