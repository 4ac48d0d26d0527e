/*
 * Maps the integer encoding of an MQ message to and from a nested tuple holding an integer Value
 * and three flag tuples: Binary, PackedDecimal and FloatingPoint. populateTuple reads
 * msg.encoding, tests its integer, packed decimal and floating point bits, and stores the result
 * as the Encoding field of a metadata tuple. populateMessage goes the other way: it picks one
 * constant per category from an Encoding tuple's Reversed and S390 flags and ORs the three into
 * msg.encoding. Value is filled when reading but never read when writing, so a written encoding
 * depends only on the flags.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/** This class contains utility methods for dealing with the Encoding nested schema of the metadata schema.
 */
public class EncodingSchemaHelper extends MetadataSchemaHelper {

    public static final String FIELD_NAME_VALUE = "Value";
    public static final String FIELD_NAME_BINARY = "Binary";
    public static final String FIELD_NAME_PACKED_DECIMAL = "PackedDecimal";
    public static final String FIELD_NAME_FLOATING_POINT = "FloatingPoint";
    public static final String FIELD_NAME_NORMAL = "Normal";
    public static final String FIELD_NAME_REVERSED = "Reversed";
    public static final String FIELD_NAME_S390 = "S390";

    /** Creates a nested metadata schema */
    public static Schema createSchema(){
        // Binary and PackedDecimal carry Normal and Reversed flags, while FloatingPoint adds S390
        // as a third choice.
        return new Schema(null, 
                new Schema.Field[]{ 
                new Schema.Field(FIELD_NAME_VALUE, CompleteDataType.forInt()),
                new Schema.Field(FIELD_NAME_BINARY, CompleteDataType.forTuple(new Schema(null, 
                        new Schema.Field[]{ 
                        new Schema.Field(FIELD_NAME_NORMAL, CompleteDataType.forBoolean()),
                        new Schema.Field(FIELD_NAME_REVERSED, CompleteDataType.forBoolean())
                }))),
                new Schema.Field(FIELD_NAME_PACKED_DECIMAL, CompleteDataType.forTuple(new Schema(null, 
                        new Schema.Field[]{ 
                        new Schema.Field(FIELD_NAME_NORMAL, CompleteDataType.forBoolean()),
                        new Schema.Field(FIELD_NAME_REVERSED, CompleteDataType.forBoolean())
                }))),
                new Schema.Field(FIELD_NAME_FLOATING_POINT, CompleteDataType.forTuple(new Schema(null, 
                        new Schema.Field[]{ 
                        new Schema.Field(FIELD_NAME_NORMAL, CompleteDataType.forBoolean()),
                        new Schema.Field(FIELD_NAME_REVERSED, CompleteDataType.forBoolean()),
                        new Schema.Field(FIELD_NAME_S390, CompleteDataType.forBoolean())
                }))),
        });
    }

    public static void setField(Tuple tuple, String fieldName, Object value){
        MetadataSchemaHelper.setField(tuple, fieldName, value);
    }

