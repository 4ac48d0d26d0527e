// Stand-in for the RFA Java client: builds an OMM message (or data) as an in-memory tree, in the order of the calls:
// encodeMsgInit, then the attrib data (if its type is not NO_DATA), then the payload; a container's init makes it
// the current container, an entry's init names the entry that the next value (a primitive or a container) fills,
// encodeAggregateComplete closes the current container.
package com.reuters.rfa.omm;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;

public class OMMEncoder {
    private OMMMsg msg;
    private OMMData root;
    private boolean attribPending;
    private final Deque<OMMContainer> open = new ArrayDeque<>();
    private OMMEntry pending;
    private boolean summaryPending;

    OMMEncoder() {
    }

    public void initialize(short type, int size) {
        msg = null;
        root = null;
        attribPending = false;
        open.clear();
        pending = null;
        summaryPending = false;
    }

    public void encodeMsgInit(OMMMsg m, short attribDataType, short dataType) {
        initialize((short) 0, 0);
        msg = m.copy();
        msg.payload = null;
        root = msg;
        attribPending = attribDataType != OMMTypes.NO_DATA;
    }

    public Object getEncodedObject() {
        return root;
    }

    /**
     * The encoded data as bytes that encodeBytes of another encoder in this process takes back as that data (how a
     * pre-encoded summary or entry is inserted); other encoders take them as a buffer.
     */
    public byte[] getBytes() {
        long id;
        synchronized (PRE_ENCODED) {
            id = ++preEncodedIds;
            PRE_ENCODED.put(id, root);
        }
        return (PRE_ENCODED_PREFIX + id).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static final String PRE_ENCODED_PREFIX = "\u0000OMM-pre-encoded:";
    private static long preEncodedIds;
    private static final java.util.Map<Long, OMMData> PRE_ENCODED = new java.util.LinkedHashMap<Long, OMMData>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Long, OMMData> eldest) {
            return size() > 10000;
        }
    };

    private static OMMData preEncoded(byte[] bytes) {
        String s = bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1);
        if (!s.startsWith(PRE_ENCODED_PREFIX)) {
            return null;
        }
        synchronized (PRE_ENCODED) {
            return PRE_ENCODED.get(Long.parseLong(s.substring(PRE_ENCODED_PREFIX.length())));
        }
    }

    private void put(OMMData d) {
        if (open.isEmpty()) {
            if (msg == null) {
                root = d;
            } else if (attribPending) {
                if (msg.getAttribInfo() == null) {
                    msg.setAttribInfo(new OMMAttribInfo());
                }
                msg.getAttribInfo().setAttrib(d);
                attribPending = false;
            } else {
                msg.payload = d;
            }
        } else {
            OMMContainer c = open.peek();
            if (summaryPending) {
                c.summaryData = d;
                summaryPending = false;
            } else if (pending instanceof OMMMapEntry && ((OMMMapEntry) pending).key == null) {
                ((OMMMapEntry) pending).key = d;
                if (((OMMMap) c).keyType == OMMTypes.NO_DATA || pending.dataType == OMMTypes.NO_DATA) {
                    pending = null;
                }
            } else if (pending != null) {
                pending.data = d;
                pending = null;
            } else {
                throw new IllegalStateException("No entry open for " + OMMTypes.toString(d.getType()) + " in "
                    + OMMTypes.toString(c.getType()));
            }
        }
        if (d instanceof OMMContainer) {
            open.push((OMMContainer) d);
        }
    }

    private void entry(OMMEntry e) {
        if (open.isEmpty()) {
            throw new IllegalStateException("No container open for " + OMMTypes.toString(e.getType()));
        }
        open.peek().entries.add(e);
        pending = e;
    }

    public void encodeAggregateComplete() {
        if (open.isEmpty()) {
            throw new IllegalStateException("No container open");
        }
        open.pop();
        pending = null;
    }

    public void encodeSummaryDataInit() {
        summaryPending = true;
    }

    public void encodeFieldListInit(int flags, short dictId, short fieldListNum, short dataDefId) {
        OMMFieldList l = new OMMFieldList(flags);
        l.listNum = fieldListNum;
        put(l);
    }

    public void encodeFieldEntryInit(short fieldId, short dataType) {
        entry(new OMMFieldEntry(fieldId, dataType));
    }

    public void encodeElementListInit(int flags, short listNum, short dataDefId) {
        put(new OMMElementList(flags));
    }

    public void encodeElementEntryInit(String name, short dataType) {
        entry(new OMMElementEntry(name, dataType));
    }

    public void encodeMapInit(int flags, short keyDataType, short dataType, int totalCountHint, short dictId) {
        OMMMap m = new OMMMap(flags);
        m.keyType = keyDataType;
        put(m);
    }

    public void encodeMapEntryInit(int flags, byte action, byte[] permData) {
        entry(new OMMMapEntry(action, action == OMMMapEntry.Action.DELETE ? OMMTypes.NO_DATA : (short) 0));
    }

    public void encodeFilterListInit(int flags, short dataType, int totalCountHint) {
        put(new OMMFilterList(flags));
    }

    public void encodeFilterEntryInit(int flags, byte action, int filterId, short dataType, byte[] permData) {
        entry(new OMMFilterEntry(filterId, action, dataType));
    }

    public void encodeSeriesInit(int flags, short dataType, int totalCountHint) {
        put(new OMMSeries(flags));
    }

    public void encodeSeriesEntryInit() {
        entry(new OMMEntry(OMMTypes.SERIES_ENTRY, (short) 0));
    }

    public void encodeArrayInit(short dataType, int width) {
        put(new OMMArray(0));
    }

    public void encodeArrayEntryInit() {
        entry(new OMMEntry(OMMTypes.ARRAY_ENTRY, (short) 0));
    }

    public void encodeInt(long value) {
        put(new OMMNumeric(OMMTypes.INT, value, 14));
    }

    public void encodeInt32(int value) {
        put(new OMMNumeric(OMMTypes.INT32, value, 14));
    }

    public void encodeInt64(long value) {
        put(new OMMNumeric(OMMTypes.INT64, value, 14));
    }

    public void encodeUInt(long value) {
        put(new OMMNumeric(OMMTypes.UINT, value, 14));
    }

    public void encodeUInt32(long value) {
        put(new OMMNumeric(OMMTypes.UINT32, value & 0xffffffffL, 14));
    }

    public void encodeUInt64(long value) {
        put(new OMMNumeric(OMMTypes.UINT64, value, 14));
    }

    public void encodeFloat(float value) {
        put(new OMMNumeric(OMMTypes.FLOAT, (double) value, 14));
    }

    public void encodeDouble(double value) {
        put(new OMMNumeric(OMMTypes.DOUBLE, value, 14));
    }

    public void encodeReal(long mantissa, byte hint) {
        put(new OMMNumeric(OMMTypes.REAL, mantissa, hint));
    }

    public void encodeReal32(int mantissa, byte hint) {
        put(new OMMNumeric(OMMTypes.REAL32, mantissa, hint));
    }

    public void encodeReal32(float value, byte hint) {
        put(new OMMNumeric(OMMTypes.REAL32, (double) value, hint));
    }

    public void encodeReal64(long mantissa, byte hint) {
        put(new OMMNumeric(OMMTypes.REAL64, mantissa, hint));
    }

    public void encodeReal64(double value, byte hint) {
        put(new OMMNumeric(OMMTypes.REAL64, value, hint));
    }

    public void encodeEnum(int value) {
        put(new OMMEnum(value));
    }

    public void encodeDate(int year, int month, int day) {
        put(new OMMDateTime(OMMTypes.DATE, year, month, day, 0, 0, 0, 0, 0, 0));
    }

    public void encodeDate(Calendar c) {
        encodeDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public void encodeTime(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond) {
        put(new OMMDateTime(OMMTypes.TIME, 0, 0, 0, hour, minute, second, millisecond, microsecond, nanosecond));
    }

    public void encodeTime(Calendar c) {
        encodeTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
            c.get(Calendar.MILLISECOND), 0, 0);
    }

    public void encodeDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond,
        int microsecond, int nanosecond) {
        put(new OMMDateTime(OMMTypes.DATETIME, year, month, day, hour, minute, second, millisecond, microsecond,
            nanosecond));
    }

    public void encodeDateTime(Calendar c) {
        encodeDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), 0, 0);
    }

    public void encodeState(byte streamState, byte dataState, short code, String text) {
        put(new OMMState(streamState, dataState, code, text, false));
    }

    public void encodeQos(OMMQos qos) {
        put(qos);
    }

    public void encodeBytes(byte[] bytes) {
        OMMData pre = preEncoded(bytes);
        if (pre != null) {
            put(pre);
            if (pre instanceof OMMContainer) {
                open.pop();
            }
            return;
        }
        short t = pending == null || pending.dataType == 0 ? OMMTypes.BUFFER : pending.dataType;
        put(new OMMValue(t, bytes));
    }

    /** A string in the given type: a text type keeps it, a numeric type (or ENUM) takes the number it spells. */
    public void encodeString(String value, short dataType) {
        switch (OMMTypes.base(dataType)) {
            case OMMTypes.INT32: case OMMTypes.UINT32: case OMMTypes.INT: case OMMTypes.UINT:
                put(new OMMNumeric(dataType, Long.parseLong(value.trim()), 14));
                break;
            case OMMTypes.FLOAT: case OMMTypes.DOUBLE:
                put(new OMMNumeric(dataType, Double.parseDouble(value.trim()), 14));
                break;
            case OMMTypes.REAL32: case OMMTypes.REAL:
                BigDecimal d = new BigDecimal(value.trim());
                int scale = Math.max(0, Math.min(14, d.scale()));
                put(new OMMNumeric(dataType, d.setScale(scale, java.math.RoundingMode.HALF_UP).unscaledValue().longValue(),
                    14 - scale));
                break;
            case OMMTypes.ENUM:
                put(new OMMEnum(Integer.parseInt(value.trim())));
                break;
            default:
                put(new OMMValue(dataType, value == null ? null : value.getBytes(dataType == OMMTypes.ASCII_STRING
                    ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8)));
        }
    }
}
