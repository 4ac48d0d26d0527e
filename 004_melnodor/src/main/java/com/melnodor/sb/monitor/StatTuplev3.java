package com.melnodor.sb.monitor;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of the version 3 statistics stream: what it describes, the cycle and time it belongs
 * to, the id of the entity (see {@link StatsUtil.IdentityManager}), and named values. A value is
 * a number or, for per-port counts, a list of numbers. On the stream the names and values travel
 * as two parallel lists (see {@link StreamBaseMonitor#STAT_SCHEMA_V3}).
 */
public class StatTuplev3 {
    private final StatsUtil.What what;
    private final int cycle;
    private final long time;
    private final long id;
    private final Map<String, long[]> values = new LinkedHashMap<String, long[]>();

    StatTuplev3(StatsUtil.What what, int cycle, long time, long id) {
        this.what = what;
        this.cycle = cycle;
        this.time = time;
        this.id = id;
    }

    public StatsUtil.What getWhat() {
        return what;
    }

    public int getCycle() {
        return cycle;
    }

    public long getTime() {
        return time;
    }

    public void put(String key, long value) {
        values.put(key, new long[] { value });
    }

    public void put(String key, int[] counts) {
        long[] v = new long[counts.length];
        for (int i = 0; i < counts.length; i++) {
            v[i] = counts[i];
        }
        values.put(key, v);
    }

    /**
     * @return the value of the key; "id" names the entity id
     * @throws TupleException if the record has no single value under the key
     */
    public long getLong(String key) throws TupleException {
        if ("id".equals(key)) {
            return id;
        }
        long[] v = values.get(key);
        if (v == null || v.length != 1) {
            throw new TupleException(Msg.format("Statistic {0} has no value {1}", what, key));
        }
        return v[0];
    }

    /** Writes this record into a tuple of the version 3 statistics schema. */
    public Tuple marshalTo(Tuple t) throws TupleException {
        t.setInt("cycle", cycle);
        t.setInt("what", what.ordinal());
        t.setLong("id", id);
        t.setTimestamp("time", Timestamp.msecs(Timestamp.TIMESTAMP, time));
        List<String> keys = new ArrayList<String>(values.size());
        List<List<Long>> vals = new ArrayList<List<Long>>(values.size());
        for (Map.Entry<String, long[]> e : values.entrySet()) {
            keys.add(e.getKey());
            List<Long> l = new ArrayList<Long>(e.getValue().length);
            for (long v : e.getValue()) {
                l.add(v);
            }
            vals.add(l);
        }
        t.setList("keys", keys);
        t.setList("values", vals);
        return t;
    }

    /** Reads a record from a tuple of the version 3 statistics schema. */
    static StatTuplev3 unmarshalFrom(Tuple t) throws TupleException {
        int whatOrdinal = t.getInt("what");
        if (whatOrdinal < 0 || whatOrdinal >= StatsUtil.What.values().length) {
            throw new TupleException(Msg.format("Unknown statistics record kind: {0}", whatOrdinal));
        }
        StatTuplev3 st = new StatTuplev3(StatsUtil.What.values()[whatOrdinal], t.getInt("cycle"),
                                         t.getTimestamp("time").toMsecs(), t.getLong("id"));
        List<String> keys = t.getList("keys");
        List<List<Long>> vals = t.getList("values");
        for (int i = 0; i < keys.size(); i++) {
            List<Long> l = vals.get(i);
            long[] v = new long[l.size()];
            for (int j = 0; j < v.length; j++) {
                v[j] = l.get(j);
            }
            st.values.put(keys.get(i), v);
        }
        return st;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(what).append(" cycle=").append(cycle).append(" id=").append(id);
        for (Map.Entry<String, long[]> e : values.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=')
              .append(e.getValue().length == 1 ? String.valueOf(e.getValue()[0]) : Arrays.toString(e.getValue()));
        }
        return sb.toString();
    }
}
