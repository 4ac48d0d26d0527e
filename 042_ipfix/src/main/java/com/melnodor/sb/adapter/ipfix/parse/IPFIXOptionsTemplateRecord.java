package com.melnodor.sb.adapter.ipfix.parse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses options template records and marks their leading scope field specifiers.
 */
public class IPFIXOptionsTemplateRecord {
        
    //Output Field Names
    private static final String FIELD_HEADER = "Header";
    private static final String FIELD_FIELD_SPECIFIERS = "FieldSpecifiers";
        
    private static Schema schema;
    
    /**
     * Parses all options template records remaining in the buffer.
     * The first ScopeFieldCount field specifiers of each record are marked as scope fields.
     *
     * @param buffer - of the incoming packet dump
     * @param templateTuples - map receiving each parsed record under its template id
     * @param parserOptions - options providing the dictionary and the status port
     * @return List of tuples of the OptionsTemplateRecord schema
     * @throws NullValueException, TupleException
     */
    public static List<Tuple> parse(ByteBuffer buffer, Map<Integer, Tuple> templateTuples, IPFIXParserOptions parserOptions) throws NullValueException, TupleException {
        // Reads records until the buffer is empty, so the buffer must end where the set's records
        // end. Any trailing bytes would be read as another record header.
        List<Tuple> tuples = new ArrayList<Tuple>();
        
        while (buffer.hasRemaining()) {
            Tuple tuple = getSchema().createTuple();
        
            Tuple headerTuple = tuple.getAllocatedTuple(FIELD_HEADER);
        
            IPFIXOptionsTemplateRecordHeader.parse(buffer, headerTuple);             
        
            int scopeCount = IPFIXOptionsTemplateRecordHeader.getScopeFieldCount(headerTuple);        
            int expectedFieldCount = IPFIXOptionsTemplateRecordHeader.getFieldCount(headerTuple);
        
            // Counting is 1-based, so specifiers 1 through scopeCount become scope. For example,
            // with 5 fields and scope count 2, specifiers 1 and 2 are scope and 3 to 5 are not.
            int fieldCount = 1;        
            List<Tuple> fieldSpecifierTuples = new ArrayList<Tuple>();
        
            // Stops early when the buffer runs out, so the list can be shorter than FieldCount.
            while (buffer.hasRemaining() && (fieldCount <= expectedFieldCount)) {   
                Tuple fieldSpecifierTuple = IPFIXFieldSpecifier.parse(buffer);
                
                long enterpriseId = IPFIXFieldSpecifier.getEnterpriseNumber(fieldSpecifierTuple);
                int entityId = IPFIXFieldSpecifier.getEntityId(fieldSpecifierTuple);
                
                boolean fieldInDictionary = parserOptions.getDictionary().fieldExists(enterpriseId, entityId);
                // The dictionary remembers missing pairs, so each enterprise and entity pair is
                // reported only once. Parsing continues either way.
                if (!fieldInDictionary && !parserOptions.getDictionary().isEntityAlreadyMissing(enterpriseId, entityId)) {
                    //We need to add the entity to a missing list
                    parserOptions.getDictionary().addMissingEntity(enterpriseId, entityId);
                    parserOptions.getStatusPort().getLogger().warn("Field with Enterprise Number {} and Entity Id {} not found in dictionary", enterpriseId, entityId);
                    parserOptions.getStatusPort().onStatus("Missing Dictionary Field", new String[] { "EnterpriseId", "" + enterpriseId,
                                                                                                      "EntityId",     "" + entityId } );
                }
                
                // Post-increment compares the current 1-based position before advancing it.
                if (fieldCount++ <= scopeCount) {
                    IPFIXFieldSpecifier.setScope(fieldSpecifierTuple, true);
                }
            
                fieldSpecifierTuples.add(fieldSpecifierTuple);
            } 
        
            tuple.setList(FIELD_FIELD_SPECIFIERS, fieldSpecifierTuples);
            
            // A later record with the same template id replaces the earlier one in the map.
            templateTuples.put(IPFIXOptionsTemplateRecordHeader.getTemplateId(headerTuple), tuple);
            
            tuples.add(tuple);
        }
        
        return tuples;
    }
    
    /**
     * Recognizes these records only by the ScopeFieldCount field in the header schema. A
     * TupleException means the tuple is not one.
     */
    public static boolean isOptionsTemplateRecord(Tuple tuple) {
        try {
            //Here we are doing it a bit cheap. Better would be a function supporting this check on all fields of the header
            return tuple.getSchema().hasField(FIELD_HEADER)
                && IPFIXOptionsTemplateRecordHeader.hasScopeFieldCountField(tuple.getSchema().getField(FIELD_HEADER).getSchema());
        }
        catch (TupleException e) {
            return false;
        }
    }
    
    public static List<Tuple> getFieldSpecifiers(Tuple tuple) throws NullValueException, TupleException {
        return tuple.getList(FIELD_FIELD_SPECIFIERS);
    }
    
    public static int getTemplateId(Tuple tuple) throws NullValueException, TupleException {
        
        return IPFIXOptionsTemplateRecordHeader.getTemplateId(tuple.getTuple(FIELD_HEADER));
    }
    
    public static Schema getSchema() {
        if (schema == null) {
            schema = new Schema("", new Schema.Field[] {
                    new Schema.Field(FIELD_HEADER,                                  CompleteDataType.forTuple(IPFIXOptionsTemplateRecordHeader.getSchema())),
                    new Schema.Field(FIELD_FIELD_SPECIFIERS,                        CompleteDataType.forList(CompleteDataType.forTuple(IPFIXFieldSpecifier.getSchema()))) 
            });
        }
        
        return schema;
    }
}
