package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Event;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMDateTime;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMEnum;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMFieldList;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Base class providing subscription processing logic for Reuters message models.
 * 
 */
abstract class AbstractMessageClient extends ItemManagerClient {
	/**
	 * Exactly one of these two fields is set by the constructor. This shared tuple is used when
	 * unchanged fields go out as null, and the per-item cache is used otherwise.
	 */
	private Tuple marketDataTuple = null;
	private HashMap<String, Tuple> cachedImageTuples = null;

	/**
	 * Does nothing in this class, so no refresh-in-progress state is kept for any item.
	 */
	@Override
	protected void setRefreshInProgress(ItemIdentifier itemIdentifier, boolean inProgress) {
	}

	/**
	 * Constructor
	 * 
	 * @param adapter reference to the ReutersRMDSSubscribe adapter
	 */
	public AbstractMessageClient(ReutersRMDSSubscribe adapter) {
		// In shared-tuple mode the tuple is cleared for every message, so fields absent from a
		// message go out null. In cache mode the cached tuple keeps each field's last value until
		// a message overwrites it.
		if (adapter.isSendUnchangedFieldsAsNull()) {
			marketDataTuple = adapter.getMarketDataOutputSchema().createTuple();
		} else {
			// We must maintain a cache of market data tuples. Each tuple is cached by item key
			cachedImageTuples = new HashMap<String, Tuple>();
		}
		fieldListNumberField = adapter.getMarketDataFieldListNumberField();
	}

	/**
	 * These sets make each warning appear once per field name for this client. They are never
	 * cleared, so they grow with each distinct name reported.
	 */
	Set<String> missingOMMFieldWarnings = new HashSet<String>();
	Set<String> missingSBFieldWarnings = new HashSet<String>();

	/**
	 * Populates the tuple with information from an OMM map (e.g. Service Provider Map Data)
	 * 
	 * @param inputTuple input tuple
	 * @param fieldName name of the field to populate
	 * @param map Reuters data map to process
	 * @param dictionary Reuters data dictionary
	 * @param service name of the service publishing the message
	 * @param sub subscription object associated with the input market data
	 * @return whether we emit the tuple
	 * @throws TupleException
	 * @throws StreamBaseException
	 */
	protected abstract boolean populateTupleWithMapInfo(Tuple inputTuple, String fieldName,
			OMMMap map, FieldDictionary dictionary, String service, Subscription sub)
			throws TupleException, StreamBaseException;

	/**
	 * Gets the RDM message model type corresponding to this message client
	 * 
	 * @return RDM message model type corresponding to this message client
	 */
	protected abstract short getMessageModel();

	/**
	 * Gets the name of the RFA message model handled by this message client
	 * 
	 * @return String value corresponding to the RFA message model handled by this message client
	 *         (e.g. MarketPrice)
	 */
	protected abstract String getMessageModelName();

	/**
	 * When null, no field list number is written, and the refresh warning loop does not exempt it.
	 */
	private Schema.Field fieldListNumberField = null;

	/**
	 * Processes an RFA event
	 * 
	 * @param event event to process
	 */

