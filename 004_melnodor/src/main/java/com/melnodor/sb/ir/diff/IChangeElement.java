/*
 * The shared contract for diff entries: the kind of change, the name, values and GUIDs on both
 * sides, and lookup of a nested entry by dotted path against either side.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.ir.metadata.GuidSegmentProvider;

public interface IChangeElement<T> extends GuidSegmentProvider {
    public enum ChangeType {NONE, ADDITION, DELETION, MODIFICATION};
    /**
     * Selects whether paths are matched against the old values or the current values.
     */
    public static enum ChangeSide {OLD, CURRENT};

    public ChangeType getChange();
    public String getName();
    public String getCurrentGuid();
    public String getOldGuid();
    public T getCurrentValue();
    public T getOldValue();
    /**
     * Returns null when nothing under this element matches.
     */
    public IChangeElement findElement(String path, ChangeSide side);
}
