/*
 * Moves data between StreamBase tuples and an ActiveSpaces space on behalf of an ASOperatorBase
 * owner. init reads the configuration, caches schema fields by case-insensitive name and gets a
 * MetaspaceMgr that every operator in the runtime environment shares under one key, so init must
 * run before connect or disconnect. connect starts a background thread that retries until the
 * space is READY, then validates the schemas and can register this object as a listener for member
 * and state events. validateSchemas fills asFieldTypesByName, which prepareASTuple and
 * prepareSBTuple pass to the per-DataType converters in the static registry so that they can
 * choose an encoding. Results and status go out through the owner's ports.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.org.apache.commons.lang3.SerializationUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleJSONUtil.Options;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr.Section;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Util;
import com.tibco.as.space.ASCommon;
import com.tibco.as.space.ASException;
import com.tibco.as.space.DateTime;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.FieldDef.FieldType;
import com.tibco.as.space.Member;
import com.tibco.as.space.Member.DistributionRole;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.SpaceDef.SpaceState;
import com.tibco.as.space.listener.SpaceMemberListener;
import com.tibco.as.space.listener.SpaceStateListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both space listener interfaces so that the connection thread can register this same
 * object with the metaspace for member and state events of its space; subclasses supply
 * processTuple.
 */
abstract class ASHelper implements IASHelper, SpaceMemberListener,
		SpaceStateListener {

	protected ASOperatorBase owner = null;
	protected MetaspaceMgr mgr = null;
	protected Section msSection;
	protected Section spaceSection;
	/**
	 * The connection thread reads shouldConnect and shuttingDown while other threads write them;
	 * volatile makes those writes visible to it without locking.
	 */
	protected volatile boolean suspended = false;
	protected volatile boolean shuttingDown = false;
	protected volatile boolean shouldConnect = true;
	/**
	 * Milliseconds to sleep between failed connect attempts; init replaces it with
	 * reconnect-interval-ms from the metaspace section, keeping 5000 as the default.
	 */
	protected int reconnectInterval = 5000;
	/**
	 * Key under which init stores or finds the MetaspaceMgr in the SharedObjectManager, so
	 * operators in one runtime environment share a single manager.
	 */
	protected static final String SHARED_OBJECT_KEY = "ActiveSpaces Metaspace Manager";
	/**
	 * Maps each unwrapped StreamBase field name to the ActiveSpaces type found by validateSchemas.
	 * Until validation runs, lookups return null, and the STRING, TUPLE, LIST and FUNCTION
	 * converters then take their non-STRING, non-CHAR branch.
	 */
	protected final Map<String, FieldType> asFieldTypesByName = new HashMap<String, FieldType>();

	protected Thread connectionThread = null;

	/**
	 * Base for a named command that executes against one command tuple; it keeps the helper that
	 * owns it.
	 */
	protected static abstract class ASOperatorCommand {
		public final ASHelper owner;
		public final String name;

		public ASOperatorCommand(ASHelper helper, String cmdName) {
			this.name = cmdName;
			this.owner = helper;
		}

		public abstract void exec(Tuple cmd) throws StreamBaseException;
	}

	/**
	 * Command handlers keyed by a string name.
	 */
	Map<String, ASOperatorCommand> commands = new HashMap<String, ASOperatorCommand>();

	@Override
	public void init(ASOperatorBase owner) throws StreamBaseException {
		this.owner = owner;
		this.msSection = owner.getMSConfigSection();
		this.spaceSection = owner.getSpaceConfigSection();
		this.reconnectInterval = msSection.getValAsInt("reconnect-interval-ms",
				this.reconnectInterval);
		setLogLevel(owner.getLogLevel());
		this.cacheFields();
		Operator.SharedObjectManager som = owner.getRuntimeEnvironment()
				.getSharedObjectManager();
		this.mgr = (MetaspaceMgr) som.getSharedObject(SHARED_OBJECT_KEY);
		if (this.mgr == null) {
			this.mgr = new MetaspaceMgr(this.owner);
			som.registerSharedObject(SHARED_OBJECT_KEY, mgr);
		}
	}

	protected Schema.Field inFldListenerID = null;
	protected Schema.Field inFldCmd = null;
	protected Schema.Field inFldASTuple = null;
	protected Schema.Field inFldFilter = null;
	protected Schema.Field inFldLock = null;
	protected Schema.Field inFldUnlock = null;
	protected Schema.Field inFldLockWait = null;
	protected Schema.Field inFldForget = null;
	protected Schema.Field inFldRoute = null;
	protected Schema.Field inFldTTL = null;
	protected Schema.Field inFldTimeScope = null;
	protected Schema.Field inFldDistroScope = null;
	protected Schema.Field inFldStart = null;
	protected Schema.Field inFldPassthrough = null;
	protected Schema.Field outFldASTuple = null;
	protected Schema.Field outFldPassthrough = null;
	protected Schema.Field outFldStatus = null;
	protected Schema.Field outFldInfo = null;
	protected Schema.Field outFldListenerID = null;
	protected Schema.Field outFldEventType = null;
	protected Schema.Field outFldStatusStatus = null;
	protected Schema.Field outFldStatusInfo = null;
	protected Schema.Field outFldStatusContext = null;

	/**
	 * Resolves every well-known field once so later per-tuple code avoids name lookups. A field
	 * the schema lacks stays null, which is why callers test these fields, for example through
	 * existsAndNonNull or the passthrough check in sendResultTuple. When the owner has no status
	 * schema, all three status fields stay null.
	 */
	protected void cacheFields() throws StreamBaseException {
		Schema inSchema = this.owner.getCmdSchema();
		this.inFldASTuple = getFieldIgnoreCase(inSchema, "asTuple");
		this.inFldPassthrough = getFieldIgnoreCase(inSchema, "passthrough");
		this.inFldListenerID = getFieldIgnoreCase(inSchema, "listenerID");
		this.inFldCmd = getFieldIgnoreCase(inSchema, "command");
		this.inFldFilter = getFieldIgnoreCase(inSchema, "filter");
		this.inFldLock = getFieldIgnoreCase(inSchema, "lock");
		this.inFldUnlock = getFieldIgnoreCase(inSchema, "unlock");
		this.inFldLockWait = getFieldIgnoreCase(inSchema, "lockWait");
		this.inFldForget = getFieldIgnoreCase(inSchema, "forget");
		this.inFldRoute = getFieldIgnoreCase(inSchema, "route");
		this.inFldTTL = getFieldIgnoreCase(inSchema, "ttl");
		this.inFldTimeScope = getFieldIgnoreCase(inSchema, "timeScope");
		this.inFldDistroScope = getFieldIgnoreCase(inSchema,
				"distributionScope");
		this.inFldStart = getFieldIgnoreCase(inSchema, "start");

		Schema outSchema = this.owner.getResultsSchema();
		this.outFldASTuple = getFieldIgnoreCase(outSchema, "asTuple");
		this.outFldPassthrough = getFieldIgnoreCase(outSchema, "passthrough");
		this.outFldListenerID = getFieldIgnoreCase(outSchema, "listenerID");
		this.outFldEventType = getFieldIgnoreCase(outSchema, "eventType");
		this.outFldStatus = getFieldIgnoreCase(outSchema, "status");
		this.outFldInfo = getFieldIgnoreCase(outSchema, "info");

		Schema outStatusSchema = this.owner.getStatusSchema();
		if (outStatusSchema != null) {
			this.outFldStatusStatus = getFieldIgnoreCase(outStatusSchema,
					"status");
			this.outFldStatusInfo = getFieldIgnoreCase(outStatusSchema, "info");
			this.outFldStatusContext = getFieldIgnoreCase(outStatusSchema,
					"context");
		}
	}

	/**
	 * Linear scan that returns the first field whose name matches regardless of case, so "ASTUPLE"
	 * finds "asTuple". It returns null when no field matches.
	 */
	private Field getFieldIgnoreCase(Schema sch, String name) {
		for (Field f : sch.getFields()) {
			if (name.equalsIgnoreCase(f.getName())) {
				return f;
			}
		}
		return null;
	}

	@Override
	public void connect() throws StreamBaseException {
		if (this.owner.getConnectOnStartup()) {
			this.connect(null);
		}
	}

	/**
	 * A new thread starts only when connectionThread is null. Only disconnect clears it, so a
	 * second connect after a finished thread does nothing until disconnect has run.
	 */
	public void connect(final Tuple t) throws StreamBaseException {
		if (connectionThread == null) {
			shouldConnect = true;
			connectionThread = new Thread(
					"Connection thread for " + this.owner.getDisplayName()) {

				@Override
				public void run() {
					Space space = null;

					// Retries until stopped or until the manager reports the space connected. If
					// it is already connected on entry, the loop never runs and space stays null.
					// From this background thread, status goes out with async true, that is
					// through sendOutputAsync.
					while (shouldConnect()
							&& !mgr.isConnected(owner.getMetaspaceName(),
									owner.getSpaceName())) {
						try {
							space = mgr.connect(owner.getMetaspaceName(),
									owner.getSpaceName(), owner);
						} catch (Throwable e) {
							// The connect call failed outright: report it, wait reconnectInterval
							// and retry. An interrupted sleep ends the loop.
							sendStatusTuple(t, "Error", makeInfo(
									"Could not connect to metaspace: "
											+ owner.getMetaspaceName(),
									e.toString()), true);
							try {
								Thread.sleep(reconnectInterval);
								continue;
							} catch (Exception thrEx) {
								break;
							}
						}
						// The manager returned no space: report it and retry after
						// reconnectInterval.
						if (space == null) {
							sendStatusTuple(t, "Error", makeInfo(String
									.format("Could not connect to space %s",
											owner.getSpaceName())), true);
							try {
								Thread.sleep(reconnectInterval);
								continue;
							} catch (Exception thrEx) {
							}
						} else if (space.getSpaceState() != SpaceState.READY) {
							// The space exists but is not READY: report its current state and
							// retry after the interval.
							sendStatusTuple(t, "Error", makeInfo(String.format(
									"Space %s not ready (current state: %s)",
									owner.getSpaceName(), space.getSpaceState()
											.toString())), true);
							try {
								Thread.sleep(reconnectInterval);
								continue;
							} catch (Exception thrEx) {
							}
						}
						// Reached when a READY space was obtained, which ends the retry loop.
						break;
					}

					// Stops quietly if disconnect or shutdown cleared the flags during the
					// retries, so no Connected status is sent and no listeners are registered.
					if (!shouldConnect()) {
						return;
					}

					// Validation and the Connected status happen only for a space obtained by this
					// thread while the owner is running. A validation failure is reported as
					// Error, but Connected is still sent afterwards, and asFieldTypesByName keeps
					// whatever types validation recorded.
					if (space != null) {
						if (owner.isRunning()) {
							try {
								validateSchemas(space);
							} catch (StreamBaseException sbe) {
								sendStatusTuple(t, "Error",
										makeInfo(sbe.getLocalizedMessage()));
							}
							sendStatusTuple(t, "Connected", null);
						}
					}
					// Registration uses the metaspace's names, not the space object, so it happens
					// even when the loop was skipped because the space was already connected. If
					// the manager has no metaspace, it is skipped without a status.
					if (owner.wantsSpaceEvents()) {
						Metaspace ms = mgr.getMetaspace(owner
								.getMetaspaceName());
						if (ms != null) {
							try {
								ms.listenSpaceMembers(owner.getSpaceName(),
										ASHelper.this);
								ms.listenSpaceState(owner.getSpaceName(),
										ASHelper.this);
							} catch (ASException e) {
								sendStatusTuple(t, "Error", makeInfo(
										"Could not listen to events of space "
												+ owner.getSpaceName(),
										e.toString()), true);
							}
						}
					}
				}
			};
			connectionThread.start();
		}
	}

	@Override
	public void disconnect() throws StreamBaseException {
		// Full disconnect with no context tuple, which also disconnects the metaspace.
		this.disconnect(null, true);
	}

	/**
	 * Clears shouldConnect and then joins, so the connection thread finishes its current attempt
	 * or sleep before the manager disconnects. The join can block for up to about
	 * reconnectInterval. Errors from the manager are ignored, and Disconnected is always reported.
	 */
	protected void disconnect(Tuple t, boolean disconnectMS)
			throws StreamBaseException {
		if (connectionThread != null) {
			shouldConnect = false;
			try {
				connectionThread.join();
			} catch (InterruptedException e) {
			}
			connectionThread = null;
		}
		try {
			mgr.disconnect(owner.getMetaspaceName(), owner.getSpaceName(),
					disconnectMS);
		} catch (Exception e) {
		}
		sendStatusTuple(t, "Disconnected", null);
	}

	/**
	 * Compares the owner's ActiveSpaces tuple schema with the space definition in both directions.
	 * As a side effect, it records the ActiveSpaces type of every matching field before deciding
	 * whether to fail. With no StreamBase schema it returns without checking. Any mismatch is
	 * logged in detail at info level and then raised as a short exception.
	 */
	protected void validateSchemas(Space space) throws StreamBaseException {
		SpaceDef spaceDef = null;
		try {
			spaceDef = space.getSpaceDef();
		} catch (ASException e) {
			throw new StreamBaseException("Could not get space definition for space "
					+ this.owner.getSpaceName(), e);
		}
		Schema sbSchema = this.owner.getActiveSpacesTupleSchema();
		if (sbSchema == null) {
			return;
		}

		List<FieldDef> missingSBFields = new ArrayList<FieldDef>();
		List<Field> missingASFields = new ArrayList<Field>();
		List<Field> mismatchedFields = new ArrayList<Field>();

		// StreamBase names are unwrapped to look them up in the space, while ActiveSpaces names
		// are forced into valid identifiers for the reverse check. A field named with quoting on
		// the StreamBase side can therefore match a plain ActiveSpaces name.
		for (Field fld : sbSchema.getFields()) {
			FieldDef asDef = spaceDef.getFieldDef(Util
					.unwrapExoticIdentifier(fld.getName()));
			if (asDef == null) {
				missingASFields.add(fld);
			} else {
				if (!converters.get(fld.getDataType()).canCastTo(
						asDef.getType())) {
					mismatchedFields.add(fld);
				}
				// The type is recorded even for a mismatched field, so the converters still see
				// it.
				asFieldTypesByName.put(
						Util.unwrapExoticIdentifier(fld.getName()),
						asDef.getType());
			}
		}

		// Reverse check: lists ActiveSpaces fields that have no StreamBase counterpart.
		Collection<FieldDef> asFields = spaceDef.getFieldDefs();
		for (FieldDef asDef : asFields) {
			if (!sbSchema.hasField(Util.forceValidIdentifier(asDef.getName()))) {
				missingSBFields.add(asDef);
			}
		}

		StringBuilder missingSB = new StringBuilder();
		if (missingSBFields.size() > 0) {
			missingSB
					.append("\nThe following ActiveSpaces fields are missing on the StreamBase side:");
			for (FieldDef asDef : missingSBFields) {
				missingSB.append("\n\t");
				missingSB.append(String.format("- %s (%s)", asDef.getName(),
						asDef.getType()));
			}
		}
		StringBuilder missingAS = new StringBuilder();
		if (missingASFields.size() > 0) {
			missingAS
					.append("\nThe following StreamBase fields are missing in the ActiveSpaces space:");
			for (Field fld : missingASFields) {
				missingAS.append("\n\t");
				missingAS.append(String.format("- %s (%s)", fld.getName(),
						fld.getDataType()));
			}
		}
		StringBuilder mismatched = new StringBuilder();
		if (mismatchedFields.size() > 0) {
			mismatched
					.append("\nThe following StreamBase fields have incompatible types on the ActiveSpaces side:");
			for (Field fld : mismatchedFields) {
				mismatched.append("\n\t");
				mismatched.append(String.format(
						"- %s (StreamBase type: %s, ActiveSpaces type: %s)",
						fld.getName(), fld.getDataType(), spaceDef
								.getFieldDef(Util.unwrapExoticIdentifier(fld.getName())).getType()));
			}
		}
		// Fails only when at least one of the three lists is non-empty. The message joins the
		// sections in a fixed order: missing on the StreamBase side, missing in the space, then
		// type mismatches.
		if (missingSBFields.size() + missingASFields.size()
				+ mismatchedFields.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("The following incompatibilities have been detected between the StreamBase schema and ActiveSpaces schema in space '"
					+ space.getName() + "':");
			msg.append(missingSB.toString());
			msg.append(missingAS.toString());
			msg.append(mismatched.toString());
			this.owner.logger.info(msg.toString());
			throw new StreamBaseException(
					"Incompatibilities have been detected between the StreamBase schema and ActiveSpaces schema in space '"
							+ space.getName() + "'. See log for details.");

		}
	}

	/**
	 * Returns an empty ActiveSpaces tuple when the command schema has no asTuple field or the
	 * field is null. Otherwise each field of the nested tuple goes through the converter for its
	 * data type, and null StreamBase values are left out of the result.
	 */
	protected com.tibco.as.space.Tuple prepareASTuple(Tuple t)
			throws StreamBaseException {
		com.tibco.as.space.Tuple ast = com.tibco.as.space.Tuple.create();
		if (inFldASTuple == null || t.isNull(inFldASTuple)) {
			return ast;
		}
		Tuple nested = t.getTuple(inFldASTuple);
		for (Field f : nested.getSchema().getFields()) {
			converters.get(f.getDataType()).toASTuple(nested, f, ast,
					asFieldTypesByName);
		}
		return ast;
	}

	/**
	 * Builds a tuple of the results schema's asTuple type by iterating the StreamBase fields, so
	 * ActiveSpaces fields without a StreamBase counterpart are dropped and missing values stay
	 * null. A null input gives an all-null tuple. outFldASTuple must have been resolved.
	 */
	protected Tuple prepareSBTuple(com.tibco.as.space.Tuple ast)
			throws StreamBaseException {
		Tuple t = outFldASTuple.getSchema().createTuple();
		if (ast == null) {
			return t;
		}
		for (Field f : t.getSchema().getFields()) {
			converters.get(f.getDataType()).fromASTuple(ast, f, t,
					asFieldTypesByName);
		}
		return t;
	}

	/**
	 * True only when the schema has the field and this tuple's value for it is not null.
	 */
	protected boolean existsAndNonNull(Tuple t, Field fld)
			throws TupleException {
		return fld != null && !t.isNull(fld);
	}

	@Override
	public abstract void processTuple(int port, Tuple tuple)
			throws StreamBaseException;

	/**
	 * Builds one result tuple and sends it synchronously on the results port. The passthrough
	 * value is copied only when both schemas define that field and the command's value is not
	 * null.
	 */
	protected void sendResultTuple(Tuple cmdTuple, Tuple inboundASTuple)
			throws StreamBaseException {
		Tuple resultTuple = owner.getResultsSchema().createTuple();
		if (inboundASTuple != null) {
			resultTuple.setTuple(outFldASTuple, inboundASTuple);
		}
		if (inFldPassthrough != null && outFldPassthrough != null) {
			if (!cmdTuple.isNull(inFldPassthrough)) {
				resultTuple.setTuple(outFldPassthrough,
						cmdTuple.getTuple(inFldPassthrough));
			}
		}
		owner.sendOutput(owner.getResultsOutputPort(), resultTuple);
	}

	protected void sendStatusTuple(Tuple cmdTuple, String status,
			List<String> info) {
		sendStatusTuple(cmdTuple, status, info, false);
	}

	/**
	 * Logs at debug level even when the status port is disabled, then builds the status tuple,
	 * with the whole command tuple as context when there is one. Any exception while filling or
	 * sending is swallowed, so reporting status never throws to the caller.
	 */
	protected void sendStatusTuple(Tuple cmdTuple, String status,
			List<String> info, boolean async) {
		if (owner.logger.isDebugEnabled()) {
			owner.logger.debug("Status message: "
					+ formatStatusMessage(status, info));
		}

		if (!owner.getEnableStatusPort()) {
			return;
		}

		Tuple statusTuple = owner.getStatusSchema().createTuple();
		try {
			if (status != null) {
				statusTuple.setString(outFldStatusStatus, status);
			}
			if (info != null) {
				statusTuple.setList(outFldStatusInfo, info);
			}
			if (cmdTuple != null) {
				statusTuple.setTuple(outFldStatusContext, cmdTuple);
			}
			if (async) {
				owner.sendOutputAsync(owner.getStatusOutputPort(), statusTuple);
			} else {
				owner.sendOutput(owner.getStatusOutputPort(), statusTuple);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void resume() {
		this.suspended = false;
	}

	@Override
	public void suspend() {
		this.suspended = true;
	}

	@Override
	public void shutdown() {
		this.shuttingDown = true;
		try {
			this.disconnect();
		} catch (Throwable e) {
		}
	}

	@Override
	public void postShutdown() {

	}

	/**
	 * Called for the space registered in the connection thread. It logs and emits an async
	 * SpaceEvent status with no context tuple.
	 */
	public void onStateChange(String spaceName, SpaceState state) {
		if (this.owner.logger.isDebugEnabled()) {
			this.owner.logger
					.debug("Space state changed to " + state.toString());
		}
		sendStatusTuple(null, "SpaceEvent", makeInfo("Space state changed",
				state.toString()), true);
	}

	/**
	 * Reports a member joining, with its name and distribution role, as an async MemberEvent.
	 */
	public void onJoin(String spaceName, Member m,
			DistributionRole distributionRole) {
		if (this.owner.logger.isDebugEnabled()) {
			this.owner.logger.debug(String.format(
					"Member %s joined space %s as %s", m.getName(), spaceName,
					distributionRole.toString()));
		}
		sendStatusTuple(null, "MemberEvent", makeInfo("Member joined space",
				m.getName(), distributionRole.toString()), true);
	}

	/**
	 * Reports a member's new distribution role as an async MemberEvent.
	 */
	public void onUpdate(String spaceName, Member m,
			DistributionRole distributionRole) {
		if (this.owner.logger.isDebugEnabled()) {
			this.owner
					.logger
					.debug(String
							.format("Member %s of space %s changed distribution role to %s",
									m.getName(), spaceName,
									distributionRole.toString()));
		}
		sendStatusTuple(null, "MemberEvent", makeInfo(
				"Member changed distribution role", m.getName(),
				distributionRole.toString()), true);
	}

	/**
	 * Reports a member leaving, with its name only, as an async MemberEvent.
	 */
	public void onLeave(String spaceName, Member m) {
		if (this.owner.logger.isDebugEnabled()) {
			this.owner.logger.debug(String.format("Member %s left space %s",
					m.getName(), spaceName));
		}
		sendStatusTuple(null, "MemberEvent",
				makeInfo("Member left space", m.getName()), true);
	}

	/**
	 * Joins status and info for logging: ("Error", ["a", "b"]) gives "Error: a, b". A null or
	 * empty info gives just the status, and a null status appears as "null".
	 */
	protected String formatStatusMessage(String status, List<String> info) {
		StringBuilder msg = new StringBuilder();
		msg.append(status);
		if (info != null && info.size() > 0) {
			msg.append(": ");
			for (int i = 0; i < info.size(); ++i) {
				if (i != 0) {
					msg.append(", ");
				}
				msg.append(info.get(i));
			}
		}
		return msg.toString();
	}

	/**
	 * Connected means the shared manager holds a space for this owner's metaspace and space names.
	 */
	protected boolean isConnected() {
		return mgr != null
				&& mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName()) != null;
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * Shutdown overrides the connect flag, so the method is false after shutdown whatever
	 * shouldConnect holds.
	 */
	protected boolean shouldConnect() {
		return !isShuttingDown() && shouldConnect;
	}

	@Override
	public void setLogLevel(Operator.LogLevel level) {
		com.tibco.as.space.LogLevel asLevel;
		switch (level) {
		case OFF:
			asLevel = com.tibco.as.space.LogLevel.NONE;
			break;
		case ERROR:
			asLevel = com.tibco.as.space.LogLevel.ERROR;
			break;
		case WARN:
			asLevel = com.tibco.as.space.LogLevel.WARN;
			break;
		case INFO:
			asLevel = com.tibco.as.space.LogLevel.INFO;
			break;
		case DEBUG:
			asLevel = com.tibco.as.space.LogLevel.FINE;
			break;
		case TRACE:
		case ALL:
			asLevel = com.tibco.as.space.LogLevel.FINEST;
			break;
		default:
			asLevel = com.tibco.as.space.LogLevel.INFO;
			break;
		}
		ASCommon.setLogLevel(asLevel);
	}

	/**
	 * Copies the varargs into a new list in order. makeInfo() gives an empty list, and null
	 * arguments are kept as null entries.
	 */
	protected static final List<String> makeInfo(String... args) {
		List<String> list = new ArrayList<String>(args.length);
		for (String s : args) {
			list.add(s);
		}
		return list;
	}

	/**
	 * One converter exists per StreamBase DataType. toASTuple leaves a null StreamBase value unset
	 * in the ActiveSpaces tuple, and fromASTuple leaves the StreamBase field null when the
	 * ActiveSpaces value is absent.
	 */
	private static abstract class FieldConverter implements
			DataType.Registry.Functor {
		/**
		 * Converts the specified {@code Tuple} field from a StreamBase
		 * {@code Tuple} into an ActiveSpaces {@code Tuple}.
		 * 
		 * @param in
		 *            the {@code Tuple} from which to obtain the field value
		 * @param f
		 *            the {@code Tuple} field to convert
		 * @param out
		 *            the resulting ActiveSpaces {@code Tuple}
		 * @param asFieldTypesByName
		 *            a map providing the type of each field in the ActiveSpaces
		 *            space
		 * @throws StreamBaseException
		 */
		public abstract void toASTuple(Tuple in, Field f,
				com.tibco.as.space.Tuple out,
				final Map<String, FieldType> asFieldTypesByName)
				throws StreamBaseException;

		/**
		 * Converts the specified ActiveSpaces {@code Tuple} field to a
		 * StreamBase {@code Tuple} field.
		 * 
		 * @param in
		 *            the ActiveSpaces {@code Tuple} from which to obtain the
		 *            field value
		 * @param f
		 *            the StreamBase {@code Tuple} field to fill in
		 * @param out
		 *            the resulting StreamBase {@code Tuple}
		 * @param asFieldTypesByName
		 *            a map providing the type of each field in the ActiveSpaces
		 *            space
		 * @throws StreamBaseException
		 */
		public abstract void fromASTuple(com.tibco.as.space.Tuple in, Field f,
				Tuple out, final Map<String, FieldType> asFieldTypesByName)
				throws StreamBaseException;

		/**
		 * Returns true if a field with the specified ActiveSpaces type can be
		 * converted to and from a StreamBase field with this converter's
		 * StreamBase data type, false otherwise.
		 * 
		 * @param asType
		 *            the ActiveSpaces type to check
		 * @return true if a field with the specified ActiveSpaces type can be
		 *         converted to and from a StreamBase field with this converter's
		 *         StreamBase data type, false otherwise
		 */
		public abstract boolean canCastTo(FieldType asType);
	}

	/**
	 * Converters keyed by StreamBase DataType. They are filled once in the static block below and
	 * closed with finishedRegistering before any instance can use them.
	 */
	static final DataType.Registry<FieldConverter> converters = new DataType.Registry<FieldConverter>();

	static {
		// INT accepts SHORT or INTEGER space fields for validation, but always writes with putInt
		// and reads with getInt.
		converters.register(DataType.INT, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				int val = in.getInt(f);
				out.putInt(Util.unwrapExoticIdentifier(f.getName()), val);
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Integer val = in.getInt(Util.unwrapExoticIdentifier(f
						.getName()));
				if (val != null) {
					out.setInt(f, val);
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.SHORT || asType == FieldType.INTEGER;
			}

		});
		// LONG matches only LONG space fields.
		converters.register(DataType.LONG, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				long val = in.getLong(f);
				out.putLong(Util.unwrapExoticIdentifier(f.getName()), val);
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Long val = in.getLong(Util.unwrapExoticIdentifier(f.getName()));
				if (val != null) {
					out.setLong(f, val);
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.LONG;
			}

		});
		// DOUBLE accepts FLOAT or DOUBLE space fields, but always writes and reads through the
		// double accessors.
		converters.register(DataType.DOUBLE, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				double val = in.getDouble(f);
				out.putDouble(Util.unwrapExoticIdentifier(f.getName()), val);
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Double val = in.getDouble(Util
						.unwrapExoticIdentifier(f.getName()));
				if (val != null) {
					out.setDouble(f, val);
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.FLOAT || asType == FieldType.DOUBLE;
			}

		});
		// BOOL matches only BOOLEAN space fields.
		converters.register(DataType.BOOL, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				boolean val = in.getBoolean(f);
				out.putBoolean(Util.unwrapExoticIdentifier(f.getName()), val);
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Boolean val = in.getBoolean(Util.unwrapExoticIdentifier(f
						.getName()));
				if (val != null) {
					out.setBoolean(f, val);
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.BOOLEAN;
			}

		});
		// STRING can target a CHAR or STRING space field, and the recorded ActiveSpaces type picks
		// the branch. For CHAR only the first character is stored, so "abc" is written as 'a' and
		// reads back as "a".
		converters.register(DataType.STRING, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				String val = in.getString(f);
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.CHAR) {
					out.putChar(unwrappedFieldName, val.charAt(0));
				} else {
					out.putString(unwrappedFieldName, val);
				}
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				String val = null;
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.CHAR) {
					Character c = in.getChar(unwrappedFieldName);
					if (c != null) {
						val = c.toString();
					}
				} else {
					val = in.getString(unwrappedFieldName);
				}
				if (val != null) {
					out.setString(f, val);
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.CHAR || asType == FieldType.STRING;
			}

		});
		// Timestamps cross as milliseconds: toMsecs feeds DateTime.create on the way out, and
		// getTimeInMillis feeds Timestamp.msecs on the way back, so precision finer than a
		// millisecond is not carried.
		converters.register(DataType.TIMESTAMP, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				Timestamp val = in.getTimestamp(f);
				out.putDateTime(Util.unwrapExoticIdentifier(f.getName()),
						DateTime.create(val.toMsecs()));
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				DateTime val = in.getDateTime(Util.unwrapExoticIdentifier(f
						.getName()));
				if (val != null) {
					out.setTimestamp(f, Timestamp.msecs(0L, val.getTimeInMillis()));
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.DATETIME;
			}

		});
		// The bytes are copied in both directions, so neither tuple shares a buffer with the
		// other.
		converters.register(DataType.BLOB, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				ByteArrayView val = in.getBlobBuffer(f);
				out.putBlob(Util.unwrapExoticIdentifier(f.getName()),
						val.copyBytes());
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				byte[] val = in.getBlob(Util
						.unwrapExoticIdentifier(f.getName()));
				if (val != null) {
					out.setBlobBuffer(f, ByteArrayView.makeCopiedView(val));
				}
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.BLOB;
			}

		});
		// A nested tuple is stored as JSON, with the PREFER_MAP option, when the space field is
		// STRING. Otherwise it is stored as a binary blob serialized in the source schema's byte
		// order, starting from a 256-byte buffer and trimmed with getExactBufferCopy. It is read
		// back as a read-only tuple of the field's schema from offset 0.
		converters.register(DataType.TUPLE, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				Tuple val = in.getTuple(f);
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = TupleJSONUtil.fieldObjectToJsonString(f, val,
							EnumSet.of(Options.PREFER_MAP));
					out.putString(unwrappedFieldName, json);
				} else {
					ByteOrderedDataOutput bodo = new ByteOrderedDataOutput(256,
							in.getSchema().getByteOrder());
					val.serialize(bodo);
					out.putBlob(unwrappedFieldName, bodo.getExactBufferCopy());
				}
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Tuple t = null;
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = in.getString(unwrappedFieldName);
					if (json == null) {
						return;
					}
					t = (Tuple) TupleJSONUtil.jsonToFieldObject(f, json);
				} else {
					byte[] val = in.getBlob(unwrappedFieldName);
					if (val == null) {
						return;
					}
					t = f.getSchema().createReadOnlyTuple(val, 0);
				}
				out.setTuple(f, t);
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.STRING || asType == FieldType.BLOB;
			}

		});
		// Capture values always travel as a binary blob in the same serialized form as nested
		// tuples and read back as read-only tuples.
		converters.register(DataType.CAPTURE, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				Tuple val = in.getCapture(f);
				ByteOrderedDataOutput bodo = new ByteOrderedDataOutput(256, in
						.getSchema().getByteOrder());
				val.serialize(bodo);
				out.putBlob(Util.unwrapExoticIdentifier(f.getName()),
						bodo.getExactBufferCopy());
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				byte[] val = in.getBlob(Util
						.unwrapExoticIdentifier(f.getName()));
				if (val == null) {
					return;
				}
				Tuple t = f.getSchema().createReadOnlyTuple(val, 0);
				out.setCapture(f, t);
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.BLOB;
			}

		});
		// A list is stored as JSON when the space field is STRING, and otherwise as a blob made by
		// Java serialization. The blob path needs the list instance to be Serializable, because of
		// the cast.
		converters.register(DataType.LIST, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				List<?> list = in.getList(f);
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = TupleJSONUtil.fieldObjectToJsonString(f,
							list, EnumSet.of(Options.PREFER_MAP));
					out.putString(unwrappedFieldName, json);
				} else {
					byte[] val = SerializationUtils.serialize((Serializable) list);
					out.putBlob(unwrappedFieldName, val);
				}
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				List<?> list = null;
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = in.getString(unwrappedFieldName);
					if (json == null) {
						return;
					}
					list = (List<?>) TupleJSONUtil.jsonToFieldObject(f, json);
				} else {
					byte[] val = in.getBlob(unwrappedFieldName);
					if (val == null) {
						return;
					}
					list = (List<?>) SerializationUtils.deserialize(val);
				}
				out.setList(f, list);
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.STRING || asType == FieldType.BLOB;
			}
		});
		// A function is encoded like a list: JSON for a STRING space field, otherwise a
		// Java-serialized blob that is cast back to Function on read.
		converters.register(DataType.FUNCTION, new FieldConverter() {
			@Override
			public void toASTuple(Tuple in, Field f,
					com.tibco.as.space.Tuple out,
					final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				if (in.isNull(f)) {
					return;
				}
				Function func = in.getFunction(f);
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = TupleJSONUtil.fieldObjectToJsonString(f,
							func, EnumSet.of(Options.PREFER_MAP));
					out.putString(unwrappedFieldName, json);
				} else {
					byte[] val = SerializationUtils.serialize((Serializable) func);
					out.putBlob(unwrappedFieldName, val);
				}
			}

			@Override
			public void fromASTuple(com.tibco.as.space.Tuple in, Field f,
					Tuple out, final Map<String, FieldType> asFieldTypesByName)
					throws StreamBaseException {
				Function func = null;
				final String unwrappedFieldName = Util
						.unwrapExoticIdentifier(f.getName());
				if (asFieldTypesByName.get(unwrappedFieldName) == FieldType.STRING) {
					String json = in.getString(unwrappedFieldName);
					if (json == null) {
						return;
					}
					func = (Function) TupleJSONUtil.jsonToFieldObject(f, json);
				} else {
					byte[] val = in.getBlob(unwrappedFieldName);
					if (val == null) {
						return;
					}
					func = (Function) SerializationUtils.deserialize(val);
				}
				out.setFunction(f, func);
			}

			@Override
			public boolean canCastTo(FieldType asType) {
				return asType == FieldType.STRING || asType == FieldType.BLOB;
			}
		});
		// Closes registration after all eleven types. validateSchemas, prepareASTuple and
		// prepareSBTuple look up converters only by these types.
		converters.finishedRegistering();
	}
}
