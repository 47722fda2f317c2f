package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * An event with four arguments: call(...) runs every listener added, in the order added.
 */
public class Event4<A, B, C, D> {

	protected final ArrayList<Runnable4<A, B, C, D>> listeners = new ArrayList<>();

	public void addListener(Runnable4<A, B, C, D> listener) {
		listeners.add(listener);
	}

	public void call(A arg1, B arg2, C arg3, D arg4) {
		for (Runnable4<A, B, C, D> l : new ArrayList<>(listeners))
			l.run(arg1, arg2, arg3, arg4);
	}
}
