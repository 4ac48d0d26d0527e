package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * Something tuples can be queued to across a parallel boundary: a module or a Java operator,
 * known by its path.
 */
public interface CallQueueTarget {
    Path getPath();
}
