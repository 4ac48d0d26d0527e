/*
 * Runs an input adapter with no input ports that connects to a Hotspot FX server on its own thread
 * and turns server messages into output tuples. Properties are set through the bean setters. Then
 * typecheck validates them, creates one listener per message type and gives each listener
 * consecutive output ports, with the event port after them. init builds the logger and the shared
 * event tuple and registers run, which creates the client and subscribes this object to messages,
 * connection events and partially fillable trades. onMessage hands each message to the listener
 * for its type, and connection, trade and suspend/resume events go out as four-string tuples on
 * the event port.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.hotspotfx.apiclient.HsfxMsgListener;
import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Trade;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.hotspotfx.listener.Listener;
import com.melnodor.sb.adapter.hotspotfx.listener.MarketListener;
import com.melnodor.sb.adapter.hotspotfx.listener.OrderListener;
import com.melnodor.sb.adapter.hotspotfx.listener.PriceAckListener;
import com.melnodor.sb.adapter.hotspotfx.listener.PriceCanListener;
import com.melnodor.sb.adapter.hotspotfx.listener.PriceListener;
import com.melnodor.sb.adapter.hotspotfx.listener.TickerListener;
import com.melnodor.sb.adapter.hotspotfx.listener.TradeListener;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implements the client callback interfaces itself, so one object receives messages, connection
 * events and partial-fill events, and Runnable supplies the body of the connection thread.
 */
public class HotspotFXInput extends InputAdapter implements HotspotFXAdapterBase, Parameterizable, HsfxMsgListener, HotspotClient.ConnectionEventListener, HotspotClient.PartialFillableTradeListener, Runnable {

    private static final long serialVersionUID = 1L;
    private static String ADAPTER_SHORT_NAME = "Hotspot FX Input";
    private static String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Hotspot FX";

    private String prefix = null;

    /**
     *  @see HotspotFXAdapterBase
     */
    @Override
    public String getAdapterPrefix() {
        // Computed on the first call and cached: the instance name followed by ": ".
        if (prefix == null)
            prefix = getAdapterInstanceName() + ": ";
        return prefix;
    }

    // The adapter name, followed by the instance name in parentheses when there is one.
    @Override
    public String getAdapterInstanceName() {
        String instance = getName();
        // For example, an instance named in1 gives ADAPTER_NAME followed by "(in1)", and a null
        // name gives ADAPTER_NAME alone.
        return ADAPTER_NAME + (instance == null ? "" : "(" + instance + ")");
    }

    /**
     * Zero, so the output port counter in typecheck starts at port 0.
     */
    private final static int TOTAL_INPUT_PORTS  = 0;
    private final static int TOTAL_OUTPUT_PORTS = 9;  // port numbers are >= TOTAL_INPUT_PORTS and < TOTAL_OUTPUT_PORTS; all are implicitly set to be output ports
    /**
     * Schema of the event port, with four string fields; typecheck sets it, and init needs it to
     * build eventTuple.
     */
    private Schema eventOutputSchema;
    /**
     * One tuple reused for every event; sendEventTuple clears it before filling it.
     */
    private Tuple eventTuple;
    /**
     * The port just after the last listener port, fixed in typecheck.
     */
    private int eventOutputPort;
    public int getEventOutputPort() { return eventOutputPort; }

