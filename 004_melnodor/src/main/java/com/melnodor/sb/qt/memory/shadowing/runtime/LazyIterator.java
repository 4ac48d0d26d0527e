package com.melnodor.sb.qt.memory.shadowing.runtime;

import java.util.Iterator;

/**
 * An iterator that builds the real iterator ({@link #iteratorImpl()}) only when first used, so
 * that asking a shadowing index for an iterator costs nothing until rows are read.
 */
public abstract class LazyIterator<T> implements Iterator<T> {

    private Iterator<T> impl;

    /** Creates the real iterator; called once, on first use. */
    protected abstract Iterator<T> iteratorImpl();

    private Iterator<T> impl() {
        if (impl == null) {
            impl = iteratorImpl();
        }
        return impl;
    }

    @Override
    public boolean hasNext() {
        return impl().hasNext();
    }

    @Override
    public T next() {
        return impl().next();
    }

    @Override
    public void remove() {
        impl().remove();
    }
}
