/*
 * Runs the same depth-first walk as its parent, but checks the given AsyncTask before each step so
 * a cancelled task stops the search promptly. After cancellation hasNext returns false and next
 * returns null, while unvisited entries stay in fileStack.
 */
package com.zalvotec.utils.files;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Support to call with AsyncTask to interrupt finding while not blocking */
public class CancellableFileFinderInterator extends FileFinderInterator {

	public CancellableFileFinderInterator(File rootDir, Predicate<File> yieldFilter, Predicate<File> branchFilter, Predicate<File> fileFilter) {
		super(rootDir, yieldFilter, branchFilter, fileFilter);
	}
	
	private void populateResults(AsyncTask<?,?,?> task) {
		// Stops once one result is queued, the stack is empty or the task is cancelled.
		while(!fileStack.isEmpty() && resultQueue.isEmpty() && !task.isCancelled()) {
			File child = fileStack.removeFirst();
			if (applies(yieldFilter, child)) {
				if (applies(fileFilter, child))
					resultQueue.offer(child);
			}
			if (child.isDirectory() && applies(branchFilter, child)) {
				File[] grandchildren = child.listFiles();
				if (grandchildren != null) {
					List<File> list = Arrays.asList(grandchildren);
					// Putting children at the front makes the walk depth-first, visiting a
					// directory's contents before its later siblings.
					fileStack.addAll(0, list);
				}
			}
		}
	}
	
    @SuppressWarnings("RedundantIfStatement")
	public boolean hasNext(AsyncTask<?,?,?> task) {
    	if (resultQueue.isEmpty())
    		populateResults(task);
    	if (resultQueue.isEmpty())
    		return false;
    	else
    		return true;
    }

    public File next(AsyncTask<?,?,?> task) {
    	if (resultQueue.isEmpty())
    		populateResults(task);
        return resultQueue.poll();
    }
}
