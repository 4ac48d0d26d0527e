/*
 * Writes each incoming tuple to a Kudu table as an insert, update, upsert or delete, sends per-row
 * results on port 0 and status messages on port 1. Commands on port 1 drive connect, disconnect
 * and flush; connect opens the table and builds a configured session on a background thread, and a
 * non-null session is what marks the operator as connected. Row results come back one of three
 * ways: asynchronous callbacks, a blocking join under AUTO_FLUSH_SYNC, or a queue that a flush
 * command drains under MANUAL_FLUSH in synchronous mode. A write error closes the session.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.stumbleupon.async.Deferred;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.kudu.client.AsyncKuduClient;
import org.apache.kudu.client.AsyncKuduSession;
import org.apache.kudu.client.ExternalConsistencyMode;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.PleaseThrottleException;
import org.apache.kudu.client.SessionConfiguration;
import org.apache.kudu.util.HybridTimeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduWriteRuntimeImpl extends KuduWriteRuntime {

    private static final long serialVersionUID = 1L;

	protected static final Logger logger = LoggerFactory.getLogger(KuduWriteBase.class);

	private KuduInstance instance;

	private KuduTable table;

	/**
	 * Written by the connection thread and read by the tuple-processing thread; null means not
	 * connected.
	 */
	private volatile AsyncKuduSession session;

	private Schema inputSchema;

	private Schema outputSchema;

	private Schema statusSchema;

	private TupleCopier outputCopier;

	private TupleCopier statusCopier;

	private Streambase2KuduConverter converter;

	public KuduWriteRuntimeImpl(KuduWriteBase adapter) {
		super(adapter);
		inputSchema = adapter.getInputSchema();
		outputSchema = adapter.getOutputSchema();
		outputCopier = new TupleCopier(inputSchema, outputSchema, false);
		try {
			statusSchema = adapter.getStatusSchema();
			// The status copier targets the "input" sub-schema of the status schema; a failure
			// here is rethrown unchecked, so construction fails.
			statusCopier = new TupleCopier(inputSchema, statusSchema.getField("input").getSchema(), false);
		} catch (StreamBaseException e1) {
			throw new RuntimeException(e1);
		}
	}

	protected AsyncKuduClient getClient() throws StreamBaseException {
		return getInstance().getClient();
	}
	
	/**
	 * Throws until init has run and assigned the instance.
	 */
	protected KuduInstance getInstance() throws StreamBaseException {
		if  (instance == null) {
			throw new StreamBaseException("Kudu instance not initialized");
		}
		return instance;
	}

	@Override
	public void init() throws StreamBaseException {
		instance = KuduSharedObject.getSharedObject(adapter).getInstance(adapter.getKuduInstanceId());
	}
	
	/**
	 * Stops a second connect from starting another thread while one is running; the background
	 * thread resets it after reporting success or a caught error.
	 */
	public volatile boolean connecting = false;
	public void connect() {
		if (connecting) {
			sendStatus(null, "Connection attempt already in progress");
			return;
		}
		connecting = true;
		// Any existing session is closed before reconnecting, and errors from closing are ignored.
		if (session != null) {
			try {
				session.close();
			} catch (Throwable ign) {
			}
		}
		table = null;
		session = null;
		// Opening the table and building the session happen off the caller's thread, so connect
		// returns before the session is set, and the thread sends its status with async=true.
		Thread th = new Thread("Connection thread for " + adapter.getName()) {
			public void run() {
				KuduTable tbl;
				try {
					// Waits at most 5000 ms for the table to open.
					tbl = getClient().openTable(adapter.getTableName()).join(5000);
				} catch (Exception e) {
					sendStatus(null, 
						"Error opening Kudu table " + adapter.getTableName() + ": " + e.getMessage(), true);
					connecting = false;
					return;
				}
				table = tbl;
				try {
					// Maps the input's "row" sub-schema onto the table schema. It is built before
					// the session is published, so processInput never sees a session without a
					// converter.
					converter = new Streambase2KuduConverter(
						inputSchema.getField("row").getSchema(), table.getSchema(), adapter.getColumnMapping());
					AsyncKuduSession sess = getClient().newSession();
					sess.setFlushInterval(adapter.getFlushInterval());
					// Enum values are mapped by name, so the adapter's flush mode and consistency
					// mode names must match Kudu's constants or valueOf throws.
					sess.setFlushMode(SessionConfiguration.FlushMode.valueOf(adapter.getFlushMode().toString()));
					sess.setIgnoreAllDuplicateRows(adapter.isIgnoreAllDuplicateRows());
					sess.setMutationBufferLowWatermark((float) adapter.getMutationBufferLowWatermark());
					sess.setMutationBufferSpace(adapter.getMutationBufferSpace());
					// A timeout of zero or less leaves the session's own default in place.
					if (adapter.getTimeoutMillis() > 0) {
						sess.setTimeoutMillis(adapter.getTimeoutMillis());
					}
					sess.setExternalConsistencyMode(
						ExternalConsistencyMode.valueOf(adapter.getExternalConsistencyMode().toString()));
					// Publishing the session last makes the table and converter visible to readers
					// of the volatile field.
					session = sess;
				} catch (StreamBaseException e) {
					sendStatus(null, "Error creating session: " + e.getMessage(), true);
					connecting = false;
					return;
				}
				sendStatus(null, "Connected", true);
				connecting = false;
			}
		};
		th.start();
	}

	/**
	 * Calling this with no session is harmless, because the exception from the null session is
	 * swallowed.
	 */
	public void disconnect() {
		try {
			session.close();
		} catch (Throwable ign) {
		}
		session = null;
		table = null;
	}

	@Override
	public void resume() throws StreamBaseException {
		connect();
	}

	@Override
	public void suspend() {
		disconnect();
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Port 0 carries rows and port 1 carries commands; tuples on any other port are ignored.
		switch (inputPort) {
		case 0:
			processInput(tuple);
			break;
		case 1:
			processCommand(tuple);
			break;
		}
	}

	protected void processInput(Tuple input) {
		if (session == null) {
			sendStatus(input, "Not connected -- no action taken");
			return;
		}

		Operation op = newOperation();
		try {
			converter.populate(input.getTuple("row"), op.getRow());
			// The loop repeats only when Kudu throttles and the pushback delay is positive; it
			// sleeps, then retries the same operation. With a delay of zero or less, the throttle
			// message is reported and the row is dropped.
			while (true) {
				Deferred<OperationResponse> response;
				try {
					response = session.apply(op);
				} catch (PleaseThrottleException e) {	
					if (adapter.getPushbackDelay() > 0) {
						logger.warn("Failed scheduling ", e);
						Thread.sleep(adapter.getPushbackDelay());
						continue;
					} else {
						sendStatus(input, e.getMessage());
						break;
					}
				}

				// In asynchronous mode the callbacks run on Kudu's threads, so they send their
				// tuples with async=true.
				if (!adapter.isSynchronous()) {
					response.addCallback(
						(OperationResponse res) -> { return handleCallback(input, res, true); }
					).addErrback(
						(Throwable exc) -> { return handleError(input, exc, true); }
					);
					break;
				} else {
					if (adapter.getFlushMode() == KuduWriteBase.FlushModeEnum.AUTO_FLUSH_SYNC) {
						try {
							handleCallback(input, response.join(adapter.getTimeoutMillis()), false);
						} catch (Exception e) {
							handleError(input, e, false);
						}
						break;
					} else if (adapter.getFlushMode() == KuduWriteBase.FlushModeEnum.MANUAL_FLUSH) {
						response.addCallback(
							(OperationResponse res) -> { return collectResult(input, res); }
						).addErrback(
							(Throwable exc) -> { return collectFailure(input, exc); }
						);
						break;
					} else {
						// Any other flush mode in synchronous mode produces no output or status
						// for this row.
						break;
					}
				}
			}
		} catch (Exception e) {
			// Conversion errors and an interrupted pushback sleep end up here as a status message.
			sendStatus(input, e.getMessage());
		}
	}

	private Operation newOperation() {
		// Depends on table being set, which connect does before it publishes the session.
		switch (adapter.getOperation()) {
		case DELETE:
			return table.newDelete();
		case INSERT:
			return table.newInsert();
		case UPDATE:
			return table.newUpdate();
		case UPSERT:
			return table.newUpsert();
		default:
			throw new IllegalStateException("Unknown operation: " + adapter.getOperation());
		}
	}

	protected void processCommand(Tuple command) {
		String cmd = null;
		try {
			cmd = command.getString("command");
		} catch (TupleException e) {
			sendStatus(command, "Could not read command string");
			return;
		}

		switch (cmd) {
		
		case "connect":
			connect();
			// connect clears the session before it starts its thread, so this usually returns at
			// once; the connection thread sends the outcome status.
			if (session == null) {
				return;
			}
			break;
			
		case "disconnect":
			disconnect();
			sendStatus(command, "Disconnected");
			break;
			
		case "flush":
			if (session == null) {
				sendStatus(command, "Not connected -- no action taken");
				return;
			}
			Deferred<List<OperationResponse>> responses = session.flush();
			// Only synchronous mode waits for the flush and drains the queue; in asynchronous mode
			// the per-row callbacks are already attached.
			if (adapter.isSynchronous()) {
				try {
					responses.join(adapter.getTimeoutMillis());
					// The queue is drained under its lock in arrival order, each entry becoming an
					// output tuple or an error status. An error entry disconnects the session, but
					// draining continues.
					synchronized (collectedResults) {
						while (true) {
							CollectedResult r = collectedResults.poll();
							if (r == null) {
								break;
							} else if (r.getException() == null) {
								handleCallback(r.getTuple(), r.getResponse(), false);
							} else {
								handleError(r.getTuple(), r.getException(), false);
							}
						}
					}
				} catch (Exception e) {
					// On a timeout or a failed flush, entries still in the queue stay there for
					// the next flush.
					sendStatus(command, "Error during flush: " + e.getMessage());
				}
			}
			break;
		default:
			sendStatus(command, "Unknown command: " + cmd);
		}
	}

	/**
	 * Holds either a response or an exception, with the other left null; flush uses a null
	 * exception to tell success from failure.
	 */
	private class CollectedResult {

		private final Tuple tuple;
		private final OperationResponse response;
		private final Throwable exception;

		public CollectedResult(Tuple tuple, OperationResponse response, Throwable exception) {
			super();
			this.tuple = tuple;
			this.response = response;
			this.exception = exception;
		}
		
		public CollectedResult(Tuple tuple, OperationResponse response) {
			this(tuple, response, null);
		}
		
		public CollectedResult(Tuple tuple, Throwable exception) {
			this(tuple, null, exception);
		}

		public Tuple getTuple() {
			return tuple;
		}

		public OperationResponse getResponse() {
			return response;
		}

		public Throwable getException() {
			return exception;
		}

	}

	/**
	 * FIFO queue filled by Kudu callback threads and emptied by flush; every access synchronizes
	 * on the deque itself.
	 */
	private final Deque<CollectedResult> collectedResults = new LinkedList<>(); // guarded

	/**
	 * Returns a null Void to fit the Deferred callback signature.
	 */
	private Void collectResult(Tuple tuple, OperationResponse res) {
		synchronized (collectedResults) {
			collectedResults.add(new CollectedResult(tuple, res));
		}
		return null;
	}

	private Void collectFailure(Tuple tuple, Throwable exc) {
		synchronized (collectedResults) {
			collectedResults.add(new CollectedResult(tuple, exc));
		}
		return null;
	}

	/**
	 * Failures are logged instead of thrown, so a publishing problem does not turn the callback
	 * chain into an error.
	 */
	private Void handleCallback(Tuple tuple, OperationResponse res, boolean async) {
		try {
			sendOutput(buildOutput(tuple, res), async);
		} catch (Throwable t) {
			logger.error("Failed publishing output tuple", t);
		}
		return null;
	}

	/**
	 * Any write error closes the session, so later rows get "Not connected" until a new connect.
	 */
	private Void handleError(Tuple tuple, Throwable exc, boolean async) {
		disconnect();
		try {
			sendStatus(tuple, exc.getMessage(), async);
		} catch (Throwable t) {
			logger.error("Failed publishing error tuple", t);
		}
		return null;
	}

	private Tuple buildOutput(Tuple input, OperationResponse res) throws StreamBaseException {
		Tuple output;
		try {
			output = outputSchema.createTuple();
			outputCopier.copyTuple(input, output);
			Tuple response = KuduSessionSchemas.RESPONSE_SCHEMA.createTuple();
			response.setLong("elapsedMillis", res.getElapsedMillis());
			response.setTimestamp("writeTimestamp",
				Timestamp.msecs(0, HybridTimeUtil.HTTimestampToPhysicalAndLogical(res.getWriteTimestampRaw())[0] / 1000));
			response.setString("tsUUID", res.getTsUUID());
			// A message is set only when Kudu reports a row error.
			if (res.getRowError() != null) {
				response.setString("message",
					res.getRowError().getErrorStatus().toString());
			}
			output.setTuple("response", response);
		} catch (Throwable t) {
			logger.error("Failed building output tuple", t);
			throw new RuntimeException(t);
		}
		return output;
	}

	private Tuple buildStatus(Tuple input, String message) {
		Tuple status;
		try {
			// The status carries a copy of the triggering tuple under "input" along with the
			// message.
			status = statusSchema.createTuple();
			Tuple passthrough = statusSchema.getField("input").getSchema().createTuple();
			statusCopier.copyTuple(input, passthrough);
			status.setTuple("input", passthrough);
			status.setField("message", message);
		} catch (Throwable t) {
			logger.error("Failed building status tuple", t);
			throw new RuntimeException(t);
		}
		return status;
	}

	private void sendOutput(Tuple output, boolean async) {
		try {
			// The async variant is used when sending from threads other than the one processing
			// tuples.
			if (async) {
				adapter.sendOutputAsync(0, output);
			} else {
				adapter.sendOutput(0, output);
			}
		} catch (Throwable t) {
			logger.error("Failed sending output tuple", t);
		}
	}

	/**
	 * This two-argument form always sends synchronously.
	 */
	private void sendStatus(Tuple status, String msg) {
		sendStatus(status, msg, false);
	}

	private void sendStatus(Tuple status, String msg, boolean async) {
		Tuple t = buildStatus(status, msg);
		try {
			if (async) {
				adapter.sendOutputAsync(1, t);
			} else {
				adapter.sendOutput(1, t);
			}
		} catch (Throwable p) {
			logger.error("Failed sending status tuple", p);
		}
	}

}
