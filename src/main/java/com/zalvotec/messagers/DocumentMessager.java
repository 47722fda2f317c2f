package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

/**
 * Helper class for document-wide communication (between multiple editable pages and a main viewer) and
 * for non-blocking (generating a file) document-related background operations.
 * The worker may be stopped by {@link #recycle()}
 *
 * @deprecated
 */
@Deprecated
public class DocumentMessager<W extends WorkerMessager> {
	public W worker;
    
    public Handler threadHandler;
	
    /* Use this only for detecting if we are in worker thread - do not call methods on this! */
    public Thread currentThread = Thread.currentThread();

    /**
     * Clears the handler and thread references and interrupts the worker. An exception from
     * interrupt() is only printed, so the worker field is always nulled afterwards.
     */
    public void recycle() {
    	/* unbind all - we may get serious leaks if we won't */ 
    	threadHandler = null;
    	currentThread = null;
  
    	if (worker != null) {
	    	try {
				worker.interrupt();
			} catch (Throwable e) {
				e.printStackTrace();
			}
	    	worker = null;
    	}
    }
    
    /**
     * Requires threadHandler to be set. recycle() clears it.
     */
    protected void sendMsg(int which, Object what) {
   		Message msg = Message.obtain();
   		msg.what = which;
   		msg.obj = what;
   		threadHandler.sendMessage(msg);
    }
    
	/**
	 * Starts the thread at once. A Thread can be started only once, so each call needs a new
	 * worker.
	 */
	protected void setWorker(W worker) {
    	this.worker = worker;
    	worker.start();
    }
}
