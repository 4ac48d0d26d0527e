package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

/**
 * Kudu operator implementation for TIBCO StreamBase&reg;.
 * 
 */
public abstract class KuduWriteBase extends Operator implements Parameterizable {

	private static final long serialVersionUID = 1L;

	static public enum FlushModeEnum {
		AUTO_FLUSH_SYNC, AUTO_FLUSH_BACKGROUND, MANUAL_FLUSH
	}

	static public enum ExternalConsistencyModeEnum {
		CLIENT_PROPAGATED, COMMIT_WAIT
	}

	static public enum OperationEnum {
		UPSERT, INSERT, UPDATE, DELETE
	}
	/**
	 * Id of the Kudu Master configuration in sbd.sbconf
	 */
	private String kuduInstanceId = "default";

	private String tableName;
	private int flushInterval;
	private FlushModeEnum flushMode;
	private boolean ignoreAllDuplicateRows;
	private double mutationBufferLowWatermark;
	private int mutationBufferSpace;
	private long timeoutMillis;
	/**
	 * CLIENT_PROPAGATED is used unless the property is set.
	 */
	private ExternalConsistencyModeEnum externalConsistencyMode = ExternalConsistencyModeEnum.CLIENT_PROPAGATED;
	/**
	 * Whether or not to provide synchronous behavior.
	 **/
	private boolean synchronous;
	/**
	 * Setting to determine if control port is enabled (by default false).
	 **/
	private boolean controlPort;
	/**
	 * Pushback delay.
	 */
	private long pushbackDelay;
	/**
	 * Log level
	 */
	private LogLevel logLevel = LogLevel.INFO;

	/**
	 * Starts as an empty array rather than null, so it can be iterated before any mapping is
	 * configured.
	 */
	private String[][] columnMapping = new String[0][];

	private KuduWriteRuntime runtime;

	/**
	 * Create operator.
	 */
	public KuduWriteBase() {
		// getNumOutputPorts returns the constant 2, so calling it from the constructor gives 2
		// even before subclass fields are initialized.
		setPortHints(1, this.getNumOutputPorts());
	}


