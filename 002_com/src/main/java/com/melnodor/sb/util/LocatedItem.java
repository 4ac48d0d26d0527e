package com.melnodor.sb.util;

/**
 * An item that knows where in a development artifact (application file, StreamSQL text) it came from.
 */
public interface LocatedItem {
    /**
     * @return the location of this item, {@link Location#NOWHERE} or null if it has none
     */
    Location getLocation();
}
