/*
 * Holds one immutable entry of a diff: a name, a change type, and the current and old values with
 * their GUIDs. It matches itself against a path by the name of the value on the requested side. It
 * takes a GUID segment from the current value, or from the old value if the current one does not
 * provide it.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.util.Util;

public class ChangeElement<T> implements IChangeElement<T> {
    private final String name;
    private final T currentValue;
    private final String currentGuid;
    private final T oldValue;
    private final String oldGuid;
    private final IChangeElement.ChangeType change;

    public ChangeElement(String name, IChangeElement.ChangeType change, T currentValue, T oldValue,
    		String currentGuid, String oldGuid) {
        this.name = name;
        this.currentValue = currentValue;
		this.currentGuid = currentGuid;
        this.oldValue = oldValue;
		this.oldGuid = oldGuid;
        this.change = change;
    }

    @Override
    public IChangeElement.ChangeType getChange() {
        return change;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T getCurrentValue() {
        return currentValue;
    }

    @Override
    public T getOldValue() {
        return oldValue;
    }

	@Override
	public String getCurrentGuid() {
		return currentGuid;
	}

	@Override
	public String getOldGuid() {
		return oldGuid;
	}

    /**
     * A leaf matches only when the whole remaining path equals its name on that side, so "a.b"
     * never matches a leaf named "a".
     */
    @Override
    public IChangeElement findElement(String path, IChangeElement.ChangeSide side) {
        if (path.equals(getPathSegment(side))) {
            return this;
        }
        return null;
    }
    
    /**
     * Returns null when the chosen side's value is absent or not a NamedIrObj. Callers treat null
     * as "no segment of its own".
     */
    protected String getPathSegment(IChangeElement.ChangeSide side) {
    	T value = (side == IChangeElement.ChangeSide.OLD) ? getOldValue() : getCurrentValue();
    	if (value instanceof NamedIrObj) {
    		NamedIrObj namedObj = (NamedIrObj) value;
    		return namedObj.getName();
    	}
    	return null;
    }

    /**
     * getClass equality means a ChangeContainer never equals a plain ChangeElement with the same
     * fields. Comparison goes through the getters, so for a container the child-derived getChange
     * takes part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangeElement that = (ChangeElement) o;

        if (!Util.equals(getName(), that.getName())) return false;
        if (!Util.equals(getCurrentValue(), that.getCurrentValue())) return false;
        if (!Util.equals(getCurrentGuid(), that.getCurrentGuid())) return false;
        if (!Util.equals(getOldValue(), that.getOldValue())) return false;
        if (!Util.equals(getOldGuid(), that.getOldGuid())) return false;
        if (!Util.equals(getChange(), that.getChange())) return false;
        return true;
    }

    /**
     * Renders as name, a one-letter change code, then current(guid):old(guid). For example "col M
     * 5(g1):4(g0)". NONE and any other value print as N.
     */
    @Override
    public String toString() {
        char ch;
        switch (getChange()) {
            case ADDITION:
                ch = 'A';
                break;
            case MODIFICATION:
                ch = 'M';
                break;
            case DELETION:
                ch = 'D';
                break;
            default:
                ch = 'N';
                break;
        }
        return getName() + " " + ch + " " + getCurrentValue() + "(" + getCurrentGuid() + "):" + getOldValue() + "(" + getOldGuid() + ")";
    }

    /**
     * Only name and the two values are hashed. These are a subset of what equals compares, so
     * equal elements still hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(name, currentValue, oldValue);
    }

    /**
     * The current value is preferred. The old value is consulted only when the current one is not
     * a GuidSegmentProvider, which covers additions (no old value) and deletions (no current
     * value) alike.
     */
    @Override
	public String getGuidSegment() {
		if (currentValue instanceof GuidSegmentProvider) {
	        GuidSegmentProvider segmentProvider = (GuidSegmentProvider) currentValue;
	        return segmentProvider.getGuidSegment();
		}
		if (oldValue instanceof GuidSegmentProvider) {
	        GuidSegmentProvider segmentProvider = (GuidSegmentProvider) oldValue;
	        return segmentProvider.getGuidSegment();
		}
		return null;
	}
}
