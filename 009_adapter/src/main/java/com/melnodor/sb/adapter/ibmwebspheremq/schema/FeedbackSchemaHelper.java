/*
 * Converts the integer feedback code of an MQ message to and from a nested tuple that holds the
 * raw code plus one boolean per recognised code. createSchema defines that nested layout.
 * populateTuple reads message.feedback into a fresh tuple built from the caller's "Feedback" field
 * schema. populateMessage goes the other way, writing a code into msg.feedback. Both directions
 * use the same table of name-to-code pairs, so a code added to one method has to be added to the
 * other and to the constant list. Every field write goes through setField, which hands off to
 * MetadataSchemaHelper.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Holds no state: every member is a static constant or static method, so nothing needs to be
 * created or called first.
 */
public class FeedbackSchemaHelper {
	/**
	 * Name of the only int field; it carries the raw code, so it can hold values that match none
	 * of the boolean fields.
	 */
	public static final String FIELD_NAME_VALUE = "Value";
	public static final String FIELD_NAME_ACTIVITY = "Activity";
	public static final String FIELD_NAME_APPL_CANNOT_BE_STARTED = "ApplCannotBeStarted";
	public static final String FIELD_NAME_APPL_TYPE_ERROR = "ApplTypeError";
	public static final String FIELD_NAME_BUFFER_OVERFLOW = "BufferOverflow";
	public static final String FIELD_NAME_CHANNEL_COMPLETED = "ChannelCompleted";
	public static final String FIELD_NAME_CHANNEL_FAIL = "ChannelFail";
	public static final String FIELD_NAME_CHANNEL_FAIL_RETRY = "ChannelFailRetry";
	public static final String FIELD_NAME_COA = "COA";
	public static final String FIELD_NAME_COD = "COD";
	public static final String FIELD_NAME_DATA_LENGTH_NEGATIVE = "DataLengthNegative";
	public static final String FIELD_NAME_DATA_LENGTH_TOO_BIG = "DataLengthTooBig";
	public static final String FIELD_NAME_DATA_LENGTH_ZERO = "DataLengthZero";
	public static final String FIELD_NAME_EXPIRATION = "Expiration";
	public static final String FIELD_NAME_IIH_ERROR = "IihError";
	public static final String FIELD_NAME_LENGTH_OFF_BY_ONE= "LengthOffByOne";
	public static final String FIELD_NAME_MAX_ACTIVITIES = "MaxActivities";
	public static final String FIELD_NAME_NAN = "Nan";
	public static final String FIELD_NAME_NONE = "None";
	public static final String FIELD_NAME_NOT_DELIVERED = "NotDelivered";
	public static final String FIELD_NAME_NOT_FORWARDED = "NotForwarded";
	public static final String FIELD_NAME_PAN = "Pan";
	public static final String FIELD_NAME_QUIT = "Quit";
	public static final String FIELD_NAME_STOPPED_BY_MSG_EXIT = "StoppedByMsgExit";
	public static final String FIELD_NAME_TM_ERROR = "TmError";
	public static final String FIELD_NAME_UNSUPPORTED_DELIVERY = "UnsupportedDelivery";
	public static final String FIELD_NAME_UNSUPPORTED_FORWARDING = "UnsupportedForwarding";
	public static final String FIELD_NAME_XMIT_Q_MSG_ERROR = "XmitQMsgError";

