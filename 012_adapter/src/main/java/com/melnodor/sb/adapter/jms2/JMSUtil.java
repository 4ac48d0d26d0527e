/*
 * Collects the shared vocabulary and helpers of a JMS adapter: string constants naming command,
 * status, header and extra-info fields and their values, builders for the header, extra-info and
 * status schemas, a helper that fills a status tuple by field position, and a per-type registry of
 * converters that move tuple field values into and out of JMS values. getStatusSchema lays out its
 * first seven fields in the exact order that makeStatusTuple writes by index, so status tuples
 * must come from a schema built by getStatusSchema. The converter registry is filled in the static
 * initializer and closed with finishedRegistering before the class is usable. The destination and
 * ack-mode helpers depend only on their arguments.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public class JMSUtil {
    /**
     * Built lazily by getHeaderSchema on its first call and returned from then on, so every caller
     * shares one header schema instance.
     */
    private static Schema headerSchema = null;
    /**
     * Overwritten by every getStatusSchema call, so it holds whichever status schema was built
     * last.
     */
    private static Schema statusSchema = null;
    /**
     * getExtraInfoSchema returns this when it is non-null and otherwise builds a new schema on
     * each call.
     */
    private static Schema extraInfoSchema = null;

    // jms output adapter parameters
    public static final String CMD_COMMAND = "command";
    /**
     * Same text as STAT_DESTINATION, so a command field and a status field can carry the
     * destination name under one name.
     */
    public static final String CMD_DESTINATION_NAME = "destinationName";
    public static final String CMD_IS_TOPIC = "isTopic";
    public static final String CMD_IS_XACTED = "isTransacted";
    public static final String CMD_SELECTOR = "selector";
    /**
     * Also returned by ReservedFields.BODY_MSGID, which makes this name reserved in message
     * bodies.
     */
    public static final String CMD_ACK_ID = "messageAckID"; //used in command schema
    public static final String CMD_SESSION_ID = "sessionID"; //used in command schema
    public static final String CMD_DEST_ID = "destinationID";
    public static final String CMD_TEMP_DESTINATION = "isTempDestination";
    public static final String CMD_SUB_NAME ="subscriberName";
    public static final String CMD_TS_FORMAT = "timestampFormat";
    public static final String CMD_ACKMODE = "ackMode";
    public static final String CMD_TTL = "timeToLive";
    public static final String CMD_DELIVERY_MODE = "deliveryMode";
    public static final String CMD_PRIORITY = "priority";
    public static final String CMD_DISABLE_ID = "disableMsgID";
    public static final String CMD_DISABLE_TS = "disableMsgTimestamp";
    public static final String CMD_MSG_CONVERTER = "messageConverter";
    public static final String CMD_MSG_CONVERTER_CUSTOM_SETTINGS = "messageConverterCustomSettings";

    // this is an extra info field (adapter exception info)
    public static final String CMD_EXTRA_INFO = "extraInfo";
    
    // status output fields
    public static final String STAT_SERVER = "serverName";
    /**
     * The STAT_ names are the field names that getStatusSchema adds, and makeStatusTuple fills the
     * first six by position, not by these names.
     */
    public static final String STAT_DESTINATION = "destinationName";
    public static final String STAT_SESSION_ID = "sessionID";
    public static final String STAT_DESTINATION_ID = "destinationID";
    public static final String STAT_MSG_ID = "messageID";
    public static final String STAT_STATUS = "status";
    public static final String STAT_ORIG_CMD = "originalCommand";
    public static final String STAT_ORIG_MSG = "originalMessage";
    
    // this is an extra info field (adapter exception info)
    public static final String STAT_EXTRA_INFO = "extraInfo";

    // extra info child field names (adapter exception info)
    public static final String EXTRA_INFO_NAME = "name";
    /**
     * Each extra-info entry is a tuple of these two string fields, filled by makeStatusTuple from
     * consecutive name and value arguments.
     */
    public static final String EXTRA_INFO_VALUE = "value";

    // extra info reserved names (adapter exception info)
    public static final String EI_NAME_REASON = "Reason";
    /**
     * Sample pair for makeStatusTuple: passing EI_NAME_REASON then EI_VAL_NOT_CONNECTED as
     * extraInfo yields one entry with name Reason.
     */
    public static final String EI_VAL_NOT_CONNECTED = "Server not connected";

    // reserved body fields
    public static enum ReservedFields {
    	/**
    	 * Each constant overrides toString to give the field name it reserves, and isReservedField
    	 * compares against those strings, not the enum constant names.
    	 */
    	BODY_JMSHEADER {
            public String toString() { return "jmsHeader"; }
    	},
    	BODY_JMSPROPS {
    	   public String toString() { return "jmsProperties"; }
    	},
    	/**
    	 * The last three reserved names reuse the command-schema constants, so renaming
    	 * CMD_ACK_ID, CMD_DEST_ID or CMD_SESSION_ID also changes which body fields are reserved.
    	 */
    	BODY_MSGID {
            public String toString() { return JMSUtil.CMD_ACK_ID; }
    	},
    	BODY_DESTID {
    	   public String toString() { return JMSUtil.CMD_DEST_ID; }
    	},
    	BODY_SESSIONID {
    	   public String toString() { return JMSUtil.CMD_SESSION_ID; }
    	};
    };

	/**
	 * True when the name matches any reserved field name regardless of case; for example
	 * "JMSHEADER" matches jmsHeader, while a null or empty name gives false.
	 */
	public static boolean isReservedField(String name){
		if (Util.isEmpty(name)) return false;
		Stream<ReservedFields> reserved = Stream.of(ReservedFields.values());
		// A new stream is built on every call because a stream can be consumed only once.
		return reserved.anyMatch(x -> x.toString().equalsIgnoreCase(name));
	}
    
    // command schema values
    public static final String CMD_COMMANDVAL_ACK_MSG = "ACK";
    /**
     * Command values and status values are plain display strings, so code that compares them must
     * use the same spelling and case.
     */
    public static final String CMD_COMMANDVAL_XACT_COMMIT = "Commit";
    public static final String CMD_COMMANDVAL_XACT_ROLLBACK = "Rollback";
    public static final String CMD_COMMANDVAL_CONNECT = "Connect";
    public static final String CMD_COMMANDVAL_DISCONNECT= "Disconnect";
    public static final String CMD_COMMANDVAL_SUBSCRIBE= "Subscribe";
    public static final String CMD_COMMANDVAL_UNSUBSCRIBE= "Unsubscribe";
    
    // status schema message/status values
    public static final String STAT_STATUSVAL_CONNECTED = "Connected";
    public static final String STAT_STATUSVAL_DISCONNECTED = "Disconnected";
    public static final String STAT_STATUSVAL_CONNECTION_LOST = "Connection lost";
    public static final String STAT_STATUSVAL_AVAILABLE = "Available";
    public static final String STAT_STATUSVAL_UNAVAILABLE = "Unavailable";
    public static final String STAT_STATUSVAL_CONNECTING = "Connecting"; //used to signal server is connecting
    public static final String STAT_STATUSVAL_CONNECTION_FAILED = "Connection Failed"; 
    public static final String STAT_STATUSVAL_NUMTRIESEXCEEDED = "Connection Retries Exceeded";
    public static final String STAT_STATUSVAL_DESTINATION_SUB = "Destination Subscription Successful";
    public static final String STAT_STATUSVAL_DESTINATION_UNSUB = "Destination Unsubscription Successful";
    public static final String STAT_STATUSVAL_DESTINATION_SUB_FAILED = "Destination Subscription Failed";
    public static final String STAT_STATUSVAL_MSG_SENT = "Message sent";
    public static final String STAT_STATUSVAL_MSG_SEND_FAILED = "Message NOT Sent";
    public static final String STAT_STATUSVAL_MSG_CONVERSION_FAILED = "Message Conversion Failed";
    public static final String STAT_STATUSVAL_MSG_RCV_FAILED = "Error Consuming Message";
    public static final String STAT_STATUSVAL_MSG_ACKED = "Message Acknowledged";
    public static final String STAT_STATUSVAL_MSG_ACKED_FAILED = "Message NOT Acknowledged";
    public static final String STAT_STATUSVAL_XACTION_COMMIT = "Transaction Commit Successful";
    public static final String STAT_STATUSVAL_XACTION_COMMIT_FAILED = "Transaction Commit Failed";
    public static final String STAT_STATUSVAL_XACTION_ROLLBACK = "Transaction Rollback Successful";
    public static final String STAT_STATUSVAL_XACTION_ROLLBACK_FAILED = "Transaction Rollback Failed";
    public static final String STAT_STATUSVAL_JMSSERVER_EXCEPTION = "JMS Server Exception";
    public static final String STAT_STATUSVAL_JMSSERVER_ERROR = "JMS Server Error Message";
    public static final String STAT_STATUSVAL_JMSSERVER_STATUS = "JMS Server Status Message";
	public static final String STAT_STATUSVAL_MSGPROD_CREATION_FAILED = "Message Producer Creation Failed"; 
	public static final String STAT_STATUSVAL_MSGCONS_CREATION_FAILED = "Message Consumer Creation Failed";
	public static final String STAT_STATUSVAL_SESSION_CREATION_FAILED = "JMS Session Creation Failed";

    // header schema fields
    public static final String HDR_DESTINATION = "jmsDestination";
    /**
     * Header field names; getHeaderSchema gives each one a type, such as int for delivery mode and
     * priority, long for expiration and timestamp for jmsTimestamp.
     */
    public static final String HDR_DELIVERYMODE = "jmsDeliveryMode";
    public static final String HDR_EXPIRATION = "jmsExpiration";
    public static final String HDR_PRIORITY = "jmsPriority";
    public static final String HDR_MESSAGEID = "jmsMessageID";
    public static final String HDR_TIMESTAMP = "jmsTimestamp";
    public static final String HDR_CORRELATIONID = "jmsCorrelationID";
    public static final String HDR_CORRELATIONIDASBYTES = "jmsCorrelationIDAsBytes";
    public static final String HDR_REPLYTO = "jmsReplyTo";
    public static final String HDR_TYPE = "jmsType";
    public static final String HDR_REDELIVERED = "jmsRedelivered";

    /**
     * Return a static schema object for the headers
     * This ensures that we create the schema once and only once.
     * @return
     */
    public static Schema getHeaderSchema() {
        // Builds the schema only on the first call; later calls return the same instance.
        if (headerSchema == null) {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            // Field order here sets each header field's index; jmsCorrelationIDAsBytes has a name
            // constant but is not one of these ten fields.
            fields.add(new Schema.Field(HDR_CORRELATIONID, CompleteDataType.forString()));
            fields.add(new Schema.Field(HDR_DESTINATION, CompleteDataType.forString()));
            fields.add(new Schema.Field(HDR_DELIVERYMODE, CompleteDataType.forInt()));
            fields.add(new Schema.Field(HDR_EXPIRATION, CompleteDataType.forLong()));
            fields.add(new Schema.Field(HDR_MESSAGEID, CompleteDataType.forString()));
            fields.add(new Schema.Field(HDR_PRIORITY, CompleteDataType.forInt()));
            fields.add(new Schema.Field(HDR_REDELIVERED, CompleteDataType.forBoolean()));
            fields.add(new Schema.Field(HDR_REPLYTO, CompleteDataType.forString()));
            fields.add(new Schema.Field(HDR_TIMESTAMP, CompleteDataType.forTimestamp()));
            fields.add(new Schema.Field(HDR_TYPE, CompleteDataType.forString()));
            headerSchema = new Schema("JMSHeaderSchema", fields);
        }
        return headerSchema;
    }

    /**
     * Return a schema object for the extra info field
     * @return
     */
    public static Schema getExtraInfoSchema(){
    	// A non-null shared field short-circuits; otherwise a fresh name/value string schema is
    	// returned.
    	if(extraInfoSchema != null ) return extraInfoSchema;
        List<Schema.Field> extraInfoFields = new ArrayList<Schema.Field>();
        extraInfoFields.add(new Schema.Field(EXTRA_INFO_NAME, CompleteDataType.forString()));
        extraInfoFields.add(new Schema.Field(EXTRA_INFO_VALUE, CompleteDataType.forString()));
        return new Schema("ExtraInfoSchema", extraInfoFields);
    }
    
    /**
     * Return a schema object for the status fields, including the original command and message when given
     * @return
     */
    public static Schema getStatusSchema(Schema cmdSchema, Schema msgSchema) {
        // Order matters: status, server, destination, destinationID, sessionID and messageID sit
        // at indices 0 to 5 and extraInfo at 6, the positions makeStatusTuple writes.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(STAT_STATUS, CompleteDataType.forString()));
        fields.add(new Schema.Field(STAT_SERVER, CompleteDataType.forString()));
        fields.add(new Schema.Field(STAT_DESTINATION, CompleteDataType.forString()));
        fields.add(new Schema.Field(STAT_DESTINATION_ID, CompleteDataType.forString()));
        fields.add(new Schema.Field(STAT_SESSION_ID, CompleteDataType.forString()));
        fields.add(new Schema.Field(STAT_MSG_ID, CompleteDataType.forString()));
        
        // Extra info is a list of name/value tuples, so any number of name/value pairs can be
        // attached to one status.
        fields.add(new Schema.Field(STAT_EXTRA_INFO, CompleteDataType.forList(CompleteDataType.forTuple(getExtraInfoSchema()))));
        // The originalCommand and originalMessage fields come after index 6 and appear only when
        // their schema is given, so their positions vary between status schemas.
        if(cmdSchema != null){
        	fields.add(new Schema.Field(STAT_ORIG_CMD, CompleteDataType.forTuple(cmdSchema)));
        }
        if(msgSchema != null){
        	fields.add(new Schema.Field(STAT_ORIG_MSG, CompleteDataType.forTuple(msgSchema)));
        }
        
        // Also stored in the shared static field, replacing any status schema built earlier.
        statusSchema = new Schema("StatusSchema", fields);
        return statusSchema;
    }
 
    /**
     * utility method to create a Tuple using the supplied status schema
     * all parameters are used to populate the new tuple
     * the extra info parameters are passed as name, value pairs
     * @param statusOutputSchema
     * @param msgID
     * @param server
     * @param origCmd
     * @param origMsg
     * @param dest
     * @param destID
     * @param sessID
     * @param statString
     * @param extraInfo
     * @return a tuple corresponding to the statusoutputschema with the values set.
     */
    public static Tuple makeStatusTuple(Schema statusOutputSchema, String msgID, String server, Tuple origCmd, Tuple origMsg, String dest, String destID, String sessID, String statString, String... extraInfo) throws StreamBaseException{

        // With no status schema there is nothing to build, so callers get null instead of a tuple.
        if (statusOutputSchema == null) {
            return null;
        }
        // The string fields are addressed by index 0 to 5, so the schema must have the layout
        // getStatusSchema produces.
        Tuple statusTuple = statusOutputSchema.createTuple();
        // A value that Util.isEmpty reports as empty leaves its field unset rather than writing
        // it.
        if(!Util.isEmpty(statString)) statusTuple.setString(0, statString);
        if(!Util.isEmpty(server)) statusTuple.setString(1, server);
        if(!Util.isEmpty(dest)) statusTuple.setString(2, dest);
        if(!Util.isEmpty(destID)) statusTuple.setString(3, destID);
        if(!Util.isEmpty(sessID)) statusTuple.setString(4, sessID);
        if(!Util.isEmpty(msgID)) statusTuple.setString(5, msgID);
        // extraInfo is read as name, value pairs; for ("Reason", "Server not connected") one entry
        // is made, and for ("a", "b", "c") the trailing "c" has no value and is dropped.
        if(extraInfo.length>0){
        	List<Tuple> infos = new ArrayList<>();
        	for(int i=0; i < extraInfo.length; i++){
        		// The entry schema is taken from the element type of the list at index 6, so it
        		// matches whatever tuple schema that field declares.
        		Tuple extraInfoTuple = statusOutputSchema.getField(6).getElementType().getSchema().createTuple();
        		extraInfoTuple.setString(EXTRA_INFO_NAME, extraInfo[i]);
        		// Moves to the value that belongs to the name just set; together with the loop's
        		// own increment, each pass consumes two arguments.
        		i=i+1;
        		// An entry is added only when its value exists, so an unpaired trailing name never
        		// reaches the list.
        		if(i<extraInfo.length){
        			extraInfoTuple.setString(EXTRA_INFO_VALUE, extraInfo[i]);
        			infos.add(extraInfoTuple);
        		}
        	}
        	// The list is written only when extraInfo was passed; with no extra arguments the
        	// field keeps its unset state.
        	statusTuple.setList(statusOutputSchema.getField(6), infos);
        }
        
        // Set by field name, because originalMessage and originalCommand have no fixed position in
        // the status schema.
        if(origMsg != null){
        	 statusTuple.setTuple(STAT_ORIG_MSG, origMsg);
        }
        if(origCmd != null){
        	statusTuple.setTuple(STAT_ORIG_CMD, origCmd);
       }
        return statusTuple;
    }

    /**
     * returns the value of a field, this returns null if the field does not exist/or is null
     * @param t
     * @param fld
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValueOrNull (Tuple t, Schema.Field fld) {
        // Returns null both when the field is missing (fld is null) and when its value is null; t
        // itself must not be null. The cast is unchecked, so a wrong T fails only where the caller
        // uses the result.
        if (fld == null || t.isNull(fld))
            return null;
        else
            return (T) t.getField(fld);
    }
    
    /**
     * if a field named (fldname) exists, does the type of that field match the type passed in
     * if not throw typecheckexception
     * @param sch
     * @param fldName
     * @param dt
     * @return
     * @throws TypecheckException
     */
    public static boolean isFieldPresent(Schema sch, String fldName, DataType dt) throws TypecheckException {
        // True when AdapterUtil.ensureFieldExists finds a field of this name; any
        // TypecheckException it throws passes straight to the caller.
        return AdapterUtil.ensureFieldExists(sch, dt, fldName, false) != null;
    }
    
    /**
     * returns a Map object for the supplied Strings. The Strings are passed in pairs (key1, value1,key2,value2, etc)
     * with the keys being the keys of the returned map.
     */
	public static Map<String,String> buildMap(String ... data) {
        // Capacity is half the argument count, one slot per key and value pair.
        HashMap<String,String> map = new HashMap<String, String>(data.length/2);
        // Stops once no full pair is left, so ("a", "1", "b") gives {a=1}; a repeated key keeps
        // the value from its last pair.
        for (int x = 0; x + 1 < data.length; x+=2) map.put(data[x],data[x+1]);
        return map;
    }
    /**
     * returns a Set object for the supplied Strings.
     */
    public static Set<String> buildSet(String ... data) {
        // Duplicate strings collapse, so ("x", "x", "y") gives a set of two.
        HashSet<String> set = new HashSet<String>(data.length);
        for (String s : data) set.add(s);
        return set;
    }
    
    // Converts tuple field values to and from JMS field values; converters are registered per data type.
    public static abstract class FieldConverter implements DataType.Registry.Functor {
        /**
         * Given a Tuple with a field, get the field into a suitable object to hand to JMS
         */
        public abstract Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException;

        /**
         * given a value taken from a JMS message, get it into the output Tuple.
         * @param in value extracted from the JMS message
         * @param field field of the destination Tuple into which to place the converted field
         * @param out destination Tuple
         * @param dateFormat format needed to convert a String from JMS into a StreamBase timestamp.
         * @throws StreamBaseException
         */
        public abstract void fromJMSField(Object in, Schema.Field field, Tuple out, DateFormat dateFormat) throws StreamBaseException;
    }
    /**
     * Maps each DataType to the FieldConverter that turns a tuple field into a value for JMS and a
     * JMS value back into a tuple field.
     */
    public static final DataType.Registry<FieldConverter> converters;
    static {
        // This first converter is passed in with BOOL, INT, LONG, DOUBLE and STRING, and moves
        // their values both ways unchanged, since JMS carries these types natively.
        converters = new DataType.Registry<FieldConverter>(new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                return in.getField(field);
            }

            public void fromJMSField(Object in, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                out.setField(field, in);
            }
        }, new DataType[] { DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.STRING });

        // Timestamps go out to JMS as a Long count of milliseconds and may come back as a String,
        // Long or Double.
        converters.register( DataType.TIMESTAMP, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                if (in.isNull(field)) {
                    return null;
                }
                // A null timestamp field becomes a null JMS value instead of failing on toMsecs.
                return new Long(in.getTimestamp(field).toMsecs());
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                if (value == null) {
                    out.setNull(field);
                    return;
                }
                Timestamp timestamp = null;
                // A String needs the caller's DateFormat; without one, or when parsing fails, a
                // StreamBaseException is thrown and the field is not set.
                if (value instanceof String){
                    if(dateFormat == null){
                        throw new StreamBaseException("Don't have string format needed to convert a String timestamp");
                    }
                    String stringValue = (String)value;
                    Date dateValue = null;
                    try {
                        dateValue = dateFormat.parse(stringValue);
                    } catch (ParseException parseException) {
                        throw new StreamBaseException("Failed to parse timestamp value  " + value + "; setting to null in JMSMessage.");
                    }
                    timestamp = new Timestamp(dateValue);
                } else if (value instanceof Long ){
                    Long longValue = (Long)value;
                    timestamp = Timestamp.msecs(0L, longValue);
                } else if (value instanceof Double) {
                    Double doubleValue = (Double)value;
                    // longValue drops the fractional part, so 1500.9 becomes 1500 milliseconds.
                    Long longValue = new Long(doubleValue.longValue());
                    timestamp = Timestamp.msecs(0L, longValue);
                } else {
                    // Any other value type, for example an Integer, is rejected instead of guessed
                    // at.
                    throw new StreamBaseException("Don't know how to convert a JMS field of type " + value.getClass().getName() + " to a StreamBase Timestamp.");
                }
                out.setTimestamp(field, timestamp);
            }
        });
        // Blobs go out as a byte array and come back from either a byte array or a String.
        converters.register( DataType.BLOB, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                if (in.isNull(field)) {
                    return null;
                }
                ByteArrayView bav = in.getBlobBuffer(field);
                // Sends the array that backs the blob view.
                return bav.array();
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                if (value == null) {
                    out.setNull(field);
                    return;
                }
                byte[] bytes = null;
                ByteArrayView bav = null;
                if (value instanceof byte[]){
                    bytes = (byte[]) value;
                    bav = ByteArrayView.makeView(bytes);
                } else if (value instanceof String ){
                    // String.getBytes uses the platform default charset, so the resulting bytes
                    // depend on the JVM's settings.
                    bytes = ((String) value).getBytes();
                    bav = ByteArrayView.makeView(bytes);
                } else {
                    throw new StreamBaseException("Don't know how to convert a JMS field of type " + value.getClass().getName() + " to a StreamBase Blob.");
                }
                out.setBlobBuffer(field, bav);
            }
        });
        // Lists have no native JMS form, so they travel as JSON text, written with the PREFER_MAP
        // option.
        converters.register(DataType.LIST, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                if (in.isNull(field)) {
                    return null;
                }
                List<?> list = in.getList(field);
                return TupleJSONUtil.fieldObjectToJsonString(field, list, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                if (value == null) {
                    out.setNull(field);
                    return;
                }

                // Only JSON text is accepted on the way in; any non-String value throws.
                if (! (value instanceof String)) {
                    throw new StreamBaseException("Don't know how to convert a JMS field of type " + value.getClass().getName() + " to a StreamBase List.");
                }
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)TupleJSONUtil.jsonToFieldObject(field, (String)value);
                out.setList(field, list);
            }
        });
        // Tuples travel as JSON text in the same way as lists; a decode error is rethrown as a
        // StreamBaseException that carries its message.
        converters.register( DataType.TUPLE, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                if (in.isNull(field)) {
                    return null;
                }
                Tuple t = in.getTuple(field);
                return TupleJSONUtil.fieldObjectToJsonString(field, t, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                if (value == null) {
                    out.setNull(field);
                    return;
                }

                if (! (value instanceof String)) {
                    throw new StreamBaseException("Don't know how to convert a JMS field of type " + value.getClass().getName() + " to a StreamBase Tuple.");
                }
                Tuple t = null;
                try {
                    // Any exception from decoding is caught here so callers only ever see
                    // StreamBaseException.
                    t = (Tuple)TupleJSONUtil.jsonToFieldObject(field, (String)value);
                } catch (Exception e) {
                    throw new StreamBaseException("Failed to convert JMS field to a StreamBase Tuple: " + e.getMessage());
                }
                out.setTuple(field, t);
            }
        });
        // Function values are also turned into JSON text and decoded back from a String in the
        // same way as tuples.
        converters.register(DataType.FUNCTION, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                if (in.isNull(field)) {
                    return null;
                }
                Function f = in.getFunction(field);
                return TupleJSONUtil.fieldObjectToJsonString(field, f, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                if (value == null) {
                    out.setNull(field);
                    return;
                }

                if (! (value instanceof String)) {
                    throw new StreamBaseException("Don't know how to convert a JMS field of type " + value.getClass().getName() + " to a StreamBase Function.");
                }
                Function f = null;
                try {
                    f = (Function)TupleJSONUtil.jsonToFieldObject(field, (String)value);
                } catch (Exception e) {
                    throw new StreamBaseException("Failed to convert JMS field to a StreamBase Function: " + e.getMessage());
                }
                out.setFunction(field, f);
            }
        });

        // Capture fields throw in both directions, so a schema with one fails as soon as one of
        // its fields is converted.
        converters.register(DataType.CAPTURE, new FieldConverter() {
            public Object toJMSField(Tuple in, Schema.Field field) throws StreamBaseException {
                throw new StreamBaseException("Fields of type Capture are not supported");
            }

            public void fromJMSField(Object value, Schema.Field field, Tuple out, DateFormat dateFormat)
                    throws StreamBaseException {
                throw new StreamBaseException("Fields of type Capture are not supported");
            }
        });
        // Called after the last register, closing the registry so lookups can use the converters.
        converters.finishedRegistering();
    }
    
    /**
     * Acquire the name of the queue or topic
     * @param destination
     * @return
     */
    public static String getDestinationName(Destination destination){

		// With no destination there is no name, so null is returned.
		if(destination ==null) return null;

		String name = null;
		try{
			// Anything that is not a Topic is treated as a Queue.
			if (isDestinationTopic(destination)) {
				name = ((Topic)destination).getTopicName();
			} else {
				// If the provider throws JMSException while reading the name, the result stays
				// null instead of failing the caller.
				name = ((javax.jms.Queue) destination).getQueueName();
			}
		}catch(JMSException e){
			// name stays null
		}

		return name;
    }
    /**
     * Verify if the destination is a topic
     * @param destination
     * @return
     */
    public static boolean isDestinationTopic(Destination destination){
    	// A plain instanceof test, so it is false for null and for queues.
    	if(destination instanceof Topic) return true;
    	return false;
    }

    /**
     * verify if the ack mode requires an ack call
     * @param mode
     * @return
     */
    public static boolean isManualAckMode(int mode) {
		// True only for modes 2, 4, 23 and 24; mode 2 is JMS CLIENT_ACKNOWLEDGE, while
		// AUTO_ACKNOWLEDGE (1) or DUPS_OK_ACKNOWLEDGE (3) give false.
		boolean ack = false;			
    	switch(mode){
    	// client acknowledge and provider-specific explicit acknowledge modes
    	case 2:
    	// Cases fall through, so all four modes reach the same assignment.
    	case 4:
    	case 23:
    	case 24:
		ack = true;
		break;
    	// Every other mode, including an unknown one, needs no explicit acknowledge call.
    	default: ack = false;
    	}
    	return ack;
    }
    
    
}
