/*
 * A background Thread that posts what/obj Messages to the public threadHandler; that handler must
 * be set before sendMsg, and waitForThreadHandler blocks until it is.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

/**
 * Very simple message passing thread for background operations
 * 
 * @deprecated
 */
@Deprecated
public class WorkerMessager extends Thread {
	public Handler threadHandler;
	
	public WorkerMessager(String name) {
		super(name);
	}
	
	protected void sendMsg(int which, Object what) {
   		Message msg = Message.obtain();
   		msg.what = which;
   		msg.obj = what;
   		threadHandler.sendMessage(msg);
    }
	
	protected void waitForThreadHandler() {
		if (threadHandler != null)
			return;
		
		try {
			int countMs = 0;
			// Polls every millisecond for at most 10,000 rounds, so at least ten seconds; an
			// interrupt ends the wait early, then a still-null handler throws an Error.
			while (threadHandler == null && countMs < 10 * 1000) {
				Thread.sleep(1);  // wait for the handler
				++ countMs;
			}
		} catch (InterruptedException e) {
			/* ignore */
		}
		if (threadHandler == null)
			throw new Error("threadHandler could not be initialized");
	}
}
