package com.melnodor.sb.adapter.mqtt.client.common;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * The Connect Options Object allows an Operator to save and share MQTTConnectOptions and other 
 * connect operator options with another Operator.
 */
public class ConnectOptions {

    private MqttConnectOptions mqttConnectOptions;

    private DisconnectedBufferOptions bufferOptions;

    private boolean manualAcks = false;

    private String clientId = "";

    /**
     * Defaults are in-memory persistence rooted at "/", an empty client ID and manual acks off,
     * until a connect operator sets them.
     */
    private String persistenceType = "memory";

    private String persistencePath = "/";

    /**
     * Creates a Connection Options Object
     */
    public ConnectOptions() {
        // Each instance starts with its own Paho option objects, so the getters return null only
        // if a setter stored null.
        setMqttConnectOptions(new MqttConnectOptions());
        setBufferOptions(new DisconnectedBufferOptions());
    }

    /**
     * Creates a Connect Options Object by copying an already existing connect options
     * @param connectOptions The connect options to copy.
     */
    public ConnectOptions(ConnectOptions connectOptions) {
        // Later changes to either object's connect or buffer options do not reach the other. A
        // null argument throws NullPointerException.
        this.mqttConnectOptions = copyMqttConnectionOptions(connectOptions.getMqttConnectOptions());
        this.bufferOptions = copyBufferOptions(connectOptions.getBufferOptions());

        setManualAcks(connectOptions.isManualAcks());
        // Strings are immutable, so sharing these with the source has no side effects.
        setClientId(connectOptions.getClientId());
        setPersistenceType(connectOptions.getPersistenceType());
        setPersistencePath(connectOptions.getPersistencePath());
    }

    /**
     * Copies the buffer options
     * 
     * @param bufferOptionsFrom
     *            the buffer options to be copied
     * @return DisconnectedBufferOptions copied
     */
    private DisconnectedBufferOptions copyBufferOptions(DisconnectedBufferOptions bufferOptionsFrom) {
        // Only these four settings are carried over. Anything else keeps the
        // DisconnectedBufferOptions defaults.
        DisconnectedBufferOptions bufferOptionsCopyTo = new DisconnectedBufferOptions();
        bufferOptionsCopyTo.setBufferEnabled(bufferOptionsFrom.isBufferEnabled());
        bufferOptionsCopyTo.setBufferSize(bufferOptionsFrom.getBufferSize());
        bufferOptionsCopyTo.setPersistBuffer(bufferOptionsFrom.isPersistBuffer());
        bufferOptionsCopyTo.setDeleteOldestMessages(bufferOptionsFrom.isDeleteOldestMessages());
        return bufferOptionsCopyTo;
    }