	public void processEvent(Event event) {
		if (logger.isDebugEnabled()) {
			logger.debug(getClassName() + ", processing event: '" + event.toString() + "'");
		}
		try {
			Subscription sub = (Subscription) event.getClosure();

			// Events of type 2 are skipped silently; only OMM item events (121) are processed
			if (event.getType() == 2) {
				return;
			} else if (event.getType() != 121) {
				logger.warn(getClassName() + ", received an unsupported event type: "
						+ event.toString());
				return;
			}

			String service = sub.getService();
			String item = sub.getItem();
			ItemIdentifier itemIdentifier = new ItemIdentifier(null, service, item);

			OMMItemEvent ie = (OMMItemEvent) event;
			OMMMsg msg = ie.getMsg();
			rfa6Client.dumpMsg(service, msg);
			FieldDictionary dictionary = DictionaryClient.getDictionary(service, adapter, false);
			// With no dictionary for the service the message is dropped, and the cached tuple is
			// left unchanged.
			if (dictionary == null) {
				logger.warn(getClassName()
						+ ", data dictionary is not loaded, cannot process OMM message");
				return;
			}

			if (msg.getMsgType() != 6
					&& msg.getMsgType() != 8
					&& msg.getMsgType() != 7) {
				logger.info(getClassName() + ", ignoring message type: "
						+ OMMMsg.MsgType.toString(msg.getMsgType()));
				return;
			}

			// A closed item gets an item event tuple, but processing does not stop here. The
			// closing message still goes through the normal path below.
			if (msg.getMsgType() == 7) {
				OMMState ommState = msg.getState();

				// Stream state 4: the item has been closed
				if (ommState != null && ommState.getStreamState() == 4) {
					// Emit a tuple with item state information
					adapter.sendItemEventTuple(msg.getAttribInfo().getServiceName(), msg
							.getAttribInfo().getName(), ommState);
					logger.info(String
							.format(
									"Item closed, service: '%s', item: '%s', stream state: '%s', data state: '%s', status code: '%s', text: '%s'",
									msg.getAttribInfo().getServiceName(), msg.getAttribInfo()
											.getName(), OMMState.Stream.toString(ommState
											.getStreamState()), OMMState.Data.toString(ommState
											.getDataState()), OMMState.Code.toString(ommState
											.getCode()), ommState.getText()));
				}
			}

			// In shared mode this tuple is reused for every item, so its contents are only valid
			// until the next event.
			Tuple tuple = null;
			if (adapter.isSendUnchangedFieldsAsNull()) {
				tuple = marketDataTuple;
				tuple.clear();
			} else {
				// Retrieve the cached tuple for this item. We use
				// the item key as the cache key
				String key = itemIdentifier.getKey();
				tuple = cachedImageTuples.get(key);
				if (tuple == null) {
					// Cache miss - create a new tuple and cache it
					tuple = adapter.getMarketDataOutputSchema().createTuple();
					// Entries are never removed from this cache, so there is one tuple per
					// distinct item key for the life of this client.
					cachedImageTuples.put(key, tuple);
				}
			}
			// OMM map payload (type 137) for a service provider map data subscription
			if (msg != null && msg.getPayload() != null
					&& msg.getPayload().getType() == 137
					&& sub.getParentServiceProviderTuple() != null) {
				// For map data from a child subscription, the parent's tuple is updated in place
				// of the item tuple. The item field is then left as the parent set it.
				tuple = sub.getParentServiceProviderTuple();
			}
			populateTupleStringField(tuple, adapter.getMarketDataMessageTypeField(),
					getMessageTypeString(msg));
			populateTupleStringField(tuple, adapter.getMarketDataServiceField(), service);
			if (sub.getParentServiceProviderTuple() == null) {
				populateTupleStringField(tuple, adapter.getMarketDataItemField(), item);
			}

			populateStateFields(itemIdentifier, msg, tuple);

			// The sequence number is set to null when absent, so a reused or cached tuple does not
			// carry a previous message's number.
			if (adapter.isIncludeOmmSeqNum()) {
				if (msg.has(256)) {
					tuple.setLong(adapter.getMarketDataOmmSeqNumField(), msg.getSeqNum());
				} else {
					tuple.setNull(adapter.getMarketDataOmmSeqNumField());
				}
			}
			if (adapter.isIncludeResponseType()) {
				populateResponseTypeField(tuple, adapter.getMarketDataResponseTypeField(), msg);
			}

			if (adapter.isIncludeSubscribePassThruField()) {
				tuple.setField(adapter.getMarketDataPassThruField(), sub.getPassThruValue());
			}

			// For message type 8, the tuple is sent downstream only if the payload populates
			// output fields
			boolean emitTuple = msg.getMsgType() != 8;

			short messageModel = msg.getMsgModelType();
			if (messageModel != getMessageModel()) {
				// Should never happen!
				logger.warn(getClassName() + ", received a message that is not "
						+ getMessageModelName() + " message model: "
						+ RDMMsgTypes.toString(messageModel) + ". Discarding it.");
				return;
			}

			if (msg.getDataType() != 128) {
				OMMData payload = msg.getPayload();
				if (payload != null && payload.getType() == 137
						&& sub.getParentServiceProviderTuple() != null) {
					emitTuple |= populateTupleWithMapInfo(sub.getParentServiceProviderTuple(),
							"SPS_DATA",
							(OMMMap) payload, dictionary, service, sub);
				} else {
					if (payload.getType() != 132) {
						logger
								.warn(getClassName()
										+ ", message cannot be processed because its payload is not a FIELD_LIST");
						return;
					}

					if (fieldListNumberField != null) {
						// Provide the field list number, if so configured.
						OMMFieldList fieldList = (OMMFieldList) payload;
						if (fieldList.has(1)) {
							short fieldListNo = fieldList.getListNum();
							tuple.setString(fieldListNumberField, Short.toString(fieldListNo));
						}
					}

					emitTuple |= populateTupleFromFieldEntries((OMMIterable) payload, tuple,
							dictionary, service, sub);
				}
			}

			if (msg.isSet(4)) {
				// A warning about fields not populated by OMM refresh messages is given once for
				// each field. For a field to trigger the warning, it must meet the following
				// conditions:
				// 1) It must be a field in the adapter output schema other than fields added to the
				// output schema by various options (OmmSeqNum, FieldListNum, any of the ThinTuple
				// fields, and SPS_DATA when a service provider map data RIC is set)
				// 2) It must not have been populated in the refresh tuple
				// 3) The adapter must not have already given a warning for the field

				for (Schema.Field field : tuple.getSchema().getFields()) {
					// In cache mode a field filled by an earlier message is not null here, so it
					// does not trigger a warning.
					if (tuple.isNull(field)) {
						String fieldName = field.getName();
						if ((!adapter.isSendThinTuples() || !adapter.getThinTupleFieldNames()
								.contains(fieldName))
								&& ((!adapter.isIncludeOmmSeqNum() || !fieldName.equals(adapter
										.getMarketDataOmmSeqNumField().getName())))
								&& (fieldListNumberField == null || !fieldName
										.equals(fieldListNumberField.getName()))
								&& (!fieldName
										.equals("SPS_DATA") || sub
										.getServiceProviderMapDataRic().isEmpty())) {
							// Requirements for throwing warning are met. If warning has already
							// been given, we skip this field
							if (!missingOMMFieldWarnings.contains(fieldName)) {
								missingOMMFieldWarnings.add(fieldName);
								logger
										.warn(getClassName()
												+ ", market data output field '"
												+ fieldName
												+ "' is not present in OMM refresh message");
							}
						}
					}
				}
			}

			// The map data RIC is recorded while field entries are processed. The child
			// subscription is created only once per subscription, because it is then stored on the
			// subscription. The message that triggers it is not emitted.
			if (!sub.getServiceProviderMapDataRic().isEmpty() && (sub.getChildSubscription() == null)) {
				// Subscribe to the RIC found in the service provider map data field
				Subscription mapSub = new Subscription(null, sub.getService(), sub
						.getServiceProviderMapDataRic(), true, false, sub.getPassThruValue());
				// Give this sub the current value of tuple
				mapSub.setParentServiceProviderTuple(tuple.clone());
				sub.setChildSubscription(mapSub);
				adapter.subscribe(mapSub, true, false, tuple);
				return;
			}

			try {
				if (adapter.isSendThinTuples()) {
					populateAndSendThinTuples(msg, dictionary, tuple, service, sub);
				} else if (emitTuple) {
					adapter.sendOutput(marketDataOutputPortNumber, tuple);
				} // else Discard the tuple
			} catch (StreamBaseException e) {
				logger.warn(getClassName() + ", error sending tuple downstream: " + e.getMessage());
			}
		} catch (Throwable t) {
			if (adapter.isDebugging()) {
				t.printStackTrace();
			}
			logger.warn(getClassName() + ", error processing message: " + t.getMessage(), t);
			// The dump has its own handler, so a failure while dumping is logged and never escapes
			// this method.
			try {
				// Try dumping the message and closure
				Subscription sub = (Subscription) event.getClosure();
				String service = sub.getService();
				OMMItemEvent ie = (OMMItemEvent) event;
				OMMMsg msg = ie.getMsg();
				rfa6Client.dumpMsg(service, msg, true, true);
			} catch (Throwable t1) {
				logger.warn(String.format("%s, error  dumping message: %s", getClassName(), t1
						.getMessage()), t1);
			}
		}
	}

