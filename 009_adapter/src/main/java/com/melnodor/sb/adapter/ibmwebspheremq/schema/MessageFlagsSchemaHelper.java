/*
 * Converts the messageFlags integer of an MQ message to and from a nested tuple that holds the raw
 * value plus six booleans, one per recognised value. populateTuple reads message.messageFlags into
 * a fresh tuple built from the caller's "MessageFlags" field schema. populateMessage writes a
 * value back, rejecting a raw Value that has bits set outside the low five.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class MessageFlagsSchemaHelper {
	public static final String FIELD_NAME_VALUE = "Value";
	public static final String FIELD_NAME_SEGMENTATION_INHIBITED = "SegmentationInhibited";
	public static final String FIELD_NAME_SEGMENTATION_ALLOWED = "SegmentationAllowed";
	public static final String FIELD_NAME_SEGMENT = "Segment";
	public static final String FIELD_NAME_LAST_SEGMENT = "LastSegment";
	public static final String FIELD_NAME_MSG_IN_GROUP = "MsgInGroup";
	public static final String FIELD_NAME_LAST_MSG_IN_GROUP = "LastMsgInGroup";


	/**
	 * Lays out Value as int first, then the six booleans; populateTuple builds from the message
	 * tuple's own nested schema, so the names here must match it.
	 */
	public static Schema createSchema() {
		return new Schema(null, new Schema.Field[] {
			new Schema.Field(FIELD_NAME_VALUE, CompleteDataType.forInt()),
			new Schema.Field(FIELD_NAME_SEGMENTATION_INHIBITED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_SEGMENTATION_ALLOWED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_SEGMENT, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_LAST_SEGMENT, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_MSG_IN_GROUP, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_LAST_MSG_IN_GROUP, CompleteDataType.forBoolean())
		});
	}


	public static void setField(Tuple tuple, String fieldName, Object value) {
		MetadataSchemaHelper.setField(tuple, fieldName, value);
	}


	public static void populateTuple(MQMessage message, Tuple msgTuple) {
		if (!msgTuple.getSchema().hasField("MessageFlags")) {
			return;
		}

		try {
			Tuple tuple = msgTuple.getSchema().getField("MessageFlags").getSchema().createTuple();

			int value = message.messageFlags;

			setField(tuple, FIELD_NAME_VALUE, value);
			// Flags are set by equality, not by bit test, so a combined value such as 12 (8 | 4)
			// leaves all six false and only Value records it, while 0 sets SegmentationInhibited.
			setField(tuple, FIELD_NAME_SEGMENTATION_INHIBITED, value == 0);
			setField(tuple, FIELD_NAME_SEGMENTATION_ALLOWED, value == 1);
			setField(tuple, FIELD_NAME_SEGMENT, value == 2);
			setField(tuple, FIELD_NAME_LAST_SEGMENT, value == 4);
			setField(tuple, FIELD_NAME_MSG_IN_GROUP, value == 8);
			setField(tuple, FIELD_NAME_LAST_MSG_IN_GROUP, value == 16);
			
			msgTuple.setTuple("MessageFlags", tuple);
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}


	public static boolean hasValue(Tuple tuple, String fieldName) {
		try {
			return tuple.getSchema().hasField(fieldName) && !tuple.isNull(fieldName);
		} catch (TupleException e) {
			return false;
		}
	}


	/**
	 * Value wins when non-null; otherwise the first true flag in the order below sets the value,
	 * and that order differs from schema order. With LastSegment and MsgInGroup both true,
	 * LastSegment is tested first and messageFlags becomes 4. With nothing true, the field is left
	 * as it was.
	 */
	public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception {
		if (hasValue(tuple, FIELD_NAME_VALUE)) {
			int value = tuple.getInt(FIELD_NAME_VALUE);
			// only the five known flag bits may be set
			if ((value & ~31) != 0) {
				throw new Exception(String.format("Invalid message flags value: %d", value));
			}
			msg.messageFlags = tuple.getInt(FIELD_NAME_VALUE);
		} else if (hasValue(tuple, FIELD_NAME_LAST_MSG_IN_GROUP) && tuple.getBoolean(FIELD_NAME_LAST_MSG_IN_GROUP)) {
			msg.messageFlags = 16;
		} else if (hasValue(tuple, FIELD_NAME_LAST_SEGMENT) && tuple.getBoolean(FIELD_NAME_LAST_SEGMENT)) {
			msg.messageFlags = 4;
		} else if (hasValue(tuple, FIELD_NAME_MSG_IN_GROUP) && tuple.getBoolean(FIELD_NAME_MSG_IN_GROUP)) {
			msg.messageFlags = 8;
		} else if (hasValue(tuple, FIELD_NAME_SEGMENT) && tuple.getBoolean(FIELD_NAME_SEGMENT)) {
			msg.messageFlags = 2;
		} else if (hasValue(tuple, FIELD_NAME_SEGMENTATION_ALLOWED) && tuple.getBoolean(FIELD_NAME_SEGMENTATION_ALLOWED)) {
			msg.messageFlags = 1;
		} else if (hasValue(tuple, FIELD_NAME_SEGMENTATION_INHIBITED) && tuple.getBoolean(FIELD_NAME_SEGMENTATION_INHIBITED)) {
			msg.messageFlags = 0;
		}
	}
}
