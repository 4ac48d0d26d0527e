package com.melnodor.sb.internal;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The value of a list field: an unmodifiable list holding its own copy of the elements.
 * Made by {@link DataListFactory#create}.
 *
 * @param <T> the element class
 */
public abstract class DataList<T> extends AbstractList<T> implements RandomAccess, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] elements;

    /**
     * @param elements the elements, which the list keeps; the caller must not change the array
     */
    protected DataList(Object[] elements) {
        this.elements = elements;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
