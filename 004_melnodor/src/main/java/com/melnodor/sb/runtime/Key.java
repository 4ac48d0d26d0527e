package com.melnodor.sb.runtime;

/**
 * Names a free-form property of an {@link Item} or an {@link App}. Keys are ordered and compared by
 * name, so two keys made with the same name address the same property.
 */
public final class Key implements Comparable<Key> {
    private final String name;

    public Key(String name) {
        if (name == null) {
            throw new NullPointerException("Key name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Key o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
