/*
 * Reads the fixed message header from a ByteBuffer into a tuple, in the order version, total
 * message length, export time, sequence number and observation domain id. parse consumes these
 * fields one after another from the buffer's current position. getLength(ByteBuffer) reads only
 * the length field, addressed as the current position plus LENGTH_FIELD_POS. The schema is built
 * on first use and then shared by all callers.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;

public class IPFIXHeader {
    //Output Field Names
    private static final String FIELD_VERSION = "Version";
    private static final String FIELD_LENGTH = "Length";
    private static final String FIELD_EXPORT_TIME = "ExportTime";
    private static final String FIELD_SEQUENCE_NUMBER = "SequenceNumber";
    private static final String FIELD_OBSERVATION_DOMAIN_ID = "ObservationDomainId";
    
    /**
     * Byte offset of the length field, which follows the two-byte version field.
     */
    public static final int LENGTH_FIELD_POS = 2;
    /**
     * Two 16-bit and three 32-bit fields give 2 + 2 + 4 + 4 + 4 = 16 bytes.
     */
    public static final int MIN_HEADER_SIZE = 16;
        
    private static Schema schema;
    
    /**
     * Parsing of the IPFIXHeader is always the starting point.
     *
     * @param buffer of the incoming packet dump
     * @param tuple to fill with the header values; a new one is created if null
     * @return Tuple of the IPFIXHeader schema
     * @throws NullValueException, TupleException
     */
    public static Tuple parse(ByteBuffer buffer, Tuple tuple) throws NullValueException, TupleException {
        // IPFIXMessage passes an already allocated sub-tuple, so the header values land directly
        // inside the enclosing message tuple.
        if (tuple == null)
            tuple = getSchema().createTuple();
        
        tuple.setInt(FIELD_VERSION,                                                 ParseUtil.getUnsignedShort(buffer));
        tuple.setInt(FIELD_LENGTH,                                                  ParseUtil.getUnsignedShort(buffer));
        // The unsigned 32-bit export time word is handed to Timestamp.secs as the seconds value.
        tuple.setTimestamp(FIELD_EXPORT_TIME,                                       Timestamp.secs(0,
                                                                                        ParseUtil.getUnsignedInt(buffer)));
        tuple.setLong(FIELD_SEQUENCE_NUMBER,                                        ParseUtil.getUnsignedInt(buffer));
        tuple.setLong(FIELD_OBSERVATION_DOMAIN_ID,                                  ParseUtil.getUnsignedInt(buffer));
        
        return tuple;
    }
    
    public static int getLength(ByteBuffer buffer) {
        // Example: with the buffer positioned at a header starting 00 0A 00 64, this returns
        // 0x0064 = 100, the whole message length including the 16 header bytes.
        return ParseUtil.getUnsignedShort(buffer, buffer.position() + LENGTH_FIELD_POS);
    }
    
    public static int getLength(Tuple tuple) throws NullValueException, TupleException {
            
            return tuple.getInt(FIELD_LENGTH);
    }
    
    public static long getSequenceNumber(Tuple tuple) throws NullValueException, TupleException {
        return tuple.getLong(FIELD_SEQUENCE_NUMBER);
    }
    
    public static Schema getSchema() {
        if(schema == null) {
            schema = new Schema("", new Schema.Field[] {
                    new Schema.Field(FIELD_VERSION,                                 CompleteDataType.forInt()),
                    new Schema.Field(FIELD_LENGTH,                                  CompleteDataType.forInt()),
                    new Schema.Field(FIELD_EXPORT_TIME,                             CompleteDataType.forTimestamp()),
                    new Schema.Field(FIELD_SEQUENCE_NUMBER,                         CompleteDataType.forLong()),
                    new Schema.Field(FIELD_OBSERVATION_DOMAIN_ID,                   CompleteDataType.forLong())
            });
        }
        
        return schema;
    }
}
