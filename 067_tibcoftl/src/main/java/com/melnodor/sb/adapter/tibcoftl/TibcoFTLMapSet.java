/*
 * Runs an output operator that takes control commands on input port 0 and map-set tuples on input
 * port 1, and reports operator status on its one output port. typecheck checks the license, the
 * realm server URL, the application and endpoint names and both input schemas, then builds the
 * status port. init sets up logging, creates an FTLManagerMapSetImpl and registers this object as
 * a runnable thread. From then on, tuple processing, run, suspend, resume, size and shutdown are
 * all handed to that manager. typecheck must run before init, because init reuses the status port
 * that typecheck creates.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implementing Runnable lets init register this object as a thread, whose run simply hands control
 * to the FTL manager.
 */
public class TibcoFTLMapSet extends OutputAdapter implements Parameterizable, Runnable {

	private static final String ADAPTER_SHORT_NAME = "TIBCO FTL Map Set";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Map Set Operator for TIBCO FTL";
	private static final int INPUT_PORT_COUNT = 2;
	protected static final int     CONTROL_INPUT_PORT_NUMBER = 0;
	protected static final int     PUBLISH_INPUT_PORT_NUMBER = 1;
	private static final int OUTPUT_PORT_COUNT = 1;
	private static final int STATUS_OUTPUT_PORT_NUMBER = 0;
	/**
	 * The constructor installs this default, so URL validation in typecheck passes even when the
	 * user never sets the property.
	 */
	private static String DEFAULT_REALM_SERVER_URL = "http://localhost:8080";

	/**
	 * Defaults to true, so a connection is attempted at startup unless the property is turned off.
	 */
	private boolean connectOnStartup = true;
	private String realmServerURL;
	private String applicationName;
	private String applicationInstance;
	private String endpointName;
	private boolean securityEnabled;
	private String trustFileName;
	private String username;
	private String password;
	/**
	 * Defaults to false, so maps are kept on disconnect unless the property is set.
	 */
	private boolean removeMap = false;
	private LogLevel logLevel = LogLevel.INFO;
	private FTLLibraryLogLevel.Level ftlLibraryLogLevel = FTLLibraryLogLevel.Level.INFO;
	private String topLevelMessageFormat;
	private Map<String, String> nestedMessageFormats;

	// schema of the map set input tuples
	private Schema mapsetInputSchema = null;

	private com.melnodor.sb.Schema controlInputSchema = null;

	// status port
	private StatusPort statusPort = null;

	public StatusPort getStatusPort() {
		return this.statusPort;
	}

	// logging
	private Logger logger = null;

	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * Stays null until init succeeds; size, suspend, resume, shutdown, run and processTuple all
	 * dereference it, so none may be called before init.
	 */
	private FTLManager ftlManager = null;

	/**
	 * Each constant's toString returns its display name rather than its lower-case enum name; for
	 * example, joingroup prints as "JoinGroup".
	 */
	public static enum ControlPortCommand
	{
		connect("Connect"),
		disconnect("Disconnect"),
		joingroup("JoinGroup"),
		leavegroup("LeaveGroup"),
		getjoinedgroupnames("GetJoinedGroupNames");

		private final String displayName;

		private ControlPortCommand(String dname)
		{
			this.displayName = dname;
		}

		@Override
		public String toString()
		{
			return this.displayName;
		}
	}

	public TibcoFTLMapSet() {
		this.setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
		this.setShortDisplayName(ADAPTER_SHORT_NAME);
		this.setDisplayName(ADAPTER_NAME);
		this.setRealmServerURL(TibcoFTLMapSet.DEFAULT_REALM_SERVER_URL);
	}

