package com.melnodor.sb.operator.router;

import com.kabira.ktvm.transaction.DeadlockError;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.mappers.MurmurHash3;
import com.tibco.ep.dtm.ha.routing.RequestType;
import com.tibco.ep.dtm.ha.routing.Router;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase distributed router operator.
 * <p>
 * Routes tuples from the input port to nodes or partitions of the cluster according to the
 * configured router policy. Tuples that cannot be routed may optionally be queued per target.
 * </p>
 */
public class RouterOperator extends Operator implements Parameterizable {
	private static final long serialVersionUID = 1470966862702L;
	private Logger logger;
	private int outputPorts = 1;
	static private final int _OUTPUT_PORT_INDEX = 0;
	private int inputPorts = 1;
	static private final int _INPUT_PORT_INDEX = 0;
	private Schema inputPortSchema;

	// Properties

	// Router policy
	public enum routerPolicyEnum {
		ROUND_ROBIN("Round Robin"),
		HASH("Hash"),
		BROADCAST("Broadcast"),
		CUSTOM_NODE("Custom Node"),
		CUSTOM_PARTITION("Custom Partition"),
		CUSTOM_ROUND_ROBIN("Custom Round Robin"),
		CUSTOM_HASH("Custom Hash");

		private final String rep;

		routerPolicyEnum(String repu) {
		    rep = repu;
		}

		@Override
		public String toString() { return rep; }
	}
	private routerPolicyEnum routerPolicy;

	public enum requestTypeEnum {
		SYNCHRONOUS("Synchronous"),
		ASYNCHRONOUS("Asynchronous");

		private final String rep;

		requestTypeEnum(String repu) {
		    rep = repu;
		}

		@Override
		public String toString() { return rep; }
	}
	private requestTypeEnum requestType;

	// optional availability zone
	private String availabilityZone;
	// optional input field names for hashing or custom node
	private String[] inputFieldNames;
	// optional output field name for remote node
	private String outputHostField;
	// optional input field name for custom zone name
	private String inputZoneName;

	// queueing behavior can be enabled and limited by setting the size.
	private boolean queueTuples;
	// if size was exceeded then we use the in-coming tuples policy (replace old, drop new)
	private int queueDepth;
	private queueDepthPolicyEnum queueDepthPolicy;
	enum queueDepthPolicyEnum {
		REPLACE_OLD ("Replace Old"),
		DISCARD_NEW ("Discard New");

		private final String rep;

		queueDepthPolicyEnum(String repu) {
		    rep = repu;
		}

		@Override
		public String toString() { return rep; }
	}

	// status port generates tuples when the state of a queue changes
	private boolean enableQueueStatusPort;
	/**
	 * This stays -1 until typecheck assigns a port. The asserts in the send methods rely on that.
	 */
	private int queueStatusPortIndex = -1;
	private static final String STATUS_PORT_STATUS_FIELD_NAME = "Status";
	private static final String STATUS_PORT_TARGET_FIELD_NAME = "Target";
	private static final String STATUS_PORT_TUPLE_FIELD_NAME = "Tuple";
	private static final String STATUS_QUEUE_FULL = "QUEUE_FULL";
	private static final String STATUS_QUEUE_FLUSHED = "QUEUE_FLUSHED";
	static final String STATUS_QUEUE_DRAINED = "QUEUE_DRAINED";

	// completion port emits tuples that were routed successfully
	private boolean enableCompletionPort;
	/**
	 * This stays -1 until typecheck assigns a port after the optional status port.
	 */
	private int completionPortIndex = -1;
	private static final String COMPLETION_PORT_TUPLE_FIELD_NAME = "Tuple";

	// control port is available for external signals to operate on the queue
	private int queueControlPortIndex = -1; // always last input port
	private boolean enableQueueControlPort;
	private Schema controlPortSchema;
	private static final String CONTROL_PORT_COMMAND_FIELD_NAME = "Command";
	private static final String CONTROL_PORT_TARGET_FIELD_NAME = "Target";
	static final String COMMAND_QUEUE_FLUSH = "QUEUE_FLUSH";

	private String displayName = "Distributed Router";

	private String routerName;	// current router name
	private Schema[] outputSchemas;	// cached runtime output schemas

	/**
	 * This registry is shared by all operators in the JVM and is keyed by operator path. It is
	 * accessed only through the synchronized static methods.
	 */
	private static Map<String, RouterOperator> m_routers = new HashMap<>();

	// schema for hashInputfields if used
	private Schema hashSchema = null;
	// copier for extracting hashed fields if used
	private TupleCopier input2hash = null;

	private Router.Stats stats;

	// start at 0; after recover, increment by max sequence id in queued tuples
	private long sequenceId = 0;

	public RouterOperator() {
		// init logger
		logger = getLogger();

		// init members
		routerName = null;
		stats = null;

		setPortHints(inputPorts, outputPorts);

		// set defaults
		setDisplayName(displayName);
		setShortDisplayName("Distributed Router");
		setDisplayDescription("TIBCO StreamBase Distributed Router Operator");

		// A non-empty default zone name passes the design-time check in validateAvailabilityZone.
		setAvailabilityZone ("default-cluster-wide-availability-zone");
		setInputFieldNames (new String[0]);
		setOutputHostField ("");
		setRouterPolicy (routerPolicyEnum.ROUND_ROBIN);
		setQueueTuples (false);
		setQueueDepth (0);
		setEnableQueueStatusPort (false);
		setEnableCompletionPort (false);
		setEnableQueueControlPort (false);
	}

	private static synchronized void setRouter (RouterOperator routerOperator) {
		m_routers.put(routerOperator.routerName, routerOperator);
	}

	/**
	 * Return running router operator for passed name
	 * @param routerName name of the router operator
	 * @return the running router operator
	 * @throws DeadlockError if the operator is not registered or not running on this node
	 */
	static synchronized RouterOperator getRouter(String routerName) {
		RouterOperator routerOperator = m_routers.get(routerName);
		// A registered operator that is not running is treated the same as a missing one.
		if (routerOperator != null && routerOperator.isRunning())
			return routerOperator;
		else {
			String state = routerOperator == null ? "NOT_INITIALIZED" :
				routerOperator.getStateAsString();
			// log warning and throw retryable exception
			Logger staticLogger = LoggerFactory.getLogger(RouterOperator.class);
			staticLogger.warn("SB-32314: router {} in state {} not available on this node",
						routerName, state);
			// processRequest cannot throw checked exceptions, so an unregistered or
			// not-yet-running operator is reported as a DeadlockError. The message includes the
			// state, or NOT_INITIALIZED when the name was never registered.
			throw new DeadlockError("Could not find " + routerName + " (state = " + state + ") on this node.");
		}
	}

