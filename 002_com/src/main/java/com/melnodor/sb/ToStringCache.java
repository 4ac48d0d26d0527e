/*
 * Least-recently-used map from timestamps to their formatted strings, capped by a system property
 * that defaults to 100.
 */
package com.melnodor.sb;

import java.util.LinkedHashMap;
import java.util.Map;

class ToStringCache extends LinkedHashMap<Timestamp, String> {

    private static final int TOSTRING_CACHE_SIZE = Integer.getInteger("streambase.timestamp.tostring-cache-size", 100);

    public ToStringCache()
    {
        super(0,0.75f,true); //the map is access-ordered, so removal happens in that order.
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Timestamp, String> eldest)
    {
        // Once a put pushes the size past the cap, the least recently accessed entry is dropped.
        if (size() > TOSTRING_CACHE_SIZE) {
            return true;
        }

        return false;
    }

}