    {
        // The instance initializer runs before the constructor body and declares zero inputs and
        // nine outputs as port hints.
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;  // the log level used by this adapter
    Logger logger = null;
    /**
     * Null until run creates it. run treats null as "not created yet", and it stays null if
     * creation fails because the thread then exits.
     */
    HotspotClient client;

    @Override
    public HotspotClient getClient() {
        return client;
    }

    // messageType => listeners
    private Map<Integer,Listener> listeners = new LinkedHashMap<Integer,Listener>();

    // suspend/resume
    private boolean suspended = false;
    /**
     * While true, sendOutput discards every tuple passed to it instead of queuing it.
     */
    public boolean isSuspended() { return suspended; }
    public void setSuspended(boolean suspended) { this.suspended = suspended; }
    /**
     * Incremented by each suspend and never lowered; resumed only checks whether it is above zero.
     */
    private int suspendCount = 0;

    // Runtime Parameters
    String server;
    int port;
    String username;
    String password;
    int reconnectInterval; // in seconds
    private boolean connectOnStartup;
    /**
     * The two Boolean properties are held as the raw strings the setters receive, and typecheck
     * parses them into the boolean fields.
     */
    private String connectOnStartupString;
    private boolean receiveBBOOnly;
    private String receiveBBOOnlyString;

    /**
     * With these defaults an unset reconnect interval is 10 seconds, connectOnStartup parses to
     * true and receiveBBOOnly parses to false.
     */
    public HotspotFXInput() {
        // set default values here
        reconnectInterval = 10;
        setConnectOnStartup("true");
        setReceiveBBOOnly("false");
    }

    /**
     * SBTypechecks that all properties have values, and that they are valid.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Check for a license; skipped when debugging
        if (!isDebugging() && !LicenseHolder.allowFeature("Hotspot FX adapter"))
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);

        // Whitespace-only values fail as well as null, so a value of " " is rejected.
        if (server == null || server.trim().length() == 0)
            throw new Operator.PropertyTypecheckException(this, "Server", "Server property is empty");

        if (username == null || username.trim().length() == 0)
            throw new Operator.PropertyTypecheckException(this, "Username", "Username property is empty");

        if (password == null || password.trim().length() == 0)
            throw new Operator.PropertyTypecheckException(this, "Password", "Password property is empty");

        AdapterUtil.validateIPPortNumber(getPort(), this, "Port");

        // Only the exact strings "true" and "false" pass, so "TRUE", "yes", null and empty all
        // fail; the boolean is parsed only after the check succeeds.
        if (Util.isEmpty(connectOnStartupString) || (!connectOnStartupString.equals(Boolean.toString(true)) && !connectOnStartupString.equals(Boolean.toString(false))))
                throw new Operator.PropertyTypecheckException(this,
                    "ConnectOnStartup", String.format("Invalid Connect On Startup property value: '%s'. Valid values are '%s' and '%s'.", connectOnStartupString, Boolean.toString(true), Boolean.toString(false)));
        connectOnStartup = Boolean.valueOf(connectOnStartupString);

        if (Util.isEmpty(receiveBBOOnlyString) || (!receiveBBOOnlyString.equals(Boolean.toString(true)) && !receiveBBOOnlyString.equals(Boolean.toString(false))))
                throw new Operator.PropertyTypecheckException(this,
                    "ReceiveBBOOnly", String.format("Invalid Receive BBO Only property value: '%s'. Valid values are '%s' and '%s'.", receiveBBOOnlyString, Boolean.toString(true), Boolean.toString(false)));
        receiveBBOOnly = Boolean.valueOf(receiveBBOOnlyString);

        // Create the message listeners, keyed by Hotspot FX message type
        listeners.put(304, new TickerListener(this));
        // These keys are the same message types registered with the client in run, and both lists
        // must stay in step: a type missing from one is either never delivered or reaches
        // onMessage with no listener.
        listeners.put(320, new MarketListener(this));
        listeners.put(302, new PriceListener(this));
        listeners.put(330, new PriceAckListener(this));
        listeners.put(400, new PriceCanListener(this));
        listeners.put(303, new TradeListener(this));
        listeners.put(305, new OrderListener(this));

        // Create the data output schemas and assign Message Types to output ports
        int port = TOTAL_INPUT_PORTS;
        // Here port is the local counter, not the port field. The map keeps insertion order, so
        // listeners get ports in the order they were put. Each listener receives its first port
        // through setPort and one port per schema it returns. For example, if the first listener
        // returns two schemas it takes ports 0 and 1, and the next listener starts at 2.
        for (Listener listener : listeners.values()) {
            Schema[] schemas = listener.getSchemas();
            listener.setPort(port);
            for (Schema schema : schemas) {
                // The schema returned by setOutputSchema is the one handed to the listener.
                listener.setSchema(setOutputSchema(port++, schema));
            }
        }

        // The event port is assigned last, so its number is higher than every listener port, and
        // it is kept for sendEventTuple.
        eventOutputSchema = createEventOutputSchema();
        eventOutputPort = port;
        eventOutputSchema = setOutputSchema(port++, eventOutputSchema);
    }

    /**
     * sendEventTuple fills every field, except that info stays null when no info is given.
     */
    private Schema createEventOutputSchema() {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(Schema.createField(DataType.STRING, "eventType"));
        fields.add(Schema.createField(DataType.STRING, "object"));
        fields.add(Schema.createField(DataType.STRING, "action"));
        fields.add(Schema.createField(DataType.STRING, "info"));
        return new Schema(null, fields);
    }

    @Override
    public void init() throws StreamBaseException {
        // create the Logger with the configured log level before anything is logged
        logger = AdapterUtil.getLogger(this, getLogLevel());
        // Everything after the logger is wrapped, so any failure, unchecked ones included,
        // surfaces as a StreamBaseException that carries only the message; the stack trace is
        // printed only when debugging.
        try {
            debug("initializing");
            super.init();
            // Requires typecheck to have set eventOutputSchema already.
            eventTuple = eventOutputSchema.createTuple();

            // Registers run as a daemon thread; the connection is made there, not in init.
            registerRunnable(this, true); // daemon
            debug("initialized");
        } catch (Throwable t) {
            if (this.isDebugging())
                t.printStackTrace();
            throw new StreamBaseException("Error initializing " + ADAPTER_NAME + ": " + t.getMessage());
        }
    }

    /**
     * While not stopped: if we're not connected: initialize the client,
     * connect to the server, register our listeners.
     */
    @Override
    public void run() {
        // Loops until shouldRun turns false, and the one-second sleep bounds how long a stop
        // request waits.
        while (shouldRun()) {
            // The client is created only on the first pass; later passes just sleep.
            if (client == null) {
                try {
                    client = HotspotClient.getInstance(this, server, port, username, password,
                            reconnectInterval, connectOnStartup, receiveBBOOnly);
                    // These message types match the listener map keys built in typecheck.
                    client.registerListener(
                            this,
                            new int[]{
                                    304,
                                    320,
                                    302,
                                    330,
                                    400,
                                    303,
                                    305,
                            });
                    client.registerConnectionEventListener(this);
                    client.registerPartialFillableTradeListener(this);
                } catch (Throwable t) {
                    if (this.isDebugging())
                        t.printStackTrace();
                    logger.error(String.format("Error starting adapter %s: %s", getName(), t.getMessage()), logger.isDebugEnabled() ? t : null);
                    // Returning ends the thread, so a failed creation is not attempted again and
                    // client stays null.
                    return;
                }
            }

            // Don't spin, don't sleep too long because we need to shutdown promptly.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                //nothing
            }
        }
    }

