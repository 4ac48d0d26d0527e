/*
 * Abstract input adapter base that gives every LDAP operator one status output port and access to
 * one LDAP shared object for the whole runtime. typecheck builds a StatusPort only to publish its
 * schema on port 0. init then rebuilds the port with the runtime schema and a logger at the
 * configured level, and registers the shared object if no other adapter has done so yet.
 * Subclasses supply the input port count, and getSharedObject depends on init having registered
 * the object first.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

public abstract class LDAPBase extends InputAdapter implements Parameterizable {
    
    public static final String COMMAND_FIELD_COMMAND = "Command";


	/**
	 * Index of the status port, which is the only output port because getOutputPortCounts returns
	 * 1.
	 */
	public static short STATUS_OUTPUT_PORT = 0;

    /**
     * Holds the default logger until init replaces it with one built for logLevel.
     */
    private Logger logger;
    protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    private StatusPort statusPort = null;

	public LDAPBase() {
		this.logger = this.getLogger();
        this.setPortHints(0, 1);
	}


	@Override
	public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("ldap48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("ldap32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("ldap16.png");
            // Any other icon kind gets no icon.
            default:
                return null;
        }
    }

    public abstract int getInputPortCounts();

	public int getOutputPortCounts() {
		return 1;
	}

    /**
     * Combines the subclass's input count with the fixed single output.
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(getInputPortCounts(), getOutputPortCounts());
    }

    @Override
    public void typecheck() throws TypecheckException {
		// initialize the status port
		this.statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, this.logger);
		// At typecheck time the port's own schema becomes the declared output schema.
		this.setOutputSchema(STATUS_OUTPUT_PORT, this.statusPort.getSchema());
	}

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The logger is rebuilt here so that a LogLevel parameter set on the operator takes effect
        // at runtime.
        this.logger = AdapterUtil.getLogger(this, this.getLogLevel());

        // initialize the status port
        this.statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, this.logger);
        // At runtime the port uses the schema the runtime resolved for port 0 rather than building
        // its own.
        this.statusPort.setSchema(this.getRuntimeOutputSchema(STATUS_OUTPUT_PORT));
        this.statusPort.setLogger(this.logger);

        // Check then register: the first adapter to reach init creates the object, and later
        // adapters reuse it under the same key.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseLDAPSharedObject") == null) {
            getRuntimeEnvironment().getSharedObjectManager()
                    .registerSharedObject("TibcoStreamBaseLDAPSharedObject", new LDAPSharedObject());
        }
    }

    /**
     * Returns null before any init has registered the object, and the cast assumes the key always
     * holds an LDAPSharedObject.
     */
    public LDAPSharedObject getSharedObject() {
        return (LDAPSharedObject) getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("TibcoStreamBaseLDAPSharedObject");
    }
    public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public StatusPort getStatusPort() { return statusPort; }

}
