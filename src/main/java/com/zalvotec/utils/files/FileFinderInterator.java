/*
 * Lazily walks the tree below a root directory depth-first, one result at a time. fileStack holds
 * entries still to visit and resultQueue holds at most one found file; hasNext and next refill it
 * on demand. A null filter accepts every file.
 */
package com.zalvotec.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FileFinderInterator implements Iterator<File> {

	protected final Predicate<File> yieldFilter;
	protected final Predicate<File> branchFilter;
	protected final Predicate<File> fileFilter;
	
	protected LinkedList<File> fileStack = new LinkedList<>();  
	protected Queue<File> resultQueue = new LinkedList<>();

	/** Hook recursive file search - does not return the rootdir itself */
    public FileFinderInterator(File rootDir, Predicate<File> yieldFilter, Predicate<File> branchFilter, Predicate<File> fileFilter) {
    	this.yieldFilter = yieldFilter;
    	this.branchFilter = branchFilter;
    	this.fileFilter = fileFilter;
    	// Only the root's children are seeded, so the root itself is never yielded; if listFiles
    	// returns null the iterator is empty.
    	File[] files = rootDir.listFiles();
    	if (files != null)
    		fileStack.addAll(Arrays.asList(files));
    }
    
    /**
     * Canonicalises the parent only, then compares the canonical and absolute forms of the file;
     * they differ when the last path element resolves elsewhere, as with /a/link pointing to
     * /b/target.
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null)
            throw new NullPointerException("File must not be null");
        File fileInCanonicalDir;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }
     
        return ! fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }
    
    private void populateResults() {
    	while(!fileStack.isEmpty() && resultQueue.isEmpty()) {
    		File child = fileStack.removeFirst();
    		// A file is yielded only if both yieldFilter and fileFilter accept it; branchFilter
    		// decides descent on its own, so a directory can be searched without being yielded.
    		if (applies(yieldFilter, child)) {
    			if (applies(fileFilter, child))
    				resultQueue.offer(child);
			}
    		if (child.isDirectory() && applies(branchFilter, child)) {
				File[] grandchildren = child.listFiles();
    			if (grandchildren != null) {
					List<File> list = Arrays.asList(grandchildren);
					// For example, a stack of [d, x] where d holds d1 and d2 becomes [d1, d2, x].
					fileStack.addAll(0, list);
				}
			}
    	}
    }

    protected boolean applies(Predicate<File> rule, File file) {
    	return (rule == null) || rule.apply(file);
    }
    
    @Override
    public void remove() {
    }

    @Override
    public boolean hasNext() {
    	if (resultQueue.isEmpty())
    		populateResults();
    	if (resultQueue.isEmpty())
    		return false;
    	else
    		return true;
    }

    /** Fallback if the next() is called instead of hasNext() */ 
    @Override
    public File next() {
    	// Returns null, rather than throwing, once no files remain.
    	if (resultQueue.isEmpty())
    		populateResults();
        return resultQueue.poll();
    }
}
