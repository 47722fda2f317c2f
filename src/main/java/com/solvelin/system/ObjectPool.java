package com.solvelin.system;

import com.solvelin.appsupport.helper.OH;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Object pool - borrow / return free objects
 */
public final class ObjectPool<T> {
    /**
     * Object Pool Factory
     */
    public interface ObjectPoolFactory<T> {
        T create();
    }

    /**
     * Holds only free objects; borrowed ones are not tracked. clear() therefore cannot reclaim
     * them, and returnObject() accepts any object, duplicates included. Every access locks on this
     * list.
     */
    private final List<T> pool;
    private ObjectPoolFactory<T> factory;

    /**
     * Create List-based pool as empty, with factory for creating items as needed
     *
     * @param factory As needed
     */
    public ObjectPool(ObjectPoolFactory<T> factory) {
        this.factory = factory;
        pool = new ArrayList<>();
    }

    /**
     * Create List-based pool containing `capacity` items and a factory to create them if they run out
     *
     * @param factory
     * @param capacity
     */
    public ObjectPool(ObjectPoolFactory<T> factory, long capacity) {
        this.factory = factory;
        pool = new ArrayList<>();
        // The factory must be non-null here. Null results are stored, and borrowObject later
        // treats them as empty slots.
        for (long i = 0; i < capacity; ++ i)
            pool.add(this.factory.create());   // may return null
    }

    /**
     * Create List-based pool as a copy of the given collection, with the given factory
     *
     * @param initialFreeObjects To copy in, may be empty
     */
    private ObjectPool(ObjectPoolFactory<T> factory, Collection<? extends T> initialFreeObjects) {
        this.factory = factory;
        pool = new ArrayList<>(initialFreeObjects);
    }

    /**
     * Without a factory, borrowObject throws once the copied objects run out.
     */
    public ObjectPool(Collection<? extends T> initialFreeObjects) {
        this(null, initialFreeObjects);
    }

    /*
     * Debug string listing the identities of the free objects
     */
    protected String __d() {
        synchronized (pool) {
            StringBuilder out = new StringBuilder();
            for (T t : pool) {
                if (out.length() > 0)
                    out.append(',');
                out.append(OH.identity(t));
            }
            return out.toString();
        }
    }

    /**
     * Borrow a free object from pool.
     * If pool is empty, create new object if factory model set, else throws IllegalStateException
     *
     * @return Object, cannot be null
     */
    public T borrowObject() {
        T out = null;
        synchronized (pool) {
            // Takes from the end, so the most recently returned object is reused first and removal
            // shifts nothing.
            if (pool.size() > 0)
                out = pool.remove(pool.size() - 1);
        }
        // Creation runs outside the lock, so a slow factory does not block returns or other
        // borrows.
        if (out == null) {
            if (factory != null) {
                out = factory.create();
                if (out == null)
                    throw new IllegalStateException("Factory created a null object");
            } else
                throw new IllegalStateException("No more objects to borrow, and no factory to create more");
        }
        return out;
    }

    /**
     * Clear list of free objects
     */
    public void clear() {
        synchronized (pool) {
            pool.clear();
        }
    }

    /**
     * Return existing object into pool
     *
     * @param arg
     */
    public void returnObject(T arg) {
        synchronized (pool) {
            pool.add(arg);
        }
    }
}
