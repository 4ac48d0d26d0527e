package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMDateTime;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMEnum;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.rdm.RDMInstrument;
import com.reuters.rfa.session.omm.OMMItemIntSpec;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Base class for Reuters RMDS data model clients (e.g. Market Price, Market By Price, Market By Order, 
 * Market Maker, Symbol List, Special Purpose Service).  This class tracks subscriptions on an ItemIdentifier-specific basis
 * as well as doing general event processing for types of data models.
 */
public abstract class ItemManagerClient implements Client {
	private static String	FIELDMAP_AS_STRING_EXTENSION = "_as_string";
	
	protected RFA6Client rfa6Client = null;	// populated by factory from adapter
	
	private Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();	// thread-safe
	protected ReutersRMDSSubscribe adapter;	// populated by factory

	abstract public String getClassName();	// implemented in subclasses

	abstract protected void setRefreshInProgress(ItemIdentifier itemIdentifier, boolean b);	// implemented in subclasses


	/**
	 * Used by populateStateFields()
	 */
	private final Map<String, OMMState> cachedItemState = new HashMap<String, OMMState>();

	/**
	 * Returns a snapshot array, so later map changes are not reflected in it.
	 */
	public Subscription[] getSubscriptions() {
		ArrayList<Subscription> subs = new ArrayList<Subscription>();
		for (Subscription sub : subscriptions.values()) {
			subs.add(sub);
		}
		return subs.toArray(new Subscription[] {});
	}

	Handle getSubscriptionHandle(ItemIdentifier itemIdentifier) {
		Subscription sub = getSubscription(itemIdentifier);
		return (sub == null) ? null : sub.getHandle();
	}

	Subscription getSubscription(ItemIdentifier itemIdentifier) {
		if (subscriptions.containsKey(itemIdentifier.getKey())) {
			return subscriptions.get(itemIdentifier.getKey());
		}
		return null;
	}

	/**
	 * Checks whether a subscription can be considered a duplicate, i.e. a subscription
	 * for data which we already have an outstanding subscription for
	 */
	boolean isDuplicateSubscription(Subscription sub) {
		// Only a streaming request whose key already has a handle counts as a duplicate.
		return sub.isSubscribe() && (getSubscriptionHandle(sub) != null); // here the key is the ItemIdentifier
	}
	
	/**
	 * If non-null, then subscription requests will treat fields as dictated by
	 * the subSchema, rather than the markDataOutputSchema
	 */
	protected Schema subSchema = null;

	protected Logger logger;
	protected int marketDataOutputPortNumber;


	/**
	 * Used by getSBFields()
	 */
	private final Map<Schema, Map<Short, Set<Schema.Field>>> cachedSBFields = new HashMap<Schema, Map<Short, Set<Schema.Field>>>();
	private final Map<Schema, Set<Short>> missingSBFields = new HashMap<Schema, Set<Short>>();

	public Set<Field> getSBFields(FidDef fiddef) {
		Set<Schema.Field> fields = getSBFields(fiddef, adapter.getMarketDataOutputSchema());
		// The output schema wins. The list element schema is consulted only when the output schema
		// has no match for this fid.
		if ((fields == null) && (subSchema != null)) return getSBFields(fiddef, subSchema);
		return fields;
	}

