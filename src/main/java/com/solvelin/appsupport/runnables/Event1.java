package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * An event with one argument: call(arg) runs every listener added, in the order added.
 */
public class Event1<A> {

	protected final ArrayList<Runnable1<A>> listeners = new ArrayList<>();

	public void addListener(Runnable1<A> listener) {
		listeners.add(listener);
	}

	public void call(A arg) {
		for (Runnable1<A> l : new ArrayList<>(listeners))
			l.run(arg);
	}
}
