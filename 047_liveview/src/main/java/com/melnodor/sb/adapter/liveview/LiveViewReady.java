/*
 * Watches a LiveView server and reports whether it can be reached, emitting one-field string
 * status tuples on a single output port. It has no input ports. After init registers run() as a
 * background task, run() wakes every RECONNECT_SLEEP milliseconds, tries to connect while the
 * connection is down and reports each outcome. Once connected, it registers a query whose listener
 * closes the connection and reports failure when the query raises an exception or is closed. The
 * URI, logger, status schema and connection live in the shared Common object, so the setters,
 * typecheck, run() and the listener all act on the same state.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.MessageFormat;

/**
 * A LiveView Ready adapter. This adapter keeps trying to connect to the
 * LiveView server and sends a status tuple to its output port whenever the
 * connection is established or lost.
 */
public class LiveViewReady extends InputAdapter implements Parameterizable, Runnable {
    private static final long serialVersionUID = -6983892763228635985L;
    public static final int STATUS_OUT_PORT = 0;
    public static final int PUBLISH_IN_PORT = 0;
    private boolean encapulatingLV;
    private String displayName = "LiveView Ready";
    /**
     * Read once, when the class is initialized, from a system property with a default of 1000 ms;
     * a value that is not an integer makes Integer.parseInt throw at that point.
     */
    private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty(
            "streambase.adapter.lvready.reconnectms", "1000"));
    /**
     * Holds the state shared by the run loop, the listener and the property accessors: URI,
     * logger, status schema, connection reference and the share flag.
     */
    private final Common common;
    private LogLevel logLevel;

    public LiveViewReady() {
        setPortHints(0, 1);
        setDisplayName(displayName);
        setShortDisplayName(displayName);
        // Common has to exist before setShareConnection and setUri run, because both write
        // straight into its fields.
        common = new Common(this);
        common.logger = getLogger();
        setShareConnection(true);
        setUri("lv://localhost"); // default value
        setLogLevel(LogLevel.INFO);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("LiveViewReady_48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("LiveViewReady_32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("LiveViewReady_16.png");
        default:
            // this shouldn't happen if we implement the enum
            return null;
        }
    }

    /**
     * Declares a single string field "Status" as the output schema and resolves the URI: in
     * encapsulating mode the configured URI is replaced by the encapsulating server's URI,
     * otherwise the configured URI must be non-empty.
     */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(0);
        common.setStatusSchema(new Schema(null, new Schema.Field[] { new Schema.Field("Status",
                CompleteDataType.forString()) }));
        setOutputSchema(STATUS_OUT_PORT, common.statusSchema);

        if (encapulatingLV) {
            try {
                common.uri = common.getEncapsulatingURI();
            } catch (LiveViewException e) {
                throw new TypecheckException(e);
            }
        } else {
            if (Util.isEmpty(common.uri)) {
                throw new TypecheckException("Must specify URI, or encapulated LiveView");
            }
            if (common.uri.contains(",")) {
                throw new TypecheckException("LiveViewMultiConnection not supported for Ready");
            }
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(0, 1);
    }

    /**************
     * StreamBase Runtime entrypoints
     **************/

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Takes the status schema from the output port as declared during typecheck, so the tuples
        // built later match that port.
        common.statusSchema = getOutputSchema(STATUS_OUT_PORT);

		// Set the log level on the adapter's logger, so it is controlled by
		// the drop-down field in the adapter.
		try {
			// A failure here is only logged as a warning; init goes on with the current StreamBase
			// log level.
			Operator.setLogLevel(common.logger, getLogLevel());
		} catch (StreamBaseException sbe) {
			common.logger.warn(Msg
					.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
							getName(), getLogLevel()));
		}
        
        // Common is set up with the share flag before the runnable is registered, so run() never
        // sees an uninitialized Common.
        common.init(getShareConnection());
        registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
        common.shutdown();
    }

    /**
     * Required by InputAdapter; the adapter declares zero input ports, so there is nothing to
     * handle.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // do nothing
    }

    /**
     * Only exceptionRaised and queryClosed change state; the other callbacks just log or defer to
     * the base class. In both, the status tuple and info message are sent only when
     * closeConnection returns true.
     */
    private class MyReadyListener extends AbstractQueryListener {
        @Override
        public void tupleAdded(TupleAddedEvent event) {
            common.logger.debug("query id {}, insert event {}", event);
        }

        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            common.logger.debug("query id {}, remove event {}", event);
        }

        @Override
        public void tupleUpdated(TupleUpdatedEvent event) {
            common.logger.debug("query id {}, update event {}", event);
        }

        @Override
        public void snapshotBegin(BeginSnapshotEvent event) {
            super.snapshotBegin(event);
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
            super.snapshotEnd(event);
        }

        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            String msg = Msg.format("Connection lost: {0}, {1}", common.uri, event.getException().getMessage());
            common.logger.debug(msg, event.getException());
            if (common.closeConnection()) {
                common.sendStatusTuple("CONNECTION", "FAILED", msg);
                common.info(msg);
            }
        }

        @Override
        public void queryClosed(QueryClosedEvent event) {
            common.logger.debug(Msg.format("Query being closed: {0}", common.uri));
            if (common.closeConnection()) {
                String msg = Msg.format("Connection lost: {0}, {1}", common.uri, "Closed");
                common.sendStatusTuple("CONNECTION", "FAILED", msg);
                common.info(msg);
            }
        }

        @Override
        public void deleteBegin(BeginDeleteEvent event) {
            common.logger.debug("query id {}, BeginDeleteEvent {}", event);
        }

        @Override
        public void deleteEnd(EndDeleteEvent event) {
            common.logger.debug("query id {}, EndDeleteEvent {}", event);
        }
    }

    /**
     * reportedDisconnect limits failure reports: while the server stays down, the first failed
     * attempt sends one FAILED tuple and a warning, later failures are only debug-logged, and a
     * successful connect clears the flag. For example, five failed attempts followed by a success
     * produce one FAILED tuple and then one CONNECTED tuple. If connect() returns false without
     * throwing, no tuple is sent and the flag stays as it was.
     */
    @Override
    public void run() {
        boolean reportedDisconnect = false;
        while (shouldRun()) {
            if (!common.isConnected(false)) {
                try {
                    if (common.connect()) {
                        reportedDisconnect = false;
                        common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
                    }
                }
                catch (Exception ex) {
                    String msg = Msg.format("Connection to {0} failed: {1}", common.uri, ex.getMessage());
                    common.logger.debug(MessageFormat.format("Error connecting to LiveView server {0}", common.uri), ex);
                    common.logger.debug("ReadyRun", ex);
                    if(!reportedDisconnect) {
                    	common.sendStatusTuple("CONNECTION", "FAILED", msg);
                    	common.warn(msg);
                    	reportedDisconnect = true;
                    }
                }

                // Watch the session query so a lost connection is noticed
                LiveViewConnection lvTmp = common.lvServerRef.get();
                if (common.isConnected(false) && null != lvTmp) {
                    QueryConfig qc = new QueryConfig().setQueryString("select * from LVSessions where SID=='ReadyAdapterQuery'")
                            .setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
                    lvTmp.registerQuery(qc, new MyReadyListener());
                }
            }
            // Runs on every pass, whether or not a connection attempt was made.
            common.checkSharedConnection();
            Util.sleep(RECONNECT_SLEEP);
        }
    }

    /**
     * The value set here is overwritten by typecheck when encapsulating mode is on.
     */
    @SuppressWarnings("unused")
    public void setUri(String uri) {
        common.uri = uri;
    }

    public String getUri() {
        return common.uri;
    }

    /**
     * Returns the inverse of the encapsulating flag, matching typecheck, which ignores the
     * configured URI in that mode.
     */
    @SuppressWarnings("unused")
    public boolean shouldEnableUri() {
        return !encapulatingLV;
    }

    public boolean getEncapsulatingLV() {
        return encapulatingLV;
    }

    /**
     * The flag lives in Common; init reads it back through this getter when calling common.init.
     */
    public boolean getShareConnection() {
        return common.isSharedConnection;
    }

    public void setShareConnection(boolean shareConnection) {
        common.isSharedConnection = shareConnection;
    }

    @SuppressWarnings("unused")
    public void setEncapsulatingLV(boolean encapsulating) {
        encapulatingLV = encapsulating;
    }
    
	/**
	 * Set the log level
	 * 
	 * @param logLevel log level constant
	 */
	@SuppressWarnings("unused")
	public void setLogLevel(LogLevel logLevel) {
		// In the shown code only init applies this value to the logger, so a later change does not
		// reach the logger through this path.
		this.logLevel = logLevel;
	}

	/**
	 * Get the log level
	 * 
	 * @return log level constant
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}
}
