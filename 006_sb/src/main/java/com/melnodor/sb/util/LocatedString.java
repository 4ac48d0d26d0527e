/*
 * Pairs a String with a source location and lets it stand in anywhere a CharSequence is used.
 * Every character operation delegates to the wrapped string, while location only travels along
 * through subSequence, concat and the case and trim helpers. The static factories map a null
 * string to null and fill in Location.NOWHERE when no location is given. Equality, hashing and
 * ordering look at the text alone.
 */
package com.melnodor.sb.util;

/**
 * Simple wrapper around a string that encodes the source location where it was used.
 */
public class LocatedString extends Loc<String> implements CharSequence, Comparable<LocatedString> {
    public static String unwrap(LocatedString s) {
        return s == null ? null : s.getString();
    }

    public static LocatedString wrap(String str) {
        return (str == null) ? null : new LocatedString(str, Location.NOWHERE);
    }

    public static LocatedString wrap(Path path) {
        return (path == null) ? null : new LocatedString(path.toString(), Location.NOWHERE);
    }

    public static LocatedString wrap(String str, LocatedItem loc) {
        if (str == null) {
            return null;
        }
        // A null location is replaced by NOWHERE because the constructor asserts a non-null
        // location.
        return (loc == null) ? new LocatedString(str, Location.NOWHERE) : new LocatedString(str, loc);
    }

    /**
     * Null parts are skipped, and plain strings add text but no location. Location.superSet
     * returns the other side when one side is NOWHERE, so concat(located "ab", "cd") yields "abcd"
     * carrying only the location of "ab".
     */
    public static LocatedString concat(CharSequence ... strings) {
        Location loc = Location.NOWHERE;
        StringBuilder sb = new StringBuilder();
        for (CharSequence part: strings) {
            if (part != null) {
                sb.append(part);
                if (part instanceof LocatedItem) {
                    loc = Location.superSet(loc, ((LocatedItem)part).getLocation());
                }
            }
        }
        return wrap(sb.toString(), loc);
    }

    public LocatedString(String str, LocatedItem loc) {
        super(str, loc);
        assert str != null;
        assert loc != null;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public String getString() {
        return getValue();
    }

    @Override
    public char charAt(int index) {
        return getString().charAt(index);
    }

    @Override
    public int length() {
        return getString().length();
    }

    @Override
    public LocatedString subSequence(int start, int end) {
        String subString = getValue().subSequence(start, end).toString();
        // The location is narrowed with the same start and end indexes as the text; NOWHERE stays
        // NOWHERE.
        Location subLoc = getLocation().subLocation(start, end);
        return new LocatedString(subString, subLoc);
    }

    public int compareTo(String other) {
        return getString().compareTo(other);
    }

    @Override
    public int compareTo(LocatedString other) {
        return getString().compareTo(other.getString());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LocatedString)) {
            return false;
        }
        LocatedString o = (LocatedString) other;
        // Location is ignored, so equal text from two places compares equal, matching hashCode.
        return getString().equals(o.getString());
    }

    public boolean equalsIgnoreCase(CharSequence other) {
        return Util.equalsIgnoreCase(this, other);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    public LocatedString toUpperCase() {
        return wrap(getString().toUpperCase(), getLocation());
    }

    public LocatedString toLowerCase() {
        return wrap(getString().toLowerCase(), getLocation());
    }

    public LocatedString trim() {
        // The whole original location is kept even when trimming shortens the text.
        return wrap(getString().trim(), getLocation());
    }

}