	/**
	 * Method assigning values to StreamBase output fields (except for service, item, OMM state,
	 * sequence number, message type and Service Provider Map fields, which are handled outside this
	 * method) from an OMM field entry list.
	 * 
	 * @param iterable OMM iterable object containing field entries
	 * @param tuple output tuple to be populated with values
	 * @param dictionary dictionary to use when expanding enum types to strings and looking up fields
	 * @param service name of the service publishing the message
	 * @param sub subscription object associated with the input market data
	 * @throws StreamBaseException
	 * @throws TupleException
	 * @return true if we should emit the tuple, false otherwise
	 */
	protected boolean populateTupleFromFieldEntries(OMMIterable iterable, Tuple tuple,
			FieldDictionary dictionary, String service, Subscription sub) throws TupleException,
			StreamBaseException {
		// This stays false unless at least one entry populates an output field or a map handler
		// returns true.
		boolean emitTuple = false;
		// Iterate over the OMM field entries
		for (Iterator<?> iter = iterable.iterator(); iter.hasNext();) {
			OMMEntry entry = (OMMEntry) iter.next();

			// 257: field entry
			if (entry.getType() != 257) {
				logger.warn(getClassName() + ", error processing message: "
						+ OMMTypes.toString(entry.getType()) + " found when expecting "
						+ OMMTypes.toString((short) 257));
				// Skip this entry
				continue;
			}

			OMMFieldEntry fieldEntry = (OMMFieldEntry) entry;
			FidDef fiddef = dictionary.getFidDef(fieldEntry.getFieldId());
			if (fiddef == null) {
				unrecognizedFIDWarning(fieldEntry.getFieldId(), service);
				// Skip this entry
				continue;
			}

			OMMData fieldData = null;
			try {
				fieldData = fieldEntry.getData(fiddef.getOMMType());
			} catch (Exception e) {
				// Invalid OMM field value - we skip the field
				logger.warn(String.format("Invalid data in OMM field '%s' of type '%s': %s",
						fiddef.getName(), OMMTypes.toString(fiddef.getOMMType()), e.getMessage()),
						e);
				continue;
			}

			// FID 8323 holds the service provider map data RIC
			if (fiddef.getFieldId() == 8323) {
				sub.setServiceProviderMapDataRic(fieldData.toString());
			}

			// Map-valued entries go to the subclass map handler under the dictionary field name,
			// not through getSBFields.
			if (fieldData.getType() == 137) {
				emitTuple |= populateTupleWithMapInfo(tuple, fiddef.getName(), (OMMMap) fieldData,
						dictionary, service, sub);

			} else {
				// One OMM field can feed several output fields. A null result means no output
				// field maps to it.
				Set<Schema.Field> sbFields = getSBFields(fiddef, tuple.getSchema());
				if (null == sbFields) {
					// We don't have a SB output field set up for this OMM field. If we have
					// already warned about this field then skip further warnings.
					warnSBFieldMissing(fiddef.getName());
					continue;
				}

				// Setting this before the values are written means a mapped field triggers
				// emission even if a later write fails with an exception.
				emitTuple = true;
				for (Schema.Field sbField : sbFields) {
					populateTupleField(tuple, sbField, fiddef, fieldData, dictionary);
				}
			}
		}
		return emitTuple;
	}

