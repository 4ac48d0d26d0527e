package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns rows of a JDBC result set into tuples: field i of the schema takes the value of column i + 1.
 */
public final class JDBCToTupleUtil {

    private JDBCToTupleUtil() {
    }

    /**
     * Reads one column of the current row as the value of a tuple field of one data type.
     */
    public interface Filler {
        /**
         * @return the value for the field, or null for a NULL column
         */
        Object read(ResultSet rs, int column, boolean noWasNull) throws SQLException;
    }

    /**
     * Some drivers do not answer wasNull() right; for them (noWasNull) a NULL column is told by getObject.
     */
    private static boolean isNull(ResultSet rs, int column, boolean noWasNull) throws SQLException {
        return noWasNull ? rs.getObject(column) == null : rs.wasNull();
    }

    private static final Filler BOOL = (rs, c, n) -> { boolean v = rs.getBoolean(c); return isNull(rs, c, n) ? null : v; };
    private static final Filler INT = (rs, c, n) -> { int v = rs.getInt(c); return isNull(rs, c, n) ? null : v; };
    private static final Filler LONG = (rs, c, n) -> { long v = rs.getLong(c); return isNull(rs, c, n) ? null : v; };
    private static final Filler DOUBLE = (rs, c, n) -> { double v = rs.getDouble(c); return isNull(rs, c, n) ? null : v; };
    private static final Filler STRING = (rs, c, n) -> { String v = rs.getString(c); return isNull(rs, c, n) ? null : v; };
    private static final Filler TIMESTAMP = (rs, c, n) -> {
        java.sql.Timestamp v = rs.getTimestamp(c);
        return v == null || isNull(rs, c, n) ? null : new Timestamp(v);
    };
    private static final Filler BLOB = (rs, c, n) -> {
        byte[] v = rs.getBytes(c);
        return v == null || isNull(rs, c, n) ? null : ByteArrayView.makeView(v);
    };

    /**
     * Picks, for each field of the schema, how to read its column.
     *
     * @throws StreamBaseException if the result set has fewer columns than the schema has fields, or a field has a
     *         type no column can fill
     */
    public static Filler[] createDataFillers(Schema schema, ResultSetMetaData rsmd) throws StreamBaseException {
        int columns;
        try {
            columns = rsmd.getColumnCount();
        } catch (SQLException e) {
            throw new StreamBaseException(e);
        }
        if (columns < schema.getFieldCount()) {
            throw new StreamBaseException(Msg.format("Schema has {0} fields, but the result set has only {1} columns",
                    schema.getFieldCount(), columns));
        }
        Filler[] ret = new Filler[schema.getFieldCount()];
        for (int i = 0; i < ret.length; ++i) {
            Schema.Field f = schema.getField(i);
            DataType type = f.getDataType();
            if (type == DataType.BOOL) {
                ret[i] = BOOL;
            } else if (type == DataType.INT) {
                ret[i] = INT;
            } else if (type == DataType.LONG) {
                ret[i] = LONG;
            } else if (type == DataType.DOUBLE) {
                ret[i] = DOUBLE;
            } else if (type == DataType.STRING) {
                ret[i] = STRING;
            } else if (type == DataType.TIMESTAMP) {
                ret[i] = TIMESTAMP;
            } else if (type == DataType.BLOB) {
                ret[i] = BLOB;
            } else {
                throw new StreamBaseException(Msg.format("Field {0} of type {1} cannot be read from a result set",
                        f.getName(), type));
            }
        }
        return ret;
    }

    /**
     * @return the column names of the result set, separated by commas, for messages
     */
    public static String getResultSetFieldNames(ResultSetMetaData rsmd) {
        List<String> names = new ArrayList<String>();
        try {
            for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
                names.add(rsmd.getColumnName(i));
            }
        } catch (SQLException e) {
            names.add(e.getMessage());
        }
        return Util.join(", ", names);
    }

    /**
     * Makes a tuple of the schema from the current row of the result set.
     *
     * @param noWasNull whether the driver's wasNull() is not to be trusted
     */
    public static Tuple processOneRow(ResultSet rs, Schema schema, Filler[] fillers, boolean noWasNull)
            throws SQLException, TupleException {
        Tuple t = schema.createTuple();
        for (int i = 0; i < fillers.length; ++i) {
            t.setField(schema.getField(i), fillers[i].read(rs, i + 1, noWasNull));
        }
        return t;
    }
}
