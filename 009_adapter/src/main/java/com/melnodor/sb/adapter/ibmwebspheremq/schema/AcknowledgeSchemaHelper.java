/*
 * Builds the acknowledge port schema and converts between its tuples and MQ message fields.
 * populateMessage copies the CorrelationId, GroupId, MessageId and MessageSequenceNumber fields
 * that a tuple holds into an MQMessage. It also sets the matching MQGetMessageOptions flags so
 * that a later get selects that message. populateTuple copies the same four values from a message
 * back into a tuple. hasValue and setField skip fields that the tuple's schema lacks, so tuples
 * carrying only some of these fields work in both directions.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

/** This class contains utility methods for creating and working with schemas of the acknowledge port.
 */
public class AcknowledgeSchemaHelper {
    public static final String FIELD_NAME_CORRELATION_ID = "CorrelationId";
    public static final String FIELD_NAME_GROUP_ID = "GroupId";
    public static final String FIELD_NAME_MESSAGE_ID = "MessageId";
    public static final String FIELD_NAME_MESSAGE_SEQUENCE_NUMBER = "MessageSequenceNumber";

    /** Creates a schema
     * 
     * @param mainSchemaName null or name to use for this schema
     * @return the schema created
     */
    public static Schema createSchema(String mainSchemaName){
        // For example, "Orders" gives "OrdersAcknowledgeSchema", while a name that Util.isEmpty
        // reports as empty leaves the schema unnamed.
        return new Schema(Util.isEmpty(mainSchemaName) ? null : mainSchemaName + "AcknowledgeSchema", 
                new Schema.Field[]{ 
                new Schema.Field(FIELD_NAME_CORRELATION_ID, CompleteDataType.forBlob()),
                new Schema.Field(FIELD_NAME_GROUP_ID, CompleteDataType.forBlob()),
                new Schema.Field(FIELD_NAME_MESSAGE_ID, CompleteDataType.forBlob()),
                new Schema.Field(FIELD_NAME_MESSAGE_SEQUENCE_NUMBER, CompleteDataType.forInt()),
        });
    }

    /**
     * Returns false when the field is missing from the schema, holds null, or the check raises a
     * TupleException.
     */
    public static boolean hasValue(Tuple tuple, String fieldName){
        try {
            return tuple.getSchema().hasField(fieldName) && ! tuple.isNull(fieldName);
        } catch (TupleException e) {
            return false;
        }
    }

    /** Populate a message using a tuple */
    public static void populateMessage(Tuple tuple, MQMessage msg, MQGetMessageOptions getMessageOptions) throws Exception {
        // Each present field adds its option to matchOptions, so a message must match every
        // present field: correlation id, group id, message id, sequence number.
        // All the present ids are copied into the message.
        int matchCount = 0;
        // Resetting first stops match flags from an earlier use of the same options object from
        // carrying over. For example, a tuple holding only MessageId and MessageSequenceNumber 3
        // ends with MQMO_MATCH_MSG_ID | MQMO_MATCH_MSG_SEQ_NUMBER, and the message gets that id
        // and sequence number 3.
        getMessageOptions.matchOptions = MQConstants.MQMO_NONE;
        if (AcknowledgeSchemaHelper.hasValue(tuple, FIELD_NAME_CORRELATION_ID)){
            getMessageOptions.matchOptions |= MQConstants.MQMO_MATCH_CORREL_ID;
            msg.correlationId = tuple.getBlobBuffer(FIELD_NAME_CORRELATION_ID).copyBytes();
            matchCount++;
        }
        if (AcknowledgeSchemaHelper.hasValue(tuple, FIELD_NAME_GROUP_ID)){
            getMessageOptions.matchOptions |= MQConstants.MQMO_MATCH_GROUP_ID;
            msg.groupId = tuple.getBlobBuffer(FIELD_NAME_GROUP_ID).copyBytes();
            matchCount++;
        }
        if (AcknowledgeSchemaHelper.hasValue(tuple, FIELD_NAME_MESSAGE_ID)){
            getMessageOptions.matchOptions |= MQConstants.MQMO_MATCH_MSG_ID;
            msg.messageId = tuple.getBlobBuffer(FIELD_NAME_MESSAGE_ID).copyBytes();
            matchCount++;
        }
        if (AcknowledgeSchemaHelper.hasValue(tuple, FIELD_NAME_MESSAGE_SEQUENCE_NUMBER)){
            getMessageOptions.matchOptions |= MQConstants.MQMO_MATCH_MSG_SEQ_NUMBER;
            msg.messageSequenceNumber = tuple.getInt(FIELD_NAME_MESSAGE_SEQUENCE_NUMBER);
            matchCount++;
        }
        // With no field present, the options stay at MQMO_NONE and nothing is copied before the
        // throw.
        if (matchCount == 0){
            throw new Exception("At least one field in the acknowledge message tuple must be non-null");
        }
    }

    /**
     * Writes only fields that the schema has. A TupleException is printed and not rethrown.
     */
    public static void setField(Tuple tuple, String fieldName, Object value){
        if (tuple.getSchema().hasField(fieldName)){
            try {
                tuple.setField(fieldName, value);
            } catch (TupleException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each value is copied only when the tuple's schema has a field for it.
     */
    public static void populateTuple(MQMessage msg, Tuple tuple){
        setField(tuple, FIELD_NAME_CORRELATION_ID, msg.correlationId);
        setField(tuple, FIELD_NAME_GROUP_ID, msg.groupId);
        setField(tuple, FIELD_NAME_MESSAGE_ID, msg.messageId);
        setField(tuple, FIELD_NAME_MESSAGE_SEQUENCE_NUMBER, msg.messageSequenceNumber);
    }

}