	protected void warnSBFieldMissing(String ommFieldName) {
		// This returns before recording the name, so nothing is tracked while reporting is turned
		// off.
		if (!adapter.isReportMissingOutputSchemaFields()) {
			return;
		}
		if (missingSBFieldWarnings.contains(ommFieldName)) {
			// No need to issue this warning again -- already have warned
			return;
		}
		missingSBFieldWarnings.add(ommFieldName);
		if (logger.isWarnEnabled()) {
			logger.warn(getClassName() + ", OMM message field '" + ommFieldName
					+ "' is not defined in the output schema");
		}
	}

	/**
	 * Duplicate codes in these lists collapse in the HashSet. Overlaps between lists are resolved
	 * by the order of the static block below.
	 */
	@SuppressWarnings("boxing")
	private final static Set<Short> getOMMIntValues() {
		return new HashSet<Short>(Arrays.asList((short) 3, (short) 1, (short) 64,
				(short) 68, (short) 64, (short) 66, (short) 68,
				(short) 65, (short) 67, (short) 65, (short) 67));
	}

	@SuppressWarnings("boxing")
	private final static Set<Short> getOMMLongValues() {
		return new HashSet<Short>(Arrays.asList((short) 3, (short) 70, (short) 70,
				(short) 2, (short) 69, (short) 4, (short) 71,
				(short) 4, (short) 69, (short) 71, (short) 296, (short) 276));
	}

