/*
 * Must be constructed on a thread that has a Looper, usually the UI thread, because the
 * no-argument Handler binds to the current thread. It starts an AsyncThread. runFunctionAsync
 * sends params and both callbacks to that worker, and the worker's result returns to uiHandler,
 * which runs uiFunc here.
 */
package com.zalvotec.ImageEditor;

import android.os.Handler;
import android.os.Message;

import com.zalvotec.debug.D;

public class AsyncUI {
	Handler uiHandler;
	public AsyncThread thread = null;
	public static final int MSG_runUiFunction = 1;
	
	public AsyncUI() {
		D.i("() this=" + this);
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				D.i("");
				Object[] prm = (Object[])msg.obj;
				if (msg.what == MSG_runUiFunction)
					runUiFunction((AnonymousFunction)prm[0], ((Object[])prm[1]));
				super.handleMessage(msg);
			}
		};
		this.thread = new AsyncThread (uiHandler);
		this.thread.start();
	}

	protected void runUiFunction (AnonymousFunction uiFunc, Object[] params) {
		uiFunc.function(params);
	}
	
	public void sendMsgToThread(int action, Object[] msg) {
		D.i("");
		if (thread != null) {
			// start() returns before run() creates the handler, so this spins on the volatile
			// field; if the spin runs out without a handler, an Error is thrown.
			if (thread.threadHandler == null) {
				// busy-wait until the worker thread has created its handler
				for (int i=0; thread.threadHandler==null && i < Integer.MAX_VALUE; i++)
					;
				if (thread.threadHandler == null) {
					throw new Error("ie.threadHandler is null! ie.threadHandler" + thread.threadHandler);
				}
			}
			// obtain() reuses a pooled Message instead of allocating one.
			Message m = Message.obtain();
			m.what = action;
			m.obj = msg;
			thread.threadHandler.sendMessage(m);
		}
	}

	public void runFunctionAsync(Object[] params, AnonymousFunction threadFunc, AnonymousFunction uiFunc) {
		D.i("");
		sendMsgToThread(AsyncThread.MSG_runThreadFunction, new Object[]{params, threadFunc, uiFunc});
	}

}
