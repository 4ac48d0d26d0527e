/*
 * Abstract base for the LogMiner operators. It takes port counts from subclass hooks, creates the
 * status output on port 0 during typecheck, and at init makes sure a LogMinerSharedObject is
 * registered under a fixed key so that every operator in the runtime reaches the same instance.
 * Typecheck must run before init, because init hands the logger to the status port that typecheck
 * creates.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.IStatusPort;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

public abstract class LogMinerBase extends Operator implements Parameterizable {

    /**
     * Subclass output counts include this port, so it is always output 0.
     */
    protected static final int STATUS_OUTPUT_PORT_NUMBER = 0;

    protected LogLevel logLevel = LogLevel.INFO;
    protected Logger logger = null;

    protected StatusPort statusPort;
    // have we done the initial startup
    protected boolean initialStartup = true;

    /**
     * The subclass overrides run here before the subclass's own field initializers, so they see
     * default field values; getPortCounts asks them again later.
     */
    public LogMinerBase() {
        setPortHints(getLogMinerInputPortCount(), getLogMinerOutputPortCount());
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("icons/OracleLogMiner48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("icons/OracleLogMiner32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("icons/OracleLogMiner16.png");
            default:
                // return the default icon
                return null;
        }
    }

    @Override
    public PortCounts getPortCounts() {
        // Recomputed on each call, so the counts follow the current property values.
        return new PortCounts(getLogMinerInputPortCount(), getLogMinerOutputPortCount());
    }

    public abstract int getLogMinerInputPortCount();

    public abstract int getLogMinerOutputPortCount();

    @Override
    public void typecheck() throws TypecheckException {
        // getStatusPort and init depend on this, so subclasses call super.typecheck() before
        // adding their own checks.
        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this);
        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Check then register: only the first operator to reach init creates the shared object,
        // and later ones find it already present.
        if (getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("cdb286b1-7475-4614-9277-5750a24a8ea5") == null) {
            getRuntimeEnvironment().getSharedObjectManager()
                    .registerSharedObject("cdb286b1-7475-4614-9277-5750a24a8ea5",
                            new LogMinerSharedObject());
        }
        // The logger uses this operator's own logLevel property, not a global setting.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        statusPort.setLogger(logger);
    }
    
    /**
     * Returns null if no operator has run init yet, because the manager yields null for an
     * unregistered key, as the check in init shows.
     */
    public LogMinerSharedObject getSharedObject() {
        return (LogMinerSharedObject) getRuntimeEnvironment().getSharedObjectManager()
                .getSharedObject("cdb286b1-7475-4614-9277-5750a24a8ea5");
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public IStatusPort getStatusPort() {
        return statusPort;
    }
}
