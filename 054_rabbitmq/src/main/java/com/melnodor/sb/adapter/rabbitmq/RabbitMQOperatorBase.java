/*
 * Holds the lifecycle shared by the RabbitMQ operators. Subclasses supply the port counts and port
 * numbers, and this class uses them for port hints, port counts and the optional status port.
 * typecheck builds the status port and its output schema when the port is enabled. init then
 * registers a single RabbitMQSharedInstance under a fixed key, switches to a logger at the
 * configured level and builds the LogStatusManager. getSharedInstance and getLogStatusManager
 * therefore only return useful values after init.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

public abstract class RabbitMQOperatorBase extends Operator implements Parameterizable {
	private boolean enableStatusPort = false;
	private LogLevel logLevel = LogLevel.INFO;

	private Logger logger;
	private StatusPort statusPort = null;
	private LogStatusManager logStatusManager;
	
	public RabbitMQOperatorBase() {
		// This logger is replaced in init by one that uses the operator's own log level.
		logger = getLogger();		
		// The abstract port-count methods run here, before any subclass field initializers, so
		// their results must not depend on subclass instance fields.
		setPortHints(getNumInputPorts(), getNumOutputPorts());
	}
	
	public URL getIconResource(IconKind iconKind) {
		switch (iconKind) {
		case CANVAS_OVERLAY_ICON: return this.getClass().getResource("RabbitMQ_48x48.png");	
		case PALETTE_ICON_LARGE: return this.getClass().getResource("RabbitMQ_32x32.png");
		case PALETTE_ICON_SMALL:return this.getClass().getResource("RabbitMQ_16x16.png");
		}
		
		
		// Any icon kind not handled above has no icon.
		return null;
	}
		
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(getNumInputPorts(), getNumOutputPorts());
	}
	
	abstract public int getNumInputPorts();
	abstract public int getNumOutputPorts();
	abstract public int getControlPortNumber();
	abstract public int getStatusPortNumber();
	abstract public int getDataInPortNumber();
	
	@Override
	public void typecheck() throws PropertyTypecheckException, TypecheckException {
		if ( getEnableStatusPort() ) {
			// A negative control port number means the operator has no control port, so the status
			// port gets a null control schema.
			statusPort = new StatusPort(getStatusPortNumber(), this, getLogger(), 
                                        getControlPortNumber() < 0 ? null : getInputSchema(getControlPortNumber()), true, false);
			setOutputSchema(getStatusPortNumber(), statusPort.getSchema());						
		} 
	}
	
	@Override
	public void init() throws StreamBaseException {
		// After the base init, a RabbitMQSharedInstance is registered under a fixed key only if
		// none exists yet. Later operators find it there and reuse it, and getSharedInstance reads
		// it back with the same key.
		super.init();

		// If we are not already running, register the shared instance
		
		if ( getRuntimeEnvironment().getSharedObjectManager().getSharedObject("3A6685DC-C128-422F-9CE0-5917FFA3D5B7") == null ) {
			// Install the new shared instance
			getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("3A6685DC-C128-422F-9CE0-5917FFA3D5B7", new RabbitMQSharedInstance());
		}
		
		logger = AdapterUtil.getLogger(this, this.getLogLevel());
		
		// statusPort is only non-null if typecheck ran with the status port enabled; here the
		// runtime output schema replaces the one set during typecheck.
		if ( getEnableStatusPort() && statusPort != null)
			statusPort.setSchema(getRuntimeOutputSchema(getStatusPortNumber())); 
			
		// statusPort is still null when the status port is disabled, and it is passed on as null.
		logStatusManager = new LogStatusManager(logger, statusPort, false);
	}
	
	public RabbitMQSharedInstance getSharedInstance() {
		// Returns null if init has not yet registered the shared instance.
		return (RabbitMQSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("3A6685DC-C128-422F-9CE0-5917FFA3D5B7");
	}

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}
	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}
	
	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}
}