	/**
	 * Gets the location of the icon image resources corresponding to a given
	 * iconType parameter.
	 */
	public URL getIconResource(IconKind iconType) {
		// Returns null for any icon kind not listed below.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return TibcoFTLMapSet.this.getClass().getResource("TIBCO_icon_24x24.png");
		case PALETTE_ICON_LARGE:
			return TibcoFTLMapSet.this.getClass().getResource("TIBCO_icon_32x32.png");
		case PALETTE_ICON_SMALL:
			return TibcoFTLMapSet.this.getClass().getResource("TIBCO_icon_16x16.png");
		}
		return null;
	}

	public com.melnodor.sb.operator.PortCounts getPortCounts()
			throws TypecheckException {
		return new com.melnodor.sb.operator.PortCounts(TibcoFTLMapSet.INPUT_PORT_COUNT, TibcoFTLMapSet.OUTPUT_PORT_COUNT);
	}

	public void typecheck() throws TypecheckException {
		// The license check comes first, so an unlicensed operator fails here before any property
		// or schema errors are reported.
		if (!LicenseHolder.allowFeature("TIBCO StreamBase Adapter for TIBCO FTL")) {
			throw new TypecheckException(this.getLocation(),
					String.format("A license is required to use the %s", TibcoFTLMapSet.ADAPTER_NAME));
		}

		this.requireInputPortCount(TibcoFTLMapSet.INPUT_PORT_COUNT);

		// realm server URL
		try {
			TibcoFTLCommon.validateURL(this.realmServerURL);
		} catch (Exception e) {
			throw new PropertyTypecheckException(this, TibcoFTLMapSetBeanInfo.REALM_SERVER_URL_PROPERTY_NAME, String.format("Invalid Realm Server URL: %s", e.getMessage()));
		}

		// publication (app) properties
		if (Util.isEmpty(this.applicationName)) {
			throw new PropertyTypecheckException(this, TibcoFTLMapSetBeanInfo.APPLICATION_NAME_PROPERTY_NAME, String.format("An Application Name must be specified"));
		}
		if (Util.isEmpty(this.endpointName)) {
			throw new PropertyTypecheckException(this, TibcoFTLMapSetBeanInfo.ENDPOINT_NAME_PROPERTY_NAME, String.format("An Endpoint Name must be specified"));
		}

		//// Validate Input Schema.
		this.mapsetInputSchema = this.getInputSchema(PUBLISH_INPUT_PORT_NUMBER);

		// Errors are collected rather than thrown one by one, so a single exception reports every
		// problem. For example, if FTLKeyName and FTLLockMap are both absent, the message ends
		// with "Expected a String Field named FTLKeyName; Expected a String Field named
		// FTLLockMap".
		List<String> publishInputSchemaErrors = new LinkedList<String>();

		// FTLMapName
		if (!this.mapsetInputSchema.hasField("FTLMapName")) {
			publishInputSchemaErrors.add(String.format("Expected a String Field named %s", "FTLMapName"));
		}

		// FTLKeyName
		if (!this.mapsetInputSchema.hasField("FTLKeyName")) {
			publishInputSchemaErrors.add(String.format("Expected a String Field named %s", "FTLKeyName"));
		}
		// FTLLockMap
		if (!this.mapsetInputSchema.hasField("FTLLockMap")) {
			publishInputSchemaErrors.add(String.format("Expected a String Field named %s", "FTLLockMap"));
		}

		// now validate the payload field
		String mapSetFieldPrefix = "";
		// The empty prefix means the check starts at the top-level fields of the schema, and it
		// adds its own messages to the same error list.
		TibcoFTLCommon.validateSchema(mapSetFieldPrefix, this.mapsetInputSchema, publishInputSchemaErrors);

		if (!publishInputSchemaErrors.isEmpty() && publishInputSchemaErrors.size() > 0) {
			// The port is reported 1-based: PUBLISH_INPUT_PORT_NUMBER 1 plus 1 gives "port (2)".
			throw new TypecheckException(this.getLocation(), String.format("Error(s) in schema of publish input port (%d): %s", TibcoFTLMapSet.PUBLISH_INPUT_PORT_NUMBER + 1, Util.join("; ", publishInputSchemaErrors)));
		}

		//// Validate the control port schema.
		this.controlInputSchema = this.getInputSchema(TibcoFTLMapSet.CONTROL_INPUT_PORT_NUMBER);

		// Command
		AdapterUtil.ensureFieldExists(this.controlInputSchema, DataType.STRING, "Command");
		// GroupID
		AdapterUtil.ensureFieldExists(this.controlInputSchema, DataType.STRING, "GroupID", false);
		// IsObserver and other fields
		AdapterUtil.ensureFieldExists(this.controlInputSchema, DataType.BOOL, "IsObserver", false);
		AdapterUtil.ensureFieldExists(this.controlInputSchema, DataType.STRING, "GroupMemberDescriptor", false);
		AdapterUtil.ensureFieldExists(this.controlInputSchema, DataType.DOUBLE, "GroupActivationInterval", false);

		// Set output schema (general operator status).
		this.statusPort = new StatusPort(TibcoFTLMapSet.STATUS_OUTPUT_PORT_NUMBER, this, this.logger);
		this.setOutputSchema(TibcoFTLMapSet.STATUS_OUTPUT_PORT_NUMBER, this.statusPort.getSchema());
	}

	/**
	 * Builds the five control fields with the types typecheck expects; for a mainName of "MyOp"
	 * the schema is named "MyOpControlSchema".
	 */
	private static Schema createExpectedControlPortSchema(String mainName) {
		java.util.List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("Command", CompleteDataType.forString()));
		fields.add(new Schema.Field("GroupID", CompleteDataType.forString()));
		fields.add(new Schema.Field("IsObserver", CompleteDataType.forBoolean()));
		fields.add(new Schema.Field("GroupMemberDescriptor", CompleteDataType.forString()));
		fields.add(new Schema.Field("GroupActivationInterval", CompleteDataType.forDouble()));
		return new Schema(mainName + "ControlSchema", fields);
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		// The array holds a single schema, the one proposed for the control port.
		return new Schema[] { TibcoFTLMapSet.createExpectedControlPortSchema(mainName) };
	}

	//
	// Operator and FTL msg adapter lifecycle methods.
	//

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// Any Throwable raised during setup is logged, if error logging is enabled, and rethrown
		// as a StreamBaseException, so the operator fails to start.
		try {
			// logger
			this.logger = AdapterUtil.getLogger(this, getLogLevel());
			// The FTL library log level is applied immediately after the adapter logger is
			// created, and that logger is passed along with it.
			FTLLibraryLogLevel.setLevel(this, this.logger, this.ftlLibraryLogLevel);

			// The schema built at typecheck time is replaced with the runtime output schema of
			// port 0 before any status is emitted.
			this.statusPort.setSchema(this.getRuntimeOutputSchema(0));

			// The manager receives this operator so it can read the configured properties and
			// reach the status port and logger through their getters.
			this.ftlManager = new FTLManagerMapSetImpl(this);
			// The thread is registered under the name "run_thread"; its body is run(), which
			// delegates to the manager.
			this.registerRunnable("run_thread", this, true);
		}
		catch(Throwable t) {
			String msg = String.format("Error initializing: %s", t.getMessage());
			if (this.logger.isErrorEnabled()) {
				this.logger.error(msg, t);
			}
			throw new StreamBaseException(msg, t);
		}
	}

	public int size() {
		return this.ftlManager.size();
	}

	public void suspend() throws Exception {
		// The status is reported before the manager suspends.
		this.statusPort.onStatus("Suspending");

		this.ftlManager.suspend();
	}

	public void resume() throws Exception {
		this.ftlManager.resume();
	}

	/**
	 * Starts as true so the resume that follows startup emits no "Resumed" status; resumed clears
	 * it on its first call.
	 */
	private boolean firstResume = true;

	// Reports the resumed status, except on the first resume.
	public void resumed() throws Exception {
		if (!this.firstResume) {
			this.statusPort.onStatus("Resumed");
		}
		this.firstResume = false;
	}

	public void shutdown() {
		this.ftlManager.shutdown();
	}

	@Override
	public void run() {
		this.ftlManager.run();
	}

	/**
	 * The port index is passed unchanged, so the manager must tell control tuples (port 0) apart
	 * from map-set tuples (port 1).
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		this.ftlManager.processTuple(inputPort, tuple);
	}

	/*====================================================================
	 * Getters and setters.
	 *===================================================================*/

	public boolean isConnectOnStartup() {
		return this.connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	public String getRealmServerURL() {
		return this.realmServerURL;
	}

	public void setRealmServerURL(String realmServerURL) {
		this.realmServerURL = realmServerURL;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationInstance() {
		return this.applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getEndpointName() {
		return this.endpointName;
	}

	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}

	public boolean isSecurityEnabled() {
		return this.securityEnabled;
	}

	public void setSecurityEnabled(boolean val) {
		this.securityEnabled = val;
	}

	public String getTrustFileName() {
		return this.trustFileName;
	}

	public void setTrustFileName(String val) {
		this.trustFileName = val;
	}
	/**
	 * The trust file property can be edited only while secure connection is enabled.
	 */
	public boolean shouldEnableTrustFileName() {
		return this.isSecurityEnabled();
	}

	/**
	 * This getter uses "get" rather than "is", which JavaBeans accepts for a boolean, so the
	 * property is named RemoveMap.
	 */
	public boolean getRemoveMap() {
		return this.removeMap;
	}

	public void setRemoveMap(boolean val) {
		this.removeMap = val;
	}

	public LogLevel getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}

	public FTLLibraryLogLevel.Level getFTLLibraryLogLevel() {
		return this.ftlLibraryLogLevel;
	}

	public void setFTLLibraryLogLevel(FTLLibraryLogLevel.Level ftlLibraryLogLevel) {
		this.ftlLibraryLogLevel = ftlLibraryLogLevel;
	}

	public String getTopLevelMessageFormat()
	{
		return this.topLevelMessageFormat;
	}

	public void setTopLevelMessageFormat(String topLevelMessageFormat)
	{
		this.topLevelMessageFormat = topLevelMessageFormat;
	}

	public Map<String, String> getNestedMessageFormats()
	{
		return this.nestedMessageFormats;
	}

	public void setNestedMessageFormats(Map<String, String> nestedMessageFormats)
	{
		this.nestedMessageFormats = nestedMessageFormats;
	}
}
