package com.solvelin.tengine.context;

import com.solvelin.appsupport.helper.OH;

import java.lang.ref.WeakReference;

/** Variable holding one value per context share, like TContextShareLocal,
 * but the stored values are held by weak references so that nothing here keeps them
 * from being collected.
 * @see TContextShareLocal
 */


public class TContextShareLocalWeak<T> {

	/**
	 * The inner local takes the constructor's non-null initial value, else this class's
	 * initialValue(). Subclasses override that method here, not on locals.
	 */
	protected TContextShareLocal<WeakReference<T>> locals;
	
	public
	TContextShareLocalWeak(final T initValue) {
		locals = new TContextShareLocal<WeakReference<T>>()
		{
			@Override
			protected WeakReference<T> initialValue() {
				return _reference(initValue != null ? initValue : TContextShareLocalWeak.this.initialValue());
			}
		};
	}
	
	public
	TContextShareLocalWeak() {
		this(null);
	}
	
	/**
	 * A null reference and a cleared reference both read as null.
	 */
	protected T _dereference(WeakReference<T> reference) {
		return reference != null ? (T)reference.get() : null;
	}
	
	/**
	 * Null is stored as a null reference, not as a weak reference to null. The inner get() then
	 * treats it as missing and initialises it again.
	 */
	protected WeakReference<T> _reference(T value) {
		return value != null ? new WeakReference<>(value) : null;
	}

	/** Flag to check if a value is held for the given context share */
	public boolean contains(TContextShare contextShare) {
		return locals.contains(contextShare);
	}
	
	/** @see TEgl#contextShare() */
	public T get() {
		// This may return null even after set(), once the value has been collected.
		return _dereference(locals.get());
	}
	
	/** 
	 * @return Value of the variable 
	 * @see #initialValue()
	 */
	public T get(TContextShare contextShare) {
		return _dereference(locals.get(contextShare));
	}
	
	/**
	 * The raw reference for the current share. It may be null or already cleared.
	 */
	public WeakReference<T> getReference() {
		return locals.get();
	}
	
	/**
	 * Provides initial value of the variable per context share
	 * @return initial value
	 */
	protected T initialValue() {
		return null;
	}
	
	public void runInAllShareableContextsUsync(final TContextShareLocal.ValueRunnable<T> runnable) {
		locals.runInAllShareableContextsUsync(
			new TContextShareLocal.ValueRunnable<WeakReference<T>>() {
				@Override
				public void run(TContextShare contextShare, WeakReference<T> value) {
					runnable.run(contextShare, _dereference(value));
				}
			});
	}
	
	/** @see TEgl#contextShare() */
	public void set(T value) {
		locals.set(_reference(value));
	}
	
	public void set(TContextShare contextShare, T value) {
		locals.set(contextShare, _reference(value));
	}
	
	@Override
	public String toString() {
		// Shows only how many shares are held, not the values.
		return OH.format(this, "%d", locals.values.size());
	}

}
