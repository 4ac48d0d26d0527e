/*
 * Acknowledges MQTT messages: each tuple on the single input port carries a message ID and QoS,
 * which are passed to the client's messageArrivedComplete before the tuple is forwarded unchanged
 * on the data output port. typecheck checks that the connection element resolves and that both int
 * fields exist. It also copies the input schema to the output and, when enabled, builds the status
 * port. init swaps in a log-level-aware logger and hands the status port to mqttClientCommon
 * before registering for the connection element. The connection-listener callbacks set or clear
 * the volatile mqttAsyncClient that processTuple reads, and while it is null every ack request is
 * logged as an error and dropped.
 */
package com.melnodor.sb.adapter.mqtt.client.ack;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.mqtt.client.common.IMQTTConnectionListener;
import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommon;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;

/**
 * 
 * Acknowledges messages received from an MQTT Broker
 * 
 */
public class MQTTClientAck extends OutputAdapter implements Parameterizable, MqttCallback, IMQTTConnectionListener {

    private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for MQTT Client Ack";
    private static final String SHORT_DISPLAY_NAME = "MQTT Client Ack";
    public static final String DATA_FIELD_ID = "ID";
    public static final String DATA_FIELD_QOS = "Qos";

    /**
     * Data output is port 0 and the optional status output is port 1; the only input, port 0,
     * carries the ack requests.
     */
    public static short DATA_OUTPUT_PORT = 0;
    public static short STATUS_OUTPUT_PORT = 1;
    public static short CONTROL_INPUT_PORT = 0;

    public static final long serialVersionUID = 1424288292248L;

    /**
     * Starts as the superclass logger and is replaced in init by one that follows the configured
     * log level.
     */
    private Logger logger; // Adapter logger

    private MQTTClientCommon mqttClientCommon;

    /** Level at which the adapter logs status messages */
    protected LogLevel logLevel = LogLevel.INFO;

    /**
     * MQTT connection configuration element
     */
    private String mqttConnectionElement = "";

    /**
     * If enabled, status information is sent out on the status port
     */
    private boolean enableStatusPort = false;

    /**
     * Status port used to send out status information.
     */
    private StatusPort statusPort = null;

    /**
     * Connection object used to communicate with the MQTT Broker.
     */
    private volatile IMqttAsyncClient mqttAsyncClient = null;

    /**
     * Output port schema
     */
    private Schema outputSchema = null;

    /**
     * Control Input stream schema
     */
    private Schema controlPortSchema = null;

    public MQTTClientAck() {
        logger = super.getLogger();
        // statusPort is still null here because it is only built in typecheck; init passes the
        // real one through setStatusPort.
        mqttClientCommon = new MQTTClientCommon(this, logger, statusPort);

        setPortHints(1, 1);

        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);

