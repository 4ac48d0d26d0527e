package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Event;
import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps one order book, summary tuple and sub-list template per item key for the life of the
 * client. Entries are created on the first message for a key and are not removed in this class, so
 * an unregistered item keeps its book.
 */
public abstract class OrderBookClient extends ItemManagerClient {
	/**
	 * The instance orderBook is a map where the key is the item key and the
	 * entries are Order Books (insertion-ordered maps) of tuples. We use a map
	 * here instead of a list so we can easily change entries.
	 */
	private Map<String, LinkedHashMap<String, Tuple>> orderBook = new TreeMap<String, LinkedHashMap<String, Tuple>>();
	/**
	 * Summary tuples take the message type, service, item, state, sequence number and
	 * pass-through value from each message for a key. Summary field values are added as they
	 * come and kept.
	 */
	private Map<String, Tuple> summaryInfo = new HashMap<String, Tuple>();
	/**
	 * Filled only in list output mode. New order tuples are cloned from it, so summary fields
	 * stored here carry into every order added afterward.
	 */
	private Map<String, Tuple> summarySubInfo = new HashMap<String, Tuple>();
	/**
	 * Set containing itemIdentifier keys for refreshes that are currently in
	 * progress.
	 */
	private Set<String> refreshesInProgess = new HashSet<String>();

	public abstract String getClassName();

	public abstract short getMessageModel();

	public abstract String getMessageModelName();

	/**
	 * While a key is in the set, update entries for orders not yet in the book are dropped and no
	 * update tuples are emitted. A refresh carrying the complete flag removes the key.
	 */
	protected void setRefreshInProgress(ItemIdentifier itemIdentifier,
			boolean refreshInProgress) {

		if (refreshInProgress) {
			refreshesInProgess.add(itemIdentifier.getKey());
		} else {
			refreshesInProgess.remove(itemIdentifier.getKey());
		}
	}

	/** returns true if a refresh is in progress */
	protected boolean getRefreshInProgress(ItemIdentifier itemIdentifier) {
		return refreshesInProgess.contains(itemIdentifier.getKey());
	}

	/**
	 * These warning sets are never cleared, so each field name or item key is warned about at most
	 * once per client, across all items.
	 */
	Set<String> missingOMMFieldWarnings = new HashSet<String>();
	Set<String> missingSBFieldWarnings = new HashSet<String>();
	Set<String> suspectDataStateEvents = new HashSet<String>();

