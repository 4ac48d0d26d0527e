/*
 * Handles command tuples that start, stop or stop all table listeners, each keyed by a
 * caller-chosen listener ID, and turns the events those listeners deliver into tuples on output
 * port 0. processTuple checks the session and the action field, then dispatches. startListening
 * opens a table through mgr and registers an SBTableEventHandler, which calls back into emitEvent
 * or emitErrorEvent. Row contents are copied into nested tuples field by field through the
 * FieldConverter registry. Command outcomes and failures are reported on the owner's status port.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.Event;
import com.tibco.datagrid.EventType;
import com.tibco.datagrid.Row;
import com.tibco.datagrid.Table;
import com.tibco.datagrid.TableEventHandler;
import com.tibco.datagrid.TableListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds and removes listeners on TIBCO ActiveSpaces 3 tables, optionally with a
 * filter string.
 *
 */
public class ListenHelper extends ASHelper {

	protected Schema inputSch;

	protected ASListen adapter;

	// start/stop/stopall listeners
	private enum Action {
		start, stop, stopall
	}

	/**
	 * Live listeners by listener ID; start refuses an ID that is already present, and stop and
	 * stopall remove entries.
	 */
	protected ConcurrentHashMap<String, TableListener> listeners = new ConcurrentHashMap<>();

	@Override
	public void init(final ASBase owner) throws StreamBaseException {
		super.init(owner);
		// The cast requires the owner to be an ASListen, whose field handles are read throughout
		// this class.
		this.adapter = (ASListen) owner;

		inputSch = owner.getInputSchema(owner.getCommandPort());

	}

	@Override
	public void processTuple(final int inputPort, final Tuple tuple) throws StreamBaseException {
		// A command that arrives with no session is reported and dropped, not queued.
		if (session == null) {
			owner.statusPort.onStatus("Error", "Message", "Not connected", "InputTuple", tuple.toString());
			return;
		} else if (tuple.isNull(adapter.inFldAction)) {
			owner.statusPort.onStatus("Error", "Message",
					String.format("Field %s must be set", adapter.inFldAction.getName()), "InputTuple",
					tuple.toString());
			return;
		}

		String filter = null;
		// The filter stays null when the schema has no filter field or the tuple's value is null.
		if ((adapter.inFldFilter != null) && !tuple.isNull(adapter.inFldFilter)) {
			filter = tuple.getString(adapter.inFldFilter);
		}

		String actionStr = tuple.getString(adapter.inFldAction);
		Action action = null;
		try {
			// Matching ignores case and surrounding spaces, so ' STOPALL ' selects stopall; any
			// other value is reported along with the allowed ones.
			action = Action.valueOf(actionStr.trim().toLowerCase());
		} catch (IllegalArgumentException iae) {
			owner.statusPort.onStatus("Error", "Message",
					String.format(
							"Unknown value '%s' for field %s; must be one of '%s', '%s', '%s'", actionStr,
							adapter.inFldAction.getName(), Action.start.toString(), Action.stop.toString(),
							Action.stopall.toString()),
					"InputTuple", tuple.toString());
			return;
		}

		switch (action) {
		case start:
			if (tuple.isNull(adapter.inFldID)) {
				owner.statusPort.onStatus("Error", "Message",
						String.format("Field %s must be set for '%s' actions",
								adapter.inFldID.getName(), Action.start.toString()),
						"InputTuple", tuple.toString());
				return;
			} else if (tuple.isNull(adapter.inFldTable)) {
				owner.statusPort.onStatus("Error", "Message",
						String.format("Field %s must be set for '%s' actions",
								adapter.inFldTable.getName(), Action.start.toString()),
						"InputTuple", tuple.toString());
				return;
			}
			String id = tuple.getString(adapter.inFldID);
			// IDs must be unique: a second start with the same ID is rejected and the first
			// listener keeps running.
			if (listeners.containsKey(id)) {
				owner.statusPort.onStatus("Error", "Message",
						String.format("A listener with ID '%s' already exists", id), "InputTuple",
						tuple.toString());
				return;
			}
			String table = tuple.getString(adapter.inFldTable);
			startListening(tuple, id, table, filter);
			break;
		case stop:
			if (tuple.isNull(adapter.inFldID)) {
				owner.statusPort.onStatus("Error", "Message",
						String.format("Field %s must be set for '%s' actions",
								adapter.inFldID.getName(), Action.stop.toString()),
						"InputTuple", tuple.toString());
				return;
			}
			id = tuple.getString(adapter.inFldID);
			stopListening(tuple, id);
			break;
		case stopall:
			stopAllListening(tuple);
		}
	}

	private void startListening(final Tuple t, final String id, final String tableName, final String filter) {
		try {
			Table table = mgr.getTable(adapter, adapter.getDatagridID(), tableName);
			// The command tuple is cloned so the handler keeps its own copy to echo in every event
			// tuple.
			Tuple cmdTuple = t.clone();
			SBTableEventHandler handler = new SBTableEventHandler(id, cmdTuple, this);

			TableListener tl = table.createTableListener(filter, handler);
			// The listener is recorded only after it is created, so a failed start leaves no entry
			// under the ID.
			listeners.put(id, tl);
		} catch (Exception ex) {
			owner.statusPort.onStatus(Operator.LogLevel.ERROR,
					"Error", "Message", "Could not start Listen operation",
					ex.getLocalizedMessage(), t.toString());
			return;
		}
		owner.statusPort.onStatus("Success", "Message", "Listening",
				"Listener ID", id, "InputTuple", t.toString());
	}

