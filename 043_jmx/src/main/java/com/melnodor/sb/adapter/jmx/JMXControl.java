/*
 * Accepts connect, disconnect and getConnectionState commands on its one input port and manages
 * one remote JMX connection over RMI. It answers every command with a status tuple on its one
 * output port and also logs that status. init registers the instance with the shared object under
 * its fully qualified name, and getMbeanConn hands out the MBeanServerConnection to other code,
 * such as the metadata adapter, which reaches it through its ControlAdapter property. connect,
 * disconnect, isConnected and the connection-loss listener all lock this instance. The isClosed
 * flag separates a deliberate disconnect from a broken link, and the listener answers a broken
 * link by reconnecting.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public class JMXControl extends JMXBase implements Parameterizable {
    /**
     * Choice for the securityType property; toString gives the display text, "None" or "SSL",
     * rather than the constant name.
     */
    public static enum SecurityType {
        NONE("None"), SSL("SSL");

        private final String rep;

        private SecurityType(final String rep) {
            this.rep = rep;
        }

        @Override
        public String toString() {
            return rep;
        }
    }

    public static final long serialVersionUID = 1591044032299L;

    // ControlAdapter properties
    private boolean connectOnStartup = false;

    private String host;

    private int port;

    private boolean enableAuth;

    private String userName;

    private String password;

    /**
     * NONE by default; only SSL changes the environment built in connect.
     */
    private SecurityType securityType = SecurityType.NONE;

    // Other Control Properties
    private String displayName = "TIBCO Streaming Control Adapter for JMX";

    private String shortDisplayName = "JMX Control Adapter";

    /**
     * Set in init from the runtime schema; every status tuple is created from it, so no status can
     * be sent before init.
     */
    private Schema controlStatusOutputSchema;

    /**
     * Replaced on each successful connect, after the previous one is closed; disconnect closes it
     * but keeps the reference, which is why isConnected also checks isClosed.
     */
    private JMXConnector jmxConnector;

    /**
     * Taken from jmxConnector on each successful connect and handed out by getMbeanConn;
     * disconnect leaves it unchanged.
     */
    private MBeanServerConnection mbeanConn;

    /**
     * One flag per instance. connect sets it false only after
     * a full success, and disconnect sets it true.
     */
    private volatile boolean isClosed = true;

    /**
     * Cleared after the first startup connect attempt, whether or not that attempt succeeded, so
     * later resumes don't connect again.
     */
    private boolean connectOnStartupOnce = true;

    public static final String COMMAND_CONNECT = "connect";

    public static final String COMMAND_DISCONNECT = "disconnect";

    public static final String COMMAND_GET_CONNECTION_STATE = "getConnectionState";

    public static final int CONTROL_INPUT_PORT = 0;

    public static final int CONTROL_STATUS_OUTPUT_PORT = 0;

    /**
     * One input and one output port; host defaults to localhost, port to 0, and authentication is
     * off with empty credentials.
     */
    public JMXControl() {
        setPortHints(1, 1);

        setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);

        setHost("localhost");
        setPort(0);
        setEnableAuth(false);
        setUserName("");
        setPassword("");
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Checks the input schema against the control schema shape, then derives the status output
        // schema from the actual input schema, since status tuples carry the input tuple in their
        // inputTuple field.
        AdapterUtil.validateSchema(this, SchemaHelper.createControlSchema(""), getInputSchema(CONTROL_INPUT_PORT),
                true, CONTROL_INPUT_PORT, "control", null, false, null);

        Schema controlSchema = getInputSchema(CONTROL_INPUT_PORT);
        setOutputSchema(CONTROL_STATUS_OUTPUT_PORT, SchemaHelper.createControlStatusSchema(controlSchema));
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        getSharedObject().registerConnectionAdapter(getFullyQualifiedName(), this);
        controlStatusOutputSchema = getRuntimeOutputSchema(CONTROL_STATUS_OUTPUT_PORT);
    }

    /**
     * Connects only on the first resume, and only when connectOnStartup is set; the statuses it
     * sends carry no input tuple.
     */
    public void resumed() {
        if (connectOnStartup && connectOnStartupOnce) {
            connect(null);
            connectOnStartupOnce = false;
        }
    }

    /**
     * Disconnects on every suspend, and connectOnStartupOnce stays false, so a later resume does
     * not reconnect.
     */
    public void suspend() {
        disconnect(null);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (inputPort == 0) {
            // A null command becomes the empty string, which matches no command and yields an
            // Input Error; comparisons ignore case, so "CONNECT" works too, and tuples on other
            // ports are ignored.
            String command = (tuple.isNull("command")) ? "" : tuple.getString("command");
            if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
                disconnect(tuple);
            } else if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
                connect(tuple);
            } else if (command.equalsIgnoreCase(COMMAND_GET_CONNECTION_STATE)) {
                if (!isConnected()) {
                    sendControlStatus("Connection State", "Connection is closed", tuple);
                } else {
                    sendControlStatus("Connection State", "Is connected to JMX server", tuple);
                }
            } else {
                sendControlStatus("Input Error",
                        "Please enter valid commands like connect, disconnect or getconnectionstate", tuple);
            }
        }
    }

    /**
     * True only when connect last succeeded, disconnect has not succeeded since, and the connector
     * still answers getConnectionId, which throws IOException once the connection is closed or
     * broken.
     */
    private synchronized boolean isConnected() {
        if (!isClosed && jmxConnector != null) {
            try {
                jmxConnector.getConnectionId();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    private synchronized void connect(Tuple tuple) {
        if (isConnected()) {
            sendControlStatus("Info", "A connection is already established", tuple);
        } else {
            // Rejects a null host or a negative port; an empty host or the default port 0 passes
            // this check and is left to the connector.
            if (getHost() == null || getPort() < 0) {
                sendControlStatus("Error", "Valid host and port is needed", tuple);
                return;
            }
            String url = "service:jmx:rmi:///jndi/rmi://" + getHost() + ":" + getPort() + "/jmxrmi";
            try {
                Hashtable<String, Object> env = new Hashtable<>();
                // Credentials go into the environment as a two-element array, user name then
                // password, only when auth is on and both are non-empty; otherwise the connection
                // is attempted without credentials.
                if (enableAuth && getUserName() != null && getUserName().length() != 0 && getPassword() != null
                        && getPassword().length() != 0) {
                    String username = getUserName();
                    String password = getPassword();
                    String[] credentials = new String[2];
                    credentials[0] = username;
                    credentials[1] = password;
                    env.put("jmx.remote.credentials", credentials);
                }

                // With SSL the same client socket factory serves both the RMI connector and the
                // JNDI lookup in the RMI registry.
                if (securityType.equals(SecurityType.SSL)) {
                    // ssl
                    env.put("java.naming.security.protocol", "ssl");
                    SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
                    env.put("jmx.remote.rmi.client.socket.factory", clientSocketFactory);
                    env.put("com.sun.jndi.rmi.factory.socket", clientSocketFactory);
                }

                JMXServiceURL serviceUrl = new JMXServiceURL(url);
                // Closing the previous connector before replacing it stops two connections from
                // staying open at once; close failures are ignored because that connector is
                // discarded anyway.
                if (jmxConnector != null) {
                    try {
                        jmxConnector.close();
                    } catch (IOException e) {
                        // the old connection is already unusable
                    }
                }
                // isClosed turns false only after the connector, the loss listener and the MBean
                // connection are all in place; any exception leaves isClosed at its earlier value
                // and is reported as an Error status carrying the exception message.
                jmxConnector = JMXConnectorFactory.connect(serviceUrl, env);
                jmxConnector.addConnectionNotificationListener(listener, null, null);
                mbeanConn = jmxConnector.getMBeanServerConnection();
                isClosed = false;
                sendControlStatus("Connected", "Connected to JMX server", tuple);
            } catch (Exception e) {
                sendControlStatus("Error", e.getMessage(), tuple);
            }
        }

    }

    // Listener to get connection state
    private NotificationListener listener = new NotificationListener() {
        @Override
        public void handleNotification(Notification n, Object hb) {
            // Reacts only to FAILED and NOTIFS_LOST connection notifications; the handback is
            // unused, since the listener is registered with a null handback.
            if (n instanceof JMXConnectionNotification) {
                if (JMXConnectionNotification.FAILED.equals(n.getType())
                        || JMXConnectionNotification.NOTIFS_LOST.equals(n.getType())) {
                    synchronized (JMXControl.this) {
                        // Taking the same lock as connect and disconnect lets a disconnect in
                        // progress finish first, and a connection closed on purpose (isClosed
                        // true) is never reopened here; the reconnect attempt reports its result
                        // through the usual statuses.
                        if (!isClosed) {
                            sendControlStatus("Disconnected", "Connection lost", null);
                            sendControlStatus("Reconnecting", "Reconnecting", null);
                            connect(null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends nothing at all if no connector was ever created; isClosed becomes true only if close
     * succeeds, so after a failing close the listener may still reconnect.
     */
    private synchronized void disconnect(Tuple tuple) {
        if (jmxConnector != null) {
            try {
                jmxConnector.close();
                isClosed = true;
                sendControlStatus("Disconnected", "Disconnected to JMX server", tuple);
            } catch (IOException e) {
                sendControlStatus("Error", e.getMessage(), tuple);
            }
        }
    }

    /**
     * Builds one status tuple, sends it, then logs the same message at a level chosen from the
     * status text: text containing "error" in any case, such as "Input Error", logs at ERROR, text
     * containing "warn" logs at WARN, and anything else logs at INFO. If filling or sending the
     * tuple throws, an error is logged instead.
     */
    public void sendControlStatus(String status, String msg, Tuple inTuple) {
        Tuple statusTuple = controlStatusOutputSchema.createTuple();
        try {
            statusTuple.setString("status", status);
            statusTuple.setTimestamp("time", Timestamp.now());
            if (msg != null) {
                statusTuple.setString("message", msg);
            }
            if (inTuple != null) {
                statusTuple.setTuple("inputTuple", inTuple);
            }
            // Host is written only when the host field is non-null and port only when it is above
            // zero, so the default port 0 is left out.
            if (host != null) {
                statusTuple.setString("host", getHost());
            }
            if (port > 0) {
                statusTuple.setInt("port", getPort());
            }
            sendOutput(CONTROL_STATUS_OUTPUT_PORT, statusTuple);
            if (status.toLowerCase().contains("error")) {
                sendLogMessage(Operator.LogLevel.ERROR, buildControlLogMessage(msg, inTuple), null);
            } else if (status.toLowerCase().contains("warn")) {
                sendLogMessage(Operator.LogLevel.WARN, buildControlLogMessage(msg, inTuple), null);
            } else {
                sendLogMessage(Operator.LogLevel.INFO, buildControlLogMessage(msg, inTuple), null);
            }
        } catch (StreamBaseException e) {
            sendLogMessage(Operator.LogLevel.ERROR, "Error sending control status", e);
        }
    }

    public String buildControlLogMessage(String msg, Tuple inTuple) {
        // For example, the listener's loss status logs "Connection lost, host:localhost,
        // port:9999, inputTuple:null".
        return msg + ", host:" + getHost() + ", port:" + getPort() + ", inputTuple:" + inTuple;
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        return new Schema[] { SchemaHelper.createControlSchema(mainName) };
    }

    public boolean getConnectOnStartup() {
        return this.connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public void setHost(String Host) {
        this.host = Host;
    }

    public String getHost() {
        return this.host;
    }

    public void setPort(int Port) {
        this.port = Port;
    }

    public int getPort() {
        return this.port;
    }

    public void setEnableAuth(boolean EnableAuth) {
        this.enableAuth = EnableAuth;
    }

    public boolean getEnableAuth() {
        return this.enableAuth;
    }

    public void setUserName(String UserName) {
        this.userName = UserName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setPassword(String Password) {
        this.password = Password;
    }

    public String getPassword() {
        return this.password;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(final SecurityType securityType) {
        this.securityType = securityType;
    }

    /**
     * Returns enableAuth, tying the user name property to the auth switch, as shouldEnablePassword
     * does for the password.
     */
    public boolean shouldEnableUserName() {
        return getEnableAuth();
    }

    public boolean shouldEnablePassword() {
        return getEnableAuth();
    }

    /**
     * True only for SSL, the one value besides NONE.
     */
    public boolean shouldEnableIgnoreInvalidCertificates() {
        return securityType != SecurityType.NONE;
    }

    /**
     * Null until the first successful connect.
     */
    public MBeanServerConnection getMbeanConn() {
        return mbeanConn;
    }

    @Override
    public int getOutputPortCounts() {
        return 1;
    }
}