	public Set<Field> getSBFields(FidDef fiddef, Schema schema) {
		if (fiddef == null) return null;
		short fid = fiddef.getFieldId();

		Map<Short, Set<Field>> cache = cachedSBFields.get(schema);
		if (cache == null) {
			cache = new HashMap<Short, Set<Field>>();
			cachedSBFields.put(schema, cache);
		}
		Set<Field> sbFields = cache.get(fid);
		// The cached set itself is returned, so callers must not modify it.
		if (sbFields != null) return sbFields;

		// check to see if we already know this fid has no matching StreamBase fields
		Set<Short> missingCache = missingSBFields.get(schema);
		if (missingCache == null) {
			missingCache = new HashSet<Short>();
			missingSBFields.put(schema, missingCache);
		}
		// A negative result is remembered per schema, and both caches last for the life of this
		// client.
		if (missingCache.contains(fid)) return null; // we already know we won't find anything
		// Insertion order is kept, so callers see the direct-name field first, then the
		// "_as_string" field, then mapped fields. For example, "TRDPRC_1" may resolve to
		// "TRDPRC_1", "TRDPRC_1_as_string" and a mapped "trade_price".
		sbFields = new LinkedHashSet<Field>();
		// Check to see if we can map reuters fid -> SB field.  There are potentially three steps here:
		// (1) Is the Reuters field name a direct name/name match
		// (2) Is the Reuters field name (+"_as_string") a direct name/name match, if so
		//     then we assume the value needs to be serialized into a String field
		// (3) Is there a mapping from the Reuters field name (e.g. "TRDPRC_1") into a StreamBase
		//     field (e.g. "trade_price"?
		String reutersFieldName = fiddef.getName();
		Field sbField = null;
		try {
			sbField = schema.getField(reutersFieldName);
			sbFields.add(sbField);
		} catch (TupleException te) {
			// NA
		}
		try {
			sbField = schema.getField(reutersFieldName + FIELDMAP_AS_STRING_EXTENSION);
			sbFields.add(sbField);
		} catch (TupleException te) {
			// NA
		}

		Set<String> sbFieldNames = adapter.getReutersToSBFieldMap().get(reutersFieldName);
		if (sbFieldNames != null) {
			for (String sbFieldName : sbFieldNames) {
				try {
					// A mapped name equal to the name plus "_as_string" is skipped because the
					// step above has already tried it.
					if (! sbFieldName.equals(reutersFieldName + FIELDMAP_AS_STRING_EXTENSION)) {
						sbFields.add(schema.getField(sbFieldName));
					}
				} catch (TupleException te) {
					// NA
				}
			}
		}

		// An empty result is recorded as missing and returned as null, never as an empty set.
		if (sbFields.size() == 0) {
			missingCache.add(fid);
			return null;
		}
		cache.put(fid, sbFields);
		return sbFields;
	}


	/**
	 * @param dataModel Type of Reuters market data model
	 * @param adapter Reference to main adapter class
	 * @return an appropriate subclass of ItemManagerClient
	 * @throws TupleException if problems
	 */
	public static ItemManagerClient create(short dataModel, ReutersRMDSSubscribe adapter, Logger logger) throws TupleException {
		ItemManagerClient client = null;
		switch (dataModel) {
		case 6:		// market price
			client = new MarketPriceClient(adapter);
			break;
		case 7:		// market by order
			client = new MarketByOrderClient();
			break;
		case 8:		// market by price
			client = new MarketByPriceClient();
			break;
		case 9:		// market maker
			client = new MarketMakerClient();
			break;
		case 10:	// symbol list
			client = new SymbolListClient();
			break;
		case 11:	// special purpose service
			client = new SPSClient(adapter, logger);
			break;
		}
		client.adapter = adapter;
		// When market data is output as a list, fields are matched against the element schema of
		// the "MarketData" list field.
		client.subSchema = (adapter.isOutputMarketDataAsList() ? adapter.getMarketDataOutputSchema().getField("MarketData").getElementType().getSchema() : null);
		client.logger = logger;
		client.rfa6Client = (RFA6Client)adapter.getRFAClient();
		client.marketDataOutputPortNumber = adapter.getMarketDataOutputPort();
		return client;
	}

