/*
 * Builds two status output schemas, one for data status and one for control status. Both begin
 * with Status, Message, Time and InstanceId. Both embed the caller's input schema as a nested
 * tuple field named InputTuple, so a status tuple can include a whole input tuple. Because that
 * nested type comes from the argument, each call with a different input schema yields a different
 * output schema.
 */
package com.melnodor.sb.adapter.smpp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class StatusSchema {
	// Status field names
	public static final String STATUS_FIELD_MESSAGE = "Message";
	public static final String STATUS_FIELD_INPUT_TUPLE = "InputTuple";

	public static final String STATUS_FIELD_INSTANCES = "Instances";
	public static final String STATUS_FIELD_INSTANCE_ID = "InstanceId";
	public static final String STATUS_FIELD_ATTEMPT = "Attempt";
	public static final String STATUS_FIELD_MAX_RETRIES = "MaxRetryTimes";
	public static final String STATUS_FIELD_INSTANCE_NUMBER = "InstanceNumber";
	public static final String STATUS_FIELD_HOST = "Host";
	public static final String STATUS_FIELD_PORT = "Port";
	
	public static final String STATUS_FIELD_DELIVERY_STATUS = "DeliveryStatus";
	public static final String STATUS_FIELD_DELIVERY_ERR = "DeliveryErrorCode";
	public static final String STATUS_FIELD_DELIVERY_TXT = "DeliveryText";
	public static final String STATUS_FIELD_STATUS = "Status";
	public static final String STATUS_FIELD_TIME = "Time";
	public static final String STATUS_FIELD_MSG_ID = "MessageId";
	/**
	 * Holds the same string as STATUS_FIELD_INPUT_TUPLE, so both constants name the one
	 * nested-tuple field.
	 */
	public static final String STATUS_FIELD_INPUT = "InputTuple";
	public static final String STATUS_FIELD_DESTINATION_ADD = "DestinationAddress";
	
	/**
	 * Ten fields. Delivery status, error code and text are all strings, so an error code travels
	 * as text. InputTuple uses inSch and is followed by MessageId and DestinationAddress.
	 */
	public final static Schema createDataStatusSchema(Schema inSch) {

		Schema.Field[] fields = {
				new Schema.Field(STATUS_FIELD_STATUS, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_MESSAGE, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_TIME, null,
						CompleteDataType.forTimestamp()),
				new Schema.Field(STATUS_FIELD_INSTANCE_ID, null,
				 CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_DELIVERY_STATUS, null,
				 CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_DELIVERY_ERR, null,
				 CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_DELIVERY_TXT, null,
				 CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_INPUT_TUPLE, null,
				 CompleteDataType.forTuple(inSch)),
				new Schema.Field(STATUS_FIELD_MSG_ID, null,
				 CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_DESTINATION_ADD, null,
				 CompleteDataType.forString())
						


		};

		return new Schema("DataStatusSchema", fields);
	}

	/**
	 * Eleven fields. Attempt, MaxRetryTimes, InstanceNumber and Port are ints, Instances is a
	 * string, and InputTuple comes last using inSch. The schema name matches
	 * SMSCSimulator.createControlStatusSchema, whose schema has only Status and Message.
	 */
	public final static Schema createControlStatusSchema(Schema inSch) {

		Schema.Field[] fields = {
				new Schema.Field(STATUS_FIELD_STATUS, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_MESSAGE, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_TIME, null,
						CompleteDataType.forTimestamp()),
				new Schema.Field(STATUS_FIELD_INSTANCE_ID, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_INSTANCES, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_ATTEMPT, null,
						CompleteDataType.forInt()),
				new Schema.Field(STATUS_FIELD_MAX_RETRIES, null,
						CompleteDataType.forInt()),
				new Schema.Field(STATUS_FIELD_INSTANCE_NUMBER, null,
						CompleteDataType.forInt()),
				new Schema.Field(STATUS_FIELD_HOST, null,
						CompleteDataType.forString()),
				new Schema.Field(STATUS_FIELD_PORT, null,
						CompleteDataType.forInt()),
				new Schema.Field(STATUS_FIELD_INPUT_TUPLE, null,
						CompleteDataType.forTuple(inSch))

		};

		return new Schema("ControlStatusSchema", fields);
	}

}
