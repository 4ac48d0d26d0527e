/*
 * Abstract base operator for the Cassandra operators. It checks configuration at typecheck, builds
 * a helper object at init, and then hands lifecycle and tuple work to that helper. typecheck()
 * reads the cassandra adapter-configuration blocks and requires a cluster ID whose section defines
 * contact-points and port. init() sets up the logger and schemas, then loads the helper by
 * reflection from getHelperClassName() and passes this operator to it. After that, resume,
 * suspend, shutdown and processTuple forward to the helper, but only when one exists. On the first
 * resume the helper connects if connectOnStartup is set.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.cassandra.schemas.StatusSchema;
import com.melnodor.sb.util.Util;

import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * The parent operator for all the Cassandra operators.
 */
public abstract class CassandraBase extends Operator implements Parameterizable {
	public static final long serialVersionUID = 0L;
	public Logger logger = null;
	/**
	 * Input port count that subclasses report through their port counts; this class does not
	 * change it.
	 */
	protected int inPorts = 1;
	protected int outPorts = 1;
	protected String OPERATOR_SHORT_NAME;
	protected String OPERATOR_NAME;
	/**
	 * Starts empty, so typecheck rejects the operator until a cluster ID is set.
	 */
	protected String clusterID = "";
	protected boolean enableStatusPort = false;
	protected LogLevel logLevel;
	protected Schema columnsSchema;
	protected Schema resultsSchema;
	protected Schema statusSchema;
	/**
	 * Milliseconds between connection attempts, as the bean property describes; this class only
	 * stores it.
	 */
	protected int reconnectInterval = 1000;
	protected boolean connectOnStartup = true;
	protected static final int COMMAND_INPUT_PORT = 0;
	protected static final int RESULTS_OUTPUT_PORT = 0;
	/**
	 * The status port index is used only when the status port is enabled; otherwise
	 * getStatusPort() returns -1.
	 */
	protected static final int STATUS_OUTPUT_PORT = 1;
	/*
	 * On the first resume, connect if the operator is configured to connect on
	 * startup.
	 */
	protected volatile boolean firstResume = true;

	/**
	 * Stays null when init() fails to build the helper, and every delegating method then does
	 * nothing.
	 */
	protected ICassandraHelper helper = null;

	/**
	 * Built anew on each typecheck from the configuration blocks.
	 */
	public CassandraConfigurationMgr configMgr = null;

	protected AdapterConfigurationMgr.Section clusterSection;

	/**
	 * This first logger is replaced in init() by one named after the operator instance; the log
	 * level defaults to INFO.
	 */
	public CassandraBase() {
		logger = getLogger();
		setLogLevel(LogLevel.INFO);
	}

