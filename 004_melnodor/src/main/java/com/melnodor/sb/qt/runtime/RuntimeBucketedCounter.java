/*
 * Keeps one long counter for each DataClassBase key in a HashMap and creates a zero counter the
 * first time a key is touched.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.HashMap;

public class RuntimeBucketedCounter {
    private final HashMap<DataClassBase, Counter> map;
    {
        map = new HashMap<DataClassBase, Counter>();
    }

    private class Counter {
        public long value;
    }

    public long getValue(DataClassBase key) {
        return ensureContains(key).value;
    }

    /**
     * A first lookup stores a new Counter with value 0, so getValue on an unseen key returns 0 and
     * also adds that key.
     */
    private Counter ensureContains(DataClassBase key) {
        if (!map.containsKey(key)) {
            Counter ret = new Counter();
            map.put(key, ret);
            return ret;
        } else {
            return map.get(key);
        }
    }

    public void setValue(DataClassBase key, long value) {
        ensureContains(key).value = value;
    }

    /**
     * Increments in place on the stored Counter, so there is no re-put into the map.
     */
    public void incrValue(DataClassBase key) {
        ensureContains(key).value += 1;
    }
}