	private void validateAvailabilityZone() throws TypecheckException {
		// At design time only a non-empty name is required. Existence is checked only at runtime,
		// because zones exist only in a running node.
		if (!isRuntime()) {
			if (availabilityZone.length() == 0)
				throw new PropertyTypecheckException(this, "availabilityZone",
						  Msg.format("{0}: availability zone cannot be zero length", getName()));
		} else {
			boolean found = false;
			// An active transaction is reused. Otherwise a short transaction is opened, since
			// AvailabilityZone.exists is called inside one here.
			if (Transaction.isActive())
				found = AvailabilityZone.exists(availabilityZone);
			else {
				found = new Transaction("RouterOperator.validateAvailabilityZone") {
					private String availabilityZone;
					private boolean found = false;

					@Override
					protected void run() {
						found = AvailabilityZone.exists(availabilityZone);
					}
					// run() takes no arguments, so inputs are passed through fields set before
					// execute() and the result is read back afterward.
					boolean doWork(String availabilityZone) {
						this.availabilityZone = availabilityZone;
						execute();
						return found;
					}
				}.doWork(availabilityZone);
			}

			if (!found)
				throw new PropertyTypecheckException(this, "availabilityZone",
						  Msg.format("{0}: availability zone {1} does not exist", getName(), availabilityZone));
		}
	}

	/**
	 * use input schema to check field names against actual fields
	 */
	private void validateInputFields(int maxFields) throws TypecheckException {
		if (inputFieldNames.length < 1)
			throw new PropertyTypecheckException(this, "inputFieldNames",
					  Msg.format("{0}: at least one input field name must be specified", getName()));
		// A maxFields of 0 means no upper limit. CUSTOM_NODE and CUSTOM_PARTITION pass 1, because
		// only the first name is read at runtime.
		if (maxFields > 0 && inputFieldNames.length > maxFields)
			throw new PropertyTypecheckException(this, "inputFieldNames",
					  Msg.format("{0}: only {1} input field name(s) must be present", getName(), maxFields));
		for (String fieldName : inputFieldNames) {
			boolean found = false;
			for (Schema.Field inputField : inputPortSchema.getFields()) {
				// Tuple-typed fields are searched one level deep. A failure to read nested fields
				// counts as "not found", not as an error.
				if (inputField.getDataType().equals(DataType.TUPLE)) {
					try {
						for (Schema.Field nestedField : inputField.getNestedFields()) {
							if (nestedField.getName().equals(fieldName)) {
								found = true;
								break;
							}
						}
					}
					catch (TupleException ex) {
						// ignore but fall through with not found
					}
				}
				else if (inputField.getName().equals(fieldName)) {
					found = true;
					break;
				}
			}
			if (!found)
				throw new PropertyTypecheckException(this, "inputFieldNames",
						  Msg.format("{0}: field \"{1}\" is not in the input schema", getName(), fieldName));
		}
	}

	private void validateInputZone() throws TypecheckException {
		boolean found = false;
		for (Schema.Field inputField : inputPortSchema.getFields()) {
			if (inputField.getDataType().equals(DataType.TUPLE)) {
				try {
					for (Schema.Field nestedField : inputField.getNestedFields()) {
						if (nestedField.getName().equals(inputZoneName)) {
							found = true;
							break;
						}
					}
				}
				catch (TupleException ex) {
					// ignore but fall through with not found
				}
			}
			else if (inputField.getName().equals(inputZoneName)) {
				found = true;
				break;
			}
		}
		if (!found)
			throw new PropertyTypecheckException(this, "inputZoneName",
					  Msg.format("{0}: field \"{1}\" is not in the input schema", getName(), inputZoneName));
	}

	@Override
	public void typecheck() throws TypecheckException {
		inputPorts = 1;
		if (enableQueueControlPort)
			inputPorts++;
		requireInputPortCount(inputPorts);
		inputPortSchema = getTypecheckInputSchema(0);

		// Node and partition policies take the target from the tuple, so no configured zone is
		// checked. Custom zone policies check the zone field instead. Broadcast needs neither.
		switch (routerPolicy) {
		case ROUND_ROBIN:
			validateAvailabilityZone();
			break;
		case HASH:
			validateAvailabilityZone();
			validateInputFields(0);
			break;
		case CUSTOM_NODE:
			validateInputFields(1);
			break;
		case CUSTOM_PARTITION:
			validateInputFields(1);
			break;
		case CUSTOM_HASH:
			validateInputZone();
			validateInputFields(0);
			break;
		case CUSTOM_ROUND_ROBIN:
			validateInputZone();
			break;
		case BROADCAST:
			break;
		}

		// The host field is appended after all input fields. sendOutput relies on this when it
		// copies fields by index.
		if (outputHostField.length() > 0) {
			// verify is does not conflict with existing field
			boolean found = false;
			for (Schema.Field inputField : inputPortSchema.getFields()) {
				if (inputField.getName().equals(outputHostField)) {
					found = true;
					break;
				}
			}
			// A clash with an existing input field is rejected, because the appended field would
			// duplicate a name.
			if (found)
				throw new PropertyTypecheckException(this, "inputFieldNames",
						  Msg.format("{0}: Output host field \"{1}\" can not be present in input schema", getName(), outputHostField));

			// recreate schema to add this field
			List<Schema.Field> outputFields = new java.util.ArrayList<>(java.util.Arrays.asList(inputPortSchema.getFields()));
			outputFields.add(Schema.createField(DataType.STRING, outputHostField));
			setOutputSchema(0, new Schema(null, outputFields));
		} else {
			setOutputSchema(0, getInputSchema(0));
		}

		if (enableQueueControlPort) {
			assert inputPorts > 1;
			// The control port is always the last input port. With one data port, its index is 1.
			queueControlPortIndex = inputPorts - 1;	// last input port
			controlPortSchema = getTypecheckInputSchema(queueControlPortIndex);
			if (!controlPortSchema.hasField(CONTROL_PORT_COMMAND_FIELD_NAME))
				throw new PropertyTypecheckException(this, "Control port",
						  Msg.format("{0}: Missing \"{1}\" field in input schema", getName(), CONTROL_PORT_COMMAND_FIELD_NAME));
			if (!controlPortSchema.hasField(CONTROL_PORT_TARGET_FIELD_NAME))
				throw new PropertyTypecheckException(this, "Control port",
						  Msg.format("{0}: Missing \"{1}\" field in input schema", getName(), CONTROL_PORT_TARGET_FIELD_NAME));
		}

		// The count is reset because typecheck may run more than once. Status is assigned before
		// completion: with both enabled, status is port 1 and completion port 2; with only
		// completion, completion is port 1.
		outputPorts = 1; // reset output port count to primary only
		if (enableQueueStatusPort) {
			queueStatusPortIndex = outputPorts;
			outputPorts++;			// add new port
			// set left to right ordering of ports
			ArrayList<Schema.Field> fields = new ArrayList<>();
			fields.add(Schema.createField(DataType.STRING, STATUS_PORT_STATUS_FIELD_NAME));
			fields.add(Schema.createField(DataType.STRING, STATUS_PORT_TARGET_FIELD_NAME));
			fields.add(Schema.createTupleField(STATUS_PORT_TUPLE_FIELD_NAME, getInputSchema(0)));
			setOutputSchema(queueStatusPortIndex, new Schema(null, fields));
		}
		if (enableCompletionPort) {
			completionPortIndex = outputPorts;
			outputPorts++;			// add new port
			// left to right ordering of ports
			ArrayList<Schema.Field> fields = new ArrayList<>();
			fields.add(Schema.createTupleField(COMPLETION_PORT_TUPLE_FIELD_NAME, getInputSchema(0)));
			setOutputSchema(completionPortIndex, new Schema(null, fields));
		}
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// This must yield the same counts as typecheck, or the declared ports and the schemas set
		// there disagree.
		PortCounts pc = new PortCounts(1, 1);
		if (enableQueueControlPort)
			pc.inputs += 1;
		if (enableQueueStatusPort)
			pc.outputs += 1;
		if (enableCompletionPort)
			pc.outputs += 1;
		return pc;
	}

