package com.solvelin.tengine.context;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.renderer.TRenderer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Variable holding one value per context share (see TEgl.contextShare()), accessible from all 
 * contexts that are sharing the same context share. Context shares are held weakly.
 * @see TContextShare
 */


public class TContextShareLocal<T>
 implements Iterable<T>, Serializable {

	private static final long serialVersionUID = 100624469459975535L;
	
	/**
	 * Transient, so after deserialization this is rebuilt empty. Only initValue survives
	 * serialization.
	 */
	protected transient WeakHashMap<TContextShare, T> values;
	private T initValue;
	
	// similar to ThreadLocal

	/** Creates a context share local */
	public TContextShareLocal(T initValue) {
		super();
		_initTransients();

		this.initValue = initValue;
	}
	
	/** Creates a context share local */
	public TContextShareLocal() {
		this(null);
	}
	
	private void _initTransients() {
		values = new WeakHashMap<>();
	}
	
	/**
	 * defaultReadObject() restores initValue only. The map must be recreated here, or every access
	 * would hit a null field.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		_initTransients();
	}

	/** Flag to check if a value is held for the given context share */
	public boolean contains(TContextShare contextShare) {
		return values.containsKey(contextShare);
	}
	
	/** See how many context shares are being held - note they're weakly held so they can still be destroyed */
	public int count() {
		return values.size();
	}
	
	/** @see TEgl#contextShare() */
	public T get() {
		return get(TEgl.contextShare());
	}
	
	/** 
	 * @return Value of the variable 
	 * @see #initialValue()
	 */
	public synchronized T get(TContextShare contextShare) {
		// A stored null counts as missing. A share whose value is null therefore gets
		// initialValue() again on every get(), and that value is stored.
		T v = (T)values.get(contextShare);
		if (v == null) {
			// The second lookup inside the lock keeps two racing callers from both storing an
			// initial value.
			synchronized (this) {
				v = (T)values.get(contextShare);
				if (v == null) {
					v = initialValue();
					values.put(contextShare, v);
				}
			}
		}
		return v;
	}
	
	/** @return Set of context shares that this object is holding values for */
	public Set<TContextShare> getContextShares() {
		// This is a live key view. Shares may vanish from it once they are collected.
		return values.keySet();
	}
	
	/**
	 * Provides initial value of the variable per context share
	 * @return initial value
	 */
	protected T initialValue() {
		return initValue;
	}
	
	/** Returns iterator on the object values */
	@Override
	public Iterator<T> iterator() {
		return values.values().iterator();
	}
	
	/** @see TEgl#contextShare() */
	public T remove() {
		return remove(TEgl.contextShare());
	}
	
	/** @return Previous value */
	public synchronized T remove(TContextShare contextShare) {
		return values.remove(contextShare);
	}
	
	public synchronized void removeAll() {
		values.clear();
	}
	
	/**
	 * Runs a runnable for each held context share. For the currently bound context share
	 * the runnable is run synchronously, otherwise asynchronously using TRenderer's scheduleRunnable().
	 * A scheduled runnable only runs if its context share is the current one at execution time.
	 * @param runnable Runnable to execute for each contextShare
	 */
	public void runInAllShareableContextsUsync(final ValueRunnable<T> runnable) {
		// Keys are weak, so a share that has been collected no longer appears here.
		final Map<TContextShare, T> snapshot;
		synchronized (this) {
			snapshot = new HashMap<>(values);
		}
		for (final Map.Entry<TContextShare, T> entry : snapshot.entrySet()) {
			final TContextShare contextShare = entry.getKey();
			final T value = entry.getValue();
			// Shares are compared by identity. If this thread has no bound context, the current
			// share is null and every runnable is scheduled.
			if (contextShare == TEgl.contextShareIfAny())
				runnable.run(contextShare, value);
			else {
				TRenderer renderer = TRenderer.get(contextShare);
				// A share without a renderer is skipped, and its runnable never runs.
				if (renderer != null)
					renderer.scheduleRunnable(new Runnable() {
						@Override
						public void run() {
							// Checked again when the runnable executes, because the renderer may
							// be bound to a different share by then. If it is, the runnable is
							// dropped.
							if (TEgl.contextShareIfAny() == contextShare) 
								runnable.run(contextShare, value);
						}
					});
			}
		}
	}
	
	/** @see TEgl#contextShare() */
	public void set(T value) {
		set(TEgl.contextShare(), value);
	}
	
	public synchronized void set(TContextShare contextShare, T value) {
		values.put(contextShare, value);
	}
	
	@Override
	public String toString() {
		return OH.format(this, "%s", values.values());
	}

	public interface ValueRunnable<T> {
		public void run(TContextShare contextShare, T value);
	}
	
}
