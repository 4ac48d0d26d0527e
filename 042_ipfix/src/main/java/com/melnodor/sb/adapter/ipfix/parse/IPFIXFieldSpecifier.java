package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;

/**
 * A field specifier is kept as a tuple, and these static helpers read and write its fields.
 */
public class IPFIXFieldSpecifier {
        
    //Input Field Names
    private static final String FIELD_ENTERPRISE = "Enterprise";
    private static final String FIELD_ENTITY_ID = "EntityId";
    private static final String FIELD_FIELD_LENGTH = "FieldLength";
    private static final String FIELD_ENTERPRISE_NUMBER = "EnterpriseNumber";
    private static final String FIELD_SCOPE = "Scope";
    
    /**
     * Field length is the second 16-bit word, at byte offset 2.
     */
    public static final int LENGTH_FIELD_POS = 2;
    
    /**
     * Built once on first use and shared by every specifier tuple.
     */
    private static Schema schema;
    
    
    /**
     * Parses a single field specifier from the buffer.
     * The enterprise number is only read when the enterprise bit of the first word is set.
     *
     * @param buffer of the incoming packet dump
     * @return Tuple of the FieldSpecifier schema
     * @throws NullValueException, TupleException
     */
    public static Tuple parse(ByteBuffer buffer) throws NullValueException, TupleException {
        Tuple tuple = getSchema().createTuple();
        
        // The top bit of the first word is the enterprise flag and the low 15 bits are the entity
        // id. For example, 0x8001 gives enterprise true and id 1, and 0x0008 gives false and id 8.
        int enterprise = ParseUtil.getUnsignedShort(buffer);
        tuple.setBoolean(FIELD_ENTERPRISE,                                          (enterprise & 0X8000) != 0);
        tuple.setInt(FIELD_ENTITY_ID,                                               (enterprise & 0X7FFF));
        tuple.setInt(FIELD_FIELD_LENGTH,                                            ParseUtil.getUnsignedShort(buffer));
        // Consumes 4 more bytes only when the enterprise bit is set, so a specifier is 4 or 8
        // bytes. This read must stay after the length read because the buffer position advances.
        tuple.setLong(FIELD_ENTERPRISE_NUMBER,                                      tuple.getBoolean(FIELD_ENTERPRISE) 
                                                                                        ? ParseUtil.getUnsignedInt(buffer)
                                                                                        : 0);
        
        //In an OptionsTemplateRecord it will be unknown at this point which mentioned entry is the scope entry.
        //Therefore it will be set according to its position only when the record is really parsed.
        tuple.setBoolean(FIELD_SCOPE,                        false);
        
        return tuple;
    }
    
    public static boolean getEnterprise(Tuple tuple) throws NullValueException, TupleException {
        
        // A null enterprise flag is treated as false.
        return tuple.isNull(FIELD_ENTERPRISE) ? false : tuple.getBoolean(FIELD_ENTERPRISE);
    }
    
    public static int getFieldLength(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getInt(FIELD_FIELD_LENGTH);
    }
    
    public static int getEntityId(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getInt(FIELD_ENTITY_ID);
    }
    
    public static long getEnterpriseNumber(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getLong(FIELD_ENTERPRISE_NUMBER);
    }
    
    /**
     * Called by the options template record parser once the specifier's position in the record is
     * known.
     */
    public static void setScope(Tuple tuple, boolean scope) throws NullValueException, TupleException {
        
        tuple.setBoolean(FIELD_SCOPE, scope);
    }

    public static Schema getSchema() {
        if (schema == null) {
            schema = new Schema("", new Schema.Field[] {
                    new Schema.Field(FIELD_ENTERPRISE,                              CompleteDataType.forBoolean()),
                    new Schema.Field(FIELD_ENTITY_ID,                               CompleteDataType.forInt()),
                    new Schema.Field(FIELD_FIELD_LENGTH,                            CompleteDataType.forInt()),
                    new Schema.Field(FIELD_ENTERPRISE_NUMBER,                       CompleteDataType.forLong()),
                    new Schema.Field(FIELD_SCOPE,                                   CompleteDataType.forBoolean())
            });
        }
        
        return schema;
    }
}
