package com.melnodor.sb.collections;

import java.util.Set;

/**
 * Marker for sets used as range indexes.
 */
public interface RangeSet extends Set {

}
