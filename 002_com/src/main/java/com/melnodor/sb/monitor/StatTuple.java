package com.melnodor.sb.monitor;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * An immutable value record for a tuple received in a SystemInfo snapshot.
 *
 */
class StatTuple {

    final String what; // Tag name describing this value record.
    final String name; // Name of some entity to which this record applies.
    final int index; // Distinguish multiple records with same tag and name.
    final long value; // The long value this record represents, if any.
    final String status; // Stat specific field sometimes non-empty to provide extra info.

    /**
     * Returns a StatTuple with values extracted from the given Tuple.
     *
     * @param t
     *            The Tuple to extract values from; the snapshot input schema assumed.
     */
    public StatTuple(Tuple t) throws TupleException {
        // Null fields become empty strings or 0, so a tuple whose 'what' is null reads as the
        // end-of-cycle marker in Snapshot.
        what = t.isNull("what") ? "" : t.getString("what");
        name = t.isNull("name") ? "" : t.getString("name");
        index = t.isNull("index") ? 0 : t.getInt("index");
        // The stat stream carries the value as a long (StreamBaseMonitor.STAT_SCHEMA).
        value = t.isNull("value") ? 0 : t.getLong("value");
        status = t.isNull("status") ? "" : t.getString("status");
    }

    /*
     * Creates a StatTuple with specified values.
     */
    public StatTuple(String what, String name, int index, long value, String status) {
        this.what = what;
        this.name = name;
        this.index = index;
        this.value = value;
        this.status = status;
    }

    /**
     * @return simple String of values tersely displayed
     */
    @Override
    public String toString() {
        return "what=" + what + ", name=" + name + ", index=" + index + ", value=" + value + ", status=" + status;
    }

}
