package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * An event without arguments: call() runs every listener added, in the order added;
 * callAndClear() does so and then forgets them (a one-time event).
 */
public class Event {

	protected final ArrayList<Runnable> listeners = new ArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void call() {
		for (Runnable l : new ArrayList<>(listeners))
			l.run();
	}

	public void callAndClear() {
		ArrayList<Runnable> ls = new ArrayList<>(listeners);
		listeners.clear();
		for (Runnable l : ls)
			l.run();
	}
}