        setDisplayDescription("The Output Adapter for MQTT Client Subscribe allows StreamBase applications to connect to an MQTT Broker and ACK messages.");
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("mqtt_ack_48x48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("mqtt_ack_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("mqtt_ack_16x16.png");
        default:
            return null;
        }

    }

    /**
     * One input and one data output, plus the status output when enabled, so enabling it yields
     * PortCounts(1, 2).
     */
    public PortCounts getPortCounts() throws TypecheckException {
        int outPorts = 1;
        if (getEnableStatusPort())
            outPorts++;
        return new PortCounts(1, outPorts);
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        // An empty main name falls back to "MQTTClient" when naming the proposed two-int-field
        // schema.
        if (Util.isEmpty(mainName))
            mainName = "MQTTClient";
        return new Schema[] { new Schema(AdapterUtil.createProposedSchemaName(mainName, "AckSchema"),
                new Schema.Field[] { new Schema.Field(DATA_FIELD_ID, CompleteDataType.forInt()),
                new Schema.Field(DATA_FIELD_QOS, CompleteDataType.forInt()) }) };
    }

    @Override
    public void typecheck() throws TypecheckException {
        try {
           
            // Resolving the connection here makes an unknown or unreadable connection element fail
            // at typecheck, reported against the mqttConnectionElement property.
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttClientCommon.getMqttAsyncClientConnection(mqttConnectionElement, mqttConnectOptions);
        } catch (StreamBaseException connectException) {
            throw new PropertyTypecheckException(this, "mqttConnectionElement",
                    "Selected choice (" + getMqttConnectionElement() + ") failed to get configuration: "
                            + connectException.getMessage(),
                    connectException);
        }

        controlPortSchema = getInputSchema(CONTROL_INPUT_PORT);
        // Make sure the input schema fields exist
        AdapterUtil.ensureFieldExists(controlPortSchema, DataType.INT, DATA_FIELD_ID, true);
        AdapterUtil.ensureFieldExists(controlPortSchema, DataType.INT, DATA_FIELD_QOS, true);

        // The output schema matches the input because processTuple forwards the incoming tuple
        // itself.
        outputSchema = controlPortSchema;
        setOutputSchema(DATA_OUTPUT_PORT, outputSchema);

        if (getEnableStatusPort()) {
            // The status port exists only if typecheck ran with the option on; init checks for
            // null before using it.
            statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(), null, true, false);
            setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
        }

    }

    @Override
    public void init() throws StreamBaseException {
        super.init();

        // Replaces the constructor logger and shares it with mqttClientCommon, so log and status
        // output from both follow logLevel.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        mqttClientCommon.setLogger(logger);

        // Get the schema that was defined by the user
        if (getEnableStatusPort() && statusPort != null) {
            statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT));
            mqttClientCommon.setStatusPort(statusPort);
        }

        this.controlPortSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT);

        outputSchema = this.controlPortSchema;

        // Until onConnect stores a client, processTuple rejects every ack request.
        mqttClientCommon.registerConnectionOperator(mqttConnectionElement);

    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

        if (inputPort == CONTROL_INPUT_PORT) {
            // The volatile field is read once, so a disconnect that clears it cannot null the
            // client between the check and the ack call.
            IMqttAsyncClient client = mqttAsyncClient;
            if (client == null) {
                mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Ack", tuple.toString(),
                        "Unable to ACK message without a valid connection");
                return;
            }

            // Get values from tuple
            int id = tuple.isNull(DATA_FIELD_ID) ? -1 : tuple.getInt(DATA_FIELD_ID);
            // Null fields become -1 and fail the check below: ID 42 with QoS 1 is acked, but a
            // null ID gives -1 and goes to the error branch.
            int qos = tuple.isNull(DATA_FIELD_QOS) ? -1 : tuple.getInt(DATA_FIELD_QOS);
            if (id >= 0 && qos >= 0) {
                     try {
                        // Ack failures are logged and not rethrown, so the tuple is still
                        // forwarded.
                        client.messageArrivedComplete(id, qos);
                    } catch (MqttException messageAckException) {
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Ack",
                                        tuple.toString(), "A failure occurred when trying to ACK a message",
                                        messageAckException);
                    }
            }
            else {
                //send error message here if message ID or Qos was missing
                mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Ack", tuple.toString(),
                        "Message ID and QoS must be supplied to perform an ACK operation");
            }
            
            // Reached after a successful, failed or rejected ack alike; only the missing-client
            // case returns earlier without output.
            sendOutput(DATA_OUTPUT_PORT, tuple);

        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connection Lost",
                mqttConnectionElement, "Connection lost", cause);
        // With automatic reconnect on, the client is kept so acks can resume after onReconnect;
        // with no options found or reconnect off, it is cleared.
        MqttConnectOptions mqttConnectOptions = mqttClientCommon.getMqttConnectOptions(getMqttConnectionElement());
        if (mqttConnectOptions == null || !mqttConnectOptions.isAutomaticReconnect()) {
            mqttAsyncClient = null;
        }

    }

    /**
     * Incoming messages are not handled by this adapter.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Not used
    }

    @Override
    public void onReconnect() {
        // Leaves mqttAsyncClient alone; the client kept by connectionLost is reused.
        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Reconnected",
                mqttConnectionElement,
                String.format("Reconnected to MQTT Broker using connection config: %s", mqttConnectionElement), true);
    }

    @Override
    public void onConnect(IMqttAsyncClient mqttAsyncClient) {
        // Stores the client that processTuple uses for acks.
        this.mqttAsyncClient = mqttAsyncClient;

        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connected", mqttConnectionElement,
                String.format("Connected to MQTT Broker using connection config: %s", mqttConnectionElement));

    }

    @Override
    public void onConnectFailed(Throwable cause) {
        // Clearing the client makes later ack requests fail with the no-connection error.
        this.mqttAsyncClient = null;
        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connect",
                mqttConnectionElement,
                "An error occured while trying to connect to the MQTT broker: " + cause.getMessage(), cause);

    }

    @Override
    public void onDisconnect() {
        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Disconnected",
                mqttConnectionElement,
                String.format("Disconnected from connection %s", mqttConnectionElement));
        // Cleared after the status message is sent, so the ack path is blocked from here on.
        this.mqttAsyncClient = null;

    }
    
    /**
     * @return the Connection Configuration Element value
     */
    public String getMqttConnectionElement() {
        return mqttConnectionElement;
    }

    /**
     * Sets the Connection Configuration Element value
     * 
     * @param mqttConnectionElement MQTT Connection Configuration Element value
     */
    public void setMqttConnectionElement(String mqttConnectionElement) {
        this.mqttConnectionElement = mqttConnectionElement;
    }

    /**
     * @return Returns the enableStatusPort.
     */
    public boolean getEnableStatusPort() {
        return this.enableStatusPort;
    }

    /**
     * @param enableStatusPort The enableStatusPort to set.
     */
    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    /**
     * Read once in init, so changing it afterwards does not change the logger in use.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns the superclass logger before init and the level-aware one after.
     */
    public Logger getLogger() {
        return logger;
    }

}