	/**
	 * Handles one RFA event. Every Throwable is caught and logged, so a malformed message cannot
	 * stop later events. Any early return keeps the book changes already made and skips the
	 * complete-refresh emission.
	 */
	public void processEvent(Event event) {
		if (logger.isDebugEnabled()) {
			logger.debug(getClassName() + ", processing event: '"
					+ event.toString() + "'");
		}

		try {
			Subscription sub = (Subscription) event.getClosure();

			// completion event
			if (event.getType() == 2) {
				/** nothing to do */
				return;
			} else if (event.getType() != 121) { // not an OMM item event
				logger.warn(getClassName()
						+ ", received an unsupported event type: "
						+ event.toString());
				return;
			}

			String service = sub.getService();
			String item = sub.getItem();
			ItemIdentifier itemIdentifier = new ItemIdentifier(null, service,
					item);

			OMMItemEvent itemEvent = (OMMItemEvent) event;
			OMMMsg msg = itemEvent.getMsg();
			rfa6Client.dumpMsg(service, msg);

			// Unregistering happens before the dictionary and type checks, so a final message
			// still unregisters even if it is then dropped.
			if (msg.isFinal()) {
				if (logger.isDebugEnabled()) {
					logger.debug(getClassName()
							+ ", unregistering client for '" + sub.toString()
							+ "'");
				}
				unregisterClient(sub);
			}

			// Field IDs cannot be mapped to schema fields without the service dictionary, so the
			// whole message is dropped.
			FieldDictionary dictionary = DictionaryClient.getDictionary(
					service, adapter, false);
			if (dictionary == null) {
				logger.warn(getClassName()
						+ ", data dictionary is not loaded,"
						+ " cannot process OMM message");
				return;
			}

			// message types 6, 8 and 7: refresh, update and status
			if (msg.getMsgType() != 6
					&& msg.getMsgType() != 8
					&& msg.getMsgType() != 7) {
				// we really only want to handle refresh, update and status
				// messages
				logger.info(getClassName() + ", ignoring message type: "
						+ OMMMsg.MsgType.toString(msg.getMsgType()));
				return;
			}

			boolean isRefreshMessage = msg.getMsgType() == 6;
			// Status messages return at the status branch below, so within the order loop this
			// means an update message.
			boolean isUpdateMessage = !isRefreshMessage;
			boolean isRefreshCompleteMessage = false;

			if (isRefreshMessage) {
				// indication flag 4 marks the refresh as complete
				if (msg.isSet(4)) {
					setRefreshInProgress(itemIdentifier, false);
					isRefreshCompleteMessage = true;
				}
			}

			// This is computed after a complete flag has cleared the in-progress state, so it is
			// true for a complete refresh. It only gates update emission.
			boolean refreshIsComplete = !getRefreshInProgress(itemIdentifier);

			LinkedHashMap<String, Tuple> orderBookEntry = orderBook
					.get(itemIdentifier.getKey());
			if (orderBookEntry == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(getClassName() + ", adding order book entry"
							+ " for " + itemIdentifier.toString());
				}
				// we use a LinkedHashMap for the orderbook so the items stay in
				// insertion order
				orderBookEntry = new LinkedHashMap<String, Tuple>();
				orderBook.put(itemIdentifier.getKey(), orderBookEntry);
			}

			/*
			 * Per-RIC summary tuples, all output tuples depending on
			 * orderBookAsList setting. If a refresh has not already been seen
			 * for this RIC, create the summary tuple for it so we have at least
			 * one summary tuple populated with the RIC and message type fields
			 * to use as the baseline for the tuples that are generated when
			 * deleting from orderBookEntry if needed as well as make sure we
			 * have at least one tuple output for combined refreshes.
			 */

			Tuple summaryTuple = summaryInfo.get(itemIdentifier.getKey());
			// Built once per key; the message type, state, sequence number and pass-through
			// fields are set from each message.
			if (summaryTuple == null) {
				summaryTuple = adapter.getMarketDataOutputSchema()
						.createTuple();
				summaryInfo.put(itemIdentifier.getKey(), summaryTuple);
			}

			// set fields used for both of the output modes
			populateTupleStringField(summaryTuple,
					adapter.getMarketDataMessageTypeField(),
					getMessageTypeString(msg));

			populateTupleStringField(summaryTuple,
					adapter.getMarketDataServiceField(), service);

			populateTupleStringField(summaryTuple,
					adapter.getMarketDataItemField(), item);

			populateStateFields(itemIdentifier, msg, summaryTuple);

			if (adapter.isIncludeOmmSeqNum()) {
				// has flag 256: sequence number present
				if (msg.has(256)) {
					summaryTuple.setLong(adapter.getMarketDataOmmSeqNumField(),
							msg.getSeqNum());
				} else {
					summaryTuple.setNull(adapter.getMarketDataOmmSeqNumField());
				}
			}

			if (adapter.isIncludeSubscribePassThruField()) {
				summaryTuple.setField(adapter.getMarketDataPassThruField(),
						sub.getPassThruValue());
			}

			Tuple summarySubTuple = null;
			if (adapter.isOutputMarketDataAsList()) {
				summarySubTuple = summarySubInfo.get(itemIdentifier.getKey());
				if (summarySubTuple == null) {
					summarySubTuple = subSchema.createTuple();
					summarySubInfo.put(itemIdentifier.getKey(), summarySubTuple);
				}
			}

			// Status messages emit the summary tuple, without orders, before the model and data
			// checks and leave the order book untouched.
			if (msg.getMsgType() == 7) {
				// status messages carry no order payload, so just emit a
				// summary tuple to show the update.
				if (adapter.isOutputMarketDataAsList()) {
					summaryTuple.setNull("MarketData");
				}
				emitOrderTuple(summaryTuple);
				return;
			}

			/** RDM message model check */
			short messageModel = msg.getMsgModelType();
			short expectedMessageModel = getMessageModel();
			if (messageModel != expectedMessageModel) {
				logger.warn(getClassName()
						+ ", received a non-"+getMessageModelName()+" message model: "
						+ RDMMsgTypes.toString(messageModel));
				return;
			}

			// no data?
			if (msg.getDataType() == 128) {
				logger.warn(getClassName()
						+ ", message cannot be processed because it contains no data");
				return;
			}

			// send one event tuple per item for a data state other than OK
			OMMState state = msg.getState();
			// Sent once per key for the client's lifetime. A later return to OK followed by
			// another non-OK state produces no new event tuple.
			if (state != null) {
				if (state.getDataState() != 1) {
					String key = itemIdentifier.getKey();
					if (!suspectDataStateEvents.contains(key)) {
						// we have not already sent a suspect state event for
						// this service:item
						suspectDataStateEvents.add(key);
						adapter.sendItemEventTuple(service, item, state);
					}
				}
			}

			OMMData payload = msg.getPayload();
			// 137: MAP
			if (payload.getType() != 137) {
				logger.warn(getClassName() + ", expecting MAP in payload,"
						+ " found: " + OMMTypes.toString(payload.getType()));
				return;
			}
			OMMMap payloadMap = (OMMMap) payload;
			// map flag 2: summary data present
			if (payloadMap.has(2)) {
				OMMData summary = payloadMap.getSummaryData(); // iterable
				short summaryType = summary.getType();
				// 132: FIELD_LIST
				if (summaryType != 132) {
					logger.warn(getClassName()
							+ ", expecting summary type of FIELD_LIST,"
							+ " got summary type of "
							+ OMMTypes.toString(summary.getType()));
					return;
				}

				Iterator<?> summaryIter = ((OMMIterable) summary).iterator();
				while (summaryIter.hasNext()) {
					OMMEntry entry = (OMMEntry) summaryIter.next();
					// 257: FIELD_ENTRY
					if (entry.getType() != 257) {
						logger.warn(getClassName()
								+ ", expecting summary entry type of FIELD_ENTRY,"
								+ " got " + OMMTypes.toString(entry.getType()));
						return;
					}
					OMMFieldEntry fieldEntry = (OMMFieldEntry) entry;
					FidDef fiddef = dictionary.getFidDef(fieldEntry
							.getFieldId());

					if (fiddef == null) {
						unrecognizedFIDWarning(fieldEntry.getFieldId(),
								service);
						continue;
					}

					OMMData fieldData = fieldEntry.getData(fiddef.getOMMType());

					Set<Schema.Field> sbFields = getSBFields(fiddef);
					if (sbFields == null) {
						if (logger.isDebugEnabled()) {
							logger.debug(getClassName()
									+ ", OMM message field '"
									+ fiddef.getName()
									+ "' is"
									+ " not defined in the output schema");
						}
						continue;
					}

					for (Schema.Field sbField : sbFields) {
						if (!adapter.isOutputMarketDataAsList()) {
							populateTupleField(summaryTuple, sbField, fiddef,
									fieldData, dictionary);
						} else {
							// summary info will be in the Top Level tuple for
							// Sub List output.
							if (ReutersRMDSSubscribe.topLevelFields.contains(sbField.getName())) {
								populateTupleField(summaryTuple, sbField,
										fiddef, fieldData, dictionary);
							} else {
								populateTupleField(summarySubTuple, sbField,
										fiddef, fieldData, dictionary);
							}
						}
					}
				} // end: iterate all the summary FIDs

				if (logger.isDebugEnabled()) {
					logger.debug(getClassName()
							+ ", summary tuple populated: '"
							+ summaryTuple.toString(',', '"', true)
							+ "'"
							// log the per MD record fields or nothing
							+ (adapter.isOutputMarketDataAsList() ? " sub summary tuple:"
									+ summarySubTuple
											.toString(',', '"', true)
									: ""));
				}
			}
			/*
			 * Done processing summary fields; on to the entries which is
			 * either: (1) Order Book "ADD"s for orders that we didn't hear
			 * about before (if the refresh aggregated multiple refreshes) or
			 * "UPDATE"s (if an update) (2) Order Book "DELETE"s if the order
			 * has been deleted
			 */
			Iterator<?> orderIter = ((OMMIterable) payload).iterator();
			while (orderIter.hasNext()) {
				OMMEntry order = (OMMEntry) orderIter.next();

				// 262: MAP_ENTRY
				if (order.getType() != 262) {
					logger
							.warn(getClassName()
									+ ", expecting summary entry type of MAP_ENTRY,"
									+ " got "
									+ OMMTypes.toString(order.getType()));
					return;
				}
				OMMMapEntry mapentry = (OMMMapEntry) order;
				// The string form of the map key identifies the order in the book. An ADD for a
				// key already present updates the existing tuple instead of creating a new one.
				String orderKey = mapentry.getKey().toString();

				// map entry actions: 1 UPDATE, 2 ADD, 3 DELETE
				byte action = mapentry.getAction();
				boolean isDelete = action == 3;
				String actionString = action == 2 ? "ADD"
						: action == 3 ? "DELETE"
								: action == 1 ? "UPDATE"
										: null;
				if (actionString == null) {
					logger.warn(getClassName()
							+ ", unrecognized order action for key '" + orderKey
							+ "': '" + OMMMapEntry.Action.toString(action)
							+ "'");
					continue;
				}

				Tuple orderTuple = orderBookEntry.get(orderKey);

				// if this is an update message update for an order we have not
				// seen while the refresh in progress, ignore it.
				if (!isRefreshMessage && (orderTuple == null) && getRefreshInProgress(itemIdentifier)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Ignoring order '" + orderKey + "' for '"
								+ itemIdentifier.toString()
								+ "' in update message"
								+ " received before order was received in" + " refresh message");
					}
					continue;
				}

