/*
 * Builds the tuple for an FXall event from a bean of values. These cover the event type and id,
 * chat text, a completion flag, information-request details, an order, latency data, per-customer
 * latency and arrival time. The caller fills an Args bean; populateTuple copies the scalars
 * directly and passes the order and latency values to their own helpers as sub-tuples or a list of
 * them. A custom order schema given to the constructor replaces the Order field's type and drives
 * the order helper. setSchema can later swap the whole event schema and re-resolve the cached
 * fields.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.ICOrder;
import com.fxall.provider.LatencyData;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helps to populate FXall events
 */
public class FXallEventSchemaHelper extends SchemaHelper
{

	/**
	 * Bean to hold the field values. Populate its public fields.
	 */
	public static class Args
	{
		public String eventType;
		public String fxallId;
		public String chatMessage;
		/**
		 * Primitive fields left unset in Args are written as false and 0, not as null.
		 */
		public boolean completed;
		public String infoRequestType;
		public String infoRequestArgument;
		public ICOrder order;
		public LatencyData latencyData;
		public Map<String, LatencyData> customerLatencyData;
		public long arrivalTime;
	}

	/**
	 * Convenience method to create an empty {@linkplain Args} bean
	 * 
	 * @return a new instance of {@linkplain Args}
	 */
	public static Args createArgs()
	{
		return new Args();
	}

	public static final Schema.Field[] FIELDS = {
		new Schema.Field("EventType", CompleteDataType.forString()),
		new Schema.Field("FXallId", CompleteDataType.forString()),
		new Schema.Field("ChatMessage", CompleteDataType.forString()),
		new Schema.Field("Completed", CompleteDataType.forBool()),
		new Schema.Field("InfoRequestType", CompleteDataType.forString()),
		new Schema.Field("InfoRequestArgument", CompleteDataType.forString()),
		new Schema.Field("Order", CompleteDataType.forTuple(OrderSchemaHelper.DEFAULT_SCHEMA)),
		new Schema.Field("LatencyData", CompleteDataType.forTuple(LatencyDataSchemaHelper.DEFAULT_SCHEMA)),
		new Schema.Field("CustomerLatencyData", CompleteDataType.forList(CompleteDataType.forTuple(CustomerLatencyDataSchemaHelper.DEFAULT_SCHEMA))),
		new Schema.Field("ArrivalTime", CompleteDataType.forLong()),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache fields
	private Schema.Field FIELD_EVENT_TYPE;
	private Schema.Field FIELD_FXALL_ID;
	private Schema.Field FIELD_CHAT_MESSAGE;
	private Schema.Field FIELD_COMPLETED;
	private Schema.Field FIELD_INFO_REQUEST_TYPE;
	private Schema.Field FIELD_INFO_REQUEST_ARGUMENT;
	private Schema.Field FIELD_ORDER;
	private Schema.Field FIELD_LATENCY_DATA;
	private Schema.Field FIELD_CUSTOMER_LATENCY_DATA;
	private Schema.Field FIELD_ARRIVAL_TIME;

	private void initFields()
	{
		FIELD_EVENT_TYPE = getField(schema, "EventType");
		FIELD_FXALL_ID = getField(schema, "FXallId");
		FIELD_CHAT_MESSAGE = getField(schema, "ChatMessage");
		FIELD_COMPLETED = getField(schema, "Completed");
		FIELD_INFO_REQUEST_TYPE = getField(schema, "InfoRequestType");
		FIELD_INFO_REQUEST_ARGUMENT = getField(schema, "InfoRequestArgument");
		FIELD_ORDER = getField(schema, "Order");
		FIELD_LATENCY_DATA = getField(schema, "LatencyData");
		FIELD_CUSTOMER_LATENCY_DATA = getField(schema, "CustomerLatencyData");
		FIELD_ARRIVAL_TIME = getField(schema, "ArrivalTime");
	}

	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema()
	{
		return schema;
	}
	/**
	 * Re-resolves the cached field handles for the new schema; the order helper chosen at
	 * construction is kept.
	 */
	public void setSchema(Schema schema)
	{
		this.schema = schema;
		initFields();
	}

	/**
	 * Replaced in the constructor when a custom order schema is given, so order sub-tuples follow
	 * that schema.
	 */
	private OrderSchemaHelper orderSchemaHelper = new OrderSchemaHelper(null);

	/**
	 * User can send a custom order schema to be merged into the default FXall schema
	 */
	public FXallEventSchemaHelper(Schema customOrderSchema)
	{

		if (customOrderSchema != null)
		{
			// Finds the Order field by name and puts a field of the same name, typed as the custom
			// order tuple, in its slot. The other fields are left as they are, and the loop stops
			// at the first match. A new schema is then built from the resulting array.
			Schema.Field[] fields = DEFAULT_SCHEMA.getFields();
			for(int i=0; i<fields.length; i++)
			{
				if(fields[i].getName().equals("Order"))
				{
					fields[i] = new Schema.Field("Order", CompleteDataType.forTuple(customOrderSchema));
					break;
				}
			}
			schema = new Schema(null, fields);
			orderSchemaHelper = new OrderSchemaHelper(customOrderSchema);
		}

		initFields();
	}

	/**
	 * Populate the tuple from the supplied bean, {@linkplain Args}.
	 */
	public Tuple populateTuple(Args args)
	{
		Tuple tuple = schema.createTuple();

		safeSetString(tuple, FIELD_EVENT_TYPE, args.eventType);
		safeSetString(tuple, FIELD_FXALL_ID, args.fxallId);
		safeSetString(tuple, FIELD_CHAT_MESSAGE, args.chatMessage);
		safeSetBoolean(tuple, FIELD_COMPLETED, args.completed);
		safeSetString(tuple, FIELD_INFO_REQUEST_TYPE, args.infoRequestType);
		safeSetString(tuple, FIELD_INFO_REQUEST_ARGUMENT, args.infoRequestArgument);
		// The order and latency sub-tuples are set only when their source value is present.
		if (args.order != null)
		{
			safeSetTuple(tuple, FIELD_ORDER, orderSchemaHelper.populateTuple(args.order));
		}
		if(args.latencyData != null) {
			safeSetTuple(tuple, FIELD_LATENCY_DATA, LatencyDataSchemaHelper.populateTuple(args.latencyData));
		}
		if(args.customerLatencyData != null)
		{
			List<Tuple> customerLatencyDataList = new LinkedList<Tuple>();
			// Adds one tuple per map entry, in the map's key iteration order; two customers give a
			// two-element list. A customer whose latency value is null adds a null element,
			// because the per-customer helper returns null for it.
			for(String customerName : args.customerLatencyData.keySet())
			{
				customerLatencyDataList.add(CustomerLatencyDataSchemaHelper.populateTuple(customerName, args.customerLatencyData.get(customerName)));
			}
			safeSetList(tuple, FIELD_CUSTOMER_LATENCY_DATA, customerLatencyDataList);
		}
		safeSetLong(tuple, FIELD_ARRIVAL_TIME, args.arrivalTime);

		return tuple;
	}
}
