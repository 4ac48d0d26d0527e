/*
 * Static helpers that move values between JDBC types and the runtime's own types: SQL times to
 * intervals, timestamps and strings to single-quoted literals, and byte views to and from Blobs.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.TimestampOps;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;

public class JDBCUtil {
    
    /**
     * Captured once when the class loads, so later changes to the default zone are not seen. It is
     * the raw offset, which excludes daylight saving.
     */
    private static int currentOffset;
    
    static {
        TimeZone tz = TimeZone.getDefault(); 
        currentOffset = tz.getRawOffset();
    }
    
    /**
     * Convert a time value to an interval, adjusted by the default time zone's raw offset.
     * @param time Time value
     * @return interval timestamp in msecs
     */
    public static long intervalFromTime(Time time) {
        // Example: with a default zone raw offset of +3600000 ms and a time whose getTime() is 0,
        // 3600000 is passed on as the msecs value.
        return TimestampOps.Timestamp_msecs(1, time.getTime()+currentOffset);
    }

    public static String quotedTimestamp(Timestamp t) {
        assert t != null;
        return quotedString(t.toString());
    }

    public static String quotedString(String str) {
        StringBuilder buf = new StringBuilder(str.length()+2);
        buf.append('\'');
        buf.append(str);
        buf.append('\'');
        return buf.toString();
    }
    
    public static Blob bytesToBlob(ByteArrayView bytes) throws SQLException {
        return new SerialBlob(bytes.array());
    }
    
    public static ByteArrayView blobToBytes(Blob blob) throws SQLException {
        // Blob byte positions start at 1, and the length is cast to int before reading. A null
        // blob gives null rather than an empty view.
        return (blob != null) ? ByteArrayView.makeView(blob.getBytes(1, (int)blob.length())) : null;
    }
}
