/*
 * Holds a flat list of at most one location per file, built by folding each given location into a
 * working list: null and NOWHERE entries are dropped, nested composites are unpacked, and a
 * location whose file is already present is merged into that entry with Location.superSet. For
 * example, A (file x), B (file y), C (file x) become [superSet(A, C), B], in the order files first
 * appear. The first entry stands for the whole in getFile, subLocation and refineLocation.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A location made of locations in several files, as when an item is built from parts of different files.
 * It holds one location per file; a location added for a file already present is merged into that file's one.
 */
public final class CompositeLocation extends Location {
    private static final long serialVersionUID = 1L;

    private final List<Location> locations;

    public CompositeLocation(List<Location> locations) {
        List<Location> l = new ArrayList<Location>();
        for (Location loc : locations) {
            add(l, loc);
        }
        this.locations = Collections.unmodifiableList(l);
    }

    private static void add(List<Location> into, Location loc) {
        if (loc == null || NOWHERE.equals(loc)) {
            return;
        }
        if (loc instanceof CompositeLocation) {
            for (Location part : ((CompositeLocation) loc).locations) {
                add(into, part);
            }
            return;
        }
        // Files are compared with null-safe equality, so locations without a file merge with one
        // another too.
        for (int i = 0; i < into.size(); ++i) {
            Location present = into.get(i);
            if (present.getFile() == null ? loc.getFile() == null : present.getFile().equals(loc.getFile())) {
                into.set(i, Location.superSet(present, loc));
                return;
            }
        }
        into.add(loc);
    }

    public List<Location> getLocations() {
        return locations;
    }

    @Override
    protected Location expandToInclude(Location other) {
        // The copy is fed back through the constructor, so other is merged with any entry of the
        // same file rather than appended.
        List<Location> l = new ArrayList<Location>(locations);
        l.add(other);
        return new CompositeLocation(l);
    }

    @Override
    public Location withLocationReference(Location reference) {
        // A new composite is built so that this one is left unchanged.
        CompositeLocation ret = new CompositeLocation(locations);
        ret.refersTo = reference;
        return ret;
    }

    @Override
    public String toHumanReadableString() {
        StringBuilder buf = new StringBuilder();
        for (Location loc : locations) {
            buf.append(buf.length() == 0 ? "" : "; ").append(loc.toHumanReadableString());
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return toHumanReadableString();
    }

    /**
     * @return the file of the first location
     */
    @Override
    public String getFile() {
        // An empty list, which results when every input was null or NOWHERE, gives null here, this
        // from subLocation and inner from refineLocation.
        return locations.isEmpty() ? null : locations.get(0).getFile();
    }

    /**
     * Offsets refer to the first location's text.
     */
    @Override
    public Location subLocation(int start, int end) {
        return locations.isEmpty() ? this : locations.get(0).subLocation(start, end);
    }

    @Override
    public Location refineLocation(TextLocation inner) {
        return locations.isEmpty() ? inner : locations.get(0).refineLocation(inner);
    }

    @Override
    public boolean equals(Object o) {
        // The comparison follows list order, so the same parts given with their files in a
        // different order give composites that are not equal.
        return o instanceof CompositeLocation && locations.equals(((CompositeLocation) o).locations);
    }

    @Override
    public int hashCode() {
        return locations.hashCode();
    }
}