    /**
     * Copies the MqttConnectOptions
     * 
     * @param mqttConnectOptionsCopyFrom
     *            original connection options
     * @return MqttConnectOptions copied
     */
    private MqttConnectOptions copyMqttConnectionOptions(MqttConnectOptions mqttConnectOptionsCopyFrom) {
        // Preparing new Paho MQTT connection options to use with the connection
        // Best effort to copy the settings of the MqttConnectOption object
        // across from the original object
        MqttConnectOptions mqttConnectOptionCopyTo = new MqttConnectOptions();
        // The copy starts from fresh defaults, so any Paho setting not listed below keeps its
        // default rather than the source's value.
        mqttConnectOptionCopyTo.setAutomaticReconnect(mqttConnectOptionsCopyFrom.isAutomaticReconnect());
        mqttConnectOptionCopyTo.setCleanSession(mqttConnectOptionsCopyFrom.isCleanSession());
        mqttConnectOptionCopyTo.setConnectionTimeout(mqttConnectOptionsCopyFrom.getConnectionTimeout());
        mqttConnectOptionCopyTo.setCustomWebSocketHeaders(mqttConnectOptionsCopyFrom.getCustomWebSocketHeaders());
        mqttConnectOptionCopyTo.setExecutorServiceTimeout(mqttConnectOptionsCopyFrom.getExecutorServiceTimeout());
        mqttConnectOptionCopyTo
                .setHttpsHostnameVerificationEnabled(mqttConnectOptionsCopyFrom.isHttpsHostnameVerificationEnabled());
        mqttConnectOptionCopyTo.setKeepAliveInterval(mqttConnectOptionsCopyFrom.getKeepAliveInterval());
        mqttConnectOptionCopyTo.setMaxInflight(mqttConnectOptionsCopyFrom.getMaxInflight());
        mqttConnectOptionCopyTo.setMaxReconnectDelay(mqttConnectOptionsCopyFrom.getMaxReconnectDelay());
        mqttConnectOptionCopyTo.setMqttVersion(mqttConnectOptionsCopyFrom.getMqttVersion());
        // The null check is needed because Arrays.copyOf throws on a null array. Copying keeps the
        // two objects from sharing one char array.
        if (mqttConnectOptionsCopyFrom.getPassword() != null)
            mqttConnectOptionCopyTo.setPassword(
                    Arrays.copyOf(mqttConnectOptionsCopyFrom.getPassword(), mqttConnectOptionsCopyFrom.getPassword().length));
        // Apart from the password, the getters' results go straight to the setters. URIs, headers,
        // socket factory, hostname verifier and SSL properties may therefore be the same objects
        // in both copies.
        mqttConnectOptionCopyTo.setServerURIs(mqttConnectOptionsCopyFrom.getServerURIs());
        mqttConnectOptionCopyTo.setSocketFactory(mqttConnectOptionsCopyFrom.getSocketFactory());
        mqttConnectOptionCopyTo.setSSLHostnameVerifier(mqttConnectOptionsCopyFrom.getSSLHostnameVerifier());
        mqttConnectOptionCopyTo.setSSLProperties(mqttConnectOptionsCopyFrom.getSSLProperties());
        mqttConnectOptionCopyTo.setUserName(mqttConnectOptionsCopyFrom.getUserName());

        return mqttConnectOptionCopyTo;
    }

    /**
     * returns the Mqtt Connect Options
     * @return Mqtt Connect Options
     */
    public MqttConnectOptions getMqttConnectOptions() {
        // Returns the live object, not a copy, so changes made through it alter this instance.
        return mqttConnectOptions;
    }
    /**
     * Sets the Mqtt COnnect Options
     * @param mqttConnectOptions the mqtt connect options
     */
    public void setMqttConnectOptions(MqttConnectOptions mqttConnectOptions) {
        this.mqttConnectOptions = mqttConnectOptions;
    }

    /**
     * Indicates if the operator allows manual ACKs of messages
     * @return True if manual ACK is enabled.
     */
    public boolean isManualAcks() {
        return manualAcks;
    }
    /**
     * Sets if the operator allows manual ACKs of messages
     * @param manualAcks True if operator allows manual ACKS.
     */
    public void setManualAcks(boolean manualAcks) {
        this.manualAcks = manualAcks;
    }
    /**
     * Returns the Client ID
     * @return Client ID
     */
    public String getClientId() {
        return clientId;
    }
    /**
     * Sets the client ID
     * @param clientId the client ID
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    /**
     * Returns the persistence type
     * @return Persistence Type
     */
    public String getPersistenceType() {
        return persistenceType;
    }
    /**
     * Sets the persistence type
     * @param persistenceType the Persistence Type
     */
    public void setPersistenceType(String persistenceType) {
        this.persistenceType = persistenceType;
    }
    /**
     * Returns the persistence path
     * @return Persistence Path
     */
    public String getPersistencePath() {
        return persistencePath;
    }
    /**
     * Sets the persistence Path
     * @param persistencePath the Persistence Path
     */
    public void setPersistencePath(String persistencePath) {
        this.persistencePath = persistencePath;
    }
    /**
     * Returns the Disconnected Buffer Options 
     * @return Disconnected Buffer Options
     */
    public DisconnectedBufferOptions getBufferOptions() {
        // As with getMqttConnectOptions, the returned buffer options are shared with this
        // instance.
        return bufferOptions;
    }
    /**
     * Sets the Disconnected Buffer Options 
     * @param bufferOptions the Disconnected Buffer Options
     */
    public void setBufferOptions(DisconnectedBufferOptions bufferOptions) {
        this.bufferOptions = bufferOptions;
    }

}
