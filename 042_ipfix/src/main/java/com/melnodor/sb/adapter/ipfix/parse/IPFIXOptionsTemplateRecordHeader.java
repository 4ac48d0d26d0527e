/*
 * Reads an options template record header into a tuple: three consecutive unsigned 16-bit values
 * giving the template id, the total field count and the scope field count.
 * IPFIXOptionsTemplateRecord calls parse before reading field specifiers. It bounds that loop by
 * the field count and marks the first scope-count specifiers as scope fields.
 * hasScopeFieldCountField lets it tell this header schema apart from others by the presence of the
 * scope count field.
 */
package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;

public class IPFIXOptionsTemplateRecordHeader {
        
    //Output Field Names
    private static final String FIELD_TEMPLATE_ID = "TemplateId";
    private static final String FIELD_FIELD_COUNT = "FieldCount";
    private static final String FIELD_SCOPE_FIELD_COUNT = "ScopeFieldCount";
    
    private static Schema schema;
    
    /**
     * Parsing of the IPFIXOptionsTemplateRecordHeader is performed inside the parser of the IPFIXOptionsTemplateRecord.
     *
     * @param buffer of the incoming packet dump
     * @param tuple - tuple to fill with the header values; a new one is created if null
     * @return Tuple of the IPFIXOptionsTemplateRecordHeader schema
     * @throws NullValueException, TupleException
     */
    public static Tuple parse(ByteBuffer buffer, Tuple tuple) throws NullValueException, TupleException {
        // Passing the allocated Header sub-tuple of an options template record fills it in place,
        // while null creates a separate tuple.
        if (tuple == null)
            tuple = getSchema().createTuple();
        
        tuple.setInt(FIELD_TEMPLATE_ID,                                             ParseUtil.getUnsignedShort(buffer));
        tuple.setInt(FIELD_FIELD_COUNT,                                             ParseUtil.getUnsignedShort(buffer));
        // The scope count is read third, after the total field count. Example: a field count of 5
        // with a scope count of 2 makes the first two of the five specifiers scope fields.
        tuple.setInt(FIELD_SCOPE_FIELD_COUNT,                                       ParseUtil.getUnsignedShort(buffer));
        
        return tuple;
    }
    
    public static int getTemplateId(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getInt(FIELD_TEMPLATE_ID);
    }
    
    public static int getFieldCount(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getInt(FIELD_FIELD_COUNT);
    }
    
    public static int getScopeFieldCount(Tuple tuple) throws NullValueException, TupleException {
        
        return tuple.getInt(FIELD_SCOPE_FIELD_COUNT);
    }
    
    public static boolean hasScopeFieldCountField(Schema schema){
        return schema.hasField(FIELD_SCOPE_FIELD_COUNT);
    }
    
    public static Schema getSchema() {
        if (schema == null) {
            schema = new Schema("", new Schema.Field[] {
                    new Schema.Field(FIELD_TEMPLATE_ID,                              CompleteDataType.forInt()),
                    new Schema.Field(FIELD_FIELD_COUNT,                              CompleteDataType.forInt()),
                    new Schema.Field(FIELD_SCOPE_FIELD_COUNT,                        CompleteDataType.forInt())
            });
        }
        
        return schema;
    }
}
