/*
 * Starts and stops ActiveSpaces listeners on command tuples and turns their space events into
 * output tuples. processTuple calls listen for OP_START and stopListen otherwise. listen builds a
 * ListenerDef from the command fields, registers a Listener with the space and records it in a
 * static map under a metaspace/space/listenerID key; stopListen removes that entry and stops the
 * listener. Each Listener checks the operator's report flag for the event type and sends an output
 * tuple through sendResultTuple. init must run first, because it sets operator and the reflective
 * query-limit setter.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.event.EvictEvent;
import com.tibco.as.space.event.ExpireEvent;
import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.event.SpaceEvent;
import com.tibco.as.space.event.TakeEvent;
import com.tibco.as.space.listener.EvictListener;
import com.tibco.as.space.listener.ExpireListener;
import com.tibco.as.space.listener.ListenerDef;
import com.tibco.as.space.listener.PutListener;
import com.tibco.as.space.listener.TakeListener;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ASListenHelper extends ASHelper {
	/**
	 * Each Listener keeps the command tuple that started it, so every event tuple carries that
	 * command's listenerID and passthrough.
	 */
	static class Listener implements TakeListener, PutListener, ExpireListener,
	EvictListener {
		private final ASListenHelper helper;
		private final Tuple cmdTuple;
		private final String id;

		public Listener(ASListenHelper helper, Tuple t) throws StreamBaseException {
			this.helper = helper;
			this.cmdTuple = t;
			this.id = cmdTuple.getString(helper.inFldListenerID);
		}

		private void sendTuple(SpaceEvent event, String evtType) {
			// While the helper is suspended, events are dropped, not queued.
			if (helper.suspended)
				return;
			com.tibco.as.space.Tuple ast = event.getTuple();
			try {
				Tuple t = helper.prepareSBTuple(ast);
				helper.sendResultTuple(cmdTuple, t, evtType);
			} catch (StreamBaseException e) {
				// StreamBaseException is checked and the event callbacks do not declare it, so a
				// failure is logged and that event is lost.
				helper.owner.logger.warn("Error sending " + evtType + " tuple", e);
			}
		}

		@Override
		public void onExpire(ExpireEvent expireevent) {
			// The flag is read on every event, so changing it affects later events on listeners
			// that are already running.
			if (helper.operator.reportExpireEvents)
				sendTuple(expireevent, "ExpireEvent");
		}

		@Override
		public void onPut(PutEvent putevent) {
			if (helper.operator.reportPutEvents)
				sendTuple(putevent, "PutEvent");
		}

		@Override
		public void onTake(TakeEvent takeevent) {
			if (helper.operator.reportTakeEvents)
				sendTuple(takeevent, "TakeEvent");
		}

		@Override
		public void onEvict(EvictEvent evictevent) {
			if (helper.operator.reportEvictEvents)
				sendTuple(evictevent, "EvictEvent");
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash use only the listenerID, so listeners with the same id on
			// different spaces compare equal.
			if (!(obj instanceof Listener))
				return false;
			Listener other = (Listener) obj;
			return (id.equals(other.id));
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	private ASListenOperator operator = null;
	/**
	 * Stays null unless a positive query limit is set and ListenerDef has setQueryLimit(long);
	 * listen skips the limit when it is null.
	 */
	private Method setQueryLimit = null;
	/**
	 * The map is static, so all ASListenHelper instances in the JVM share it. Entries are keyed by
	 * metaspace, space and listenerID, so the same listenerID used by two operators on the same
	 * space refers to a single entry.
	 */
	private static Map<String,Listener> listeners = new ConcurrentHashMap<String,Listener>();

	private String listenerKey(String id) {
		// NUL separators keep the parts from running together, so ids on ('ab','c') and ('a','bc')
		// get different keys.
		return owner.getMetaspaceName() + "\0" + owner.getSpaceName() + "\0" + id;
	}

	@Override
	public void init(ASOperatorBase owner) throws StreamBaseException {
		super.init(owner);
		operator = (ASListenOperator) owner;
		if (operator.isQueryLimitSet()) {
			if (operator.getQueryLimit() > 0) {
				try {
					// Long.TYPE is primitive long, so only a setQueryLimit(long) overload matches.
					setQueryLimit = ListenerDef.class.getMethod("setQueryLimit", Long.TYPE);
				} catch (Throwable t) {
					operator.logger.warn("The Query Limit property was set, but the running version of " +
							"ActiveSpaces does not support setting this value dynamically");
				}
			}
		}
	}

	/**
	 * asTuple stays unset when the event brought no tuple. passthrough is copied only when both
	 * schemas have the field and the command's value is non-null.
	 */
	protected void sendResultTuple(Tuple cmdTuple, Tuple inboundASTuple, String evt) throws StreamBaseException {
		Tuple resultTuple = owner.getResultsSchema().createTuple();
		resultTuple.setString(outFldListenerID, cmdTuple.getString(inFldListenerID));
		resultTuple.setString(outFldEventType, evt);

		if (inboundASTuple != null) {
			resultTuple.setTuple(outFldASTuple, inboundASTuple);
		}
		if (inFldPassthrough != null && outFldPassthrough != null) {
			if (!cmdTuple.isNull(inFldPassthrough)) {
				resultTuple.setTuple(outFldPassthrough, cmdTuple.getTuple(inFldPassthrough));
			}
		}

		owner.sendOutputAsync(owner.getResultsOutputPort(),	resultTuple);
	}

	/**
	 * Called once for each command tuple that arrives.
	 */
	@Override
	public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
		if (operator.getOperation() == ASListenOperator.SupportedOperations.OP_START) {
			listen(t);
		} else {
			stopListen(t);
		}
	}

	private void listen(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), 
				owner.getSpaceName());
		if (space == null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
		} else {
			SpaceDef.SpaceState state = space.getSpaceState();
			if (state != SpaceDef.SpaceState.READY) {
				sendStatusTuple(t, "Error", 
						makeInfo("Space not ready", "Current state: " + state.toString()));
			} else {
				String id = null;
				if (!existsAndNonNull(t, inFldListenerID)) {
					sendStatusTuple(t, "Error", 
							makeInfo(String.format("%s may not be null", inFldListenerID.getName())));
				} else {
					// Check to see if it's already registered.
					id = t.getString(inFldListenerID);
					// Starting an id already registered for this space first stops the old
					// listener through stopListen, which also removes its map entry.
					Listener old = listeners.get(listenerKey(id));
					if (old != null) {
						// Disable the old one
						stopListen(t);
					}

					String filter = null;
					if ((inFldFilter != null) && !t.isNull(inFldFilter))
						filter = t.getString(inFldFilter);
					ListenerDef def = ListenerDef.create();

					if (setQueryLimit != null) {
						try {
							// The limit is boxed to Long for the reflective call. Any failure
							// aborts the listen with an Error status.
							setQueryLimit.invoke(def, operator.getQueryLimit());
						} catch (Throwable th) {
							sendStatusTuple(t, "Error", 
									makeInfo(String.format("Could not set query limit for Listen command execution: %s",
											th.toString())));
							return;
						}
					}

					// Set Distribution Scope
					if (existsAndNonNull(t, inFldDistroScope)) {
						String scopeString = t.getString(inFldDistroScope);			
						try {
							// valueOf needs the exact constant name, so other case or spelling
							// gives an Error status. With no field, the ListenerDef default scope
							// is kept.
							ListenerDef.DistributionScope scope = ListenerDef.DistributionScope.valueOf(scopeString);
							def.setDistributionScope(scope);
						} catch (IllegalArgumentException e) {
							sendStatusTuple(t, "Error", 
									makeInfo(String.format("'%s' is not a valid value for field %s", 
											scopeString, "distributionScope")));
							return;
						}
					}

					// Set Time Scope
					String scopeString;
					if (existsAndNonNull(t, inFldTimeScope)) {
						scopeString = t.getString(inFldTimeScope);
					} else {
						// Unlike distribution scope, a missing time scope is set explicitly to
						// ALL.
						scopeString = "ALL";
					}
					try {
						ListenerDef.TimeScope scope = ListenerDef.TimeScope.valueOf(scopeString);
						def.setTimeScope(scope);
					} catch (IllegalArgumentException e) {
						sendStatusTuple(t, "Error", 
								makeInfo(String.format("'%s' is not a valid value for field %s", 
										scopeString, "timeScope")));
						return;
					}

					Listener l;
					try {
						l = new Listener(this, t);
						space.listen(l, def, filter);
						// The map entry is added only after space.listen succeeds, so a failed
						// listen leaves nothing to stop.
						listeners.put(listenerKey(id), l);
					} catch (Throwable e) {
						sendStatusTuple(t, "Error", makeInfo("Error executing listen() command on the Space",
								e.getLocalizedMessage()));
					} 
				}
			}
		}
	}

	private void stopListen(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), 
				owner.getSpaceName());
		if (space == null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
		} else {
			SpaceDef.SpaceState state = space.getSpaceState();
			if (state != SpaceDef.SpaceState.READY) {
				sendStatusTuple(t, "Error", 
						makeInfo("Space not ready", "Current state: " + state.toString()));
			} else {
				String id = null;
				if (!existsAndNonNull(t, inFldListenerID)) {
					sendStatusTuple(t, "Error", 
							makeInfo(String.format("%s may not be null", inFldListenerID.getName())));
				} else {
					id = t.getString(inFldListenerID);
					// The entry is removed before stopListener, so it is gone even if stopping
					// fails. An unknown id returns with no status tuple.
					Listener l = listeners.remove(listenerKey(id));
					if (l == null)
						return; // Unknown listener id
					try {
						space.stopListener(l);
					} catch (Exception e) {
						sendStatusTuple(t, "Error", makeInfo("Error executing stopListener() " +
								"command on the Space", e.getLocalizedMessage()));
					}
				}
			}
		}
	}
}
