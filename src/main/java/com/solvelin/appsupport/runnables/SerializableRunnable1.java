package com.solvelin.appsupport.runnables;

import java.io.Serializable;

/**
 * A Runnable1 that can be kept in a serialized state, e.g. in a StaticRequestCallback.
 */
public interface SerializableRunnable1<A> extends Runnable1<A>, Serializable {

}