				// A new order, or any delete, starts from a clone of the summary tuple (or the
				// list-mode template), so deletes never alter the tuple stored in the book. A
				// delete for an order that was never in the book is still emitted.
				if (isDelete || (orderTuple == null)) {
					if (adapter.isOutputMarketDataAsList()) {
						orderTuple = summarySubTuple.clone();
					} else {
						// if delete or first update for particular order id
						// key, set the order info in a clone of the summary
						// info
						orderTuple = summaryTuple.clone();
					}
					if (!isDelete) { // add/update
						orderBookEntry.put(orderKey, orderTuple);
					} else { // delete
						orderBookEntry.remove(orderKey);

						// clear all fields except service and item name.
						orderTuple.clear();
						// After clear, single-record mode restores only service and item. Action,
						// key and state are set below.
						if (!adapter.isOutputMarketDataAsList()) {
							populateTupleStringField(orderTuple,
									adapter.getMarketDataServiceField(), service);
							populateTupleStringField(orderTuple,
									adapter.getMarketDataItemField(), item);
						}
					}
				}

				// Example: a complete refresh with three entries sets false, false, true. An
				// incomplete refresh sets false on all of them.
				if (!adapter.isOutputMarketDataAsList()) {
					if (!isRefreshMessage) {
						// it's not a refresh so it's not complete
						orderTuple.setNull(adapter
								.getMarketDataRefreshCompleteField());
					} else {
						// true only for the last order of a complete refresh
						orderTuple.setBoolean(adapter
								.getMarketDataRefreshCompleteField(),
								isRefreshCompleteMessage && !orderIter.hasNext());
					}
				}

