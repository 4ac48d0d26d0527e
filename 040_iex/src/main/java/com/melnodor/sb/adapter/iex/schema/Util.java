/*
 * Static helpers that the schema builders use to copy nullable values into tuple fields by name.
 * Each setter writes only when the value is non-null, so a null source leaves the field untouched
 * instead of reaching the tuple setter. Numbers arrive as BigDecimal and are narrowed to double.
 * Epoch milliseconds and several java.time forms all become a Timestamp built from java.util.Date.
 */
package com.melnodor.sb.adapter.iex.schema;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class Util {

    /**
     * Passes null through instead of throwing: 1.25 becomes 1.25 and null stays null. doubleValue
     * may round a value that has more digits than a double holds.
     */
    public static Double bigDecimalToDouble(BigDecimal value) {
        return value != null ? value.doubleValue() : null;
    }

    public static void setBoolean(Tuple tuple, String field, Boolean value) throws NullValueException, TupleException {
        if (value != null) {
            tuple.setBoolean(field, value);
        }
    }

    public static void setLong(Tuple tuple, String field, Long value) throws NullValueException, TupleException {
        if (value != null) {
            tuple.setLong(field, value);
        }
    }

    public static void setDouble(Tuple tuple, String field, BigDecimal value) throws NullValueException, TupleException {
        if (value != null) {
            tuple.setDouble(field, bigDecimalToDouble(value));
        }
    }

    /**
     * The Long is epoch milliseconds: 0 becomes the Unix epoch and 1000 one second later.
     */
    public static void setTimestampFromLong(Tuple tuple, String field, Long value)
            throws NullValueException, TupleException {
        if (value != null) {
            tuple.setTimestamp(field, new Timestamp(new Date(value)));
        }
    }

    public static void setTimestampFromLocalDate(Tuple tuple, String field, LocalDate value)
            throws NullValueException, TupleException {
        // The date is taken at the start of day in the system zone.
        if (value != null) {
            tuple.setTimestamp(field, new Timestamp(
                    Date.from(value.atStartOfDay(ZoneId.systemDefault()).toInstant())));
        }
    }

    public static void setTimestampFromLocalTime(Tuple tuple, String field, LocalTime value)
            throws NullValueException, TupleException {
        // The time is placed on the current date in the system zone, so the same LocalTime gives a
        // different instant on each day it is converted.
        if (value != null) {
            tuple.setTimestamp(field, new Timestamp(
                    Date.from(value.atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant())));
        }
    }

    public static void setTimestampFromLocalDateTime(Tuple tuple, String field, LocalDateTime value)
            throws NullValueException, TupleException {
        // A LocalDateTime carries no zone, so the system zone decides the instant; in a
        // daylight-saving gap java.time moves the time forward, and in an overlap it takes the
        // earlier offset.
        if (value != null) {
            tuple.setTimestamp(field, new Timestamp(
                    Date.from(value.atZone(ZoneId.systemDefault()).toInstant())));
        }
    }

    public static void setStringWithEnum(Tuple tuple, String field, Enum<?> value)
            throws NullValueException, TupleException {
        if (value != null) {
            // Stores the enum's toString, which is the constant's name unless the enum overrides
            // toString.
            tuple.setString(field, value.toString());
        }
    }

    public static void setString(Tuple tuple, String field, String value) throws NullValueException, TupleException {
        if (value != null) {
            tuple.setString(field, value);
        }
    }
}