	/**
	 * Subscribe to (or get a snapshot of) the data specified in Subscription object
	 * @param sub subscription object
	 */
	public void subscribe(Subscription sub) {
		String service = sub.getService();
		String item = sub.getItem();
		boolean subscribe = sub.isSubscribe();		// if false then it's just a snapshot request
		boolean snapshot = sub.isSnapshot();
		
		// The duplicate check runs before any message is built. Snapshot requests never count as
		// duplicates.
		if (isDuplicateSubscription(sub)) {
			if (adapter.isSendImageOnDuplicateSubscribe()) {
				logger.info(String.format("Treating duplicate subscription as snapshot request for %s", sub.toString()));
				// The duplicate becomes a one-off snapshot, so it is not stored below and leaves
				// the existing subscription and its handle untouched.
				subscribe = false;
				snapshot = true;
			} else {
				String alreadySubscribedMessage = String.format("Already subscribed to item '%s', ignoring", sub.getKey());	// just ignore and return
				if (adapter.isDisplayAlreadySubscribedMesagesAtDebugLevel()) {
					logger.debug(alreadySubscribedMessage);
				} else {
					logger.info(alreadySubscribedMessage);
				}
				return;
			}
		}

		short capability = adapter.getReutersMessageModelValue(); // msg model type of this client
		OMMItemIntSpec ommItemIntSpec = new OMMItemIntSpec();
		OMMPool pool = rfa6Client.getOMMPool();
		OMMMsg ommmsg = pool.acquireMsg();
		// Stays the pooled message unless a view request is encoded, in which case the encoder's
		// object is sent instead.
		OMMMsg encodedMessage = ommmsg;
		ommmsg.setMsgType(subscribe ? (byte) 1 : (byte) 2); // subscribe or close
		ommmsg.setMsgModelType(capability);
		ommmsg.setPriority((byte) 1, 1);

		String action = subscribe ? "subscribing to" : (snapshot ? "requesting snapshot for" : "unsubscribing from");
		logger.info(String.format("%s, %s %s", getClassName(), action, sub.toString()));

		ommmsg.setAttribInfo(service, item, (short) 1);

		List<Short> marketDataFIDs = adapter.getMarketDataFIDs();

		// A view request is built only for capability 6 with at least one configured FID.
		// Otherwise the plain request is sent and no view is encoded.
		if (!adapter.isDisableMarketPriceViewRequests() && (capability == 6) &&
				(marketDataFIDs != null) && (marketDataFIDs.size() > 0)) {
			// market price view request limited to the configured FIDs
			if (subscribe && adapter.isIncludeAttribInfoInAllUpdates()) {
				// 2049 is 2048 with the lowest bit also set. It is used only for subscriptions
				// that ask for attribute info in all updates.
				ommmsg.setIndicationFlags(2049);
			} else {
				ommmsg.setIndicationFlags(2048);
			}
			OMMEncoder encoder = rfa6Client.getOMMEncoder();
			encoder.initialize((short) 270, 100);
			encoder.encodeMsgInit(ommmsg, (short) 128, (short) 133);

			// Field paths <view_type> and <view_data> are defined for MarketPrice domain
			encoder.encodeElementListInit(8, (short) 0, (short) 0);

			// Request data with fields to include specified as numbers.
			encoder.encodeElementEntryInit(":ViewType", (short) 4);
			encoder.encodeUInt64(1L);

			encoder.encodeElementEntryInit(":ViewData", (short) 15);
			encoder.encodeArrayInit((short) 4, 2);
			for (Short fid : marketDataFIDs) {
				encoder.encodeArrayEntryInit();
				// Each short FID is widened to a long for the UInt64 array entry.
				encoder.encodeUInt64(fid.shortValue());
			}
			// Each complete call closes the most recently opened aggregate, so this order must
			// mirror the init calls.
			encoder.encodeAggregateComplete();	// Array
			encoder.encodeAggregateComplete();	// ElementList

			encodedMessage = (OMMMsg)encoder.getEncodedObject();
		}
		ommItemIntSpec.setMsg(encodedMessage);

		rfa6Client.dumpMsg(service, encodedMessage);
		// Set before registerClient so the flag is already in place for any response to this
		// request.
		setRefreshInProgress(new ItemIdentifier(null, service, item), true);
		
		Handle itemHandle = rfa6Client.getOMMConsumer().registerClient(rfa6Client.getEventQueue(), ommItemIntSpec, this, sub);
		sub.setHandle(itemHandle);
		// Only streaming subscriptions are tracked. Snapshots are not stored, so they cannot be
		// unsubscribed or seen as duplicates later.
		if (subscribe) subscriptions.put(sub.getKey(), sub);

		// Released only after registration, because encodedMessage may be this same pooled
		// message.
		pool.releaseMsg(ommmsg);
	}