				if (adapter.isIncludeResponseType()) {
					populateResponseTypeField(orderTuple,
							adapter.getMarketDataResponseTypeField(), msg);
				}
				populateTupleStringField(orderTuple,
						adapter.getMarketDataActionField(), actionString);

				populateTupleStringField(orderTuple,
						adapter.getMarketDataKeyField(), orderKey);

				if (!adapter.isOutputMarketDataAsList()) {
					populateStateFields(itemIdentifier, msg, orderTuple);
				}

				// decide if we emit the tuple based on what is present and
				// which messages (delete/add/update)
				boolean emitTuple = (action != 1);
				OMMData orderFields = order.getData();
				if (orderFields != null) {
					Iterator<?> fieldIter = ((OMMIterable) orderFields)
							.iterator();
					while (fieldIter.hasNext()) {
						OMMEntry entry = (OMMEntry) fieldIter.next();
						// 257: FIELD_ENTRY
						if (entry.getType() != 257) {
							logger
									.warn(getClassName()
											+ ", expecting order field type of FIELD_ENTRY,"
											+ " got "
											+ OMMTypes
													.toString(entry.getType()));
							return;
						}
						OMMFieldEntry orderField = (OMMFieldEntry) entry;
						FidDef fiddef = dictionary.getFidDef(orderField
								.getFieldId());

						if (fiddef == null) {
							unrecognizedFIDWarning(orderField.getFieldId(),
									service);
							continue;
						}
						OMMData fieldData = orderField.getData(fiddef
								.getOMMType());

						Set<Schema.Field> sbFields = getSBFields(fiddef);
						if (sbFields == null) {
							// Field not in output schema:
							String ommFieldName = fiddef.getName();
							if (!missingSBFieldWarnings.contains(ommFieldName)) {
								missingSBFieldWarnings.add(ommFieldName);
								if (logger.isDebugEnabled()) {
									logger.debug(getClassName()
											+ ", OMM message field '"
											+ ommFieldName + "' is"
											+ " not defined in the output schema");
								}
							}
							continue;
						}
						emitTuple = true; // we have seen at least one field
						for (Schema.Field sbField : sbFields) {
							// No need here to add top level fields when
							// aggregating.
							if (adapter.isOutputMarketDataAsList()
									&& (!adapter.isOutputMarketDataAsList() || ReutersRMDSSubscribe.topLevelFields
											.contains(sbField.getName()))) {
								continue;
							}

							populateTupleField(orderTuple, sbField, fiddef,
									fieldData, dictionary);
						}
					}
				}