	private void stopListening(final Tuple t, final String id) {
		try {
			// Removing before closing drops the ID even if close fails; close errors are ignored,
			// and success is reported even for an ID that had no listener.
			TableListener listener = listeners.remove(id);
			if (listener != null) {
				listener.close();
			}
		} catch (Exception e) {
		}
		owner.statusPort.onStatus("Success", "Message", "Stopped listening",
				"Listener ID", id, "InputTuple", t.toString());
	}

	private void stopAllListening(final Tuple t) {
		// Each listener is closed separately so one failure does not stop the rest; the map is
		// cleared afterwards in any case.
		for (TableListener l : listeners.values()) {
			try {
				l.close();
			} catch (Exception e) {
			}
		}
		listeners.clear();
		owner.statusPort.onStatus("Success", "Message", "Stopped all listening", "InputTuple", t.toString());
	}

	/**
	 * Receives event batches for one listener and forwards each event to the helper, with the
	 * listener ID and the command tuple that started it.
	 */
	public static class SBTableEventHandler implements TableEventHandler {

		private final String id;
		private final ListenHelper helper;
		private final ASListen adapter;
		private final Tuple cmdTuple;

		public SBTableEventHandler(final String listenerID, final Tuple t, final ListenHelper lh) {
			this.id = listenerID;
			this.helper = lh;
			this.adapter = lh.adapter;
			this.cmdTuple = t;
		}

		@Override
		public void eventsReceived(final List<Event> events, final TableListener tl) {
			try {
				for (int i = 0; i < events.size(); i++) {
					Event ev = events.get(i);
					if (ev != null) {
						EventType type = ev.getType();
						if (type == EventType.ERROR) {
							helper.emitErrorEvent(cmdTuple, id, type, ev.getErrorCode(),
									ev.getErrorDescription());

						} else {
							Row prev = null;
							Row curr = null;

							// PUT carries both the previous and current rows, while DELETE and
							// EXPIRED carry only the previous row; an unrecognised type is
							// reported and still emitted with no rows.
							switch (type) {
							case PUT:
								prev = ev.getPrevious();
								curr = ev.getCurrent();
								break;
							case DELETE:
							case EXPIRED:
								prev = ev.getPrevious();
								break;
							case ERROR:
								break;
							default:
								adapter.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", "Message",
										"Unknown type of event received", "EventType", type.toString());
								break;
							}
							helper.emitEvent(cmdTuple, id, type, prev, curr);
						}
					}
				}
			} catch (Exception ex) {
				// An exception abandons the rest of the batch; events before it have already been
				// sent.
				adapter.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", "Message",
						"Could not parse listener event", "Reason", ex.getLocalizedMessage());
			}
		}

	}

	/**
	 * Error events fill only the input, ID, type, code and description fields of the output tuple.
	 */
	protected void emitErrorEvent(final Tuple in, final String id, final EventType type, final int errCode,
			final String errDesc) throws StreamBaseException {
		Tuple t = owner.getOutputSchema(0).createTuple();

		t.setTuple(adapter.outFldResultsInput, in);
		t.setString(adapter.outFldResultsID, id);
		t.setString(adapter.outFldResultsEventType, type.toString());
		t.setInt(adapter.outFldResultsErrCode, errCode);
		t.setString(adapter.outFldResultsErrDesc, errDesc);

		owner.sendOutput(0, t);
	}

	protected void emitEvent(final Tuple in, final String id, final EventType type, final Row oldrow, final Row newrow)
			throws StreamBaseException {
		Tuple t = owner.getOutputSchema(0).createTuple();
		t.setTuple(adapter.outFldResultsInput, in);
		t.setString(adapter.outFldResultsID, id);
		t.setString(adapter.outFldResultsEventType, type.toString());

		// The nested tuple's schema decides which columns are read; each field uses the converter
		// for its data type, so an unsupported type there aborts the event.
		if (oldrow != null) {
			Tuple oldrowTuple = adapter.outFldResultsOldRow.getSchema().createTuple();
			for (Schema.Field fld : oldrowTuple.getSchema().getFields()) {
				FieldConverter fc = FieldConverter.converters.get(fld.getCompleteDataType());
				fc.setSBField(oldrowTuple, fld, oldrow);
			}
			t.setTuple(adapter.outFldResultsOldRow, oldrowTuple);
		}

		if (newrow != null) {
			Tuple newrowTuple = adapter.outFldResultsNewRow.getSchema().createTuple();
			for (Schema.Field fld : newrowTuple.getSchema().getFields()) {
				FieldConverter fc = FieldConverter.converters.get(fld.getCompleteDataType());
				fc.setSBField(newrowTuple, fld, newrow);
			}
			t.setTuple(adapter.outFldResultsNewRow, newrowTuple);
		}

		owner.sendOutput(0, t);
	}
}