	@SuppressWarnings("boxing")
	private final static Set<Short> getOMMDoubleValues() {
		return new HashSet<Short>(Arrays.asList((short) 6, (short) 73, (short) 5,
				(short) 72, (short) 7, (short) 74, (short) 8,
				(short) 75, (short) 74, (short) 75, (short) 75));
	}

	@SuppressWarnings("boxing")
	private final static Set<Short> getOMMStringValues() {
		return new HashSet<Short>(Arrays.asList((short) 17, (short) 19,
				(short) 18));
	}

	@SuppressWarnings("boxing")
	private final static Set<Short> getOMMTimestampValues() {
		return new HashSet<Short>(Arrays.asList((short) 9, (short) 76,
				(short) 11, (short) 79, (short) 80, (short) 10,
				(short) 77, (short) 78));
	}

	/**
	 * Maps RFA OMM types to StreamBase types
	 */
	private static final Map<Short, DataType> ommToSbTypeMap = new HashMap<Short, DataType>();

	static {
		// Order matters here. Code 3 is in both the int and long lists, so it ends as LONG.
		for (Short ommType : getOMMIntValues()) {
			ommToSbTypeMap.put(ommType, DataType.INT);
		}

		for (Short ommType : getOMMLongValues()) {
			ommToSbTypeMap.put(ommType, DataType.LONG);
		}

		for (Short ommType : getOMMDoubleValues()) {
			ommToSbTypeMap.put(ommType, DataType.DOUBLE);
		}

		for (Short ommType : getOMMStringValues()) {
			ommToSbTypeMap.put(ommType, DataType.STRING);
		}

		for (Short ommType : getOMMTimestampValues()) {
			ommToSbTypeMap.put(ommType, DataType.TIMESTAMP);
		}

		// Maps are handled as tuples; date/time types go in the timestamp value field
		ommToSbTypeMap.put((short) 137, DataType.TUPLE);
		ommToSbTypeMap.put((short) 10, DataType.TIMESTAMP);
		ommToSbTypeMap.put((short) 9, DataType.TIMESTAMP);
		ommToSbTypeMap.put((short) 11, DataType.TIMESTAMP);
	}