				// Only updates emit per order. Refresh entries are held in the book until a
				// complete refresh emits them together.
				if (isUpdateMessage && refreshIsComplete && emitTuple) {
					// this is an update message, emit a tuple for the
					// ADD/UPDATE or DELETE if we hit an order (defined by a
					// map_entry or field entry element).
					if (adapter.isOutputMarketDataAsList()) {
						// set fields specific for Sub List output in the
						// summaryTuple
						summaryTuple.setString(
								adapter.getMarketDataMessageTypeField(),
								getMessageTypeString(msg));

						// New list for each update message.
						ArrayList<Tuple> subTuples = new ArrayList<Tuple>();
						// List mode reuses the shared summary tuple and wraps just this order in a
						// one-element "MarketData" list per emission.
						subTuples.add(orderTuple);

						summaryTuple.setList("MarketData", subTuples);
						emitOrderTuple(summaryTuple);
					} else {
						// set fields specific for Single Record output
						orderTuple.setString(
								adapter.getMarketDataMessageTypeField(),
								getMessageTypeString(msg));
						emitOrderTuple(orderTuple);
					}
				}
			}

			// A complete refresh emits the whole book in insertion order, including orders kept
			// from earlier refreshes and updates.
			if (isRefreshCompleteMessage) {
				if (adapter.isOutputMarketDataAsList()) {
					summaryTuple.setList("MarketData", new ArrayList<Tuple>(
							orderBookEntry.values()));
				} else {
					for (String key : orderBookEntry.keySet()) {
						Tuple orderTuple = orderBookEntry.get(key);
						orderTuple.setString(
								adapter.getMarketDataMessageTypeField(),
								getMessageTypeString(msg));
						// check if the tuple has any null
						for (Schema.Field field : orderTuple.getSchema().getFields()) {
							// Each null field warns once per field name across all items, so a
							// field missing from one item's refresh is not reported again for
							// another item.
							if (orderTuple.isNull(field)) {
								String fieldName = field.getName();
								if (!missingOMMFieldWarnings.contains(fieldName)) {
									missingOMMFieldWarnings.add(fieldName);
									logger.warn(getClassName()
											+ ", market data output"
											+ " field '" + fieldName
											+ "' is not present in OMM"
											+ " refresh message");
								}
							}
						}

						emitOrderTuple(orderTuple);
					} // end for: all orders
				}

				// In single-record mode the summary tuple is emitted only for an empty book, so a
				// complete refresh always yields at least one tuple.
				if ((adapter.isOutputMarketDataAsList())
						|| (orderBookEntry.size() == 0)) {
					// For Sub List output or for Single Record output with an
					// empty
					// Order Book send a "summary" tuple with the sub-list empty
					// (no orders at all.)
					emitOrderTuple(summaryTuple);
				}
			} // end if: emit complete orderbook list tuple

		} catch (Throwable t) {
			if (adapter.isDebugging()) {
				t.printStackTrace();
			}
			logger.warn(getClassName() + ", error processing message: "
					+ t.getMessage());
		}
	}

	/**
	 * Order, summary and status tuples all go to the market data output port. Send failures
	 * propagate to processEvent's catch.
	 */
	private void emitOrderTuple(Tuple tuple) throws StreamBaseException {
		if (adapter.isDebugging()) {
			logger.info(getClassName() + ", sending order tuple"
					+ " downstream: '" + tuple.toString(',', '"', true) + "'");
		}
		adapter.sendOutput(adapter.getMarketDataOutputPort(), tuple);
	}

}
