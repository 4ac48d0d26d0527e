package com.melnodor.sb.internal;

/**
 * A value that can make an independent copy of itself, so that it can be kept in a list or tuple
 * without being changed by its previous owner.
 */
public interface CloneableData {
    CloneableData clone_3() throws CloneNotSupportedException;
}
