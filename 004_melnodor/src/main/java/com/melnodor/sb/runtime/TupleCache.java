package com.melnodor.sb.runtime;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.util.ArrayDeque;
import java.util.List;

/**
 * A pool of reusable tuples of one kind, e.g. statistics tuples: tuples are taken in batches and
 * given back once enqueued. At most {@code maxSize} returned tuples are kept.
 */
public abstract class TupleCache {

    private final String name;
    private final int maxSize;
    private final ArrayDeque<Tuple> free = new ArrayDeque<>();

    protected TupleCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = Math.max(0, maxSize);
    }

    /** Makes a new tuple when the cache is empty. */
    protected abstract Tuple allocateTuple();

    /** Appends {@code count} tuples to {@code into}, cached ones first. */
    public void get(List<Tuple> into, int count) {
        synchronized (free) {
            while (count > 0 && !free.isEmpty()) {
                into.add(free.pop());
                count--;
            }
        }
        for (; count > 0; count--) {
            into.add(allocateTuple());
        }
    }

    /** Takes back tuples that are no longer used; they are cleared before reuse. */
    public void put(List<Tuple> tuples) {
        synchronized (free) {
            for (Tuple t : tuples) {
                if (free.size() >= maxSize) {
                    break;
                }
                try {
                    t.clear();
                    free.push(t);
                } catch (RuntimeException e) {
                    Msg.debug("{0}: tuple not reused: {1}", name, e);
                }
            }
        }
    }

    /** Drops every cached tuple. */
    public void clear() {
        synchronized (free) {
            free.clear();
        }
    }

    public int size() {
        synchronized (free) {
            return free.size();
        }
    }

    @Override
    public String toString() {
        return name + "[" + size() + "/" + maxSize + "]";
    }
}
