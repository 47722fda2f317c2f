/*
 * Tracks the TContext objects that belong to one share group, holding each only through a weak
 * reference so membership never keeps a context alive. add, getAnyTContext and toString all lock
 * the same reference set, and getAnyTContext returns the first live context it meets.
 */
package com.solvelin.tengine.context;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.gl.XEGLH;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class TContextShare {
	
	private static AtomicInteger nextUniqueId = new AtomicInteger(1);
	private int uniqueId;
	
	private final HashSet<WeakReference<TContext>> contextRefs = new HashSet<>();

	public
	TContextShare() {
		// Ids start at 1 and come from an atomic counter, so shares created on different threads
		// still get distinct hash codes.
		uniqueId = nextUniqueId.getAndIncrement();
	}

	public void add(TContext context) {
		synchronized (contextRefs) {
			contextRefs.add(new WeakReference<>(context));
		}
	}
	
	public TContext getAnyTContext() {
		synchronized (contextRefs) {
			Iterator<WeakReference<TContext>> it = contextRefs.iterator();
			while (it.hasNext()) {
				WeakReference<TContext> ref = it.next();
				TContext context = ref != null ? ref.get() : null;
				if (context != null)
					return context;
				else 
					it.remove();
			}
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		return uniqueId;
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		synchronized (contextRefs) {
			for (WeakReference<TContext> ref : contextRefs) {
				TContext context = ref.get();
				if (s.length() > 0) 
					s.append(", ");
				s.append(XEGLH.argo(context != null ? context.getEGLContext() : null));
			}
		}
		return OH.format(this, "count=%d : %s", contextRefs.size(), s);
	}

}