    /**
     * Called when the client connects, disconnects or fails to connect to the
     * Hotspot FX server. Sends a connection event tuple and logs the event.
     */
    @Override
    public void onConnectionEvent(HotspotClient.ConnectionEvent event, String message, String version) {
        // For example, Disconnected with the message "timeout" gives "Disconnected from Hotspot FX
        // server: timeout"; any event that is neither Connected nor Disconnected counts as a
        // failure.
        String info = event == HotspotClient.ConnectionEvent.Connected ? "Connected to Hotspot FX server" :
            event == HotspotClient.ConnectionEvent.Disconnected ? "Disconnected from Hotspot FX server" :
                "Failed to connect to Hotspot FX server";
        if (message != null)
            info += ": " + message;
        // The event name becomes the action field, and the version is placed into the object text
        // by sendConnectionEventTuple.
        sendConnectionEventTuple(event.toString(), info, version);
        // Connected goes through notice; every other event goes through warn.
        if (event == HotspotClient.ConnectionEvent.Connected)
            notice(info);
        else
            warn(info);

        // Wake any threads waiting on the client
        synchronized (client) {
            // Wakes any thread waiting on the client's monitor so it can recheck the connection.
            client.notifyAll();
        }
    }

    /**
     * Someone posted a partially fillable trade.
     */
    @Override
    public void onPartialFillableTrade(HotspotClient.PartialFillableTradeEvent event, Trade trade, long expiration) {
        // Any event other than Received is reported as expired.
        boolean received = event == HotspotClient.PartialFillableTradeEvent.Received;
        // The expiration becomes a Timestamp only so it can be formatted into the info text.
        Timestamp t = Timestamp.msecs(0L, expiration);
        String info = String.format("Partially fillable trade %s, tradeId: '%s', expiration time: '%s', trade: '%s'",
                received ? "received" : "expired", trade.tradeId, t.toString(), trade.toString());
        // The action is the literal "Received" or "Expired", matching the wording in info.
        sendPartialFillableTradeEventTuple(trade, received ? "Received" : "Expired", info);
    }

