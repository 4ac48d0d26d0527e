// Stand-in for the CME MDP3 handler's decoded field set: field values and repeating groups by tag, as a publisher
// of the in-process feed sets them.
package com.epam.cme.mdp3.sbe.message;

import com.epam.cme.mdp3.FieldSet;
import com.epam.cme.mdp3.MdpGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SbeFieldSet implements FieldSet {
    protected final Map<Integer, Object> values = new HashMap<>();
    protected final Map<Integer, List<SbeGroupEntry>> groups = new HashMap<>();
    protected int schemaId;

    /** Sets a field: a Number, a Character or String, an SbeDouble or an SbeMonthYear; null makes it a null field. */
    public SbeFieldSet set(int tag, Object value) {
        values.put(tag, value);
        return this;
    }

    /** Adds an entry to the repeating group of the tag and returns it to be filled. */
    public SbeGroupEntry addEntry(int groupTag) {
        SbeGroupEntry e = new SbeGroupEntry();
        e.schemaId = schemaId;
        groups.computeIfAbsent(groupTag, k -> new ArrayList<>()).add(e);
        return e;
    }

    /** The value of a field as text, null when absent. */
    public String value(int tag) {
        Object v = values.get(tag);
        return v == null ? null : String.valueOf(v);
    }

    /** The entries of a repeating group, empty when there is none. */
    public List<SbeGroupEntry> entries(int groupTag) {
        return groups.getOrDefault(groupTag, new ArrayList<>());
    }

    protected void copyFrom(SbeFieldSet other) {
        values.clear();
        values.putAll(other.values);
        groups.clear();
        groups.putAll(other.groups);
        schemaId = other.schemaId;
    }

    private Number number(int tag) {
        Object v = values.get(tag);
        if (v instanceof Character) {
            return (int) (Character) v;
        }
        if (v == null) {
            throw new IllegalArgumentException("No value for tag " + tag);
        }
        return (Number) v;
    }

    @Override
    public int getSchemaId() {
        return schemaId;
    }

    @Override
    public boolean hasField(int tag) {
        return values.containsKey(tag) || groups.containsKey(tag);
    }

    @Override
    public boolean isNull(int tag) {
        return values.get(tag) == null;
    }

    @Override
    public short getUInt8(int tag) {
        return values.get(tag) == null ? 0 : number(tag).shortValue();
    }

    @Override
    public int getUInt16(int tag) {
        return number(tag).intValue();
    }

    @Override
    public long getUInt32(int tag) {
        return number(tag).longValue();
    }

    @Override
    public long getUInt64(int tag) {
        return number(tag).longValue();
    }

    @Override
    public byte getInt8(int tag) {
        return number(tag).byteValue();
    }

    @Override
    public short getInt16(int tag) {
        return number(tag).shortValue();
    }

    @Override
    public int getInt32(int tag) {
        return number(tag).intValue();
    }

    @Override
    public long getInt64(int tag) {
        return number(tag).longValue();
    }

    @Override
    public char getChar(int tag) {
        Object v = values.get(tag);
        return v instanceof Character ? (Character) v : String.valueOf(v).charAt(0);
    }

    @Override
    public boolean getDouble(int tag, SbeDouble value) {
        Object v = values.get(tag);
        if (v instanceof SbeDouble) {
            value.setValue(((SbeDouble) v).getMantissa(), ((SbeDouble) v).getExponent());
            return true;
        }
        if (v instanceof Number) { // a price given as a decimal: nine decimal places, as CME's PRICE
            value.setValue(Math.round(((Number) v).doubleValue() * 1e9), (byte) -9);
            return true;
        }
        return false;
    }

    @Override
    public boolean getString(int tag, SbeString value) {
        Object v = values.get(tag);
        if (v == null) {
            return false;
        }
        value.setValue(String.valueOf(v));
        return true;
    }

    @Override
    public boolean getMonthYear(int tag, SbeMonthYear value) {
        Object v = values.get(tag);
        if (!(v instanceof SbeMonthYear)) {
            return false;
        }
        SbeMonthYear my = (SbeMonthYear) v;
        value.set(my.isNullYear() ? null : my.getYear(), my.isMonthYear() ? null : (int) my.getMonth(),
                my.isDayYear() ? null : (int) my.getDay(), my.isWeekYear() ? null : (int) my.getWeek());
        return true;
    }

    @Override
    public boolean getGroup(int tag, MdpGroup group) {
        List<SbeGroupEntry> entries = groups.get(tag);
        if (entries == null) {
            return false;
        }
        ((SbeGroup) group).reset(entries);
        return true;
    }
}