	private String getInputField(int index, Tuple tuple) throws TupleException {
		return tuple.getString(inputFieldNames[index]); // must reside in node or partition field
	}

	private String getInputZone(Tuple tuple) throws TupleException {
		return tuple.getString(inputZoneName); // must reside in availability zone field
	}

	/**
	 * Compute hash value for selected field(s).
	 * @param tuple input data to extract hash values from
	 * @return non-negative hash value
	 * @throws TupleException
	 */
	private int hashInputFields(Tuple tuple) throws TupleException {
		// allocate new tuple for minimal schema
		Tuple hashTuple = hashSchema.createTuple();

		// Extract fields into new tuple for hashing
		input2hash.copyTuple(tuple, hashTuple);
		// The copier matches top-level names only, so fields inside tuple fields are set by path.
		for (String fieldName : inputFieldNames)
			if (fieldName.indexOf('.') > 0)
				hashTuple.setField(fieldName.replace('.', '_'), tuple.getField(fieldName));
		// The approximate size is only the starting capacity. Hashing uses getPosition, so only
		// the bytes actually written are hashed, not the spare capacity.
		ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(hashSchema),
				hashSchema.getByteOrder());
		hashTuple.serialize(buffer);

		// Masking with Integer.MAX_VALUE clears only the sign bit, so the result is never
		// negative. It is not an absolute value: a hash of -5 (0xFFFFFFFB) becomes 2147483643, and
		// Integer.MIN_VALUE becomes 0.
		return MurmurHash3.hash(buffer.getBuffer(), buffer.getPosition()) & Integer.MAX_VALUE;
	}

	/**
	 * Serializes input tuple as blob.
	 * @param tuple tuple to serialize
	 * @return exact copy of the serialized data
	 */
	private byte[] serializeTuple(Tuple tuple) {
		ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(inputPortSchema),
				inputPortSchema.getByteOrder());
		tuple.serialize(buffer);
		// An exact copy is taken so the stored or sent payload has no trailing spare bytes from
		// the buffer.
		return buffer.getExactBufferCopy();
	}

	private Tuple createTuple(byte[] tupleData) {
		// The payload is read with the input schema and its byte order. It must have been written
		// by serializeTuple of an operator with the same input schema.
		return new ReadOnlyTupleRep(inputPortSchema, tupleData, 0, inputPortSchema.getByteOrder());
	}

	/**
	 * Emit a routed tuple on the output port, adding the optional host field.
	 *
	 * @param remoteNode name of remote host node
	 * @param input      tuple data received by this node
	 * @throws StreamBaseException
	 */
	private void sendOutput(String remoteNode, Tuple input) throws StreamBaseException {
		// create outbound tuple for new schema
		Tuple out = outputSchemas[_OUTPUT_PORT_INDEX].createTuple();

		// first copy all the fields; ok to assume that out schema >= in length
		for (int i = 0; i < inputPortSchema.getFieldCount(); ++i) {
			out.setField(i, input.getField(i));
		}

		// also add optional host field
		if (outputHostField.length() > 0)
			out.setString(outputHostField, remoteNode);

		// signal data delivery
		logger.trace("{}: sending tuple {} from node {} to Output port", routerName, out, remoteNode);
		sendOutput(_OUTPUT_PORT_INDEX, out);
	}

	void sendStatusPort(String status, String target, Tuple tuple) throws StreamBaseException {
		if (!enableQueueStatusPort)
			return;

		assert queueStatusPortIndex >= 0; // this port is always optional

		// create outbound tuple for new schema
		Tuple out = outputSchemas[queueStatusPortIndex].createTuple();
		out.setString(STATUS_PORT_STATUS_FIELD_NAME, status);
		out.setString(STATUS_PORT_TARGET_FIELD_NAME, target);
		// Tuple fields are looked up by name, so the order of fields in the status schema does not
		// matter here.
		out.setTuple(STATUS_PORT_TUPLE_FIELD_NAME, tuple);	// can be null for QUEUE_DRAINED

		// signal data delivery
		logger.trace("{}: sending tuple (status {}, target {}) to Status port", routerName, status, target);
		sendOutput(queueStatusPortIndex, out);
	}

	void sendCompletionPort(byte[] tupleData) throws StreamBaseException {
		sendCompletionPort(createTuple(tupleData));
	}

	private void sendCompletionPort(Tuple tuple) throws StreamBaseException {
		assert completionPortIndex >= 0; // this port is always optional

		// create outbound tuple for new schema
		Tuple out = outputSchemas[completionPortIndex].createTuple();
		out.setTuple(COMPLETION_PORT_TUPLE_FIELD_NAME, tuple);

		// signal data delivery
		logger.trace("{}: sending tuple {} to Completion port", routerName, tuple);
		sendOutput(completionPortIndex, out);
	}

	/**
	 * processRequest implementations declare no checked exceptions, so a StreamBaseException is
	 * wrapped in an unchecked type here. sendRequest and sendBroadcast unwrap it again.
	 */
	private void sendOutput(String remoteNode, byte[] payload) throws StreamBaseExceptionWrapper {
		// to use sendOutput(String,Tuple), we first need to re-construct read-only Tuple
		// if any exception occurs during sending output, throw StreamBaseExceptionWrapper
		try {
			sendOutput(remoteNode, createTuple(payload));
		} catch (StreamBaseException seb) {
			logger.warn("Mapping to StreamBaseExceptionWrapper", seb);
			throw new StreamBaseExceptionWrapper(seb);
		}
	}

	RequestType getHARequestType () {
		if (requestType == requestTypeEnum.SYNCHRONOUS)
			return RequestType.SYNCHRONOUS;
		assert requestType == requestTypeEnum.ASYNCHRONOUS;
		return RequestType.ASYNCHRONOUS;
	}

	/** Used by the nested router classes */
	Router.Stats getStats () { return stats; }

	private void checkRouter (Object router) throws StreamBaseException {
		if (router == null || ManagedObject.isEmpty(router))
			throw new StreamBaseException (Msg.format ("Could not find router {0}", routerName));
	}
	private void checkRouter (Object router, String availabilityZoneName) throws StreamBaseException {
		if (router == null || ManagedObject.isEmpty(router))
			throw new StreamBaseException (Msg.format ("Could not find router {0} for availability zone {1}",
					routerName, availabilityZoneName));
	}

	/**
	 * Send or queue tuple
	 */
	private void sendRequest (Object robj, String targetName, Tuple tuple) throws StreamBaseException {
		Router router = (Router) robj;
		boolean tuplesQueued = false;

		// if there are currently tuples queued for this target and queueing
		// is enabled, then queue this one too to maintain the order in which
		// the tuples came in
		if (queueTuples && getNumQueuedTuples(targetName) > 0) {
			queueTuple(targetName, tuple);
			tuplesQueued = true;
		}

		if (!tuplesQueued) {
			// The module lock is held across the send, the routed-count update and the completion
			// emit. This keeps completion tuples in the same order as the sends.
			Lock moduleLock = getLock();
			moduleLock.lock();
			try {
				router.sendRequest(getHARequestType(), targetName, serializeTuple(tuple));
				stats.totalTuplesRouted++;
				// Only send completion port when sendRequest() is successful
				if (enableCompletionPort)
					sendCompletionPort(tuple);
			} catch (StreamBaseExceptionWrapper seb) {
				// the request was not sent successfully; re-raise the wrapped exception
				logger.debug("streambase exception thrown on target {}", targetName, seb);
				// Local delivery through processRequest can only raise the unchecked wrapper.
				// Unwrapping it here gives the caller the original StreamBaseException, and the
				// tuple is not queued.
				throw seb.getStreamBaseException();
			} catch (ResourceUnavailableException ex) {
				logger.debug("route to target {} failed", targetName, ex);
				// Only ResourceUnavailableException counts as "target unreachable". With queueing
				// on, the tuple is kept and no error reaches the caller. With queueing off, the
				// send fails.
				if (queueTuples)
					queueTuple(targetName, tuple);
				else
					throw new StreamBaseException(ex.getMessage(), ex);	// re-raise the exception
			} finally {
				moduleLock.unlock();
			}
		}
	}

	/**
	 * Round robin router delivers to the partitions of the availability zone in turn.
	 */
	private static class RoundRobinRouter extends com.tibco.ep.dtm.ha.routing.RoundRobinRouter {
		private RoundRobinRouter (String routerName, String[] partitions) {
			super(routerName, partitions);
		}

		/**
		 * Nested routers hold no operator reference. Each call looks the operator up by name, so
		 * it throws DeadlockError while the operator is not running.
		 */
		public Stats getStats () { return RouterOperator.getRouter(m_routerName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * Round robin router for an availability zone selected by an input field.
	 */
	private static class CustomRoundRobinRouter extends com.tibco.ep.dtm.ha.routing.RoundRobinRouter {
		private final String operatorName;
		private CustomRoundRobinRouter (String routerName, String[] partitions) {
			super(routerName, partitions);
			// The owning operator name is derived by stripping the "..zone" suffix from the router
			// name.
			operatorName = RouterOperator.getCustomOperatorName (routerName);
		}

		/**
		 * Stats are shared with the owning operator rather than kept per zone.
		 */
		public Stats getStats () { return RouterOperator.getRouter(operatorName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(operatorName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * Send tuple to the next partition in round robin order
	 */
	private void sendRoundRobin (Tuple tuple) throws StreamBaseException {
		// look up the round robin router
		KeyManager<RoundRobinRouter> km = new KeyManager<>();
		KeyQuery<RoundRobinRouter> kq = km.createKeyQuery (RoundRobinRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);

		// we are sending a message so read lock is good
		RoundRobinRouter router = kq.getSingleResult(LockMode.READLOCK);
		checkRouter (router);

		// An empty partition list fails the tuple instead of queueing it, because there is no
		// target name to queue under.
		if (router.getPartitionNames().length > 0) {
			// send message
			String partitionName = router.getPartition();
			sendRequest (router, partitionName, tuple);
		} else
			throw new StreamBaseException (Msg.format("Round robin router \"{0}\" failed to process tuple due to no partitions defined",
			        		    routerName));
	}

	private void sendCustomRoundRobin (Tuple tuple) throws StreamBaseException {
		// look up the round robin router for the zone in the tuple
		String availablityZoneName = getInputZone(tuple);
		// This local name shadows the field. It is the per-zone router key built from the operator
		// path and the zone named in the tuple.
		String routerName = getCustomRouterName (this.routerName, availablityZoneName);
		KeyManager<CustomRoundRobinRouter> km = new KeyManager<>();
		KeyQuery<CustomRoundRobinRouter> kq = km.createKeyQuery (CustomRoundRobinRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);

		// we are sending a message so read lock is good
		CustomRoundRobinRouter router = kq.getSingleResult(LockMode.READLOCK);
		// Custom routers exist only for zones present when init ran. A tuple naming any other zone
		// fails here, and the zone name appears in the message.
		checkRouter (router, availablityZoneName);

		if (router.getPartitionNames().length > 0) {
			// send message
			String partitionName = router.getPartition();
			sendRequest (router, partitionName, tuple);
		} else
			throw new StreamBaseException (Msg.format("Custom Round robin router \"{0}\" failed to process tuple due to no partitions defined",
			        		    this.routerName));
	}

	/**
	 * Hash router delivers based on input string fields
	 */
	private static class HashRouter extends com.tibco.ep.dtm.ha.routing.HashRouter {
		private HashRouter (String routerName, String[] partitions) {
			super(routerName, partitions);
		}

		public Stats getStats () { return RouterOperator.getRouter(m_routerName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * Hash router for an availability zone selected by an input field
	 */
	private static class CustomHashRouter extends com.tibco.ep.dtm.ha.routing.HashRouter {

		private final String operatorName;

		private CustomHashRouter (String routerName, String[] partitions) {
			super(routerName, partitions);
			operatorName = RouterOperator.getCustomOperatorName (routerName);
		}

		public Stats getStats () { return RouterOperator.getRouter(operatorName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(operatorName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * Send tuple to the partition selected by the hash of the input fields
	 */
	private void sendHash (Tuple tuple) throws StreamBaseException {
		// look up the hash router
		KeyManager<HashRouter> km = new KeyManager<>();
		KeyQuery<HashRouter> kq = km.createKeyQuery (HashRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);
		HashRouter router = kq.getSingleResult(LockMode.READLOCK); // sending only, so read lock
		checkRouter (router);

		if (router.getPartitionNames().length > 0) {
			int hashValue = hashInputFields(tuple);
			String partitionName = router.getPartition(hashValue);
			sendRequest (router, partitionName, tuple);
		} else
			throw new StreamBaseException (Msg.format("Hash router \"{0}\" failed to process tuple due to no partitions defined",
			        		    routerName));
	}

	/**
	 * Send tuple to the partition selected by the hash of the input fields
	 * within the availability zone named in the tuple
	 */
	private void sendCustomHash (Tuple tuple) throws StreamBaseException {
		// look up the hash router for the zone in the tuple
		String availablityZoneName = getInputZone(tuple);
		String routerName = getCustomRouterName (this.routerName, availablityZoneName);
		KeyManager<CustomHashRouter> km = new KeyManager<>();
		KeyQuery<CustomHashRouter> kq = km.createKeyQuery (CustomHashRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);
		CustomHashRouter router = kq.getSingleResult(LockMode.READLOCK); // sending only, so read lock
		checkRouter (router, availablityZoneName);

		if (router.getPartitionNames().length > 0) {
			int hashValue = hashInputFields(tuple);
			String partitionName = router.getPartition(hashValue);
			sendRequest (router, partitionName, tuple);
		} else
			throw new StreamBaseException (Msg.format("Custom Hash router \"{0}\" failed to process tuple due to no partitions defined",
			        		    this.routerName));
	}

	/**
	 * Broadcast router delivers to all nodes.
	 */
	private static class BroadcastRouter extends com.tibco.ep.dtm.ha.routing.BroadcastRouter {
		private BroadcastRouter (String routerName) {
			super(routerName);
		}

		public Stats getStats () { return RouterOperator.getRouter(m_routerName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		@Override
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * Broadcast operator
	 */
	private void sendBroadcast (Tuple tuple) throws StreamBaseException {
		// look up the broadcast router
		KeyManager<BroadcastRouter> km = new KeyManager<>();
		KeyQuery<BroadcastRouter> kq = km.createKeyQuery (BroadcastRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);
		// we are sending message so use read lock
		BroadcastRouter router = kq.getSingleResult(LockMode.READLOCK);
		checkRouter (router);
		try {
			// Broadcast never queues. An unreachable target is always reported as a
			// StreamBaseException.
			router.sendRequest (getHARequestType(), serializeTuple(tuple));
			stats.totalTuplesRouted++;
			// Only send completion port when sendRequest() is successful
			if (enableCompletionPort)
				sendCompletionPort(tuple);
		} catch (final StreamBaseExceptionWrapper ex) {
			logger.debug("broadcast route failed", ex);
			// bubble up StreamBaseException
			throw ex.getStreamBaseException();
		} catch (ResourceUnavailableException ex) {
			throw new StreamBaseException(ex.getMessage(), ex);
		}
	}

	/**
	 * Custom router delivers only to one named server
	 */
	private static class NodeRouter extends com.tibco.ep.dtm.ha.routing.NodeRouter {

		private NodeRouter (String routerName) {
			super(routerName);
		}

		public Stats getStats () { return RouterOperator.getRouter(m_routerName).getStats(); }

		/**
		 * Deliver received payload to the Output port of the local operator
		 */
		public void processRequest(String nodeName, byte[] payload) {
			RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
			routerOperator.sendOutput(nodeName, payload);
		}
	}

	/**
	 * custom operator to send to a single named server
	 */
	private void sendCustomNode (Tuple tuple) throws StreamBaseException {
		// look up the node router
		KeyManager<NodeRouter> km = new KeyManager<>();
		KeyQuery<NodeRouter> kq = km.createKeyQuery (NodeRouter.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add ("m_routerName", routerName);
		fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery (fvl);
		NodeRouter router = kq.getSingleResult(LockMode.READLOCK);
		checkRouter (router);

		// The first configured input field holds the destination node name.
		String remoteNode = getInputField (0, tuple);
		sendRequest (router, remoteNode, tuple);
	}

	 /**
	  * Partition router
	  */
	private static class PartitionedRouter extends com.tibco.ep.dtm.ha.routing.PartitionedRouter {
		private PartitionedRouter (String routerName) {
			 super(routerName);
	    }

	    public Stats getStats () { return RouterOperator.getRouter(m_routerName).getStats(); }

	    /**
		 * Deliver received payload to the Output port of the local operator
		 */
	    @Override
	    public void processRequest(String partitionName, byte[] input) {
	    	RouterOperator routerOperator = RouterOperator.getRouter(m_routerName);
	    	routerOperator.sendOutput(partitionName, input);
	    }
	 }

	/**
	  * custom operator to send to command field partition name
	  */
 	private void sendCustomPartition (Tuple tuple) throws StreamBaseException {
	  	// look up the partition router
	  	KeyManager<PartitionedRouter> km = new KeyManager<>();
	  	KeyQuery<PartitionedRouter> kq = km.createKeyQuery (PartitionedRouter.class, "ByRouterEngine");
	  	KeyFieldValueList fvl = new KeyFieldValueList();
	  	fvl.add ("m_routerName", routerName);
	  	fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
	  	kq.defineQuery (fvl);
	  	PartitionedRouter router = kq.getSingleResult(LockMode.READLOCK);
	  	checkRouter (router);

	  	// The first configured input field holds the destination partition name.
	  	String partitionName = getInputField (0, tuple);
	  	sendRequest (router, partitionName, tuple);
 	 }

	/**
	 * Route tuples from the data port according to the router policy, or
	 * handle queue commands from the control port.
	 */
	@Override
	public void processTuple (int inputPort, Tuple tuple) throws StreamBaseException {
		logger.trace("{}: operator processing tuple {}", routerName, tuple);

		// submit request based on router policy
		if (inputPort == 0) {
			switch (routerPolicy) {
			case ROUND_ROBIN:
				sendRoundRobin(tuple);
				break;
			case HASH:
				sendHash(tuple);
				break;
			case BROADCAST:
				sendBroadcast(tuple);
				break;
			case CUSTOM_NODE:
				sendCustomNode(tuple);
				break;
			case CUSTOM_PARTITION:
				sendCustomPartition (tuple);
				break;
			case CUSTOM_HASH:
				sendCustomHash(tuple);
				break;
			case CUSTOM_ROUND_ROBIN:
				sendCustomRoundRobin(tuple);
				break;
			}
		} else {
			assert inputPort == queueControlPortIndex : this;
			String command = tuple.getString(CONTROL_PORT_COMMAND_FIELD_NAME);
			String targetName = tuple.getString(CONTROL_PORT_TARGET_FIELD_NAME);
			// QUEUE_FLUSH is the only accepted command. Anything else fails the tuple.
			if (!command.equals(COMMAND_QUEUE_FLUSH))
				throw new StreamBaseException (Msg.format ("Illegal queue command {0}", command));
			// An empty target name flushes every queue of this router.
			if (!targetName.isEmpty())
				flushQueue (targetName);
			else
				flushAllQueues();
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// cache input and output schemas
		inputPortSchema = getInputSchema(_INPUT_PORT_INDEX);
		outputSchemas = new Schema[outputPorts];
		for (int i=0; i < outputPorts; ++i)
			outputSchemas[i] = getRuntimeOutputSchema(i);

		// for hashes we will copy input tuple field(s) to a new tuple
		if (routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.CUSTOM_HASH) {
			// create field list
			List<Schema.Field> hashFields = new java.util.ArrayList<>();
			// Hash fields follow the order of inputFieldNames, and top-level fields with matching
			// names are copied. A field inside a tuple field ("leg.venue"), which typecheck accepts,
			// gets a field of its type named with '_' for '.', which hashInputFields sets from the
			// path. Reordering the property changes every hash value and so every partition choice.
			for (String fieldName : inputFieldNames) {
				for (Schema.Field inputField : inputPortSchema.getFields())
					if (inputField.getName().equals(fieldName)) {
						hashFields.add(inputField);
						break;
					}
				if (fieldName.indexOf('.') > 0)
					hashFields.add(new Schema.Field(fieldName.replace('.', '_'),
							inputPortSchema.getField(fieldName).getCompleteDataType()));
			}
			hashSchema = new Schema((String)null, hashFields);
			input2hash = new TupleCopier(inputPortSchema, hashSchema, false);
		}

		// constructing unique router name here to be fairly confident of not collisions
		routerName = getPath().toString();

		// Fresh statistics are created on every init, so counters start at zero after a restart
		// even if tuples are still queued.
		stats = new Router.Stats();

		// register instance and router
		setRouter (this);
		// Any router left under this name is deleted first. The new one is then built from the
		// current availability zone state.
		unRegisterRouter(); // delete if present
		registerRouter();	// channel must exist before sending or receiving
		// This must run after routerName is set, because the sequence search is keyed by it.
		if (queueTuples)
			initSequenceId();	// only if needed
	}

	private static String getCustomRouterName(String operatorName, String availablityZoneName) {
	   // The custom router key is the operator path, the separator and the zone name.
	   // getCustomOperatorName reverses this, so the two methods must change together.
	   return operatorName + OPERATOR_ROUTER_SEPARATOR + availablityZoneName;
	}
	static final String OPERATOR_ROUTER_SEPARATOR = "..";
	private static String getCustomOperatorName(String routerName) {
	   // The split is at the last "..", so an operator path that itself contains ".." still works.
	   // Example: "app.op..zoneA" gives "app.op". A zone name containing ".." would split at the
	   // wrong place, and a name with no separator makes substring throw.
	   return routerName.substring (0, routerName.lastIndexOf(OPERATOR_ROUTER_SEPARATOR));
	}

	private void createCustomRoundRobinRouter(String operatorName, String availablityZoneName) {
		String routerName = getCustomRouterName(operatorName, availablityZoneName);
		try {
			AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availablityZoneName);
			DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
			List<String> partitions = policy.getPartitions();
			if (partitions == null || partitions.size() == 0)
				logger.warn ("Custom Round robin router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", this.routerName, this.availabilityZone);
			// re-create router for this availability zone
			availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$CustomRoundRobinRouter");
			// create Router will clear the policy...
			availabilityZone.registerDataDistributionPolicy(policy);
			if (partitions != null)
			for(String partitionName:partitions)
		    	initPartitionNotifier(partitionName, policy);
		} catch (HighAvailabilityException e) {
			logger.warn("Router failed to be created - {}", e.getMessage());
		}
	}

	private void createCustomHashRouter(String operatorName, String availablityZoneName) {
		String routerName = getCustomRouterName(operatorName, availablityZoneName);
		// create cluster router
		try {
			AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availablityZoneName);
			DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
			List<String> partitions = policy.getPartitions();
			if (partitions == null || partitions.size() == 0)
				logger.warn ("Custom Hash router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", this.routerName, this.availabilityZone);
			// re-create router for this availability zone
			availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$CustomHashRouter");
			// create Router will clear the policy...
			availabilityZone.registerDataDistributionPolicy(policy);
			if (partitions != null)
			for(String partitionName:partitions)
		    	initPartitionNotifier(partitionName, policy);
		} catch (HighAvailabilityException e) {
			logger.warn("Router failed to be created - {}", e.getMessage());
		}
	}

	private void registerRouter() {
		// create HA state
		switch (routerPolicy) {
		case ROUND_ROBIN:
			// create cluster router
			try {
				AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
				DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
				List<String> partitions = policy.getPartitions();
				if (partitions == null || partitions.size() == 0)
					logger.warn ("Round robin router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", routerName, this.availabilityZone);
				// re-create router for this availability zone
				availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$RoundRobinRouter");
				// create Router will clear the policy...
				availabilityZone.registerDataDistributionPolicy(policy);
			    if (partitions != null)
			    for(String partitionName:partitions)
			    	initPartitionNotifier(partitionName, policy);
			} catch (HighAvailabilityException e) {
				logger.warn("Router failed to be created - {}", e.getMessage());
			}
			break;
		case HASH:
			// create cluster router
			try {
				AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
				DataDistributionPolicy policy = availabilityZone.getDataDistributionPolicy();
				List<String> partitions = policy.getPartitions();
				if (partitions == null || partitions.size() == 0)
					logger.warn ("Hash router \"{}\" doesn't have any partitions defined in availability zone \"{}\"", routerName, this.availabilityZone);
				// re-create router for this availability zone
				availabilityZone.createPartitionedRouter(routerName, "com.melnodor.sb.operator.router.RouterOperator$HashRouter");
				// create Router will clear the policy...
				availabilityZone.registerDataDistributionPolicy(policy);
			    if (partitions != null)
			    for(String partitionName:partitions)
			    	initPartitionNotifier(partitionName, policy);
			} catch (HighAvailabilityException e) {
				logger.warn("Router failed to be created - {}", e.getMessage());
			}
			break;
		case BROADCAST:
			new BroadcastRouter(routerName).configure();
			break;
		case CUSTOM_NODE:
			new NodeRouter(routerName).configure();
			initNodeNotifier();
			break;
		case CUSTOM_PARTITION:
			new PartitionedRouter(routerName).configure();
			break;
		case CUSTOM_HASH:
			// One router is created per availability zone that exists at init time.
			for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
				String availablityZoneName = availabilityZone.getName();
				createCustomHashRouter(routerName, availablityZoneName);
			}
			break;
		case CUSTOM_ROUND_ROBIN:
			for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
				String availablityZoneName = availabilityZone.getName();
				createCustomRoundRobinRouter(routerName, availablityZoneName);
			}
			break;
		}
	}

	private void unRegisterRouter() {
		if (Transaction.isActive())
			unRegisterRouterTx (routerName, availabilityZone, routerPolicy);
		else {
			// no transaction is active, so run in a new one
			new Transaction("RouterOperator.unregisterRouter") {
				private String routerName;
				private String availabilityZone;
				private routerPolicyEnum routerPolicy;

				@Override
				protected void run() {
					RouterOperator.unRegisterRouterTx (routerName, availabilityZone, routerPolicy);
				}

				void doWork(String routerName, String availabilityZone, routerPolicyEnum routerPolicy) {
					this.routerName = routerName;
					this.availabilityZone = availabilityZone;
					this.routerPolicy = routerPolicy;
					execute();
				}
			}.doWork (routerName, availabilityZone, routerPolicy);
		}
	}

	private static void unRegisterRouterTx (String routerName, String availabilityZoneName, routerPolicyEnum routerPolicy) {
		// routerName stays null until init sets it, and in that case there is nothing to delete.
		if (routerName != null) {
			Router router = Router.getRouter(routerName);
			if (router != null)
				ManagedObject.delete(router);
			// Only the zone-based policies own partitioned routers. The custom variants own one
			// per existing zone, so deletion walks every zone using the same name scheme.
			if (routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.ROUND_ROBIN) {
				AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(availabilityZoneName);
				availabilityZone.deletePartitionedRouter(routerName);
			}
			if (routerPolicy == routerPolicyEnum.CUSTOM_HASH || routerPolicy == routerPolicyEnum.CUSTOM_ROUND_ROBIN) {
				for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
					availabilityZone.deletePartitionedRouter(getCustomRouterName(routerName, availabilityZone.getName()));
				}
			}
		}
	}

	@Override
	public void shutdown() {
		if (routerName != null &&
			(routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.ROUND_ROBIN)) {
			AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(this.availabilityZone);
			availabilityZone.deletePartitionedRouter(routerName);
		}
		if (routerName != null && routerPolicy == routerPolicyEnum.CUSTOM_NODE) {
		    KeyManager<NodeRouter> km = new KeyManager<>();
		    KeyQuery<NodeRouter> kq = km.createKeyQuery (NodeRouter.class, "ByRouterEngine");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add ("m_routerName", routerName);
		    fvl.add ("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		    kq.defineQuery (fvl);
		    // A write lock is taken because the object is deleted.
		    NodeRouter router = kq.getSingleResult(LockMode.WRITELOCK); // deleting
		    if (router != null)
		    	ManagedObject.delete(router);
		}
	}

	/**
	 * Search queued tuples and get max. Called during init()
	 */
	private void initSequenceId() {
		assert queueTuples;

		// search through queue to get max sequence id
		KeyManager<QueuedTuple> km = new KeyManager<>();
		KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName", routerName);
		kq.defineQuery(fvl);

		// next sequence id is one past the highest found
		sequenceId = 0;
		for (QueuedTuple qt : kq.getResults(LockMode.READLOCK)) {
			long sid = qt.m_sequenceId + 1;
			if (sid > sequenceId)
				sequenceId = sid;
		}
	}

	/**
	 * Create router notifier during init() if queueing is enabled.
	 */
	private void initNodeNotifier() {
		// Notifiers are created only when queueing is enabled, because nothing else would drain
		// the queues.
		if (queueTuples)
			NodeNotifier.createNotifier(routerName);
	}
	/**
	 * This is called once per partition of the zone policy, right after the router is recreated.
	 */
	private void initPartitionNotifier(String partitionName, DataDistributionPolicy policy) {
		if (queueTuples)
			PartitionNotifier.createNotifier(routerName, partitionName, policy);
	}

	/**
	 * Queue a tuple for the target. The tuple is added to the most recent
	 * QueuedTuple instance of the target if possible, else a new instance is created.
	 * @param targetName target node or partition
	 * @param tuple data to send to the target
	 */
	private void createQueuedTuple(String targetName, Tuple tuple) {
		assert queueTuples;

		byte[] tupleData = serializeTuple(tuple);
		KeyManager<QueuedTuple> km = new KeyManager<>();
		KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName", routerName);
		fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		fvl.add("m_targetName", targetName);
		kq.defineQuery(fvl);

		boolean tupleAdded = false;
		// write lock even though we are not deleting because update is protected
		// add to most recent if possible
		QueuedTuple qt = kq.getMaximumResult(LockMode.WRITELOCK);
		if (qt != null)
			tupleAdded = qt.addTuple(tupleData);
		if (!tupleAdded) {
			// The new holder is not referenced here. Later lookups find it through the
			// ByRouterSequence key on router, engine and target.
			new QueuedTuple(routerName, targetName, sequenceId, tupleData);	// create new instance
			sequenceId++;
		}
		stats.currentQueuedTuples++;
		stats.totalQueuedTuples++;
	}

	/**
	 * Return min (oldest) QueuedTuple instance or null if not existing.
	 */
	QueuedTuple getQueuedTuple(String targetName) {
		assert queueTuples;

		KeyManager<QueuedTuple> km = new KeyManager<>();
		KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName", routerName);
		fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		fvl.add("m_targetName", targetName);
		kq.defineQuery(fvl);

		// target=ToNode sequence.min
		return kq.getMinimumResult(LockMode.WRITELOCK);
	}

	/**
	 * Remove first tuple in tuple data chain. Delete this instance if this was the
	 * last tuple data index.
	 */
	void removeQueuedTuple(QueuedTuple qt) {
		assert queueTuples;

		if (qt != null) {
			// removeTuple returning true means the holder's last entry is gone, so the holder
			// itself is deleted.
			if (qt.removeTuple()) { // Is this the last tuple index?
				ManagedObject.delete(qt);
			}
		}
		// The live queued count is decremented once per call, whether or not a holder was found.
		stats.currentQueuedTuples--;
	}

	/**
	 * Return number of queued tuples for target
	 */
	int getNumQueuedTuples(String targetName) {
		assert queueTuples;

		// This returns early when no QueuedTuple exists at all, so the key query is skipped on the
		// common path where nothing is queued.
		if (ManagedObject.cardinality(QueuedTuple.class) == 0)
			return 0;
		KeyManager<QueuedTuple> km = new KeyManager<>();
		KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName", routerName);
		fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		fvl.add("m_targetName", targetName);
		kq.defineQuery(fvl);

		int count = 0;
		for (QueuedTuple qt : kq.getResults(LockMode.READLOCK))
			count += qt.getTupleCount();
		return count;
	}

	/**
	 * Queue a new tuple, applying the queue depth policy when the queue is full.
	 * @param tuple data to be queued
	 * @throws StreamBaseException
	 */
	private void queueTuple (String targetName, Tuple tuple) throws StreamBaseException {
		assert queueTuples;

			int numTuples = getNumQueuedTuples(targetName);
			logger.trace("{}: queuing tuple {} for target '{}', tupleCount = {}", routerName, tuple, targetName, numTuples);
			// if there is limit
			if (queueDepth != 0 && numTuples >= queueDepth) {
				if (queueDepthPolicy == queueDepthPolicyEnum.REPLACE_OLD) {
					removeQueuedTuple(getQueuedTuple(targetName)); // remove min tuple
					createQueuedTuple(targetName, tuple);	// re-inset to get current sequence id
				} else { // discard new
					assert queueDepthPolicy == queueDepthPolicyEnum.DISCARD_NEW;
					// do nothing
				} // send 'QUEUE_FULL' status for each discarded tuple
				// Both policies count one discard and report QUEUE_FULL. The status tuple carries
				// the incoming tuple, not the one removed under REPLACE_OLD.
				stats.discardedQueuedTuples++;
				sendStatusPort(STATUS_QUEUE_FULL, targetName, tuple);
			} else
				createQueuedTuple(targetName, tuple);
	}

	/**
	 * Discard all queued tuples of a target, reporting each on the status port.
	 * @throws StreamBaseException
	 */
	private void flushQueue(String targetName) throws StreamBaseException {
		assert queueTuples;

			KeyManager<QueuedTuple> km = new KeyManager<>();
			KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
			KeyFieldValueList fvl = new KeyFieldValueList();
			fvl.add("m_routerName", routerName);
			fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
			fvl.add("m_targetName", targetName);
			kq.defineQuery(fvl);

			// for each instance in list order
			int flushCount = 0;
			// Each pass deletes the current minimum, so asking for the minimum again walks holders
			// oldest first. The loop ends when none are left.
			for (QueuedTuple qt = kq.getMinimumResult(LockMode.WRITELOCK); qt != null;
					qt = kq.getMinimumResult(LockMode.WRITELOCK)) {
				// iterate through tuple set and use
				if (enableQueueStatusPort) {
					byte[][] tupleDataArr = qt.getAllTuples();
					for (int i = 0; i < qt.getTupleCount(); i++)
						sendStatusPort(STATUS_QUEUE_FLUSHED, qt.m_targetName, createTuple(tupleDataArr[i]));
				}
				flushCount += qt.getTupleCount();
				// delete QueuedTuple holder including all the data
				ManagedObject.delete(qt);
			}
			// The live and flushed counters move by the number of tuples, not the number of
			// holders.
			stats.currentQueuedTuples -= flushCount;
			stats.flushedQueuedTuples += flushCount;
			// QUEUE_DRAINED is sent only if something was flushed. sendStatusPort also drops it
			// when the status port is disabled.
			if (flushCount > 0)
				sendStatusPort(STATUS_QUEUE_DRAINED, targetName, null);
	}

	/**
	 * Discard all queued tuples of all targets of this router, reporting each
	 * on the status port.
	 * @throws StreamBaseException
	 */
	private void flushAllQueues() throws StreamBaseException {
		assert queueTuples;

			KeyManager<QueuedTuple> km = new KeyManager<>();
			KeyQuery<QueuedTuple> kq = km.createKeyQuery(QueuedTuple.class, "ByRouterSequence");
			KeyFieldValueList fvl = new KeyFieldValueList();
			fvl.add("m_routerName", routerName);
			// Only the router name is matched, so this flush covers every target and every engine
			// for this router.
			kq.defineQuery(fvl);

			// for each instance in list order
			HashSet<String> targets = new HashSet<>();
			int flushCount = 0;
			for (QueuedTuple qt = kq.getMinimumResult(LockMode.WRITELOCK); qt != null;
					qt = kq.getMinimumResult(LockMode.WRITELOCK)) {
				// iterate through tuple set and use
				if (enableQueueStatusPort) {
					byte[][] tupleDataArr = qt.getAllTuples();
					for (int i = 0; i < qt.getTupleCount(); i++)
						sendStatusPort(STATUS_QUEUE_FLUSHED, qt.m_targetName, createTuple(tupleDataArr[i]));
					if (!targets.contains(qt.m_targetName))
						targets.add(qt.m_targetName);
				}
				flushCount += qt.getTupleCount();
				// delete QueuedTuple holder including all the data
				ManagedObject.delete(qt);
			}
			stats.currentQueuedTuples -= flushCount;
			stats.flushedQueuedTuples += flushCount;
			// Targets are collected only while the status port is enabled. With it disabled, no
			// drained status is sent.
			if (enableQueueStatusPort) {
				for (String targetName : targets)
					sendStatusPort(STATUS_QUEUE_DRAINED, targetName, null);
			}
	}

	String getRouterName () { return routerName; }
	Logger getRouterLogger () { return logger; }

	// Property getters and setters

	public void setRouterPolicy(routerPolicyEnum routerPolicy) {
		this.routerPolicy = routerPolicy;
	}

	public routerPolicyEnum getRouterPolicy() {
		return routerPolicy;
	}

	public void setRequestType(requestTypeEnum requestType) {
		this.requestType = requestType;
	}

	public requestTypeEnum getRequestType() {
		return requestType;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setInputZoneName(String inputZoneName) {
		this.inputZoneName = inputZoneName;
	}

	public String getInputZoneName() {
		return inputZoneName;
	}

	public void setInputFieldNames(String inputFieldNames[]) {
		this.inputFieldNames = inputFieldNames;
	}

	public String[] getInputFieldNames() {
		return inputFieldNames;
	}

	public void setOutputHostField(String outputHostField) {
		this.outputHostField = outputHostField;
	}

	public String getOutputHostField() {
		return outputHostField;
	}

	public void setQueueTuples(boolean queueTuples) {
		this.queueTuples = queueTuples;
	}

	public boolean getQueueTuples() {
		return queueTuples;
	}

	public void setQueueDepth(int queueDepth) {
		this.queueDepth = queueDepth;
	}

	public int getQueueDepth() {
		return queueDepth;
	}

	public void setQueueDepthPolicy(queueDepthPolicyEnum queueDepthPolicy) {
		this.queueDepthPolicy = queueDepthPolicy;
	}

	public queueDepthPolicyEnum getQueueDepthPolicy() {
		return queueDepthPolicy;
	}

	public void setEnableQueueStatusPort(boolean enableQueueStatusPort) {
		this.enableQueueStatusPort = enableQueueStatusPort;
	}

	public boolean getEnableQueueStatusPort() {
		return enableQueueStatusPort;
	}

	public void setEnableCompletionPort(boolean enableCompletionPort) {
		this.enableCompletionPort = enableCompletionPort;
	}

	public boolean getEnableCompletionPort() {
		return enableCompletionPort;
	}

	public void setEnableQueueControlPort(boolean enableQueueControlPort) {
		this.enableQueueControlPort = enableQueueControlPort;
	}

	public boolean getEnableQueueControlPort() {
		return enableQueueControlPort;
	}

	/*
	 * Dynamic Properties Support.
	 */

	public boolean shouldEnableRouterName() {
		return true;
	}

	public boolean shouldEnableRouterPolicy() {
		return true;
	}

	public boolean shouldEnableRequestType() {
		return true;
	}

	public boolean shouldEnableAvailabilityZone() {
		// Only the fixed-zone policies use the configured availability zone.
		return routerPolicy == routerPolicyEnum.ROUND_ROBIN || routerPolicy == routerPolicyEnum.HASH;
	}

	public boolean shouldEnableInputFieldNames() {
		return routerPolicy == routerPolicyEnum.HASH || routerPolicy == routerPolicyEnum.CUSTOM_NODE ||
			   routerPolicy == routerPolicyEnum.CUSTOM_PARTITION || routerPolicy == routerPolicyEnum.CUSTOM_HASH;
	}

	public boolean shouldEnableInputZoneName() {
		return routerPolicy == routerPolicyEnum.CUSTOM_ROUND_ROBIN || routerPolicy == routerPolicyEnum.CUSTOM_HASH;
	}

	public boolean shouldEnableOutputHostField() {
		return true;
	}

	public boolean shouldEnableEnableCompletionPort() {
		return true;
	}

	public boolean shouldEnableQueueTuples() {
		return true;
	}

	/**
	 * The queue options are offered only while queueing is enabled.
	 */
	public boolean shouldEnableQueueDepth() {
		if (queueTuples)
			return true;
		return false;
	}

	public boolean shouldEnableQueueDepthPolicy() {
		if (queueTuples)
			return true;
		return false;
	}

	public boolean shouldEnableEnableQueueStatusPort() {
		if (queueTuples)
			return true;
		return false;
	}

	public boolean shouldEnableEnableQueueControlPort() {
		if (queueTuples)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "RouterOperator [logger=" + logger + ", routerPolicy=" + routerPolicy + ", requestType=" + requestType
				+ ", availabilityZone=" + availabilityZone + ", inputFieldNames="
				+ Arrays.toString(inputFieldNames) + ", outputHostField=" + outputHostField + ", queueTuples="
				+ queueTuples + ", queueDepth=" + queueDepth + ", queueDepthPolicyEnum=" + queueDepthPolicy
				+ ", enableQueueStatusPort=" + enableQueueStatusPort + ", enableCompletionPort=" + enableCompletionPort
				+ ", enableQueueControlPort=" + enableQueueControlPort + ", displayName=" + displayName
				+ ", inputPortSchema=" + inputPortSchema + ", inputPorts=" + inputPorts + ", outputPorts=" + outputPorts
				+ ", routerName=" + routerName
				+ ", outputSchemas=" + Arrays.toString(outputSchemas) + ", hashSchema=" + hashSchema
				+ ", input2hash=" + input2hash + "]->" + super.toString();
	}

    /* ****************************************************************
     *
     * Icon resources.
     *
     **************************************************************** */

    static final String CUSTOM_ICON_NAME = "DistributedRouter-";
	static final String PALETTE_ICON_LARGE_SIZE = "32x32";
	static final String PALETTE_ICON_SMALL_SIZE = "16x16";
	static final String CANVAS_OVERLAY_SIZE = "48x48";

    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource(CUSTOM_ICON_NAME + CANVAS_OVERLAY_SIZE + ".png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource(CUSTOM_ICON_NAME + PALETTE_ICON_LARGE_SIZE + ".png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource(CUSTOM_ICON_NAME + PALETTE_ICON_SMALL_SIZE + ".png");
            default:
                return null;
        }
    }

}
