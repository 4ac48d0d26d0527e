/*
 * Comparator that reports every pair of objects as equal, shared through a single INSTANCE.
 */
package com.melnodor.sb.qt.gen;

import java.util.Comparator;

public final class NoopComparator implements Comparator
{
    public static final Comparator INSTANCE = new NoopComparator();
    
    private NoopComparator()
    {}

    public int compare(Object o1, Object o2)
    {
        return 0;
    }
}