	/**
	 * Lays out Value as int first, then 27 boolean fields in the same order that populateMessage
	 * tests them. populateTuple does not call this method; it takes the nested schema from the
	 * message tuple's own "Feedback" field, so the names here must match that schema.
	 */
	public static Schema createSchema() {
		return new Schema(null, new Schema.Field[] {
			new Schema.Field(FIELD_NAME_VALUE, CompleteDataType.forInt()),
			new Schema.Field(FIELD_NAME_ACTIVITY, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_APPL_CANNOT_BE_STARTED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_APPL_TYPE_ERROR, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_BUFFER_OVERFLOW, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_CHANNEL_COMPLETED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_CHANNEL_FAIL, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_CHANNEL_FAIL_RETRY, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_COA, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_COD, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_DATA_LENGTH_NEGATIVE, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_DATA_LENGTH_TOO_BIG, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_DATA_LENGTH_ZERO, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_EXPIRATION, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_IIH_ERROR, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_LENGTH_OFF_BY_ONE, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_MAX_ACTIVITIES, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_NAN, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_NONE, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_NOT_DELIVERED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_NOT_FORWARDED, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_PAN, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_QUIT, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_STOPPED_BY_MSG_EXIT, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_TM_ERROR, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_UNSUPPORTED_DELIVERY, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_UNSUPPORTED_FORWARDING, CompleteDataType.forBoolean()),
			new Schema.Field(FIELD_NAME_XMIT_Q_MSG_ERROR, CompleteDataType.forBoolean())
		});
	}

	
	/**
	 * Delegates each write to MetadataSchemaHelper.setField, so whatever that method does on a
	 * missing field or a wrong type applies here too.
	 */
	public static void setField(Tuple tuple, String name, Object value) {
		MetadataSchemaHelper.setField(tuple, name, value);
	}

	
	/**
	 * Fills the "Feedback" sub-tuple of msgTuple from message.feedback; if msgTuple's schema has
	 * no such field, the method returns without touching anything.
	 */
	public static void populateTuple(MQMessage message, Tuple msgTuple) {
		if (!msgTuple.getSchema().hasField("Feedback")) {
			return;
		}

		// A TupleException anywhere in this block is printed and swallowed, so the caller gets no
		// signal that the Feedback field was not written.
		try {
			// Builds a fresh, empty sub-tuple from the nested schema of msgTuple's own Feedback
			// field.
			Tuple tuple = msgTuple.getSchema().getField("Feedback").getSchema().createTuple();

			int value = message.feedback;
			
			// Each flag is an equality test, so at most one becomes true: a feedback of 259 sets
			// COA true and all others false, while a code not in this list, say 300, leaves every
			// flag false and only Value records it.
			setField(tuple, FIELD_NAME_VALUE, value);
			setField(tuple, FIELD_NAME_ACTIVITY, value == 269);
			setField(tuple, FIELD_NAME_APPL_CANNOT_BE_STARTED, value == 265);
			setField(tuple, FIELD_NAME_APPL_TYPE_ERROR, value == 267);
			setField(tuple, FIELD_NAME_BUFFER_OVERFLOW, value == 294);
			setField(tuple, FIELD_NAME_CHANNEL_COMPLETED, value == 262);
			setField(tuple, FIELD_NAME_CHANNEL_FAIL, value == 264);
			setField(tuple, FIELD_NAME_CHANNEL_FAIL_RETRY, value == 263);
			setField(tuple, FIELD_NAME_COA, value == 259);
			setField(tuple, FIELD_NAME_COD, value == 260);
			setField(tuple, FIELD_NAME_DATA_LENGTH_NEGATIVE, value == 292);
			setField(tuple, FIELD_NAME_DATA_LENGTH_TOO_BIG, value == 293);
			setField(tuple, FIELD_NAME_DATA_LENGTH_ZERO, value == 291);
			setField(tuple, FIELD_NAME_EXPIRATION, value == 258);
			setField(tuple, FIELD_NAME_IIH_ERROR, value == 296);
			setField(tuple, FIELD_NAME_LENGTH_OFF_BY_ONE, value == 295);
			setField(tuple, FIELD_NAME_MAX_ACTIVITIES, value == 282);
			setField(tuple, FIELD_NAME_NAN, value == 276);
			// A code of zero sets None, the only flag tied to zero.
			setField(tuple, FIELD_NAME_NONE, value == 0);
			setField(tuple, FIELD_NAME_NOT_DELIVERED, value == 284);
			setField(tuple, FIELD_NAME_NOT_FORWARDED, value == 283);
			setField(tuple, FIELD_NAME_PAN, value == 275);
			setField(tuple, FIELD_NAME_QUIT, value == 256);
			setField(tuple, FIELD_NAME_STOPPED_BY_MSG_EXIT, value == 268);
			setField(tuple, FIELD_NAME_TM_ERROR, value == 266);
			setField(tuple, FIELD_NAME_UNSUPPORTED_DELIVERY, value == 286);
			setField(tuple, FIELD_NAME_UNSUPPORTED_FORWARDING, value == 285);
			setField(tuple, FIELD_NAME_XMIT_Q_MSG_ERROR, value == 271);
			
			// The sub-tuple is attached only after every field is written, so a failure midway
			// leaves msgTuple unchanged.
			msgTuple.setTuple("Feedback", tuple);
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * True only when the schema has the field and its value is not null; a TupleException from
	 * either check counts as no value, so populateMessage simply skips that field.
	 */
	public static boolean hasValue(Tuple tuple, String fieldName) {
		try {
			return tuple.getSchema().hasField(fieldName) && !tuple.isNull(fieldName);
		} catch (TupleException e) {
			return false;
		}
	}

	/**
	 * Writes one feedback code into msg.feedback. A non-null Value wins outright; otherwise the
	 * flags are tested in schema order and the first one that is present and true picks the code.
	 * For example, with Value null and both COA and Expiration true, COA is tested first and
	 * msg.feedback becomes 259. If no field qualifies, msg.feedback is left as it was. Exceptions
	 * from getInt or getBoolean propagate to the caller.
	 */
	public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception {
		if (hasValue(tuple, FIELD_NAME_VALUE)) {
		    // Value is copied as is, with no check against the known codes, so any int
		    // round-trips.
		    msg.feedback = tuple.getInt(FIELD_NAME_VALUE);
		} else if (hasValue(tuple, FIELD_NAME_ACTIVITY) && tuple.getBoolean(FIELD_NAME_ACTIVITY)) {
			msg.feedback = 269;
		} else if (hasValue(tuple, FIELD_NAME_APPL_CANNOT_BE_STARTED) && tuple.getBoolean(FIELD_NAME_APPL_CANNOT_BE_STARTED)) {
			msg.feedback = 265;
		} else if (hasValue(tuple, FIELD_NAME_APPL_TYPE_ERROR) && tuple.getBoolean(FIELD_NAME_APPL_TYPE_ERROR)) {
			msg.feedback = 267;
		} else if (hasValue(tuple, FIELD_NAME_BUFFER_OVERFLOW) && tuple.getBoolean(FIELD_NAME_BUFFER_OVERFLOW)) {
			msg.feedback = 294;
		} else if (hasValue(tuple, FIELD_NAME_CHANNEL_COMPLETED) && tuple.getBoolean(FIELD_NAME_CHANNEL_COMPLETED)) {
			msg.feedback = 262;
		} else if (hasValue(tuple, FIELD_NAME_CHANNEL_FAIL) && tuple.getBoolean(FIELD_NAME_CHANNEL_FAIL)) {
			msg.feedback = 264;
		} else if (hasValue(tuple, FIELD_NAME_CHANNEL_FAIL_RETRY) && tuple.getBoolean(FIELD_NAME_CHANNEL_FAIL_RETRY)) {
			msg.feedback = 263;
		} else if (hasValue(tuple, FIELD_NAME_COA) && tuple.getBoolean(FIELD_NAME_COA)) {
			msg.feedback = 259;
		} else if (hasValue(tuple, FIELD_NAME_COD) && tuple.getBoolean(FIELD_NAME_COD)) {
			msg.feedback = 260;
		} else if (hasValue(tuple, FIELD_NAME_DATA_LENGTH_NEGATIVE) && tuple.getBoolean(FIELD_NAME_DATA_LENGTH_NEGATIVE)) {
			msg.feedback = 292;
		} else if (hasValue(tuple, FIELD_NAME_DATA_LENGTH_TOO_BIG) && tuple.getBoolean(FIELD_NAME_DATA_LENGTH_TOO_BIG)) {
			msg.feedback = 293;
		} else if (hasValue(tuple, FIELD_NAME_DATA_LENGTH_ZERO) && tuple.getBoolean(FIELD_NAME_DATA_LENGTH_ZERO)) {
			msg.feedback = 291;
		} else if (hasValue(tuple, FIELD_NAME_EXPIRATION) && tuple.getBoolean(FIELD_NAME_EXPIRATION)) {
			msg.feedback = 258;
		} else if (hasValue(tuple, FIELD_NAME_IIH_ERROR) && tuple.getBoolean(FIELD_NAME_IIH_ERROR)) {
			msg.feedback = 296;
		} else if (hasValue(tuple, FIELD_NAME_LENGTH_OFF_BY_ONE) && tuple.getBoolean(FIELD_NAME_LENGTH_OFF_BY_ONE)) {
			msg.feedback = 295;
		} else if (hasValue(tuple, FIELD_NAME_MAX_ACTIVITIES) && tuple.getBoolean(FIELD_NAME_MAX_ACTIVITIES)) {
			msg.feedback = 282;
		} else if (hasValue(tuple, FIELD_NAME_NAN) && tuple.getBoolean(FIELD_NAME_NAN)) {
			msg.feedback = 276;
		} else if (hasValue(tuple, FIELD_NAME_NONE) && tuple.getBoolean(FIELD_NAME_NONE)) {
			// A true None writes 0, the same code populateTuple maps to None.
			msg.feedback = 0;
		} else if (hasValue(tuple, FIELD_NAME_NOT_DELIVERED) && tuple.getBoolean(FIELD_NAME_NOT_DELIVERED)) {
			msg.feedback = 284;
		} else if (hasValue(tuple, FIELD_NAME_NOT_FORWARDED) && tuple.getBoolean(FIELD_NAME_NOT_FORWARDED)) {
			msg.feedback = 283;
		} else if (hasValue(tuple, FIELD_NAME_PAN) && tuple.getBoolean(FIELD_NAME_PAN)) {
			msg.feedback = 275;
		} else if (hasValue(tuple, FIELD_NAME_QUIT) && tuple.getBoolean(FIELD_NAME_QUIT)) {
			msg.feedback = 256;
		} else if (hasValue(tuple, FIELD_NAME_STOPPED_BY_MSG_EXIT) && tuple.getBoolean(FIELD_NAME_STOPPED_BY_MSG_EXIT)) {
			msg.feedback = 268;
		} else if (hasValue(tuple, FIELD_NAME_TM_ERROR) && tuple.getBoolean(FIELD_NAME_TM_ERROR)) {
			msg.feedback = 266;
		} else if (hasValue(tuple, FIELD_NAME_UNSUPPORTED_DELIVERY) && tuple.getBoolean(FIELD_NAME_UNSUPPORTED_DELIVERY)) {
			msg.feedback = 286;
		} else if (hasValue(tuple, FIELD_NAME_UNSUPPORTED_FORWARDING) && tuple.getBoolean(FIELD_NAME_UNSUPPORTED_FORWARDING)) {
			msg.feedback = 285;
		} else if (hasValue(tuple, FIELD_NAME_XMIT_Q_MSG_ERROR) && tuple.getBoolean(FIELD_NAME_XMIT_Q_MSG_ERROR)) {
			msg.feedback = 271;
		}
	}
}
