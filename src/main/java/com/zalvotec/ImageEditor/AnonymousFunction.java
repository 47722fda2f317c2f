/*
 * Wraps a callback that maps an Object array to an Object array. runThread runs one callback on an
 * AsyncTask background thread and passes its result to a second callback on the UI thread.
 */
package com.zalvotec.ImageEditor;

import android.os.AsyncTask;

public abstract class AnonymousFunction<T> {
	public abstract Object[] function(Object[] prm);
	
	public static void runThread(Object[] runParams, AnonymousFunction bkgrFunc, AnonymousFunction mainFunc) {
		(new AsyncTask<Object, Void, Object[]>() {
	        @Override
	        protected Object[] doInBackground(Object... params) {
	        	Object[] runResult = ((AnonymousFunction)params[1]).function(((Object[])params[0]));
	        	// The result is bundled with mainFunc because onPostExecute receives only this
	        	// return value and needs it to find the UI callback.
	        	return new Object[] {runResult, params[2]};
	        }
	        
	        @Override
	        protected void onPostExecute(Object[] params) {
	        	((AnonymousFunction)params[1]).function(((Object[])params[0]));
	        }
		}).execute(runParams, bkgrFunc, mainFunc);
	}
	
}
