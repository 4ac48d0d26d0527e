/*
 * Extends RangeSet with removal of a given object and keyed range lookup.
 */
package com.melnodor.sb.collections;

import java.util.Iterator;

public interface RangeMultiSet extends RangeSet {

    void removeThis(Object o);

    Iterator getRange(Object uniqueKey);

}
