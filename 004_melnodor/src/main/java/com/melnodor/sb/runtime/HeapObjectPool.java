package com.melnodor.sb.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A pool of ordinary (heap) objects that generated code reuses instead of allocating, e.g. tuple
 * holders of an operator. Free items are kept on a stack; items handed out "with auto delete" are
 * simply dropped when they come back. The generated subclass creates the items.
 */
public abstract class HeapObjectPool extends Pool<Object> {

    private final ArrayDeque<Object> free = new ArrayDeque<>();
    private final boolean concurrent;

    public HeapObjectPool(String name, Module module, Concurrent concurrent, Class<?> contains) {
        super(name, module, concurrent, contains);
        this.concurrent = concurrent == Concurrent.ON;
    }

    @Override
    public void delete() {
        if (concurrent) {
            synchronized (free) {
                free.clear();
            }
        } else {
            free.clear();
        }
    }

    @Override
    void addItem(Object item) {
        if (concurrent) {
            synchronized (free) {
                free.push(item);
            }
        } else {
            free.push(item);
        }
    }

    @Override
    void addAllItems(Collection<? extends Object> items) {
        for (Object o : items) {
            addItem(o);
        }
    }

    @Override
    Object getFreeItem() {
        if (concurrent) {
            synchronized (free) {
                return free.poll();
            }
        }
        return free.poll();
    }

    /** Heap objects need no destruction; the garbage collector takes them. */
    @Override
    void destroyOnDelete(Object item) {
    }

    @Override
    Iterable<Object> getIterable() {
        if (concurrent) {
            synchronized (free) {
                return new ArrayList<>(free);
            }
        }
        return free;
    }
}
