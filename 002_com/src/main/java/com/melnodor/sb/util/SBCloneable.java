package com.melnodor.sb.util;

/**
 * An object whose public {@link #clone()} makes a copy of it.
 */
public interface SBCloneable extends Cloneable {
    Object clone() throws CloneNotSupportedException;
}