    public static void populateTuple(MQMessage msg, Tuple tuple){
        int value = msg.encoding;
        try {
            // The outer tuple must have an Encoding field of tuple type. The nested tuples are
            // created from that field's schema, so they match the schema the caller built.
            Tuple encodingTuple = tuple.getSchema().getField("Encoding").getSchema().createTuple();
            setField(encodingTuple, FIELD_NAME_VALUE, value);
            Tuple binaryEncodingTuple = encodingTuple.getSchema().getField(FIELD_NAME_BINARY).getSchema().createTuple();
            // Normal is tested first, so it wins if both bits are set. When neither bit is set,
            // both flags stay null, but the Binary tuple is still attached.
            if ((value & MQConstants.MQENC_INTEGER_NORMAL) == MQConstants.MQENC_INTEGER_NORMAL){
                binaryEncodingTuple.setBoolean(FIELD_NAME_NORMAL, true);
                binaryEncodingTuple.setBoolean(FIELD_NAME_REVERSED, false);
            } else if ((value & MQConstants.MQENC_INTEGER_REVERSED) == MQConstants.MQENC_INTEGER_REVERSED){
                binaryEncodingTuple.setBoolean(FIELD_NAME_NORMAL, false);
                binaryEncodingTuple.setBoolean(FIELD_NAME_REVERSED, true);
            }
            encodingTuple.setTuple(FIELD_NAME_BINARY, binaryEncodingTuple);
            Tuple packedDecimalEncodingTuple = encodingTuple.getSchema().getField(FIELD_NAME_PACKED_DECIMAL).getSchema().createTuple();
            // Follows the same rule as the integer bits: normal wins over reversed, and with
            // neither bit set both flags stay null.
            if ((value & MQConstants.MQENC_DECIMAL_NORMAL) == MQConstants.MQENC_DECIMAL_NORMAL){
                packedDecimalEncodingTuple.setBoolean(FIELD_NAME_NORMAL, true);
                packedDecimalEncodingTuple.setBoolean(FIELD_NAME_REVERSED, false);
            } else if ((value & MQConstants.MQENC_DECIMAL_REVERSED) == MQConstants.MQENC_DECIMAL_REVERSED){
                packedDecimalEncodingTuple.setBoolean(FIELD_NAME_NORMAL, false);
                packedDecimalEncodingTuple.setBoolean(FIELD_NAME_REVERSED, true);
            }
            encodingTuple.setTuple(FIELD_NAME_PACKED_DECIMAL, packedDecimalEncodingTuple);
            Tuple floatingPointEncodingTuple = encodingTuple.getSchema().getField(FIELD_NAME_FLOATING_POINT).getSchema().createTuple();
            // Bits 0x100 and 0x200 select the floating point encoding
            int floatingBitmap = value & 0x300;
            // The mask drops the integer and decimal bits, so only the floating point choice is
            // compared. For example, a value built from MQENC_INTEGER_REVERSED,
            // MQENC_DECIMAL_REVERSED and MQENC_FLOAT_IEEE_REVERSED masks to
            // MQENC_FLOAT_IEEE_REVERSED and sets only Reversed. Any unmatched result leaves all
            // three flags null.
            if (floatingBitmap == MQConstants.MQENC_FLOAT_IEEE_NORMAL){
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_NORMAL, true);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_REVERSED, false);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_S390, false);
            } else if (floatingBitmap == MQConstants.MQENC_FLOAT_IEEE_REVERSED){
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_NORMAL, false);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_REVERSED, true);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_S390, false);
            } else if (floatingBitmap == MQConstants.MQENC_FLOAT_S390){
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_NORMAL, false);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_REVERSED, false);
                floatingPointEncodingTuple.setBoolean(FIELD_NAME_S390, true);
            }
            encodingTuple.setTuple(FIELD_NAME_FLOATING_POINT, floatingPointEncodingTuple);
            // The Encoding tuple is attached last, so a TupleException in any earlier step leaves
            // the outer tuple's Encoding field untouched. That exception is only printed.
            tuple.setTuple("Encoding", encodingTuple);
        } catch (TupleException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a missing field, a null value or a TupleException.
     */
    public static boolean hasValue(Tuple tuple, String fieldName){
        try {
            return tuple.getSchema().hasField(fieldName) && ! tuple.isNull(fieldName);
        } catch (TupleException e) {
            return false;
        }
    }

    /** Populate a message using a tuple with this schema */
    public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception {
        // Each category starts at its normal constant, so a null Binary tuple, or a Reversed flag
        // that is null or false, gives normal integer encoding. The Normal flags are never read.
        int binaryValue = MQConstants.MQENC_INTEGER_NORMAL;
        if (hasValue(tuple, FIELD_NAME_BINARY)){
            Tuple binaryEncodingTuple = tuple.getTuple(FIELD_NAME_BINARY);
            if (hasValue(binaryEncodingTuple, FIELD_NAME_REVERSED) && 
                    binaryEncodingTuple.getBoolean(FIELD_NAME_REVERSED)){
                binaryValue = MQConstants.MQENC_INTEGER_REVERSED;
            }
        }
        int packedDecimalValue = MQConstants.MQENC_DECIMAL_NORMAL;
        if (hasValue(tuple, FIELD_NAME_PACKED_DECIMAL)){
            Tuple packedDecimalEncodingTuple = tuple.getTuple(FIELD_NAME_PACKED_DECIMAL);
            if (hasValue(packedDecimalEncodingTuple, FIELD_NAME_REVERSED) && 
                    packedDecimalEncodingTuple.getBoolean(FIELD_NAME_REVERSED)){
                packedDecimalValue = MQConstants.MQENC_DECIMAL_REVERSED;
            }
        }
        int floatingPointValue = MQConstants.MQENC_FLOAT_IEEE_NORMAL;
        if (hasValue(tuple, FIELD_NAME_FLOATING_POINT)){
            Tuple floatingPointTuple = tuple.getTuple(FIELD_NAME_FLOATING_POINT);
            // Reversed is checked before S390, so if both are true the reversed IEEE encoding is
            // chosen.
            if (hasValue(floatingPointTuple, FIELD_NAME_REVERSED) && 
                    floatingPointTuple.getBoolean(FIELD_NAME_REVERSED)){
                floatingPointValue = MQConstants.MQENC_FLOAT_IEEE_REVERSED;
            } else
                if (hasValue(floatingPointTuple, FIELD_NAME_S390) && 
                        floatingPointTuple.getBoolean(FIELD_NAME_S390)){
                    floatingPointValue = MQConstants.MQENC_FLOAT_S390;
                }
        }
        // For example, Binary {Reversed true}, a null PackedDecimal and FloatingPoint {S390 true}
        // give MQENC_INTEGER_REVERSED | MQENC_DECIMAL_NORMAL | MQENC_FLOAT_S390.
        msg.encoding = binaryValue | packedDecimalValue | floatingPointValue;
    }

}
