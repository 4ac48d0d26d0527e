/*
 * Receives MQTT messages from a broker and emits each one as a tuple on the data output port;
 * optional control tuples subscribe, unsubscribe, connect or disconnect at run time. Connection
 * work is delegated to the shared MQTTClientCommon helper, whose connection events arrive in
 * onConnect, onReconnect, onConnectFailed and onDisconnect; these set or clear the cached async
 * client and replay subscriptions. currentSubscriptions holds the topic filters the broker has
 * acknowledged, and messageArrived emits only messages whose topic matches one of them.
 * resumeSubscriptions is a snapshot of that map, taken on suspend or lost connection, that
 * resumed, onConnect and onReconnect subscribe again. typecheck must run before init and message
 * processing, because it builds the output schema and status port those later steps use.
 */
package com.melnodor.sb.adapter.mqtt.client.subscribe;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.mqtt.client.common.IMQTTConnectionListener;
import com.melnodor.sb.adapter.mqtt.client.common.MQTTClientCommon;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.slf4j.Logger;

/**
 * Implements both the Paho MqttCallback and the connection listener interface, so one object
 * receives incoming messages, lost-connection notices and connect or disconnect events.
 */
public class MQTTClientSubscribe extends InputAdapter 
        implements Parameterizable, MqttCallback, IMQTTConnectionListener {
    
    private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for MQTT Client Subscribe";
    private static final String SHORT_DISPLAY_NAME = "MQTT Client Subscribe";
    
    
    public static final String COMMAND_FIELD_TOPIC = "Topic";
    public static final String COMMAND_FIELD_QOS = "Qos";
    
    public static final String COMMAND_SUBSCRIBE = "Subscribe";
    public static final String COMMAND_UNSUBSCRIBE = "Unsubscribe";
    
    public static final String DATA_FIELD_ID = "ID";
    public static final String DATA_FIELD_MESSAGE = "Message";
    public static final String DATA_FIELD_TOPIC = "Topic";
    public static final String DATA_FIELD_QOS = "Qos";
    public static final String DATA_FIELD_IS_RETAINED = "isRetained";
    public static final String DATA_FIELD_IS_DUPLICATE = "isDuplicate";
    
    /**
     * Data tuples leave on output 0 and status tuples on output 1. The control port, when enabled,
     * is the only input, at index 0.
     */
    public static short DATA_OUTPUT_PORT = 0;
    public static short STATUS_OUTPUT_PORT = 1;
    public static short CONTROL_INPUT_PORT = 0;
    
    public static final long serialVersionUID = 1424288292247L;
    
    private Logger logger;
    private MQTTClientCommon mqttClientCommon;

    
    protected LogLevel logLevel = LogLevel.INFO;
    
    private String mqttConnectionElement = "";
    private boolean enableControlPort = false;
    private boolean enableStatusPort = false;
    private StatusPort statusPort = null;
    private String commandField = "Command";
    private String topicField = "Topic";
    private String qosField = "Qos";
    private String advanceField = "Advanced";
    private boolean outputAsRawBytes = false;
    /**
     * Assigned by the connection callbacks and read by subscribe, unsubscribe and resumed. Null
     * means there is no usable client. volatile makes each assignment visible to every thread that
     * reads it.
     */
    private volatile IMqttAsyncClient mqttAsyncClient = null;
    /**
     * Each row is {topic filter, QoS text}. typecheck rejects rows whose QoS is not an integer
     * from 0 to 2 or whose topic fails topicValid, so setupInitialSubscriptions can parse the QoS
     * without a check.
     */
    private String[][] initialSubscriptions;
    
    private Schema outputSchema = null;
    private Schema controlPortSchema = null;
    
    /**
     * Maps each topic filter to its QoS, for subscriptions the broker acknowledged. Entries are
     * added only in subscribe onSuccess callbacks. The map is cleared on connect, disconnect, lost
     * connection and resume. It is a concurrent map so messageArrived can iterate it while puts
     * and removes happen.
     */
    private Map<String, Integer> currentSubscriptions = new ConcurrentHashMap<String, Integer>();
    /**
     * Copy of currentSubscriptions taken by suspend and connectionLost. It is replayed after a
     * resume, connect or reconnect, and it is never cleared by those replays.
     */
    private HashMap<String, Integer> resumeSubscriptions = new HashMap<String, Integer>();
    
    /**
     * True until the first resumed call. That first call may open the connection, and every later
     * call only re-subscribes.
     */
    private boolean initialStartup = true;
    
    
    public MQTTClientSubscribe() {
        super();
        
        this.logger = super.getLogger();
        
        // statusPort is still null at this point. init hands the real status port to the helper
        // once typecheck has created it.
        this.mqttClientCommon = new MQTTClientCommon(this, this.logger, this.statusPort);
        
        // Default hints are no inputs and one output. getPortCounts works out the real counts from
        // the two enable flags.
        setPortHints(0, 1);
        
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        
        setDisplayDescription("The Input Adapter for MQTT Client Subscribe allows "
                        + "StreamBase applications to connect to an MQTT Broker and subscribe to messages from the broker "
                        + "on specific topic queues.");
    }

    public URL getIconResource(IconKind iconType) {
        
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("mqtt_subscribe_48x48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("mqtt_subscribe_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("mqtt_subscribe_16x16.png");
            default:
                return null;
        }
    }
    
    /**
     * Starts from one data output and one optional control input. For example, with both the
     * status and control ports enabled it returns 1 input and 2 outputs.
     */
    public PortCounts getPortCounts() throws TypecheckException {
        
        int outPorts = 1;
        if (this.getEnableStatusPort()) {
            outPorts++;
        }
        
        int inputPorts = 0;
        if (this.getEnableControlPort()) {
            inputPorts++;
        }
        
        return new PortCounts(inputPorts, outPorts);
    }

    /**
     * Falls back to the name "MQTTClient" when none is given. Returns the helper's advanced
     * control schema and its input control schema, with a string Topic field and an int Qos field
     * appended to the input control schema.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        
        if (Util.isEmpty(mainName)) {
            mainName = "MQTTClient";
        }
        
        List<Schema.Field> extraFields = new ArrayList<Schema.Field>();
        extraFields.add(new Schema.Field(COMMAND_FIELD_TOPIC, CompleteDataType.forString()));
        extraFields.add(new Schema.Field(COMMAND_FIELD_QOS, CompleteDataType.forInt()));

        return new Schema[] { this.mqttClientCommon.createAdvancedControlSchema(mainName),
                              this.mqttClientCommon.createInputControlSchema(mainName, extraFields) };
    }
    
    
    /**
     * The Message field is a blob when outputAsRawBytes is set and a string otherwise. This must
     * agree with the branch in messageArrived that fills Message.
     */
    private Schema createDataOutputSchema(String mainName) {
        
        return new Schema(com.melnodor.sb.adapter.common.AdapterUtil.createProposedSchemaName(mainName, "SubscriptionSchema"), 
                        new Schema.Field[] { new Schema.Field(DATA_FIELD_ID, CompleteDataType.forInt()),
                                             new Schema.Field(DATA_FIELD_MESSAGE, (this.outputAsRawBytes ? CompleteDataType.forBlob() : CompleteDataType.forString())),
                                             new Schema.Field(DATA_FIELD_TOPIC, CompleteDataType.forString()),
                                             new Schema.Field(DATA_FIELD_QOS, CompleteDataType.forInt()),
                                             new Schema.Field(DATA_FIELD_IS_DUPLICATE, CompleteDataType.forBoolean()),
                                             new Schema.Field(DATA_FIELD_IS_RETAINED, CompleteDataType.forBoolean()) }
                       );

    }
    
    
    /**
     * Returns false for an empty topic or when Paho's MqttTopic.validate rejects it. The true
     * argument allows the '+' and '#' wildcards, so wildcard filters pass.
     */
    private boolean topicValid(String topic) {
        if (Util.isEmpty(topic)) {
            return false;
        }
        try {
             MqttTopic.validate(topic, true);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }
    
    
    @Override
    public void typecheck() throws TypecheckException {
        
        // Resolving a client for the selected connection element, with throwaway options, proves
        // the element can be configured. A failure becomes a property error on
        // mqttConnectionElement.
        try {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            this.mqttClientCommon.getMqttAsyncClientConnection(this.mqttConnectionElement, mqttConnectOptions);
        } catch (StreamBaseException e) {
            throw new PropertyTypecheckException(this, "mqttConnectionElement",
                              "Selected choice (" + this.getMqttConnectionElement() + ") failed to get configuration: " +  e.getMessage(), e);
        }
        
        // Built here because it depends on outputAsRawBytes. The resulting schema is the one
        // messageArrived later uses to create every data tuple.
        this.outputSchema = createDataOutputSchema("");
        setOutputSchema(DATA_OUTPUT_PORT, outputSchema);

        if (getEnableStatusPort()) {
            
            // The status port is created only during typecheck. init later sets its runtime schema
            // and passes it to the helper.
            this.statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, this.getLogger(), null, true, false); 
            
            setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
        }
        
        if (getEnableControlPort()) {
            
            Schema inputSchema = getInputSchema(CONTROL_INPUT_PORT);
            
            try {
                // The command field is the one required control field: it must be named, must be
                // present and must be a string.
                if (Util.isEmpty(this.getCommandField()) || !inputSchema.hasField(this.getCommandField()) 
                        || inputSchema.getField(this.getCommandField()).getCompleteDataType() != CompleteDataType.forString()) {
                    throw new Operator.PropertyTypecheckException(this, "CommandField", String.format(
                            "The %s field must have a value and the field must exists in the incoming "
                            + "control tuple and be type String.", "Command Field Name"));
                }
                
                // The topic, QoS and advanced fields are optional. Each is type-checked only when
                // it is named and present, and processTuple uses hasField to fall back to defaults
                // when one is missing.
                if (!Util.isEmpty(this.getTopicField())
                        && inputSchema.hasField(this.getTopicField()) 
                        && inputSchema.getField(this.getTopicField()).getCompleteDataType() != CompleteDataType.forString()) {
                    throw new Operator.PropertyTypecheckException(this, "topicField", String.format(
                            "The %s field must have a value in the incoming tuple of type String.", COMMAND_FIELD_TOPIC));
                }
                
                if (!Util.isEmpty(this.getQosField())
                        && inputSchema.hasField(this.getQosField())
                        && inputSchema.getField(this.getQosField()).getCompleteDataType() != CompleteDataType.forInt()) {
                    throw new Operator.PropertyTypecheckException(this, "qosField", String.format(
                            "The %s field must have a value in the incoming tuple of type Int.", COMMAND_FIELD_QOS));
                }
                
                if (!Util.isEmpty(this.getAdvanceField())
                        && inputSchema.hasField(this.getAdvanceField())
                        && inputSchema.getField(this.getAdvanceField()).getDataType() != DataType.TUPLE) {
                    throw new Operator.PropertyTypecheckException(this, "advanceField", String.format(
                            "The %s field must have a value in the incoming tuple of type Tuple.", "Advanced"));
                }
                // Checks the advanced sub-tuple against the helper's advanced control schema. The
                // listed names are passed as the optional field set, so the control tuple may
                // leave any of them out.
                if (!Util.isEmpty(this.getAdvanceField())
                        && inputSchema.hasField(this.getAdvanceField())) {
                    Schema advanceSchema = inputSchema.getField(this.getAdvanceField()).getSchema();
                    Set<String> optionalFields = new HashSet<String>(
                                    Arrays.asList("automaticReconnect", "ClientId", "connectionTimeout", "isCleanSession",
                                        "keepAliveInterval", "manualAcks", "maxInFlight", "Password", "PersistencePath",
                                        "PersistenceType", "sslContextProvider", "sslEnabledCipherSuites", "sslKeyManager", "sslKeyStore",
                                        "sslKeyStorePassword", "sslKeyStoreProvider", "sslKeyStoreType", "sslProtocol", "sslTrustManager",
                                        "sslTrustStore", "sslTrustStorePassword", "sslTrustStoreProvider", "sslTrustStoreType", "Username", "willPayload", 
                                        "URIs", "willPayload", "willQos", "willRetained", "willTopic"));
                    com.melnodor.sb.adapter.common.AdapterUtil.validateSchema(this, 
                            this.mqttClientCommon.createAdvancedControlSchema(""), advanceSchema, true, 0, "control", 
                            optionalFields, true, null);
                }
                
            } catch (TupleException e) {
            }
        }
           
        // Both exceptions are built once and reused for every row. For example, {"a/b", "1"}
        // passes, while {"a/b", "3"} or {"a/b", "x"} raises the QoS error before the topic is
        // checked.
        if (this.initialSubscriptions != null) {
            Operator.PropertyTypecheckException qosException = new Operator.PropertyTypecheckException(this, "initialSubscriptions", String.format(
                    "The %s field must have a valid integer value between 0 and 2 for the Qos column. (0-At most once, 1-At least once, 2-Exactly once)", "Initial Subscriptions"));
            Operator.PropertyTypecheckException topicException = new Operator.PropertyTypecheckException(this, "initialSubscriptions", String.format(
                    "The %s field must have a valid topic and must start with '/'.", "Initial Subscriptions"));
            for (String[] initialSubscription : this.initialSubscriptions) {
                try {
                    // A non-numeric value throws NumberFormatException, which the catch maps to
                    // the same QoS error as an out-of-range value.
                    int qos = Integer.parseInt(initialSubscription[1]);
                    if (qos < 0 || qos > 2) {
                        throw qosException;
                    }
                } catch (NumberFormatException e) {
                    throw qosException;
                }
                
                // The topic is checked only after the row's QoS has passed.
                if (!topicValid(initialSubscription[0]))  {
                    throw topicException;
                }
            }
        }



    }

    
    /**
     * Runs after typecheck. It swaps in a logger at the configured level, gives the helper that
     * logger and the status port, and caches the runtime control schema that processTuple uses for
     * its hasField checks.
     */
    @Override
    public void init() throws StreamBaseException {
        
        super.init();
        
        this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
        
        this.mqttClientCommon.setLogger(this.logger);

        if (getEnableStatusPort() && this.statusPort != null) {
            this.statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT));
            this.mqttClientCommon.setStatusPort(this.statusPort);
        }
        if (getEnableControlPort()) {
            this.controlPortSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT);
        }
        // Registers with the named connection and loads its options here, so the connect call in
        // resumed already has a configuration.
        this.mqttClientCommon.registerConnectionOperator(this.mqttConnectionElement);
        this.mqttClientCommon.configConnectOptions(this.mqttConnectionElement);
    }
    
    
    /**
     * On the first call it connects only if the helper's connectOnStartup allows it. On later
     * calls, and only while the cached client is still connected, it clears the acknowledged set,
     * subscribes the initial topics and then replays the snapshot taken by suspend. The flag is
     * cleared after either branch.
     */
    @Override
    public void resumed() throws Exception {
        
        if (this.initialStartup) {
            if (this.mqttClientCommon.connectOnStartup(this.mqttConnectionElement)) {
                connect(null);
            }
        } else {
            // When the client is gone, nothing is re-subscribed here. The snapshot waits for
            // onConnect to replay it if a connection is made later.
            if (this.mqttAsyncClient != null && this.mqttAsyncClient.isConnected()) {
                // Cleared because the subscribe onSuccess callbacks below fill the map again.
                this.currentSubscriptions.clear();
                setupInitialSubscriptions();
                for(Map.Entry<String, Integer> entry : this.resumeSubscriptions.entrySet()) {
                    subscribe(entry.getKey(), entry.getValue());
                }
            }
        }
        this.initialStartup = false;
    }


    /**
     * Only acts while connected. It unsubscribes the initial topics, takes a snapshot,
     * unsubscribes every snapshot topic and then shuts down the helper.
     */
    public void suspend() throws Exception {
        
        if (this.mqttAsyncClient != null && this.mqttAsyncClient.isConnected()) {
            unsubscribeInitialSubscriptions();
            // The snapshot must be a copy. Each unsubscribe onSuccess removes its entry from
            // currentSubscriptions, so iterating the live map would lose entries from the
            // snapshot.
            this.resumeSubscriptions = new HashMap<String, Integer>(this.currentSubscriptions);
            for(Map.Entry<String, Integer> entry : this.resumeSubscriptions.entrySet()) {
                unsubscribe(entry.getKey());
            }
            this.mqttClientCommon.shutdown();
            this.logger.debug("shut down when subscribe suspends...");
        }
    }
    
    
    /**
     * Receives null from resumed and subscribe, and from a Connect command it receives the control
     * tuple's advanced tuple or null.
     */
    private void connect(Tuple advancedTuple) {
        this.mqttClientCommon.connect(this.mqttConnectionElement, advancedTuple);
    }
    
    
    private void disconnect() {
        this.mqttClientCommon.disconnect(this.mqttConnectionElement);
    }
    
    
    /**
     * Builds parallel arrays of filters and QoS values and subscribes all of them in one
     * asynchronous call. There are three outcomes: a status error when no client is connected, the
     * listener's onSuccess or onFailure, or a synchronous MqttException. Only onSuccess records
     * the pairs in currentSubscriptions.
     */
    private void setupInitialSubscriptions() {
        
        if (this.initialSubscriptions == null) {
            return;
        }
        
        final String[] topicFilters = new String[this.initialSubscriptions.length];
        final int[] qos = new int[this.initialSubscriptions.length];
        for (int x = 0; x < this.initialSubscriptions.length; x++) {
            topicFilters[x] = this.initialSubscriptions[x][0];
            // This parse cannot fail once typecheck has accepted the rows.
            qos[x] = Integer.parseInt(this.initialSubscriptions[x][1]);
        }

        // Covers a configured table that has zero rows.
        if (topicFilters.length <= 0) {
            return;
        }
        
        if ((this.mqttAsyncClient == null) || !(this.mqttAsyncClient.isConnected())) {
            final String topics = com.melnodor.sb.util.Util.join(", ", topicFilters);
            this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topics, 
                            "The following topics failed to subscribe: " + topics + ", because the MQTT client is not connected");
        } else {
            
            try {
                // topicFilters and qos are final so the anonymous listener can capture them. On
                // success, every filter is paired back with its QoS by index.
                mqttAsyncClient.subscribe(topicFilters, qos, null, new IMqttActionListener() {

                    public void onSuccess(IMqttToken asyncActionToken) {
                        
                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        for (int x = 0; x < topicFilters.length; x++) {
                            currentSubscriptions.put(topicFilters[x], qos[x]);
                        }
                        
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Subscribe", topics, 
                                        "The following topics subscribed successfully: " + topics, true);
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topics, 
                                        "The following topics failed to subscribe: " + topics, exception, true);
                    }
                });
            } catch (MqttException e) {
                final String topics = com.melnodor.sb.util.Util.join(", ", topicFilters);
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topics, 
                                "The following topics failed to subscribe: " + topics + ", error: "  + e.getMessage() + ", see log for full details.", e);
            }
        }
    }
    
    
    /**
     * Mirrors setupInitialSubscriptions, but its onSuccess only reports status. The initial topics
     * therefore stay in currentSubscriptions and are included in the snapshot that suspend takes
     * next.
     */
    private void unsubscribeInitialSubscriptions() {
        
        if (this.initialSubscriptions == null) {
            return;
        }
        
        final String[] topicFilters = new String[this.initialSubscriptions.length];
        for (int x = 0; x < this.initialSubscriptions.length; x++) {
            topicFilters[x] = this.initialSubscriptions[x][0];
        }

        if (topicFilters.length <= 0) {
            return;
        }
        
        if ((this.mqttAsyncClient == null) || !(this.mqttAsyncClient.isConnected())) {
            final String topics = com.melnodor.sb.util.Util.join(", ", topicFilters);
            this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topics, 
                            "The following topics failed to unsubscribe: " + topics + ", because the MQTT client is not connect");
        } else {
            
            try {
                mqttAsyncClient.unsubscribe(topicFilters, null, new IMqttActionListener() {

                    public void onSuccess(IMqttToken asyncActionToken) {
                        
                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Unsubscribe", topics, 
                                        "The following topics unsubscribed successfully: " + topics, true);
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topics, 
                                        "The following topics failed to unsubscribe: " + topics, exception, true);
                    }
                });
            } catch (MqttException e) {
                final String topics = com.melnodor.sb.util.Util.join(", ", topicFilters);
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topics, 
                                "The following topics failed to unsubscribe: " + topics + ", error: "  + e.getMessage() + ", see log for full details.", e);
            }
        }
    }

    
    /**
     * Only control-port tuples are handled. A missing or null topic becomes "", a missing or null
     * QoS becomes 0, and commands are compared case-insensitively. For example, "SUBSCRIBE" with
     * topic "a/b" and no QoS field calls subscribe("a/b", 0). Subscribe or Unsubscribe with an
     * empty topic falls through to the invalid-command error, while Connect and Disconnect ignore
     * the topic.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        
        if (inputPort == CONTROL_INPUT_PORT) {
            // typecheck guarantees the command field exists, so only a null value needs handling
            // here.
            String command = (tuple.isNull(this.getCommandField())) ? "" : tuple.getString(this.getCommandField());
            String topic = (this.controlPortSchema.hasField(this.getTopicField()) && !tuple.isNull(this.getTopicField())) 
                                ? tuple.getString(this.getTopicField()) : "";
            int qos = (this.controlPortSchema.hasField(this.getQosField()) && !tuple.isNull(this.getQosField())) 
                                ? tuple.getInt(this.getQosField()) : 0;
            // An advanced tuple that is absent, null or made only of null fields is passed as
            // null, so Connect receives no override in place of an empty one.
            Tuple advanceTuple = (this.controlPortSchema.hasField(this.getAdvanceField()) && !tuple.isNull(this.getAdvanceField()) && !allFieldsNull(tuple.getTuple(this.getAdvanceField()))) 
                                ? tuple.getTuple(this.getAdvanceField()) : null;
            
            if (command != null && command.toLowerCase().equals(COMMAND_SUBSCRIBE.toLowerCase()) 
                    && !Util.isEmpty(topic)) {
                
                subscribe(topic, qos);
            } else if (command != null && command.toLowerCase().equals(COMMAND_UNSUBSCRIBE.toLowerCase())
                    && !Util.isEmpty(topic)) {
                
                unsubscribe(topic);
            } else if (command != null && command.toLowerCase().equals("Connect".toLowerCase())) {
                connect(advanceTuple);
            } else if (command != null && command.toLowerCase().equals("Disconnect".toLowerCase())) {
                disconnect();
            } else {
                // Also reached by a valid command with a missing topic, for example "Subscribe"
                // with a null topic field.
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Invalid Command", command, 
                                "Invalid command '" + ((Util.isEmpty(command)) ? "" : command) + "'");
            }
        }
    }
    
    
    /**
     * Scans every field and returns false at the first field that holds a non-list value, or a
     * list whose first element is non-null. Null fields, empty lists and lists that start with
     * null are skipped. For example, {ClientId=null, URIs=[]} gives true, and so does {URIs=[null,
     * "x"]}, because only the first element is examined. A TupleException is wrapped in a
     * StreamBaseException.
     */
    public static boolean allFieldsNull(Tuple advanceTuple) throws StreamBaseException {
        for (String field : advanceTuple.toMapView().keySet()) {
            try {
                if (advanceTuple.getField(field) != null) {
                    if (!(advanceTuple.getField(field) instanceof List<?>)) {
                        return false;
                    }
                } else {
                    continue;
                }
                
                // Only a non-null list value reaches this point, so the decision rests on whether
                // the list is empty and on its first element.
                if (advanceTuple.getField(field) == null 
                        || advanceTuple.getList(field).isEmpty() || advanceTuple.getList(field).get(0) == null) {
                    continue;
                } else {
                    return false;
                }
            } catch (TupleException e) {
                throw new StreamBaseException("Advanced Tuple Exception:" + e);
            }
        }
        return true;
    }
    
    /**
     * If no client is cached, it first asks the helper to connect, then checks again. If the
     * client is still missing or not connected, the request is reported as failed and is not kept
     * for later. The topic is validated only once a connection exists.
     */
    private void subscribe(String topic, int qos) {
        
        if (this.mqttAsyncClient == null) {
            connect(null);
        }
        if (this.mqttAsyncClient == null || !(this.mqttAsyncClient.isConnected())) {
            this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topic, 
                    "The following topics failed to subscribe: " + topic + ", because the MQTT client is not connect");
        } else {
            
            if(!topicValid(topic)) {
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topic, 
                                "The following topics failed to subscribe: " + topic + ", because the topic is invalid.  The "
                                + "topic must not be null and must start with '/'.");
                return;
            }
            
            try {
                mqttAsyncClient.subscribe(topic, qos, null, new IMqttActionListener() {

                    public void onSuccess(IMqttToken asyncActionToken) {
                        
                        // topic and qos are parameters captured by the listener. The pair is
                        // recorded only after the broker acknowledges it.
                        currentSubscriptions.put(topic, qos);
                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Subscribe", topics, 
                                        "The following topics subscribed successfully: " + topics, true);
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        final String topics = com.melnodor.sb.util.Util.join(", ", asyncActionToken.getTopics());
                        mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topics, 
                                        "The following topics failed to subscribe: " + topics, exception, true);
                    }
                });
            } catch (MqttException e) {
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topic, 
                                "The following topics failed to subscribe: " + topic, e);
            }
        }
    }
    
    
    /**
     * Unlike subscribe, it returns silently when no client is cached, with no connect attempt and
     * no status output. An invalid topic is reported and nothing is sent.
     */
    private void unsubscribe(String topic) {
        
        if (this.mqttAsyncClient == null) {
            return;
        } else {
            
            if (mqttAsyncClient == null || !(mqttAsyncClient.isConnected())) {
                this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topic, 
                        "The following topics failed to unsubscribe: " + topic + ", because the MQTT client is not connect");
            } else {
                
                if(!topicValid(topic)) {
                    this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Subscribe Failed", topic, 
                                    "The following topics failed to subscribe: " + topic + ", because the topic is invalid.  The "
                                    + "'#' and '+' characters are not allowed and the topic must not be null.");
                    return;
                }
                
                try {
                    mqttAsyncClient.unsubscribe(topic, null, new IMqttActionListener() {

                        public void onSuccess(IMqttToken asyncActionToken) {
                            
                            // remove returns null when the topic was never recorded, or was
                            // already cleared by a connect or disconnect. In that case the
                            // successful unsubscribe produces no status output.
                            if (currentSubscriptions.remove(topic) != null) {
                                mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Unsubscribe", topic, 
                                                "The following topics unsubscribed successfully: " + topic, true);
                            }
                        }

                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            
                            // Sends one failure status per topic carried by the token.
                            for (String topic : asyncActionToken.getTopics()) {
                                mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topic, 
                                            "The following topics failed to unsubscribe: " + topic, exception, true);
                            }
                        }
                    });
                } catch (MqttException e) {
                    this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Unsubscribe Failed", topic, 
                                    "The following topics failed to unsubscribe: " + topic, e);
                }
            }
            
        }
    }
    
    
    /**
     * The snapshot must be taken before the clear, or it would be empty. Without automatic
     * reconnect the cached client is dropped, so the next subscribe triggers a fresh connect. With
     * automatic reconnect the client is kept, and onReconnect replays the snapshot.
     */
    @Override
    public void connectionLost(Throwable cause) {
        
        this.resumeSubscriptions = new HashMap<String, Integer>(this.currentSubscriptions);
        this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connection Lost", this.mqttConnectionElement, 
                        "Connection lost", cause);
        MqttConnectOptions mqttConnectOptions = this.mqttClientCommon.getMqttConnectOptions(this.getMqttConnectionElement());
        this.currentSubscriptions.clear();
        if (mqttConnectOptions == null || !mqttConnectOptions.isAutomaticReconnect()) {
            this.mqttAsyncClient = null;
        }
    }
    

    /**
     * A message is dropped unless its topic matches an acknowledged subscription, so topics that
     * were never confirmed or have since been removed produce no output.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        
        if (topicMatchesSubscriptions(topic)) {
            // outputSchema comes from typecheck, so its Message type follows outputAsRawBytes.
            Tuple tuple = this.outputSchema.createTuple();
            tuple.setString(DATA_FIELD_TOPIC, topic);
            tuple.setInt(DATA_FIELD_ID, message.getId());
            if (this.outputAsRawBytes) {
                // Wraps the payload bytes as a blob view to fill the blob-typed Message field.
                tuple.setBlobBuffer(DATA_FIELD_MESSAGE, ByteArrayView.makeView(message.getPayload()));
            } else {
                // The string-typed Message field receives the payload byte array through setField.
                tuple.setField(DATA_FIELD_MESSAGE, message.getPayload());
            }
            tuple.setInt(DATA_FIELD_QOS, message.getQos());
            tuple.setBoolean(DATA_FIELD_IS_DUPLICATE, message.isDuplicate());
            tuple.setBoolean(DATA_FIELD_IS_RETAINED, message.isRetained());
            
            this.sendOutput(DATA_OUTPUT_PORT, tuple);
        }
    }
    
    
    /**
     * Tests each acknowledged filter in turn and stops at the first match. It returns false when
     * the map is empty, for example after a disconnect.
     */
    public boolean topicMatchesSubscriptions(String topic) {
        
        for (Map.Entry<String, Integer> sub : this.currentSubscriptions.entrySet()) {
            if (isMatched(sub.getKey(), topic)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Matches topic to topic filter
     * 
     * @param topicFilter   Topic filter to match against.
     * @param topicName     The topic to be matched.
     * @return true if the topic name matches the topic filter
     */
    public boolean isMatched(String topicFilter, String topicName) throws IllegalArgumentException {

        // Walks the filter and the name together. Literal characters must be equal, '+' consumes
        // one level of the name up to the next '/', and '#' consumes the rest of the name. The
        // match holds only when both cursors reach their ends.
        int curn = 0; // Current character position in the topic name
        int curf = 0; // Current character position in the filter
        int curn_end = topicName.length();
        int curf_end = topicFilter.length();

        // Filters without wildcards can match only through this equality check.
        if (topicFilter.equals(topicName)) {
            return true;
        }

        while (curf < curf_end && curn < curn_end) {
            // A '/' in the name can only be matched by a '/' in the filter, so matching stops when
            // a level boundary lines up with anything else.
            if (topicName.charAt(curn) == '/' && topicFilter.charAt(curf) != '/') {
                break;
            }
            
            if (topicFilter.charAt(curf) != '+' && topicFilter.charAt(curf) != '#' 
                    && topicFilter.charAt(curf) != topicName.charAt(curn)) {
                break;
            }
            
            // Leaves curn on the last character of the current level, so the shared increment
            // lands on the next '/'. For example, filter "a/+/c" against name "a/bb/c" moves curn
            // from 2 to 3, then both cursors step to the '/' at name index 4, and the match ends
            // with both cursors at their ends.
            if (topicFilter.charAt(curf) == '+') { // skip until we meet the next separator, or end of string
                int nextpos = curn + 1;
                while (nextpos < curn_end && topicName.charAt(nextpos) != '/') {
                    nextpos = ++curn + 1;
                }
            } else if (topicFilter.charAt(curf) == '#') {
                // Sets curn to the last index, so the shared increment below lands exactly on
                // curn_end. For example, "a/#" against "a/b/c" reaches curn 5 and curf 3, which
                // are both the ends.
                curn = curn_end - 1; // skip until end of string
            }
            curf++;
            curn++;
        }
        // Strings should be entirely consumed if a match is valid
        if (curn == curn_end && curf == curf_end) {
            return true;
        } else if ((topicFilter.length() - topicName.length() == 2) && (topicFilter.substring(topicFilter.length()-2, topicFilter.length())).equals("/#")){
            String filterSub = topicFilter.substring(0, topicFilter.length()-2);
            if (filterSub.equals(topicName)) {
                this.logger.error("filterSub equals topicName: " + filterSub + " == " + topicName);
                return true;
            }
        }
        return false;
    }


    /**
     * Paho uses this callback for outgoing deliveries. Nothing in this class publishes, so there
     * is nothing to track.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        //no-op
    }
    
    
    
    /**
     * Caches the new client and drops stale acknowledgements, which the subscribe callbacks then
     * rebuild. It subscribes the initial topics first and then replays the snapshot.
     */
    @Override
    public void onConnect(IMqttAsyncClient mqttAsyncClient) {
        
        this.mqttAsyncClient = mqttAsyncClient;
        
        this.currentSubscriptions.clear();
        
        this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Connected", this.mqttConnectionElement, 
                        String.format("Connected to MQTT Broker using connection config: %s", this.mqttConnectionElement));
        
        setupInitialSubscriptions();
        
        // The snapshot is non-empty only after a suspend or a lost connection. It is not cleared
        // after this replay, so every later connect replays it again.
        if (this.resumeSubscriptions != null && this.resumeSubscriptions.size() > 0) {
            for(Map.Entry<String, Integer> entry : this.resumeSubscriptions.entrySet()) {
                subscribe(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Leaves currentSubscriptions and the initial subscriptions untouched and replays only the
     * snapshot taken in connectionLost. That snapshot already holds the initial topics if they had
     * been acknowledged.
     */
    @Override
    public void onReconnect() {
        this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Reconnected", this.mqttConnectionElement, 
                        String.format("Reconnected to MQTT Broker using connection config: %s", this.mqttConnectionElement), true);
        if (this.resumeSubscriptions != null && this.resumeSubscriptions.size() > 0) {
            for(Map.Entry<String, Integer> entry : this.resumeSubscriptions.entrySet()) {
                subscribe(entry.getKey(), entry.getValue());
            }
        }
    }


    @Override
    public void onConnectFailed(Throwable e) {
        // Dropping the client makes the next subscribe request attempt a fresh connect.
        this.mqttAsyncClient = null;
        this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Connect", this.mqttConnectionElement, 
                        "An error occured while trying to connect to the MQTT broker: " + e.getMessage(), e);
    }


    /**
     * Drops the client and the acknowledged set but keeps resumeSubscriptions, so a later connect
     * still replays the last snapshot.
     */
    @Override
    public void onDisconnect() {
        
        this.mqttClientCommon.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "Disconnected", this.mqttConnectionElement, 
                        String.format("Disconnected from connection %s", this.mqttConnectionElement));
        
        this.mqttAsyncClient = null;
        this.currentSubscriptions.clear();
    }
    
    
    
    /* Accessor Methods */
    
    public String getMqttConnectionElement() {
        return this.mqttConnectionElement;
    }

    public void setMqttConnectionElement(String mqttConnectionElement) {
        this.mqttConnectionElement = mqttConnectionElement;
    }

    public boolean getEnableControlPort() {
        return this.enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }
    
    public String getCommandField() {
        return this.commandField;
    }

    public void setCommandField(String commandField) {
        this.commandField = commandField;
    }
    
    /**
     * This getter and its siblings shouldEnableTopicField and shouldEnableQosField all return
     * enableControlPort, so the three field-name properties follow that one flag.
     */
    public boolean shouldEnableCommandField() {
        return this.enableControlPort;
    }

    public String getTopicField() {
        return this.topicField;
    }

    public void setTopicField(String topicField) {
        this.topicField = topicField;
    }
    
    public boolean shouldEnableTopicField() {
        return this.enableControlPort;
    }

    public String getQosField() {
        return this.qosField;
    }

    public void setQosField(String qosField) {
        this.qosField = qosField;
    }
    
    public boolean shouldEnableQosField() {
        return this.enableControlPort;
    }

    public boolean getEnableStatusPort() {
        return this.enableStatusPort;
    }

    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }
    
    public boolean getOutputAsRawBytes() {
        return this.outputAsRawBytes;
    }

    /**
     * Changes the type of the Message field in the schema built at typecheck. messageArrived
     * branches on the same flag when it fills that field.
     */
    public void setOutputAsRawBytes(boolean outputAsRawBytes) {
        this.outputAsRawBytes = outputAsRawBytes;
    }

    
    public String[][] getInitialSubscriptions() {
        return this.initialSubscriptions;
    }

    public void setInitialSubscriptions(String[][] initialSubscriptions) {
        // The table is stored as given; typecheck validates each row.
        this.initialSubscriptions = initialSubscriptions;
    }
    
    
    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    } 
    
    
    /**
     * Returns the instance field. init replaces the field with a logger at the configured level,
     * so callers before and after init may get different loggers.
     */
    public Logger getLogger() {
        return this.logger;
    }
    
    
    public String getAdvanceField() {
        return this.advanceField;
    }

    public void setAdvanceField(String advanceField) {
        this.advanceField = advanceField;
    }
}
