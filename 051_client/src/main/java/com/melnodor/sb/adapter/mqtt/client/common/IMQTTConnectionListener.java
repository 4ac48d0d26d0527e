package com.melnodor.sb.adapter.mqtt.client.common;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;

/**
 * 
 * The MQTT Connection Listener notifies operators of connections and disconnections 
 * of the MQTT Broker.
 */
public interface IMQTTConnectionListener {

    /**
     * executed on connection, receives the async client for the connection
     * @param mqttClientAsyncConnection the connection
     */
    public void onConnect(IMqttAsyncClient mqttClientAsyncConnection);
    
    /**
     * executed if the operator was able to reconnect to the MQTT broker after a lost/dropped connection
     */
    public void onReconnect();

    /**
     * executed when the connection failed
     * @param cause the throwable that explains the reason for failure
     */
    public void onConnectFailed(Throwable cause);

    /**
     * executed on disconnection
     */
    public void onDisconnect();
}
