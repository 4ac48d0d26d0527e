package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class contains serializer and deserializer for a subset of {@link Tuple} fields.
 *
 * The serialization is lossy.
 * For the following types only the null flag is serialized, not the actual data:
 * <ul>
 * <li>Tuple
 * <li>List
 * <li>Capture
 * <li>Blob
 * </ul>
 *
 */
public class ScalarTupleFieldSerializerDeserializer {

    /**
     * Serializes the selected scalar fields of a {@link Tuple}.
     *
     * @param tuple the tuple whose fields should be serialized.
     * @return a string containing a Base64 encoded representation of the serialized fields.
     */
    public static String serialize(Tuple tuple) throws TupleException, IOException {
        // Serialization to a byte stream
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Wire format: an int field count, then for each field a boolean null flag. A value
        // follows only for non-null INT, LONG, DOUBLE, BOOL, TIMESTAMP and STRING fields.
        DataOutputStream out = new DataOutputStream(byteStream);

        Schema schema = tuple.getSchema();
        int fieldCount = schema.getFieldCount();
        // deserialize reads fields by index against its own schema, so that schema must match this
        // tuple's schema field for field in order and type.
        out.writeInt(fieldCount);

        for (int i = 0; i < fieldCount; i++) {
            boolean isNull = tuple.isNull(i);
            out.writeBoolean(isNull); // Write out the field's null flag
            if (!isNull) {
                Schema.Field field = schema.getField(i);
                DataType type = field.getDataType();
                switch (type) {
                case INT:
                    out.writeInt(tuple.getInt(i));
                    break;
                case LONG:
                    out.writeLong(tuple.getLong(i));
                    break;
                case DOUBLE:
                    out.writeDouble(tuple.getDouble(i));
                    break;
                case BOOL:
                    out.writeBoolean(tuple.getBoolean(i));
                    break;
                case TIMESTAMP:
                    Timestamp ts = tuple.getTimestamp(i);
                    // Timestamps travel as their raw long value and are rebuilt with
                    // Timestamp.setValue on read.
                    out.writeLong(ts.getValue());
                    break;
                case STRING:
                    String s = tuple.getString(i);
                    // Written as a char count followed by two-byte UTF-16 chars. For example,
                    // "abc" takes 4 + 6 = 10 bytes. Unlike writeUTF, this has no 65535-byte length
                    // cap.
                    int length = s.length();
                    out.writeInt(length);
                    for (int j = 0; j < length; j++) {
                        out.writeChar(s.charAt(j));
                    }
                    break;
                // Non-null fields of these types write only the false null flag and no value
                // bytes, so the reader must consume nothing further for them.
                case TUPLE:
                    // don't support Tuple value serialization
                    break;
                case LIST:
                    // don't support list value serialization
                    break;
                case CAPTURE:
                    // don't support capture value serialization
                    break;
                case BLOB:
                    // don't support blob value serialization
                    break;
                default:
                    // other types are not serialized
                    break;
                }
            }
        }
        out.close();
        byte[] bytes = byteStream.toByteArray();
        return Base64.encodeBytes(bytes);
    }

    /**
     * Rebuilds field values from serialize's output. The array length comes from the encoded
     * count, not the schema. Null fields map to null, and non-null unsupported fields map to
     * Boolean.FALSE. Every read must mirror the write order and widths exactly, or later fields
     * are misread.
     */
    public static Object[] deserialize(String base64Encoding, Schema schema ) throws IOException {
        byte[] bytes = Base64.decode(base64Encoding);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(byteStream);

        int fieldCount = in.readInt();
        Object[] result = new Object[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            boolean isNull = in.readBoolean();
            if (isNull) {
                result[i] = null;
            } else {
                Schema.Field field = schema.getField(i);
                DataType type = field.getDataType();
                switch (type) {
                case INT:
                    result[i] = in.readInt();
                    break;
                case LONG:
                    result[i] = in.readLong();
                    break;
                case DOUBLE:
                    result[i] = in.readDouble();
                    break;
                case BOOL:
                    result[i] = in.readBoolean();
                    break;
                case TIMESTAMP:
                    long tsLong = in.readLong();
                    Timestamp ts = Timestamp.setValue(tsLong);
                    result[i] = ts;
                    break;
                case STRING:
                    int length = in.readInt();
                    // Exactly length chars must be consumed so the next read lands on the
                    // following field's null flag.
                    StringBuilder sb = new StringBuilder(length);
                    for (int j = 0; j < length; j++) {
                        char c = in.readChar();
                        sb.append(c);
                    }
                    String s = sb.toString();
                    result[i] = s;
                    break;
                case TUPLE:
                    // Boolean.FALSE marks a non-null value that was not transported, distinct from
                    // null, which marks a null field. No bytes are read, matching serialize.
                    result[i] = Boolean.FALSE;   // Tuples are unsupported
                    break;
                case LIST:
                    result[i] = Boolean.FALSE;   // Lists are unsupported
                    break;
                case CAPTURE:
                    result[i] = Boolean.FALSE;   // Captures are unsupported
                    break;
                case BLOB:
                    result[i] = Boolean.FALSE;   // Blobs are unsupported
                    break;
                default:
                    result[i] = Boolean.FALSE;   // Other types are unsupported
                    break;
                }
            }
        }
        in.close();
        return result;
    }

    /**
     * Checks if the field's datatype is supported by this serializer.
     *
     * @param dt the data type of some tuple field.
     * @return true if the serializer supports the type;  false otherwise.
     */
    public static boolean isASerializedType(DataType dt) {
        // The true set must stay identical to the types serialize writes values for: INT, LONG,
        // DOUBLE, BOOL, TIMESTAMP and STRING.
        boolean result;
        switch (dt) {
        case INT:
        case LONG:
        case DOUBLE:
        case BOOL:
        case TIMESTAMP:
        case STRING:
            result = true;   // These are supported
            break;
        case TUPLE:
        case LIST:
        case CAPTURE:
        case BLOB:
        default:
            result = false;   // Nope
            break;
        }
        return result;
    }


}
