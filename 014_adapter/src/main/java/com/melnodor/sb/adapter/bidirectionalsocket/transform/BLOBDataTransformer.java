/*
 * Moves raw bytes between socket buffers and a single BLOB field of a tuple. The field name comes
 * from the BlobFieldName setting or falls back to "BlobField". validateSettings checks that the
 * schema has that field with BLOB type, and getBlobFieldName resolves the same name at run time
 * for both directions. toTuple wraps all remaining bytes of the read buffer into one reused tuple,
 * and fromTuple copies a tuple's BLOB bytes into the write buffer.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Converts a {@link ByteBuffer} to a StreamBase Tuple containing a BLOB field; and
 * a StreamBase Tuple's BLOB field to a ByteBuffer.
 */
public class BLOBDataTransformer extends BaseDataTransformer {
    
    public static final String BLOB_FIELD_NAME_PROPERTY_NAME = "BlobFieldName";
    private static final String DEFAULT_BLOB_FIELD_NAME = "BlobField";    

    /**
     * Registers BlobFieldName on top of the base properties so validation accepts it, and records
     * its fallback value among the defaults.
     */
    public BLOBDataTransformer() {
        validProperties.add(BLOB_FIELD_NAME_PROPERTY_NAME);
        defaults.put(BLOB_FIELD_NAME_PROPERTY_NAME, DEFAULT_BLOB_FIELD_NAME);
    }

    @Override
    public void init(Map<String, String> settings, Logger logger, String host, int port, String socketIdentifier, boolean isReader) {
        super.init(settings, logger, host, port, socketIdentifier, isReader);
    }          

    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer#validateSettings(java.util.Map, com.melnodor.sb.Schema, boolean)
     */
    @Override
    public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader) {
        // Starts from the base checks for buffer size, byte order and unknown keys; with null
        // settings that set is empty.
        Set<String> exceptions = super.validateSettings(settings, schema, isReader);

        // Null settings means the field name setting is missing entirely, which is reported as an
        // error.
        if (settings == null)
        {
            exceptions.add(String.format("This data transformer must have a setting called '%s'", BLOB_FIELD_NAME_PROPERTY_NAME ));
        } 
        else if(settings != null && settings.containsKey(BLOB_FIELD_NAME_PROPERTY_NAME)) 
        {
            // A present but empty value is rejected without looking at the schema.
            if (Util.isEmpty(settings.get(BLOB_FIELD_NAME_PROPERTY_NAME))) 
                exceptions.add(String.format("The setting '%s' must have a value", BLOB_FIELD_NAME_PROPERTY_NAME));
            else 
            {
                try 
                {
                    // The named field must exist and have BLOB type; the message calls the schema
                    // outgoing when isReader is true and incoming otherwise.
                    if (!schema.hasField(settings.get(BLOB_FIELD_NAME_PROPERTY_NAME)) || 
                            schema.getField(settings.get(BLOB_FIELD_NAME_PROPERTY_NAME)).getCompleteDataType() != CompleteDataType.forBlob())
                        exceptions.add(String.format("The current %s schema does not contain the required field '%s' of type BLOB", 
                                isReader ? "outgoing" : "incoming", settings.get(BLOB_FIELD_NAME_PROPERTY_NAME)));
                }
                catch (TupleException e) 
                {
                    exceptions.add(String.format("Error checking setting '%s' data type", BLOB_FIELD_NAME_PROPERTY_NAME));
                }
            }
        }        
        
        // Without the setting, the default name must pass the same check; for example, settings
        // {BufferSize=4096} require a BLOB field named BlobField.
        if (settings != null && !settings.containsKey(BLOB_FIELD_NAME_PROPERTY_NAME))
        {
            try 
            {
                if (!schema.hasField(DEFAULT_BLOB_FIELD_NAME) || 
                        schema.getField(DEFAULT_BLOB_FIELD_NAME).getCompleteDataType() != CompleteDataType.forBlob())
                    exceptions.add(String.format("The current %s schema does not contain the required field '%s' of type BLOB", 
                            isReader ? "outgoing" : "incoming", DEFAULT_BLOB_FIELD_NAME));
            }
            catch (TupleException e) 
            {
                exceptions.add(String.format("Error checking setting '%s' data type", BLOB_FIELD_NAME_PROPERTY_NAME));
            }
        }

        return exceptions;
    }
    
    public String getBlobFieldName(){
        String blobFieldName =  DEFAULT_BLOB_FIELD_NAME;
        // An empty value falls back to the default just like a missing key, matching how
        // validation rejects an empty value.
        if(this.settings != null && this.settings.containsKey(BLOB_FIELD_NAME_PROPERTY_NAME) && !Util.isEmpty(settings.get(BLOB_FIELD_NAME_PROPERTY_NAME))){
            blobFieldName = settings.get(BLOB_FIELD_NAME_PROPERTY_NAME);
        }
        
        return blobFieldName;
    }

    @Override
    public Tuple toTuple(ByteBuffer readBuffer, Schema schema) {
        try 
        {
            if (!schema.hasField(getBlobFieldName())) {
                logger.warn(String.format("Unable to transform data because the field name '%s' could not be found for client %s.", 
                        getBlobFieldName(), getClientString()));
                return null;
            }
            // One tuple is created on the first call and then cleared and refilled on later calls,
            // so every returned tuple is the same object and is overwritten by the next call;
            // callers must finish with it before reading again.
            if (cachedTuple == null) {
                cachedTuple = schema.createTuple();
            }
            else {
                cachedTuple.clear();
            }
            // The view spans the bytes between position and limit of the buffer's backing array;
            // for example, position 4 and limit 20 give a 16-byte BLOB starting at index 4.
            // array() throws for a buffer without an accessible array, and the catch turns that
            // into null.
            ByteArrayView blob = ByteArrayView.makeView(readBuffer.array(), readBuffer.position(), readBuffer.limit() - readBuffer.position());
            cachedTuple.setBlobBuffer(getBlobFieldName(), blob);
            // Moving position to limit marks every byte as consumed, so the whole remaining
            // content becomes one tuple per call.
            readBuffer.position(readBuffer.limit());
            return cachedTuple;
        }
        catch (Exception e) 
        {
            logger.warn(String.format("Unable to transform ByteBuffer to tuple for client %s.", getClientString()), e);
            return null;
        }        
    }
    
    @Override
    public boolean fromTuple(Tuple tuple, ByteBuffer writeBuffer) {
        try {
            if (!tuple.getSchema().hasField(getBlobFieldName())) {
                logger.warn(String.format("Unable to transform tuple because the blob field name '%s' could not be found for client %s.", 
                        getBlobFieldName(), getClientString()));
                return false;
            }
            // A null BLOB field writes nothing and is reported as a failure rather than as an
            // empty write.
            if (tuple.getField(getBlobFieldName()) == null) {
                logger.warn(String.format("Unable to transform tuple because the blob field name '%s' is null for client %s.", 
                        getBlobFieldName(), getClientString()));
                return false;
            }
            
            ByteArrayView blob = tuple.getBlobBuffer(getBlobFieldName());
            // If the write buffer lacks room for the whole BLOB, put throws before copying
            // anything, and the catch logs the error and returns false.
            writeBuffer.put(blob.array(), blob.offset(), blob.length());
            return true;
        } 
        catch (Exception e) 
        {
            logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", getClientString()), e);
            return false;
        }
    }
    
    @Override
    public String getName() {
        return "Blob Converter";
    }

}
