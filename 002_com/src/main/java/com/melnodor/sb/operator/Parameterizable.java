package com.melnodor.sb.operator;

/**
 * Operators implementing the Parameterizable interface indicate that
 * their parameters are set as accessor/mutator method pairs.
 *
 * No methods are specified by this Interface.  Those which need to be present
 * are the aforementioned accessor/mutator pairs.
 */
public interface Parameterizable {

}