	/**
	 * Unsubscribe from market data we're already subscribed to for this item
	 * @param itemIdentifier
	 */
	public void unsubscribe(ItemIdentifier itemIdentifier) {
		Handle itemHandle = getSubscriptionHandle(itemIdentifier);
		if (logger.isInfoEnabled()) logger.info(getClassName() + ", unsubscribing from " + itemIdentifier.getKey());
		if (itemHandle == null) {
			logger.warn(getClassName() + ", adapter not currently subscribed to " + itemIdentifier.getKey());
		} else {
			// The consumer is unregistered first, then the local entry is dropped. With no handle,
			// only a warning is logged.
			rfa6Client.getOMMConsumer().unregisterClient(itemHandle);
			unregisterClient(itemIdentifier);
		}
	}

	public void unregisterClient(ItemIdentifier itemIdentifier) {
		subscriptions.remove(itemIdentifier.getKey());
	}

	public void shutdown() {
		// Iterates a copy of the map and leaves the entries in place.
		for (Subscription sub : getSubscriptions()) {
			Handle itemHandle = sub.getHandle();
			try {
				rfa6Client.getOMMConsumer().unregisterClient(itemHandle);
			} catch (IllegalStateException e) {
				// eat it
			}
		}
	}

	public void populateTupleField(Tuple tuple, Field sbField, FidDef fiddef, OMMData data, FieldDictionary dictionary) {
		populateTupleField(tuple, sbField, fiddef, data, dictionary, marketDataOutputPortNumber);
	}

