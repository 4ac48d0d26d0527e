/*
 * Maps the header fields of an IBM MQ message to and from a tuple whose schema this class builds.
 * createSchema picks which fields exist from three flags. populateTuple copies message values into
 * whichever of those fields the tuple's schema has, and populateMessage copies non-null tuple
 * values back onto a message, checking character set and message type names. Integer codes for
 * character set, message type and put application type become names through static value-to-name
 * maps and lowercased reverse maps, filled once in static initializers. Encoding, Feedback,
 * MessageFlags, Persistence and Report are handed to their own helper classes in both directions.
 */
package com.melnodor.sb.adapter.ibmwebspheremq.schema;

import com.ibm.mq.MQMessage;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class MetadataSchemaHelper {
	public static final String FIELD_NAME_META_DATA = "__Metadata";
	public static final String FIELD_NAME_ACCOUNTING_TOKEN = "AccountingToken";
	public static final String FIELD_NAME_APPLICATION_ID_DATA = "ApplicationIdData";
	public static final String FIELD_NAME_APPLICATION_ORIGIN_DATA = "ApplicationOriginData";
	public static final String FIELD_NAME_BACKOUT_COUNT = "BackoutCount";
	public static final String FIELD_NAME_CHARACTER_SET = "CharacterSet";
	public static final String FIELD_NAME_CORRELATION_ID = "CorrelationId";
	public static final String FIELD_NAME_ENCODING = "Encoding";
	public static final String FIELD_NAME_EXPIRY = "Expiry";
	public static final String FIELD_NAME_FEEDBACK = "Feedback";
	public static final String FIELD_NAME_FORMAT = "Format";
	public static final String FIELD_NAME_GROUP_ID = "GroupId";
	public static final String FIELD_NAME_JMS_CORRELATION_ID = "JMSCorrelationID";
	public static final String FIELD_NAME_MESSAGE_FLAGS = "MessageFlags";
	public static final String FIELD_NAME_MESSAGE_ID = "MessageId";
	public static final String FIELD_NAME_MESSAGE_SEQUENCE_NUMBER = "MessageSequenceNumber";
	public static final String FIELD_NAME_MESSAGE_TYPE = "MessageType";
	public static final String FIELD_NAME_OFFSET = "Offset";
	public static final String FIELD_NAME_ORIGINAL_LENGTH = "OriginalLength";
	public static final String FIELD_NAME_PERSISTENCE = "Persistence";
	public static final String FIELD_NAME_PRIORITY = "Priority";
	public static final String FIELD_NAME_PUT_APPLICATION_NAME = "PutApplicationName";
	public static final String FIELD_NAME_PUT_APPLICATION_TYPE = "PutApplicationType";
	/**
	 * Names of the two fields inside the nested PutApplicationType tuple, not of top-level fields.
	 */
	public static final String FIELD_NAME_PUT_APPLICATION_TYPE_VALUE = "Value";
	public static final String FIELD_NAME_PUT_APPLICATION_TYPE_NAME = "Name";
	public static final String FIELD_NAME_PUT_DATE_TIME = "PutDateTime";
	public static final String FIELD_NAME_REPLY_TO_QUEUE_MANAGER_NAME = "ReplyToQueueManagerName";
	public static final String FIELD_NAME_REPLY_TO_QUEUE_NAME = "ReplyToQueueName";
	public static final String FIELD_NAME_REPORT = "Report";
	public static final String FIELD_NAME_USER_ID = "UserId";

	/**
	 * Written into a name field by populateTuple when a character set, message type or put
	 * application type code has no entry in its value-to-name map.
	 */
	public static final String UNKNOWN = "UNKNOWN";

	/**
	 * The identity context fields follow the outputAdapter flag and JMSCorrelationID is left out,
	 * so createSchema(true) yields 26 fields and createSchema(false) yields 16.
	 */
	public static Schema createSchema(boolean outputAdapter)
	{
		return createSchema(outputAdapter, outputAdapter, false);
	}

	/**
	 * Fields are added in alphabetical order, and each one is present either always or only under
	 * the flags tested below. AccountingToken, ApplicationIdData and UserId need outputAdapter or
	 * includeIdentityContextFields, seven more need outputAdapter, and JMSCorrelationID needs its
	 * own flag. With all three flags false the schema has 16 fields; with all three true it has
	 * 27.
	 */
	public static Schema createSchema(boolean outputAdapter, boolean includeIdentityContextFields, boolean requireJMSCorrelationIDField)
	{
		List<Field> fieldList = new LinkedList<Field>();

		if (outputAdapter || includeIdentityContextFields) {
			fieldList.add(new Field(FIELD_NAME_ACCOUNTING_TOKEN, CompleteDataType.forBlob()));
			fieldList.add(new Field(FIELD_NAME_APPLICATION_ID_DATA, CompleteDataType.forString()));
		}

		if (outputAdapter) {
			fieldList.add(new Field(FIELD_NAME_APPLICATION_ORIGIN_DATA, CompleteDataType.forString()));
			fieldList.add(new Field(FIELD_NAME_BACKOUT_COUNT, CompleteDataType.forInt()));
		}
		fieldList.add(new Field(FIELD_NAME_CHARACTER_SET, CompleteDataType.forString()));
		fieldList.add(new Field(FIELD_NAME_CORRELATION_ID, CompleteDataType.forBlob()));
		fieldList.add(new Field(FIELD_NAME_ENCODING, CompleteDataType.forTuple(EncodingSchemaHelper.createSchema())));
		fieldList.add(new Field(FIELD_NAME_EXPIRY, CompleteDataType.forInt()));
		fieldList.add(new Field(FIELD_NAME_FEEDBACK, CompleteDataType.forTuple(FeedbackSchemaHelper.createSchema())));
		fieldList.add(new Field(FIELD_NAME_FORMAT, CompleteDataType.forString()));
		fieldList.add(new Field(FIELD_NAME_GROUP_ID, CompleteDataType.forBlob()));
		if (requireJMSCorrelationIDField) {
			fieldList.add(new Field(FIELD_NAME_JMS_CORRELATION_ID, CompleteDataType.forString()));
		}
		fieldList.add(new Field(FIELD_NAME_MESSAGE_FLAGS, CompleteDataType.forTuple(MessageFlagsSchemaHelper.createSchema())));
		fieldList.add(new Field(FIELD_NAME_MESSAGE_ID, CompleteDataType.forBlob()));
		if (outputAdapter) {
			fieldList.add(new Field(FIELD_NAME_MESSAGE_SEQUENCE_NUMBER, CompleteDataType.forInt()));
		}
		fieldList.add(new Field(FIELD_NAME_MESSAGE_TYPE, CompleteDataType.forString()));
		if (outputAdapter) {
			fieldList.add(new Field(FIELD_NAME_OFFSET, CompleteDataType.forInt()));
		}
		fieldList.add(new Field(FIELD_NAME_ORIGINAL_LENGTH, CompleteDataType.forInt()));
		fieldList.add(new Field(FIELD_NAME_PERSISTENCE, CompleteDataType.forTuple(PersistenceSchemaHelper.createSchema())));
		fieldList.add(new Field(FIELD_NAME_PRIORITY, CompleteDataType.forInt()));
		if (outputAdapter) {
			fieldList.add(new Field(FIELD_NAME_PUT_APPLICATION_NAME, CompleteDataType.forString()));
			// A nested tuple holding the numeric code as Value and its name from
			// applicationTypeValueToNameMap as Name; populateTuple fills both, but populateMessage
			// reads back only Value.
			fieldList.add(new Field(FIELD_NAME_PUT_APPLICATION_TYPE, CompleteDataType.forTuple(new Schema(null, new Field[] {
					new Field(FIELD_NAME_PUT_APPLICATION_TYPE_VALUE, CompleteDataType.forInt()),
					new Field(FIELD_NAME_PUT_APPLICATION_TYPE_NAME, CompleteDataType.forString()),
			}))));
			fieldList.add(new Field(FIELD_NAME_PUT_DATE_TIME, CompleteDataType.forTimestamp()));
		}
		fieldList.add(new Field(FIELD_NAME_REPLY_TO_QUEUE_MANAGER_NAME, CompleteDataType.forString()));
		fieldList.add(new Field(FIELD_NAME_REPLY_TO_QUEUE_NAME, CompleteDataType.forString()));
		fieldList.add(new Field(FIELD_NAME_REPORT, CompleteDataType.forTuple(ReportSchemaHelper.createSchema())));
		if (outputAdapter || includeIdentityContextFields) {
			fieldList.add(new Field(FIELD_NAME_USER_ID, CompleteDataType.forString()));
		}

		return new Schema(null, fieldList);
	}

	/**
	 * The value-to-name maps feed populateTuple and the error messages, while the reverse maps,
	 * keyed by lowercased name, let populateMessage accept a name in any case.
	 */
	private static Map<Integer, String> characterSetValueToNameMap = new HashMap<Integer, String>();
	private static Map<String, Integer> characterSetNameToValueMap = new HashMap<String, Integer>();

	static {
		characterSetValueToNameMap.put(850, "ASCII");
		characterSetValueToNameMap.put(819, "ISO ASCII");
		characterSetValueToNameMap.put(37, "EBCDIC");
		characterSetValueToNameMap.put(1200, "Unicode");
		characterSetValueToNameMap.put(1208, "UTF-8");

		// The reverse map is derived from the forward map, so adding a forward entry is enough;
		// for example 1208 -> UTF-8 yields utf-8 -> 1208.
		for (Integer id : characterSetValueToNameMap.keySet()) {
			characterSetNameToValueMap.put(characterSetValueToNameMap.get(id).toLowerCase(), id);
		}
	}

	/**
	 * An unknown id falls back to its decimal string rather than UNKNOWN: 1047 gives "1047", while
	 * 1208 gives "UTF-8".
	 */
	public static String getCharacterSetName(int id) {
		String ret = characterSetValueToNameMap.get(id);
		return ret == null ? "" + id : ret;
	}

	private static Map<Integer, String> messageTypeValueToNameMap = new HashMap<Integer, String>();
	private static Map<String, Integer> messageTypeNameToValueMap = new HashMap<String, Integer>();

	static {
		messageTypeValueToNameMap.put(8, "DATAGRAM");
		messageTypeValueToNameMap.put(1, "REQUEST");
		messageTypeValueToNameMap.put(2, "REPLY");
		messageTypeValueToNameMap.put(4, "REPORT");


		// Built the same way as the character set reverse map, so Request and REQUEST both resolve
		// to 1.
		for (Integer id : messageTypeValueToNameMap.keySet()) {
			messageTypeNameToValueMap.put(messageTypeValueToNameMap.get(id).toLowerCase(), id);
		}
	}

	private static Map<Integer, String> applicationTypeValueToNameMap = new HashMap<Integer, String>();
	private static Map<String, Integer> applicationTypeNameToValueMap = new HashMap<String, Integer>();

	static {
		// Some values are shared; later names replace earlier ones
		applicationTypeValueToNameMap.put(6, "AIX");
		applicationTypeValueToNameMap.put(1, "CICS");
		applicationTypeValueToNameMap.put(5, "DOS");
		applicationTypeValueToNameMap.put(3, "IMS");
		applicationTypeValueToNameMap.put(2, "MVS");
		applicationTypeValueToNameMap.put(4, "OS2");
		applicationTypeValueToNameMap.put(8, "OS400");
		applicationTypeValueToNameMap.put(7, "QMGR");
		// Key 6 was set to AIX above, so after this put 6 maps to UNIX. Likewise 28 ends as
		// DEFAULT and 13 ends as NSK.
		applicationTypeValueToNameMap.put(6, "UNIX");
		applicationTypeValueToNameMap.put(9, "WINDOWS");
		applicationTypeValueToNameMap.put(28, "JAVA");
		applicationTypeValueToNameMap.put(-1, "UNKNOWN");
		applicationTypeValueToNameMap.put(0, "NO_CONTEXT");
		applicationTypeValueToNameMap.put(10, "CICS_VSE");
		applicationTypeValueToNameMap.put(12, "VMS");
		applicationTypeValueToNameMap.put(13, "GUARDIAN");
		applicationTypeValueToNameMap.put(14, "VOS");
		applicationTypeValueToNameMap.put(28, "DEFAULT");
		applicationTypeValueToNameMap.put(13, "NSK");
		applicationTypeValueToNameMap.put(21, "CICS_BRIDGE");
		applicationTypeValueToNameMap.put(22, "NOTES_AGENT");
		applicationTypeValueToNameMap.put(11, "WINDOWS_NT");
		applicationTypeValueToNameMap.put(19, "IMS_BRIDGE");
		applicationTypeValueToNameMap.put(20, "XCF");

		// Built after all the puts, so only the surviving names appear: unix -> 6 is present, but
		// aix, java and guardian are not.
		for (Integer id : applicationTypeValueToNameMap.keySet()) {
			applicationTypeNameToValueMap.put(applicationTypeValueToNameMap.get(id).toLowerCase(), id);
		}
	}

	/**
	 * Syntactical sugar.  Save a check for if the tuple has the field.
	 * @param tuple
	 * @param fieldName Name of the field to set
	 * @param value value to set the field to
	 */
	public static void setField(Tuple tuple, String fieldName, Object value)
	{
		// A field missing from the schema is skipped silently, which lets populateTuple write
		// every known field whatever flags built the schema. A TupleException on a field that is
		// present is printed, and the method returns normally.
		if (tuple.getSchema().hasField(fieldName)) {
			try {
				tuple.setField(fieldName, value);
			} catch (TupleException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies each header of msg into the matching tuple field when the schema has that field; a
	 * field absent from the schema is skipped, not treated as an error. The nested helpers receive
	 * the outer tuple and write their own nested fields.
	 */
	public static void populateTuple(MQMessage msg, Tuple tuple) {
		setField(tuple, FIELD_NAME_ACCOUNTING_TOKEN, msg.accountingToken);
		setField(tuple, FIELD_NAME_APPLICATION_ID_DATA, msg.applicationIdData);
		setField(tuple, FIELD_NAME_APPLICATION_ORIGIN_DATA, msg.applicationOriginData);
		setField(tuple, FIELD_NAME_BACKOUT_COUNT, msg.backoutCount);
		// A code missing from the map becomes UNKNOWN, so a characterSet of 1047 is stored as
		// UNKNOWN, not as the "1047" that getCharacterSetName would return.
		String characterSet = characterSetValueToNameMap.get(msg.characterSet);
		setField(tuple, FIELD_NAME_CHARACTER_SET, characterSet != null ? characterSet : UNKNOWN);
		setField(tuple, FIELD_NAME_CORRELATION_ID, msg.correlationId);
		EncodingSchemaHelper.populateTuple(msg, tuple);
		setField(tuple, FIELD_NAME_EXPIRY, msg.expiry);
		FeedbackSchemaHelper.populateTuple(msg, tuple);
		setField(tuple, FIELD_NAME_FORMAT, msg.format);
		setField(tuple, FIELD_NAME_GROUP_ID, msg.groupId);
		// The property is read only when the schema has the field. Any exception while reading it
		// is printed, and the field is not written.
		if (tuple.getSchema().hasField(FIELD_NAME_JMS_CORRELATION_ID)) {
			try {
				String jmsCorrelationID = msg.getStringProperty(FIELD_NAME_JMS_CORRELATION_ID);
				setField(tuple, FIELD_NAME_JMS_CORRELATION_ID, jmsCorrelationID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MessageFlagsSchemaHelper.populateTuple(msg, tuple);
		setField(tuple, FIELD_NAME_MESSAGE_ID, msg.messageId);
		setField(tuple, FIELD_NAME_MESSAGE_SEQUENCE_NUMBER, msg.messageSequenceNumber);
		// For example, messageType 8 stores DATAGRAM, and an unlisted code stores UNKNOWN.
		String messageType = messageTypeValueToNameMap.get(msg.messageType);
		setField(tuple, FIELD_NAME_MESSAGE_TYPE, messageType != null ? messageType : UNKNOWN);
		setField(tuple, FIELD_NAME_OFFSET, msg.offset);
		setField(tuple, FIELD_NAME_ORIGINAL_LENGTH, msg.originalLength);
		PersistenceSchemaHelper.populateTuple(msg, tuple);
		setField(tuple, FIELD_NAME_PRIORITY, msg.priority);
		setField(tuple, FIELD_NAME_PUT_APPLICATION_NAME, msg.putApplicationName);
		try {
			// The nested tuple is created from the field's own schema, so it has the Value and
			// Name fields declared in createSchema.
			Tuple putApplicationTypeTuple = tuple.getSchema().getField(FIELD_NAME_PUT_APPLICATION_TYPE).getSchema().createTuple();
			int type = msg.putApplicationType;
			String typeName = applicationTypeValueToNameMap.get(type);
			putApplicationTypeTuple.setInt(FIELD_NAME_PUT_APPLICATION_TYPE_VALUE, type);
			// Type 6 gives Name UNIX and type 28 gives DEFAULT. Both -1 and any unlisted code give
			// UNKNOWN, while Value keeps the raw number.
			putApplicationTypeTuple.setString(FIELD_NAME_PUT_APPLICATION_TYPE_NAME, typeName != null ? typeName : UNKNOWN);
			setField(tuple, FIELD_NAME_PUT_APPLICATION_TYPE, putApplicationTypeTuple);
		} catch (TupleException e) {
			e.printStackTrace();
		}
		// getTime turns the calendar into a Date, and this conversion runs before setField checks
		// whether the schema has PutDateTime.
		setField(tuple, FIELD_NAME_PUT_DATE_TIME, msg.putDateTime.getTime());
		setField(tuple, FIELD_NAME_REPLY_TO_QUEUE_MANAGER_NAME, msg.replyToQueueManagerName);
		setField(tuple, FIELD_NAME_REPLY_TO_QUEUE_NAME, msg.replyToQueueName);
		ReportSchemaHelper.populateTuple(msg, tuple);

		setField(tuple, FIELD_NAME_USER_ID, msg.userId);
	}

	/**
	 * True only when the field exists in the schema and holds a non-null value; any TupleException
	 * counts as no value.
	 */
	public static boolean hasValue(Tuple tuple, String name) {
		try {
			return tuple.getSchema().hasField(name) && !tuple.isNull(name);
		} catch (TupleException e) {
		}
		return false;
	}

	/**
	 * Copies tuple values onto msg one field at a time, skipping fields that are missing or null,
	 * so msg keeps whatever it already had for them. An unknown character set or message type name
	 * throws an Exception that reaches the caller. A NullValueException or TupleException is
	 * printed instead: fields after the failing one are not copied, and those before it stay set.
	 */
	public static void populateMessage(Tuple tuple, MQMessage msg) throws Exception {
		try {
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_ACCOUNTING_TOKEN)) {
				msg.accountingToken = tuple.getBlobBuffer(MetadataSchemaHelper.FIELD_NAME_ACCOUNTING_TOKEN).array();
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_APPLICATION_ID_DATA)) {
				msg.applicationIdData = tuple.getString(MetadataSchemaHelper.FIELD_NAME_APPLICATION_ID_DATA);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_APPLICATION_ORIGIN_DATA)) {
				msg.applicationOriginData = tuple.getString(MetadataSchemaHelper.FIELD_NAME_APPLICATION_ORIGIN_DATA);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_BACKOUT_COUNT)) {
				msg.backoutCount = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_BACKOUT_COUNT);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_CHARACTER_SET)) {
				String s = tuple.getString(MetadataSchemaHelper.FIELD_NAME_CHARACTER_SET);
				// The lookup ignores case, so utf-8 and UTF-8 both set 1208. An unknown name such
				// as latin1 throws, listing the valid names in the map's iteration order.
				if (characterSetNameToValueMap.containsKey(s.toLowerCase())) {
					msg.characterSet = characterSetNameToValueMap.get(s.toLowerCase());
				} else {
					throw new Exception(String.format("Invalid character set name: '%s', valid values are: %s", s, Util.join(", ", characterSetValueToNameMap.values())));
				}
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_CORRELATION_ID)) {
				msg.correlationId = tuple.getBlobBuffer(MetadataSchemaHelper.FIELD_NAME_CORRELATION_ID).array();
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_ENCODING)) {
				// The helper receives the nested Encoding tuple, not the outer one; the same holds
				// for Feedback, MessageFlags, Persistence and Report below.
				EncodingSchemaHelper.populateMessage(tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_ENCODING), msg);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_EXPIRY)) {
				msg.expiry = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_EXPIRY);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_FEEDBACK)) {
				FeedbackSchemaHelper.populateMessage(tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_FEEDBACK), msg);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_FORMAT)) {
				msg.format = tuple.getString(MetadataSchemaHelper.FIELD_NAME_FORMAT);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_GROUP_ID)) {
				msg.groupId = tuple.getBlobBuffer(MetadataSchemaHelper.FIELD_NAME_GROUP_ID).array();
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_JMS_CORRELATION_ID)) {
				// Written as a message property rather than a header field, matching how
				// populateTuple reads it.
				msg.setStringProperty(MetadataSchemaHelper.FIELD_NAME_JMS_CORRELATION_ID, tuple.getString(MetadataSchemaHelper.FIELD_NAME_JMS_CORRELATION_ID));
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_MESSAGE_FLAGS)) {
				MessageFlagsSchemaHelper.populateMessage(tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_MESSAGE_FLAGS), msg);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_MESSAGE_ID)) {
				msg.messageId = tuple.getBlobBuffer(MetadataSchemaHelper.FIELD_NAME_MESSAGE_ID).array();
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_MESSAGE_SEQUENCE_NUMBER)) {
				msg.messageSequenceNumber = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_MESSAGE_SEQUENCE_NUMBER);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_MESSAGE_TYPE)) {
				String s = tuple.getString(MetadataSchemaHelper.FIELD_NAME_MESSAGE_TYPE);
				// For example, reply becomes 2, and any name other than DATAGRAM, REQUEST, REPLY
				// or REPORT throws.
				if (messageTypeNameToValueMap.containsKey(s.toLowerCase())) {
					msg.messageType = messageTypeNameToValueMap.get(s.toLowerCase());
				} else {
					throw new Exception(String.format("Invalid message type: '%s', valid types are: %s", s, Util.join(", ", messageTypeValueToNameMap.values())));
				}
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_OFFSET)) {
				msg.offset = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_OFFSET);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_ORIGINAL_LENGTH)) {
				msg.originalLength = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_ORIGINAL_LENGTH);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_PERSISTENCE)) {
				PersistenceSchemaHelper.populateMessage(tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_PERSISTENCE), msg);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_PRIORITY)) {
				msg.priority = tuple.getInt(MetadataSchemaHelper.FIELD_NAME_PRIORITY);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_NAME)) {
				msg.putApplicationName = tuple.getString(MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_NAME);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_TYPE)) {
				Tuple putApplicationTypeTuple = tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_TYPE);
				// Only Value is copied back and Name is ignored, so a tuple with Name UNIX and
				// Value 9 sets 9.
				if (hasValue(putApplicationTypeTuple, MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_TYPE_VALUE)) {
					msg.putApplicationType = putApplicationTypeTuple.getInt(MetadataSchemaHelper.FIELD_NAME_PUT_APPLICATION_TYPE_VALUE);
				}
			}

			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_PUT_DATE_TIME)) {
				// The calendar takes the JVM default time zone and locale; only its instant comes
				// from the tuple.
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(tuple.getTimestamp(MetadataSchemaHelper.FIELD_NAME_PUT_DATE_TIME).toDate());
				msg.putDateTime = gc;
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_REPLY_TO_QUEUE_MANAGER_NAME)) {
				msg.replyToQueueManagerName = tuple.getString(MetadataSchemaHelper.FIELD_NAME_REPLY_TO_QUEUE_MANAGER_NAME);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_REPLY_TO_QUEUE_NAME)) {
				msg.replyToQueueName = tuple.getString(MetadataSchemaHelper.FIELD_NAME_REPLY_TO_QUEUE_NAME);
			}
			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_REPORT)) {
				ReportSchemaHelper.populateMessage(tuple.getTuple(MetadataSchemaHelper.FIELD_NAME_REPORT), msg);
			}

			if (hasValue(tuple, MetadataSchemaHelper.FIELD_NAME_USER_ID)) {
				msg.userId = tuple.getString(MetadataSchemaHelper.FIELD_NAME_USER_ID);
			}
		} catch (NullValueException e) {
			e.printStackTrace();
		} catch (TupleException e) {
			e.printStackTrace();
		}
	}

	public static boolean hasIdentityContext(Tuple input) {
		// True if any one of AccountingToken, ApplicationIdData or UserId is present and non-null,
		// so a tuple whose schema lacks all three always gives false.
		return (hasValue(input, MetadataSchemaHelper.FIELD_NAME_ACCOUNTING_TOKEN)
				|| hasValue(input, MetadataSchemaHelper.FIELD_NAME_APPLICATION_ID_DATA)
				|| hasValue(input, MetadataSchemaHelper.FIELD_NAME_USER_ID));		
	}
}
