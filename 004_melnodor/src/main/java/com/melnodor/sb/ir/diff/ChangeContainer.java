/*
 * Represents a diff node that groups nested change elements under one pair of current and old
 * values. Its change type comes from whether it has children, not from the type passed to the base
 * class. findElement consumes this node's name segment from a dotted path and hands the remainder
 * to each child in turn, returning the first match.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The children list is created empty and handed out directly by getChildren, so callers populate
 * the container by adding to that list.
 */
public class ChangeContainer<T> extends ChangeElement<T> implements IChangeContainer<T> {
    private List<IChangeElement<?>> children;

    public ChangeContainer(String name, T current, T old) {
        // MODIFICATION and null GUIDs are stored here, but getChange below ignores the stored
        // type.
        super(name, IChangeElement.ChangeType.MODIFICATION, current, old, null, null);
        children = new ArrayList<IChangeElement<?>>();
    }

    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public List<IChangeElement<?>> getChildren() {
        return children;
    }

    /**
     * A container with no children reports NONE even though it was built as a MODIFICATION, so an
     * empty container reads as unchanged.
     */
    @Override
    public IChangeElement.ChangeType getChange() {
        if (hasChildren())
            return IChangeElement.ChangeType.MODIFICATION;
        else
            return IChangeElement.ChangeType.NONE;
    }

    /**
     * The path is split at dots. If the first part equals this node's name on the chosen side,
     * that part is dropped and the rest is searched in the children. If it differs and this node
     * has a name, the search fails here. If this node has no name (its value is not a NamedIrObj),
     * the whole path is passed down unchanged. Example: a node named "t" with path "t.c" searches
     * its children for "c", and path "t" returns this node.
     */
    @Override
    public IChangeElement findElement(String path, IChangeElement.ChangeSide side) {
        List<String> parts = new ArrayList<String>(Arrays.asList(Util.splitAtDots(path)));
        if (parts.size() > 0) {
            String topPart = parts.get(0);
            String pathSegment = getPathSegment(side);
            String restOfPath = path;
            if (topPart.equals(pathSegment)) {
                parts.remove(0);
                restOfPath = Util.dotSeparate(parts.toArray());
            } else if (pathSegment != null) {
                return null;
            }
            // This is reached with no parts left only when the single segment matched this node's
            // own name.
            if (parts.isEmpty()) {
                return this;
            }
            // Children are searched in list order, and the first non-null result wins, so with
            // duplicate names the earlier child shadows later ones.
            for (IChangeElement childElement : getChildren()) {
                IChangeElement find = childElement.findElement(restOfPath, side);
                if (find != null) {
                    return find;
                }
            }
        }
        return null;
    }

    /**
     * Unlike ChangeElement, only the old value is consulted here, so a container whose old value
     * does not provide a segment yields null even if the current value does.
     */
    @Override
    public String getGuidSegment() {
        if (getOldValue() instanceof GuidSegmentProvider) {
            GuidSegmentProvider provider = (GuidSegmentProvider) getOldValue();
            return provider.getGuidSegment();
        }
        return null;
    }
}
