/*
 * Converts a tuple field value into the plain Java object the pickler turns into a Python value,
 * choosing the conversion by the field's declared data type. Lists and nested tuples recurse
 * through convert with their element or field types, and tuples become maps keyed by field name. A
 * null at any level stays null, and a value whose Java class does not match its declared type
 * fails with ClassCastException.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.razorvine.pickle.objects.TimeDelta;

public class Tuple2Python {

    public static Object convert(CompleteDataType type, Object value) {
        switch (type.getDataType()) {
            case BOOL:
                return convertBoolean((Boolean)value);
            case DOUBLE:
                return convertDouble((Double)value);
            case INT:
                return convertInteger((Integer)value);
            case LONG:
                return convertLong((Long)value);
            case STRING:
                return convertString((String)value);
            case TIMESTAMP:
                return convertTimestamp((Timestamp)value);
            case BLOB:
                return convertBlob((ByteArrayView)value);
            case LIST:
                return convertList(type.getElementType(), (List<?>)value);
            case TUPLE:
                return convertMap((Tuple)value);
            default:
                // Data types without a case are rejected instead of being passed on unconverted.
                throw new IllegalArgumentException("Unsupported field type: " + type.getDataType());
        }
    }

    public static Object convertBoolean(final Boolean value) {
        if (value == null) {
            return null;
        }
        return value.booleanValue();
    }

    public static Object convertDouble(final Double value) {
        if (value == null) {
            return null;
        }
        return value.doubleValue();
    }

    public static Object convertInteger(final Integer value) {
        if (value == null) {
            return null;
        }
        return value.intValue();
    }

    public static Object convertLong(final Long value) {
        if (value == null) {
            return null;
        }
        return value.longValue();
    }

    public static Object convertString(final String value) {
        if (value == null) {
            return null;
        }
        return value;
    }

    public static Object convertMap(final Tuple tuple) {
        if (tuple == null) {
            return null;
        }
        // A HashMap, so the schema's field order is not kept in the resulting map.
        final Map<String,Object> map = new HashMap<>();
        for (Schema.Field f : tuple.getSchema().fields()) {
            map.put(f.getName(), convert(f.getCompleteDataType(), tuple.getField(f)));
        }
        return map;
    }

    public static Object convertList(final CompleteDataType elementType, final List<?> values) {
        if (values == null) {
            return null;
        }
        // Every element is converted with the list's single element type, so nested lists and
        // tuples recurse.
        final List<Object> list = new ArrayList<>(values.size());
        for (Object value : values) {
            list.add(convert(elementType, value));
        }
        return list;
    }

    public static Object convertTimestamp(final Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        if (timestamp.isInterval()) {
            // Splits the interval into whole days, leftover seconds and leftover microseconds.
            // Example: 90061001 ms gives 1 day, 3661 seconds and 1000 microseconds. Division
            // truncates toward zero, so -1500 ms gives 0 days, -1 second and -500000 microseconds.
            long msecs = timestamp.toMsecs();
            int days = (int)(msecs / 86400000L);
            int seconds = (int)((msecs - days * 86400000L) / 1000L);
            int microseconds = (int)(1000L * (msecs - (days * 86400000L) - (seconds * 1000L)));
            return new TimeDelta(days, seconds, microseconds);
        }
        // Non-interval timestamps become a calendar in the JVM's default time zone and locale,
        // holding the same instant.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(timestamp.toDate());
        return calendar;
    }

    public static Object convertBlob(ByteArrayView blob) {
        if (blob == null) {
            return null;
        }
        return blob.copyBytes();
    }

}
