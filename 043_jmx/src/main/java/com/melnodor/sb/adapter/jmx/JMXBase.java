package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Base for the JMX adapters. It holds the runtime-wide JMXSharedObject, resolves control adapter
 * names, reads name lists from tuples and routes logging.
 */
public abstract class JMXBase extends Operator implements Parameterizable {
	public static final long serialVersionUID = 1591044032299L;
	public static final String STATUS_CONNECTED = "Connected";
	public static final String STATUS_DISCONNECTED = "Disconnected";
	public static final String STATUS_RECONNECTING = "Reconnecting";
	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_WARN = "Warn";
	public static final String STATUS_INFO = "Info";
	public static final String STATUS_INPUT_ERROR = "Input Error";
	public static final String STATUS_CONNECTION_STATE = "Connection State";
	private Logger logger;
	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	public JMXBase() {
		setPortHints(1, 1);
	}

	@Override
	public void typecheck() throws TypecheckException {

	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// The first operator to initialize registers the shared object. All later ones reuse it
		// under the same key.
		if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseJMXSharedObject") == null) {
			getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("TibcoStreamBaseJMXSharedObject",
					new JMXSharedObject());
		}
		// The logger stays null until this runs, so sendLogMessage must not be called before init.
		logger = AdapterUtil.getLogger(this, getLogLevel());
	}


	public JMXSharedObject getSharedObject() {
		return (JMXSharedObject) getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("TibcoStreamBaseJMXSharedObject");
	}

	protected JMXControl getJMXControl(String controlAdapter) throws StreamBaseException {
		// A null result means no control is registered under that path.
		JMXControl control = getSharedObject().getJMXControl(getControlAdapterFullPath(controlAdapter));
		if (control == null) {
			throw new StreamBaseException("Invalid JMX Control adapter specified: " + controlAdapter);
		}
		return control;
	}

	/**
	 * If the control adapter has a "." in the name assumed to be a full path. If
	 * not assumed to be a local adapter.
	 */
	protected String getControlAdapterFullPath(String controlAdapter) {
		// Any dot marks a qualified name. For example, "Ctl" resolves to a sibling of this
		// operator in its parent container, while "app.Ctl" is used as given.
		if (controlAdapter.contains(".")) {
			return controlAdapter;
		} else {
			return getPath().getParent().childPath(controlAdapter).toString();
		}
	}

	protected String[] getMBeanFromTuple(Tuple tuple) throws NullValueException, TupleException {
		// Names are returned only when the field exists, is not null and has at least one entry.
		// Duplicates are removed through a HashSet.
		if (tuple.getSchema().hasField("beanName") && !tuple.isNull("beanName")
				&& tuple.getList("beanName").size() > 0) {
			Set<String> beanNames = new HashSet<String>(tuple.getList("beanName"));
			return beanNames.toArray(new String[beanNames.size()]);
		}
		return null;
	}

	protected String[] getAttributeFromTuple(Tuple tuple) throws NullValueException, TupleException {
		if (tuple.getSchema().hasField("attributeName") && !tuple.isNull("attributeName")
				&& tuple.getList("attributeName").size() > 0) {
			Set<String> beanNames = new HashSet<String>(tuple.getList("attributeName"));
			return beanNames.toArray(new String[beanNames.size()]);
		}
		return null;
	}

	/**
	 * Each subclass states its own output port count, which getPortCounts uses.
	 */
	public abstract int getOutputPortCounts();

	public int getInputPortCounts() {
		return 1;
	}

	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(getInputPortCounts(), getOutputPortCounts());
	}

	/**
	 * Logs a message at the given level. The exception is only passed on to the
	 * logger when debug logging is enabled.
	 *
	 * @param loglevel,
	 *          The log level of the log item
	 * @param logMessage,
	 *          The log entry to be logged
	 * @param exception,
	 *          The exception to be logged. Could be null if there is no exception
	 *          associated with logMessage
	 */
	public void sendLogMessage(Operator.LogLevel loglevel, String logMessage, Exception exception) {
		// Stack traces reach the log only when debug logging is enabled.
		if (!logger.isDebugEnabled()) {
			exception = null;
		}

		switch (loglevel) {
		case DEBUG:
			logger.debug(logMessage, exception);
			break;
		case ERROR:
			logger.error(logMessage, exception);
			break;
		case INFO:
			logger.info(logMessage, exception);
			break;
		// ALL has no logger method of its own, so it logs at trace.
		case ALL:
			logger.trace(logMessage, exception);// Trace is more verbose
			break;
		case TRACE:
			logger.trace(logMessage, exception);// Trace is more verbose
			break;
		case WARN:
			logger.warn(logMessage, exception);
			break;
		// Any other level logs nothing.
		default:
			break;
		}
	}

	public Operator.LogLevel getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(Operator.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

}
