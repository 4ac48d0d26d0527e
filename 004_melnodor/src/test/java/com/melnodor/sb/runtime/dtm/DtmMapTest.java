/*
 * Checks that a DtmMap keeps separate entries for distinct keys whose hash codes are equal. All
 * map calls run inside one Transaction and store their results in arrays. The assertions run after
 * execute returns, outside the transaction.
 */
package com.melnodor.sb.runtime.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.kabira.platform.Transaction;

import org.junit.Test;

public class DtmMapTest {

    /** Distinct keys that share one hash code. */
    static class Key extends TransactionalMemory {
        /**
         * Every Key hashes to 7, so any two keys collide.
         */
        Key(String path) {
            super(path, "");
        }

        @Override
        public int hashCode() {
            return 7;
        }
    }

    static class Value extends TransactionalMemory {
        Value(String path) {
            super(path, "");
        }
    }

    @Test
    public void keysWithEqualHashCodesKeepTheirOwnEntries() {
        // Arrays let the anonymous Transaction hand values and the seven results back to the test
        // method.
        Object[] o = new Object[2];
        Object[] got = new Object[7];
        new Transaction("DtmMapTest") {
            @Override
            protected void run() {
                DtmMap map = DtmMap.getOrCreate(Value.class, "DtmMapTest.map", "");
                Key k1 = new Key("DtmMapTest.k1"), k2 = new Key("DtmMapTest.k2");
                o[0] = new Value("DtmMapTest.v1");
                o[1] = new Value("DtmMapTest.v2");
                map.put(k1, (Value) o[0]);
                got[0] = map.put(k2, (Value) o[1]);
                got[1] = map.get(k1);
                // Two, because the colliding keys get separate entries.
                got[2] = map.keySet().size();
                got[3] = map.remove(k1);
                // After removing k1 its lookup gives null, while k2, with the same hash, must
                // still find its value.
                got[4] = map.get(k1);
                got[5] = map.get(k2);
                got[6] = map.keySet().contains(k1);
                DtmMap.deleteAll(map);
            }
        }.execute();
        assertNull("put of a new key returns no previous value", got[0]);
        assertSame(o[0], got[1]);
        assertEquals(2, got[2]);
        assertSame(o[0], got[3]);
        assertNull(got[4]);
        assertSame("the other key keeps its value", o[1], got[5]);
        assertEquals(false, got[6]);
    }
}
