/*
 * Worker thread with its own Looper. AsyncUI posts MSG_runThreadFunction messages to
 * threadHandler, which runs the thread function here and posts its result back through uiHandler
 * as AsyncUI.MSG_runUiFunction. threadHandler stays null until run() creates it, which is why it
 * is volatile and why AsyncUI waits for it.
 */
package com.zalvotec.ImageEditor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.zalvotec.debug.D;

public class AsyncThread extends Thread {
	Handler uiHandler;
	public volatile Handler threadHandler;
	
	public static final int MSG_runThreadFunction = 1;
	
	public AsyncThread(Handler uiHandler) {
		super("Thread " + SystemClock.elapsedRealtime());
		D.i("");
		this.uiHandler = uiHandler;
	}

	public void run() {
		/// using Thread you need to create a new Looper to pass message
	    Looper.prepare();
	    // Created after Looper.prepare(), so this handler dispatches on this worker thread.
	    threadHandler = new Handler() {
	    	public void handleMessage(Message msg) {
				D.i("");
				Object[] prm = (Object[])msg.obj;
				// The Throwable is caught so a failing callback does not end the loop and kill the
				// worker.
				try {
					if (msg.what == MSG_runThreadFunction)
						MSG_runThreadFunction ((Object[])prm[0], (AnonymousFunction) prm[1], (AnonymousFunction) prm[2]);
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					super.handleMessage(msg);
				}
			}
	    };
	    try {
			// Blocks and dispatches messages until the looper quits.
			Looper.loop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void sendMsg(int action, Object msg) {
		D.i("");
		// With no uiHandler, the message is silently dropped.
		if (uiHandler != null) {
			Message m = new Message();
			m.obj = msg;
			m.what = action;
			uiHandler.sendMessage(m);
		}
	}

	protected void MSG_runThreadFunction (Object[] params, AnonymousFunction threadFunc, AnonymousFunction uiFunc) {
		D.i("");
		Object[] result = threadFunc.function(params);
		// A null uiFunc means the result is discarded and nothing is posted back.
		if (uiFunc != null)
			sendMsg(AsyncUI.MSG_runUiFunction, new Object[]{uiFunc, result});
	}

}