    /**
     * Come here from Client when listeners post a message. Find the qualified
     * listener and tell it to process (emit) the post.
     */
    @Override
    public void onMessage(HsfxMessage msg) {
        // The message type selects the listener. A type with no listener is printed to standard
        // output and dropped, and an exception from a listener is printed and swallowed, so it
        // does not propagate back into the client.
        int msgType = msg.getMessageType();
        try {
            Listener listener = listeners.get(msgType);
            if (listener != null) {
                listener.onMessage(msg);
            } else {
                System.out.println("Unhandled message type: " + msgType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the three wrappers fixes the eventType and passes the rest to sendEventTuple.
     */
    public void sendSuspendResumeEventTuple(String object, String action, String info) {
        sendEventTuple("Suspend/Resume", object, action, info);
    }

    public void sendConnectionEventTuple(String action, String info, String version) {
        // The object field is "Hotspot FX, API version " followed by the version string the client
        // reported.
        sendEventTuple("Connection", String.format("Hotspot FX, API version %s", version), action, info);
    }

    public void sendPartialFillableTradeEventTuple(Trade trade, String action, String info) {
        sendEventTuple("PartialFillableTrade", trade.toString(), action, info);
    }

    public void sendEventTuple(String eventType, String object, String action, String info) {
        // All events share eventTuple; clearing it first keeps fields from the previous event,
        // such as info, from carrying over.
        Tuple tuple = eventTuple;
        try {
            tuple.clear();
            tuple.setString("eventType", eventType);
            tuple.setString("object", object);
            tuple.setString("action", action);
            if (info != null)
                tuple.setString("info", info);
            // A send failure is only warned about here, while a failure while setting fields falls
            // to the outer catch, which prints and warns.
            try {
                if (this.isDebugging()) notice("Sending event tuple downstream: " + tuple.toString(',', '"', true));
                sendOutput(this.getEventOutputPort(), tuple);
            } catch (Exception e) {
                warn("Error sending event tuple downstream: " + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            warn("Error creating event tuple, " + e);
        }
    }

    /**
     * Thin wrapper to allow us to view what tuples we're sending downstream.
     */
    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        // The tuple is logged before the suspended check, so while suspended, tuples are still
        // logged when debugging but are then discarded. Sending is asynchronous.
        if (debugging)
            notice("Sending tuple on port " + port + ": " + tuple.toString(',', '"', true));
        if (suspended)
            return;
        super.sendOutputAsync(port, tuple);
    }

    /**
     * Only logs; nothing is released here.
     */
    public void cleanup() {
        debug("cleaning up");
    }

    public void warn(String message) {
        if (logger.isWarnEnabled()) logger.warn(message);
    }

    /**
     * notice logs at debug level, the same as debug.
     */
    public void notice(String message) {
        if (logger.isDebugEnabled()) logger.debug(message);
    }

    /**
     * This overload only reports whether info logging is enabled, so callers can skip building a
     * message.
     */
    public boolean info() { return logger.isInfoEnabled(); }

    public void info(String message) {
        if (logger.isInfoEnabled()) logger.info(message);
    }

    public void debug(String message) {
        if (logger.isDebugEnabled()) logger.debug(message);
    }

    @Override
    public void suspend() {
        String info = "Adapter is being suspended";
        debug(info);
        // The Suspending event is sent before the flag is set, because afterwards sendOutput would
        // drop it.
        sendSuspendResumeEventTuple(this.getAdapterInstanceName(), "Suspending", info);
        suspended = true;
        suspendCount++;
    }

    @Override
    public void resume() {
        debug("adapter is resuming");
        // Clearing the flag first lets the Resuming event from resumed pass through sendOutput.
        suspended = false;
    }

    @Override
    public void resumed() {
        // Sends Resuming only if suspend has run at least once, so a resumed call with no earlier
        // suspend emits nothing.
        if (suspendCount > 0) {
            String info = "Adapter has been resumed";
            debug(info);
            sendSuspendResumeEventTuple(this.getAdapterInstanceName(), "Resuming", info);
        }
    }

    public void shutdown() {
    }

    /**
     * Runs typecheck and init outside the engine with debugging on, which also skips the license
     * check in typecheck.
     */
    public static void main(String[] args) {
        HotspotFXInput adapter = new HotspotFXInput();
        try {
            adapter.setDebugging(true);
            adapter.setServer("203.0.113.10");
            adapter.setPort(10001);
            adapter.setUsername("demo_user");
            adapter.setPassword("PASSWORD_PLACEHOLDER");
            adapter.typecheck();
            adapter.init();
            adapter.shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        adapter.notice("Leaving main");
    }

    /**
     * Independent of the logger level; when true, typecheck skips the license check, caught errors
     * print stack traces and sendOutput logs every tuple.
     */
    private boolean debugging = false;
    private boolean stopDebugging  = false;
    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isStopDebugging() { return stopDebugging; }
    public void setStopDebugging(boolean stopDebugging) { this.stopDebugging = stopDebugging; }

    public String getServer() {
        return server;
    }
    public void setServer(String s) {
        server = s;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String s) {
        username = s;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String s) {
        password = s;
    }
    public int getReconnectInterval() {
        return reconnectInterval;
    }
    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }
    /**
     * The accessors for the Boolean properties return and take the raw strings; the parsed
     * booleans are set only in typecheck.
     */
    public String getConnectOnStartup() {
        return connectOnStartupString;
    }
    public void setConnectOnStartup(String connectOnStartup) {
        this.connectOnStartupString = connectOnStartup;
    }
    /**
     * Returns the string form, in the same way as getConnectOnStartup.
     */
    public String isReceiveBBOOnly() {
        return receiveBBOOnlyString;
    }
    public void setReceiveBBOOnly(String receiveBBOOnly) {
        this.receiveBBOOnlyString = receiveBBOOnly;
    }

    /**
     * Read in init when the logger is built.
     */
    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel level) {
        this.logLevel = level;
    }
}