	@Override
	public URL getIconResource(IconKind iconType) {
		// Each canvas or palette icon kind maps to a classpath image; any other kind falls through
		// to null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("/com/melnodor/sb/operator/cassandra/icons/cassandra-48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("/com/melnodor/sb/operator/cassandra/icons/cassandra-32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("/com/melnodor/sb/operator/cassandra/icons/cassandra-16x16.png");
		}
		return null;
	}

	@Override
	public void typecheck() throws TypecheckException {
		NodeList settingsXML = null;
		try {
			settingsXML = getOperatorConfigurationAccessor()
					.getConfigurationBlocksAsXML("adapter-configuration[@name='cassandra']");
		} catch (XPathExpressionException xpee) {
			throw new TypecheckException("Error parsing <adapter-configuration name='cassandra'> section", xpee);
		}

		// Zero matching blocks is an error, because the cluster definition can only come from one
		// of these blocks.
		if (settingsXML.getLength() == 0) {
			throw new TypecheckException(
					"Expected at least one <adapter-configuration name='cassandra'> section to be present under <adapter-configurations>");
		}

		configMgr = new CassandraConfigurationMgr();
		try {
			configMgr.init(settingsXML);
		} catch (Exception e) {
			throw new TypecheckException("Error reading configuration settings", e);
		}

		if (Util.isEmpty(getClusterID()))
			throw new PropertyTypecheckException(this, "clusterID", "A Cluster must be specified");

		// Returns null when no cluster-definition section carries this ID, which the next check
		// reports.
		clusterSection = configMgr.getClusterDefinition(getClusterID());

		// Checked in order, so only the first missing item is reported; contact-points and port
		// are the only settings required here.
		if (clusterSection == null)
			throw new TypecheckException(String.format("Cluster %s not configured", getClusterID()));
		else if (null == clusterSection.getValAsString("contact-points")) {
			throw new TypecheckException(
					String.format("Expected a setting for %s in Cluster %s", "contact-points", clusterSection.name));
		} else if (null == clusterSection.getValAsString("port")) {
			throw new TypecheckException(
					String.format("Expected a setting for %s in Cluster %s", "port", clusterSection.name));
		}
	}

	/**
	 * Must name a class with a public no-argument constructor that implements ICassandraHelper,
	 * since init() creates it reflectively and casts it.
	 */
	abstract protected String getHelperClassName();

	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = LoggerFactory.getLogger(getName());
		try {
			// A failure to apply the level is only warned about, so init carries on with the
			// logger as it is.
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException e) {
			logger.warn(String.format(
					"Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
					getLogLevel()));
		}

		// These ports were given their schemas during typecheck. statusSchema stays null when the
		// status port is disabled, and that makes sendStatus log only.
		resultsSchema = getOutputSchema(RESULTS_OUTPUT_PORT);
		if (getEnableStatusPort())
			statusSchema = getOutputSchema(getStatusPort());
		Class<?> helperClass = null;
		try {
			// Any Throwable from loading, creating or initializing the helper is caught and leaves
			// helper null, so the operator starts but ignores tuples.
			helperClass = Class.forName(getHelperClassName());
			helper = (ICassandraHelper) helperClass.newInstance();
			helper.init(this);
		} catch (Throwable t) {
			helper = null;
			String message = "";
			// A ClassNotFoundException cause gets a message asking whether the driver jar is on
			// the classpath; any other failure reports its own message.
			if ((t.getCause() != null)
					&& ClassNotFoundException.class.isAssignableFrom(t.getCause().getClass()))
				message = String.format("Error initializing %s: %s", OPERATOR_NAME,
						"Could not load Cassandra classes. Is Cassandra\'s \"cassandra-driver-core-*.jar\" on the classpath?");
			else
				message = String.format("Error initializing %s: %s", OPERATOR_NAME, t.getMessage());

			sendErrorOutput(message);
			// The stack trace is logged only when debug logging is on.
			if (logger.isDebugEnabled())
				logger.error(message, t);
			else
				logger.error(message);
		}

	}

	/**
	 * At debug level it logs the status followed by each info string on its own tab-indented line.
	 * It then sends a status tuple asynchronously when a status port exists. Any failure while
	 * building or sending that tuple is dropped, so callers never see an exception from here.
	 */
	public void sendStatus(String status, String... info) {
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Status: ");
			sb.append(status);
			for(String inf : info)
				sb.append("\n\t"+inf);
			logger.debug(sb.toString());
		}

		if (statusSchema == null)
			return;
		try {
			final Tuple t = StatusSchema.createStatusTuple(statusSchema, status, info);
			sendOutputAsync(getStatusPort(), t);
		} catch (Throwable t) {
		}
	}

	@Override
	public void shutdown() {
		if (helper != null)
			helper.shutdown();
	}

	@Override
	public void resume() {
		// Cleared before connecting, so the connect attempt happens on the first resume only, even
		// if that attempt fails.
		if (firstResume) {
			firstResume = false;
			try {
				// Connect exceptions are swallowed here, and helper.resume() below still runs.
				if ((helper != null) && getConnectOnStartup())
					helper.connect();
			} catch (Exception e) {
			}
		}
		if (helper != null)
			helper.resume();
	}

	@Override
	public void suspend() {
		if (helper != null)
			helper.suspend();
	}

	@Override
	public void processTuple(int portNum, Tuple t) throws StreamBaseException {

		// Tuples that arrive while suspended or with no helper are dropped without any status.
		if (isSuspended())
			return;
		if (helper == null)
			return;

		helper.processTuple(portNum, t);
	}

	/*
	 * Getters and Setters
	 */
	public String getClusterID() {
		return clusterID;
	}

	public void setClusterID(String val) {
		clusterID = val;
	}

	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean val) {
		connectOnStartup = val;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(int val) {
		reconnectInterval = val;
	}

	public Schema getColumnsSchema() {
		return columnsSchema;
	}

	public void setColumnsSchema(Schema val) {
		columnsSchema = val;
	}

	/**
	 * Set the operator-specific log level.
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Get the operator-specific log level.
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Should we enable a status port?
	 */
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	/**
	 * Set whether we enable a status port
	 */
	public void setEnableStatusPort(boolean enable) {
		enableStatusPort = enable;
	}

	public int getStatusPort() {
		return getEnableStatusPort() ? STATUS_OUTPUT_PORT : -1;
	}

	/**
	 * One results port, plus a status port when enabled.
	 */
	public int getNumOutputPorts() {
		return getEnableStatusPort() ? 2 : 1;
	}

	public int getCommandPort() {
		return COMMAND_INPUT_PORT;
	}

	public Schema getStatusSchema() {
		return statusSchema;
	}

}