	public void populateTupleField(Tuple tuple, Field sbField, FidDef fiddef, OMMData data, FieldDictionary dictionary, int portNumber) {
		DataType fieldType = sbField.getDataType();	// data type as defined by the schema
		String sbFieldName = sbField.getName();
		try {
			if (fieldType == DataType.BOOL) {
				// TODO: assumes Reuters value containing 0 or "false" should map to 'false',
				// potentially wrong case-wise
				String s = data.toString();
				// Every value other than "0" or any case of "false" becomes true.
				boolean value = !(s.equals("0") || s.equalsIgnoreCase("false"));
				tuple.setBoolean(sbField, value);
			} else if (fieldType == DataType.DOUBLE) {
				tuple.setDouble(sbField, getOMMDoubleValue(data));
			} else if (fieldType == DataType.INT) {
				// flattens a 64 bit value to 32 bits; enum values are read directly
				int i;
				if (data.getType() == 14) {	// enum
					i = ((OMMEnum) data).getValue();
				} else {
					// The cast keeps only the low 32 bits. For example, 4294967297 becomes 1.
					i = (int) ((OMMNumeric) data).toLong();
				}
				tuple.setInt(sbField, i);
			} else if (fieldType == DataType.LONG) {
				tuple.setLong(sbField, ((OMMNumeric) data).toLong());
			} else if (fieldType == DataType.STRING) {
				String s;
				if (data.getType() == 14) {	// enum
					int i = ((OMMEnum) data).getValue();
					// enum has two values, one for itself and one for its expanded string value
					s = dictionary.expandedValueFor(fiddef.getFieldId(), i);
				} else {
					s = data.toString();
				}
				populateTupleStringField(tuple, sbField, s);
			} else if (fieldType == DataType.BLOB) {
				tuple.setBlobBuffer(sbField, ByteArrayView.makeView(data.getBytes()));
			} else if (fieldType == DataType.TIMESTAMP) {
				// this could be a date or a time
				if (!data.isBlank()) {
					Date date = ((OMMDateTime) data).toDate();
					Timestamp ts = new Timestamp(date);
					tuple.setTimestamp(sbField, ts);
				}
			} else if (fieldType == DataType.TUPLE) {
				// do not throw an exception if extra fields are present, i.e. treat it like a prefix of the Reuters data.
				// 11 = date and time, 9 = date, 10 = time
				if (!data.isBlank() && ((data.getType() == 11) || (data.getType() == 9) || (data.getType() == 10))) {
					OMMDateTime ommDateTime = (OMMDateTime) data;
					Schema nestedSchema = sbField.getSchema();
					Tuple timeTuple = tuple.getAllocatedTuple(sbField);
					// Each nested field is set only if it exists and is an int. Date parts come
					// from types 11 and 9, time parts from types 11 and 10, and all other nested
					// fields stay untouched.
					if (((data.getType() == 11) || (data.getType() == 9)) && nestedSchema.hasField("year") && nestedSchema.getField("year").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("year", ommDateTime.getYear());
					if (((data.getType() == 11) || (data.getType() == 9)) && nestedSchema.hasField("month") && nestedSchema.getField("month").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("month", ommDateTime.getMonth());
					if (((data.getType() == 11) || (data.getType() == 9)) && nestedSchema.hasField("day") && nestedSchema.getField("day").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("day", ommDateTime.getDate());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("hour") && nestedSchema.getField("hour").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("hour", ommDateTime.getHour());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("minute") && nestedSchema.getField("minute").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("minute", ommDateTime.getMinute());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("second") && nestedSchema.getField("second").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("second", ommDateTime.getSecond());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("millisecond") && nestedSchema.getField("millisecond").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("millisecond", ommDateTime.getMillisecond());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("microsecond") && nestedSchema.getField("microsecond").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("microsecond", ommDateTime.getMicrosecond());
					if (((data.getType() == 11) || (data.getType() == 10)) && nestedSchema.hasField("nanosecond") && nestedSchema.getField("nanosecond").getCompleteDataType().equals(CompleteDataType.forInt())) timeTuple.setInt("nanosecond", ommDateTime.getNanosecond());
				}
			}
		} catch (Exception e) {
			// Any failure, including a ClassCastException from the casts above, nulls the field
			// instead of dropping the tuple.
			tuple.setNull(sbField);
			// a warning on a particular field is only logged once per port
			fieldTranslationWarning(portNumber, sbFieldName, data.toString(), fieldType.getName());
			if (adapter.isDebugging()) e.printStackTrace();
		}
	}

	public double getOMMDoubleValue(OMMData data) {
		double value = 0.0;
		// A blank value yields 0.0, not null.
		if (!data.isBlank()) {
			String s = data.toString();
			value = (s.contains("/") ? ((OMMNumeric) data).toDouble() :
				Double.parseDouble(s));
		}
		return value;
	}

	public void populateTupleStringField(Tuple tuple, Field sbField, String s) {
		populateTupleStringField(tuple, sbField, s, marketDataOutputPortNumber);
	}

	public void populateTupleStringField(Tuple tuple, Field sbField, String s, int portNumber) {
		try {
			tuple.setString(sbField, s);
		} catch (Exception e) {
			tuple.setNull(sbField);
			fieldTranslationWarning(portNumber, sbField.getName(), s, sbField.getDataType().getName());
			if (adapter.isDebugging()) e.printStackTrace();
		}
	}

	private HashSet<String> fieldTranslationWarnings = new HashSet<String>();

	private void fieldTranslationWarning(int portNumber, String fieldName, String value, String fieldType) {
		if (!isDuplicateWarning(portNumber, fieldName, fieldTranslationWarnings)) {
			logger.warn(getClassName() + ", unable to translate Reuters data field '" + fieldName + "' containing '" + value + "' to type '" + fieldType + "'");
		}
	}

	public boolean isDuplicateWarning(int portNumber, String fieldName, HashSet<String> previousWarnings) {
		boolean duplicate = true;
		// Port and field name are simply concatenated. For example, port 2 and "BID" give "2BID".
		String key = portNumber + fieldName;
		// Returns false only on the first call for a key, and records the key as a side effect.
		if (!previousWarnings.contains(key)) {
			previousWarnings.add(key);
			duplicate = false;
		}
		return duplicate;
	}


	private Set<Integer> unrecognizedFIDWarnings =	new HashSet<Integer>();

	public void unrecognizedFIDWarning(int fid, String service) {
		// Warned once per fid for this client, whatever the service.
		if (!unrecognizedFIDWarnings.contains(fid)) {
			unrecognizedFIDWarnings.add(fid);
			logger.warn(getClassName() + ", OMM message contained unrecognized field ID: '" + fid + "', " + adapter.getDictionaryIdentifierString(service));
		}
	}

	public String getMessageTypeString(OMMMsg msg) {
		// Any type other than 7 or 6 is reported as UPDATE.
		return ((msg.getMsgType() == 7) ?	"STATUS" :
			((msg.getMsgType() == 6) ? "REFRESH" : "UPDATE"));
	}

	/**
	 * Populates the standard item state fields (stream, data, status code, status text) for this tuple.
	 * @param itemIdentifier reflects the itemIdentifier of the content represented in the specified OMM message
	 * @param msg OMM message containing the underlying state data
	 * @param tuple Tuple to populate the state fields for
	 */
	public void populateStateFields(ItemIdentifier itemIdentifier, OMMMsg msg, Tuple tuple) {
		OMMState state = msg.getState();
		// A message without state reuses the last state seen for the same item key. Those cached
		// entries are never removed.
		if (state == null) {
			state = cachedItemState.get(itemIdentifier.getKey());
		} else {
			cachedItemState.put(itemIdentifier.getKey(), state);
		}
		// This happens only if no message for this key has ever carried state.
		if (state == null) {	// record has never had an state, so set field values to null as there's no state info to populate
			tuple.setNull(adapter.getMarketDataStreamStateField());
			tuple.setNull(adapter.getMarketDataDataStateField());
			tuple.setNull(adapter.getMarketDataStatusCodeField());
			tuple.setNull(adapter.getMarketDataStatusTextField());
		} else {
			populateTupleStringField(tuple, adapter.getMarketDataStreamStateField(), OMMState.Stream.toString(state.getStreamState()));
			populateTupleStringField(tuple, adapter.getMarketDataDataStateField(), OMMState.Data.toString(state.getDataState()));
			populateTupleStringField(tuple, adapter.getMarketDataStatusCodeField(), OMMState.Code.toString(state.getCode()));
			populateTupleStringField(tuple, adapter.getMarketDataStatusTextField(), state.getText());
		}
	}
	
	public static void populateResponseTypeField(Tuple tuple, Field field, OMMMsg msg) throws TupleException {
		String value = null;	// set null if no indication of eventual values
		// Without this flag the field is set to null, whatever the message type.
		if (msg.has(1024)) {	// test up front for existence of the response type number
			if (msg.getMsgType() == 6) {	// refresh
				// A response type number of 0 maps to SOLICITED; any other number maps to
				// UNSOLICITED.
				value = (msg.getRespTypeNum() == 0) ? "SOLICITED" : "UNSOLICITED";
			} else if ((msg.getMsgType() == 8) && RDMInstrument.isInstrumentMsgModelType(msg.getMsgModelType())) {	// update
				value = RDMInstrument.Update.toString(msg.getRespTypeNum());
			}
		}
		// The field is also null for messages that are neither refreshes nor instrument-model
		// updates.
		if (value == null) {
			tuple.setNull(field);
		} else {
			tuple.setString(field, value);
		}
	}
}
