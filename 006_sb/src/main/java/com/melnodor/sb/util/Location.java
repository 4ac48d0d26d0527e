package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Represents a location of an element in a SB development artifact.
 * It is some sort of interval. There can be multiple types of locations,
 * such as {@link TextLocation}.
 *
 */
public abstract class Location implements LocatedItem, Serializable {
    /**
     * Returns the smallest location covering both given locations. Locations in
     * different files are combined into a composite location.
     */
    public static Location superSet(LocatedItem l1, LocatedItem l2) {
        // Rules in order: a composite absorbs the other location, and null or NOWHERE yields the
        // other side. The same file, or an unknown file on either side, expands one interval.
        // Different files give a CompositeLocation. Two nulls give null.
        Location aLoc = l1 == null ? null : l1.getLocation();
        Location bLoc = l2 == null ? null : l2.getLocation();

        if (aLoc instanceof CompositeLocation) {
            return aLoc.expandToInclude(bLoc);
        } else if (bLoc instanceof CompositeLocation) {
            return bLoc.expandToInclude(aLoc);
        } else if (aLoc == null || NOWHERE.equals(aLoc)) {
            return bLoc;
        } else if (bLoc == null || NOWHERE.equals(bLoc)) {
            return aLoc;
        } else if (aLoc.getFile() == null || bLoc.getFile() == null || aLoc.getFile().equals(bLoc.getFile())) {
            return aLoc.expandToInclude(bLoc);
        } else {
            return new CompositeLocation(Arrays.asList(aLoc, bLoc));
        }
    }

    /**
     * Starts from NOWHERE, so a null or empty collection returns NOWHERE. Null elements are
     * skipped.
     */
    public static Location superSet(Collection<? extends LocatedItem> locs) {
        Location ret = NOWHERE;
        if (locs == null) {
            return ret;
        }
        for (LocatedItem loc : locs) {
            if (loc != null) {
                ret = superSet(loc.getLocation(), ret);
            }
        }
        return ret;
    }

    public static Location superSet(LocatedItem ... l) {
        return superSet(Arrays.asList(l));
    }

    protected abstract Location expandToInclude(Location other);

    /**
     * Null unless a subclass records a referenced location.
     */
    protected Location refersTo = null;

    /**
     * Return a location with the same location in the same file, but which
     * also indicates that it is related to the supplied other location, and
     * that this location is an example of a reference to another location.
     *
     * @param reference
     * @return Hybrid location with the location of this and the fact that it
     *         is a reference to <tt>reference</tt>
     */
    public abstract Location withLocationReference(Location reference);

    /**
     * Return a location that this one is a reference or example of, such as
     * the location where this field was declared.
     *
     * @return Location that this is related to, or <tt>null</tt> if none.
     */
    public Location getReferenceLocation() {
        return refersTo;
    }

    public abstract String toHumanReadableString();

    /**
     * A location is its own location.
     *
     */
    @Override
    public Location getLocation() {
        return this;
    }

    public abstract String getFile();

    public abstract Location subLocation(int start, int end);

    /**
     * Refines this location with the given inner text location.
     * @param inner
     */
    public abstract Location refineLocation(TextLocation inner);

    /**
     * A location that does not actually point to a real location, used for
     * internally generated elements.
     *
     */
    public static final Location NOWHERE = new Location() {
        // NOWHERE acts as an identity: expanding, refining and referencing all return the other
        // location, so combining with it loses nothing.
        @Override
        public Location expandToInclude(Location other) {
            return other;
        }

        @Override
        public String toHumanReadableString() {
            return "internally generated code";
        }

        @Override
        public String getFile() {
            // A null file lets superSet expand any location against this one instead of building a
            // composite.
            return null;
        }

        @Override
        public Location subLocation(int start, int end) {
            // Substrings of unlocated text remain NOWHERE.
            return this;
        }

        @Override
        public String toString() {
            return toHumanReadableString();
        }

        @Override
        public Location refineLocation(TextLocation inner) {
            return inner;
        }

        @Override
        public Location withLocationReference(Location other) {
            return other;
        }
    };
}