	/**
	 * Assigns values to the output schema fields, produces the tuples and sends them downstream
	 * when the adapter is configured to produce "thin" tuples.
	 * 
	 * @param msg ommMsg to process
	 * @param dictionary dictionary to use when expanding enum types to strings and looking up
	 *            fields
	 * @param tuple input tuple for the subscription to process
	 * @param service name of the service publishing the message
	 * @param sub subscription object associated with the input market data
	 */
	private void populateAndSendThinTuples(OMMMsg msg, FieldDictionary dictionary, Tuple tuple,
			String service, Subscription sub) {
		if (msg.getDataType() != 128) {
			OMMData payload = msg.getPayload();
			// With a parent tuple, the whole payload is treated as a map and passed to the map
			// handler. No thin tuples are sent from this method in that case.
			if (sub.getParentServiceProviderTuple() != null) {
				try {
					populateTupleWithMapInfo(tuple, "TupleValue", (OMMMap) payload, dictionary, service, sub);
				} catch (Exception e) {
					logger.error(String.format(
							"Error processing market price thin tuple field %s: %s",
							"SPS_DATA", e.getMessage()), e);
				}
				return;
			}

			if (payload.getType() != 132) {
				logger
						.warn(getClassName()
								+ ", message cannot be processed because its payload is not a FIELD_LIST");
				return;
			}

			// The same tuple is reused for every thin tuple, so non-value fields such as service
			// and item carry over from the caller.
			Iterator<?> iter = ((OMMIterable) payload).iterator();

			// In the case of thin tuples, a field entry is sent downstream on its own as a
			// distinct tuple
			while (iter.hasNext()) {
				// Null the thin tuple value fields before processing each entry
				for (Schema.Field f : adapter.getThinTupleValueFields()) {
					tuple.setNull(f);
				}
				OMMEntry entry = (OMMEntry) iter.next();

				if (entry.getType() != 257) {
					logger.warn(getClassName() + ", error processing message: "
							+ OMMTypes.toString(entry.getType()) + " found when expecting "
							+ OMMTypes.toString((short) 257));
					// Skip this entry
					continue;
				}

				OMMFieldEntry fieldEntry = (OMMFieldEntry) entry;
				short fid = fieldEntry.getFieldId();
				FidDef fiddef = dictionary.getFidDef(fid);
				if (fiddef == null) {
					// Unknown field IDs are skipped without the warning the full-tuple path gives.
					continue;
				}

				String fieldName = fiddef.getName();
				try {
					OMMData data = fieldEntry.getData(fiddef.getOMMType());
					short ommType = data.getType();
					DataType sbType = ommToSbTypeMap.get(ommType);
					// Unmapped types fall back as follows. Enumerations become STRING or INT,
					// depending on the display-value setting. Everything else is sent as BLOB with
					// the raw bytes.
					if (sbType == null) {
						// 14: enumeration
						sbType = (ommType != 14 ? DataType.BLOB
								: (adapter.isSendEnumerationDisplayValues() ? DataType.STRING
										: DataType.INT));
					}

					tuple.setInt(adapter.getThinTupleFIDField(), fid);
					tuple.setString(adapter.getThinTupleFIDNameField(), fieldName);
					tuple.setString(adapter.getThinTupleValueTypeField(), sbType.getName());

					switch (sbType) {
					case BLOB:
						tuple.setBlobBuffer(adapter.getThinTupleBlobValueField(), ByteArrayView
								.makeView(data.getBytes()));
						break;
					case DOUBLE:
						tuple.setDouble(adapter.getThinTupleDoubleValueField(),
								getOMMDoubleValue(data));
						break;
					case INT: {
						// The cast to int keeps only the low 32 bits, so a numeric value outside
						// the int range wraps around.
						int i = data.getType() == 14 ? ((OMMEnum) data).getValue()
								: (int) ((OMMNumeric) data).toLong();
						tuple.setInt(adapter.getThinTupleIntValueField(), i);
						break;
					}
					case LONG:
						tuple.setLong(adapter.getThinTupleLongValueField(), ((OMMNumeric) data)
								.toLong());
						break;
					case STRING: {
						String s;
						// The enum index goes into the int field and its dictionary display string
						// goes into the string field of the same thin tuple.
						if (data.getType() == 14) {
							// For consistency with the primary output schema, provide the Int index
							// if we show display values as well
							int i = ((OMMEnum) data).getValue();
							s = dictionary.expandedValueFor(fiddef.getFieldId(), i);
							tuple.setInt(adapter.getThinTupleIntValueField(), i);
						} else
							s = data.toString();
						tuple.setString(adapter.getThinTupleStringValueField(), s);
						break;
					}
					case TIMESTAMP:
						// A blank date/time leaves the timestamp field null, but the thin tuple is
						// still sent.
						if (!data.isBlank()) {
							Date date = ((OMMDateTime) data).toDate();
							Timestamp ts = new Timestamp(date);
							tuple.setTimestamp(adapter.getThinTupleTimestampValueField(), ts);
						}
						break;
					case TUPLE:
						if (data.getType() == 137) {
							populateTupleWithMapInfo(tuple, "TupleValue", (OMMMap) data, dictionary, service, sub);
						} else if (data.getType() == 11 || data.getType() == 9
								|| data.getType() == 10) {
							OMMDateTime ommDateTime = (OMMDateTime) data;
							// These are the outer tuple's own fields. Each part is written only if
							// a field with that name exists and has type int.
							Schema nestedSchema = tuple.getSchema();
							// Date parts for types 11 and 9
							if ((data.getType() == 11 || data.getType() == 9)
									&& nestedSchema.hasField("year")
									&& nestedSchema.getField("year").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("year", ommDateTime.getYear());
							if ((data.getType() == 11 || data.getType() == 9)
									&& nestedSchema.hasField("month")
									&& nestedSchema.getField("month").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("month", ommDateTime.getMonth());
							if ((data.getType() == 11 || data.getType() == 9)
									&& nestedSchema.hasField("day")
									&& nestedSchema.getField("day").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("day", ommDateTime.getDate());

							// Time parts for types 11 and 10
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("hour")
									&& nestedSchema.getField("hour").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("hour", ommDateTime.getHour());
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("minute")
									&& nestedSchema.getField("minute").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("minute", ommDateTime.getMinute());
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("second")
									&& nestedSchema.getField("second").getCompleteDataType().equals(
											CompleteDataType.forInt()))
								tuple.setInt("second", ommDateTime.getSecond());
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("millisecond")
									&& nestedSchema.getField("millisecond").getCompleteDataType()
											.equals(CompleteDataType.forInt()))
								tuple.setInt("millisecond", ommDateTime.getMillisecond());
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("microsecond")
									&& nestedSchema.getField("microsecond").getCompleteDataType()
											.equals(CompleteDataType.forInt()))
								tuple.setInt("microsecond", ommDateTime.getMicrosecond());
							if ((data.getType() == 11 || data.getType() == 10)
									&& nestedSchema.hasField("nanosecond")
									&& nestedSchema.getField("nanosecond").getCompleteDataType()
											.equals(CompleteDataType.forInt()))
								tuple.setInt("nanosecond", ommDateTime.getNanosecond());
						}
					}
					if (sbType != DataType.TUPLE) {
						// Tuple-typed values are not sent downstream from here
						adapter.sendOutput(adapter.getMarketDataOutputPort(), tuple);
					}
				} catch (Exception e) {
					// Error processing field - log it and go on with the next entry
					logger.error(String.format(
							"Error processing market price thin tuple field %s: %s", fieldName,
							e.getMessage()), e);
				}
			}
		}
	}

	/**
	 * Debugging method
	 * 
	 * @param args arguments
	 */
	public static void main(String[] args) {
		// This only delegates to the adapter's main method.
		ReutersRMDSSubscribe.main(args);
	}
}