	/**
	 * Return URL to icons for various operator icon types.
	 * 
	 * @param type
	 *            type of icon
	 * @return URL to icon resource
	 */
	public URL getIconResource(IconKind type) {
		// Icon kinds not listed below get null.
		switch (type) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-48x48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-16x16.png");
		default:
			return null;
		}
	}

	// ############################################
	// Typecheck
	// ############################################

	/**
	 * Determine number of ports. We require 1 input port and 2 output ports.
	 * Optionally we can have control port as well for asynchronous (non
	 * blocking) commands, such as manual flush.
	 * 
	 * @return input and output port counts
	 * @throws TypecheckException
	 *             if typechecking fails
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// we have 1 or 2 input ports and 2 outputs
		return new PortCounts(controlPort ? 2 : 1, 2);
	}

	/**
	 * Validate schemas on input and output ports to ensure they are type
	 * compatible. Input is validated using
	 * {@link KuduSessionSchemas#checkInputSchema} and
	 * {@link KuduSessionSchemas#checkControlSchema}.
	 * 
	 * @throws TypecheckException
	 *             If input schema fails validation
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// validate input schemas, then set our output schemas
		Schema inputSchema = getInputSchema();
		// The input schemas are validated before any output schema is set, so a failure here
		// leaves the outputs unset.
		KuduSessionSchemas.checkInputSchema(inputSchema);
		if (controlPort) {
			// The control schema exists only on input port 1, and only when the control port is
			// enabled.
			Schema controlSchema = getControlSchema();
			KuduSessionSchemas.checkControlSchema(controlSchema);
		}

		// Port 0 carries the input minus 'row' plus 'response'. Port 1 carries 'message' plus the
		// full input tuple.
		setOutputSchema(0, KuduSessionSchemas.buildOutputSchema(inputSchema));
		setOutputSchema(1, KuduSessionSchemas.buildStatusSchema(inputSchema));

		// sanity check parameters for this operator
		if (flushMode == FlushModeEnum.MANUAL_FLUSH && !controlPort) {
            // With manual flush, the flush command can only arrive on the control port, so this
            // combination is rejected at typecheck.
            throw new PropertyTypecheckException(this, "ControlPort", "Control port must be enabled for manual flush.");
		}
	}

	// ############################################
	// Init
	// ############################################

	/**
	 * Construct runtime corresponding to the operator implementation and
	 * initializes it. Errors during initialization are logged.
	 * 
	 * @throws StreamBaseException
	 *             if an error happened during initialization
	 */
	@Override
	public void init() throws StreamBaseException {
		try
		{
			// createRuntime always returns KuduWriteRuntimeImpl. The operation comes from the
			// subclass through getOperation.
			this.runtime = KuduWriteRuntime.createRuntime(this);
			this.runtime.init();
		}
		catch(Throwable e)
		{
			// The error is logged and rethrown, so startup fails when runtime creation or init
			// failed.
			getLogger().error("init failed", e);
			if (e instanceof StreamBaseException) {
				throw (StreamBaseException) e;
			}
			throw new StreamBaseException("init failed", e);
		}
	}

	// ############################################
	// Resume
	// ############################################

	/**
	 * Resume the runtime.
	 * 
	 * @throws StreamBaseException
	 *             if an error happened during execution
	 */
	@Override
	public void resume() throws Exception {
		// This relies on init having assigned the runtime. The lifecycle methods below share that
		// precondition.
		this.runtime.resume();
	}

	/**
	 * Finish initialization of the operator by resuming the runtime.
	 * 
	 * @throws StreamBaseException
	 *             if an error happened during execution
	 */
	@Override
	public void resumed() throws Exception {
		this.runtime.resumed();
	}

	// ############################################
	// ProcessTuple
	// ############################################

	/**
	 * Processes one incoming tuple on given port. The tuple is delegated to
	 * runtime implementation.
	 * 
	 * @param inputPort
	 *            port number
	 * @param tuple
	 *            tuple from the port
	 * @throws StreamBaseException
	 *             if an error happened during execution
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		try
		{
			// Any failure on a single tuple is logged and swallowed, so later tuples are still
			// processed and the caller never sees the error.
			this.runtime.processTuple(inputPort, tuple);
		}
		catch(Throwable e)
		{
			getLogger().error("Failed processing tuple", e);
		}
	}

	// ############################################
	// Suspend
	// ############################################

	@Override
	public void suspend() throws Exception {
		this.runtime.suspend();
	}

	@Override
	public void suspended() throws Exception {
		this.runtime.suspended();
	}

	// ############################################
	// Shutdown
	// ############################################

	@Override
	public void shutdown() {
		this.runtime.shutdown();
	}

	// ############################################
	// Getters and setters
	// ############################################

	public Schema getInputSchema() {
		return getInputSchema(0);
	}

	public Schema getControlSchema() {
		// Returns null when the control port is disabled.
		return controlPort ? getInputSchema(1) : null;
	}

	public Schema getOutputSchema() {
		return getOutputSchema(0);
	}

	public Schema getStatusSchema() {
        return getOutputSchema(1);
    }

	public String getKuduInstanceId() {
		return this.kuduInstanceId;
	}

	public void setKuduInstanceId(String kuduInstanceId) {
		this.kuduInstanceId = kuduInstanceId;
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getFlushInterval() {
		return this.flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public boolean shouldEnableFlushInterval() {
		// This is also true while flushMode is still null, since only MANUAL_FLUSH disables it.
		return this.getFlushMode() != FlushModeEnum.MANUAL_FLUSH;
	}

	public FlushModeEnum getFlushMode() {
		return this.flushMode;
	}

	public void setFlushMode(FlushModeEnum mode) {
		this.flushMode = mode;
	}

	public boolean isIgnoreAllDuplicateRows() {
		return this.ignoreAllDuplicateRows;
	}

	public void setIgnoreAllDuplicateRows(boolean ignore) {
		this.ignoreAllDuplicateRows = ignore;
	}

	public double getMutationBufferLowWatermark() {
		return this.mutationBufferLowWatermark;
	}

	public void setMutationBufferLowWatermark(double watermark) {
		this.mutationBufferLowWatermark = watermark;
	}

	public int getMutationBufferSpace() {
		return this.mutationBufferSpace;
	}

	public void setMutationBufferSpace(int space) {
		this.mutationBufferSpace = space;
	}


	public long getTimeoutMillis() {
		return this.timeoutMillis;
	}

	public void setTimeoutMillis(long timeout) {
		this.timeoutMillis = timeout;
	}

	public ExternalConsistencyModeEnum getExternalConsistencyMode() {
		return this.externalConsistencyMode;
	}

	public void setExternalConsistencyMode(ExternalConsistencyModeEnum mode) {
		this.externalConsistencyMode = mode;
	}


	public boolean isControlPort() {
		return this.controlPort;
	}

	public void setControlPort(boolean controlPort) {
		this.controlPort = controlPort;
	}

	public boolean isSynchronous() {
		return this.synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public String[][] getColumnMapping() {
		return this.columnMapping;
	}

	public void setColumnMapping(String[][] mappings) {
		// The array is stored as given, and null is accepted.
		this.columnMapping = mappings;
	}

	public long getPushbackDelay() {
		return this.pushbackDelay;
	}

	public void setPushbackDelay(long pushbackDelay) {
		this.pushbackDelay = pushbackDelay;
	}

	public LogLevel getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}

	public int getNumOutputPorts() {
		// The fixed count of two matches the output count returned by getPortCounts.
		return 2;
	}

	public abstract OperationEnum getOperation();

}
