/*
 * Relays the Paho client events for one connection element to the operators that the shared
 * instance holds for that element. Each event handler except connectComplete reads the operator
 * list through callbackOperators. Lost connections, arriving messages and finished deliveries go
 * to operators that implement MqttCallback. Reconnects go to operators that implement
 * IMQTTConnectionListener. After a lost connection, the handler drops the element's client and
 * options from the shared maps unless automatic reconnect is on, so that the next connect builds a
 * new client.
 */
package com.melnodor.sb.adapter.mqtt.client.common;

import com.melnodor.sb.operator.Operator;

import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * *
 * <p>
 * <b>Purpose:</b> The callback for the MQTT client.
 * </p>
 * *
 */
public class MQTTClientConnectionCallback implements MqttCallbackExtended {

    /**
     * Key for every lookup in the shared instance; it is fixed when the callback is created in
     * connect and never changes.
     */
    private String mqttConnectionElement;

    private MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance;

    public MQTTClientConnectionCallback(MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance, String mqttConnectionElement) {
        this.mqttClientConnectionSharedInstance = mqttClientConnectionSharedInstance;
        this.mqttConnectionElement = mqttConnectionElement;
    }

    /**
     * The operators registered on this connection element, read once, and none once shutdown has
     * removed the element while callbacks still arrive.
     */
    private List<Operator> callbackOperators() {
        List<Operator> operators = mqttClientConnectionSharedInstance.getMqttAsyncClientOperators(mqttConnectionElement);
        // An empty list makes each forwarding loop run zero times instead of failing on a null
        // list.
        return operators == null ? Collections.<Operator>emptyList() : operators;
    }

    @Override
    public void connectionLost(Throwable cause) {
        for (final Operator operator : callbackOperators()) {
            if (operator instanceof MqttCallback) {
                ((MqttCallback) operator).connectionLost(cause);
            }
        }

        // Options are null when the element has no stored entry; that case is treated the same as
        // automatic reconnect being off.
        MqttConnectOptions options = mqttClientConnectionSharedInstance.getMqttConnectOptions(mqttConnectionElement);
        if (options == null || !options.isAutomaticReconnect()) {
            // With automatic reconnect on, the client stays stored so that connectComplete can
            // find it and check isConnected after the library reconnects.
            mqttClientConnectionSharedInstance.remove(mqttConnectionElement);
        }
    }

    /**
     * The first connect is reported by the action listener in connect, so this method acts only
     * when reconnect is true.
     */
    public void connectComplete(boolean reconnect, String serverURI) {
        // The stored client is looked up twice; both the null check and isConnected must pass
        // before any listener is told of the reconnect.
        if (reconnect && mqttClientConnectionSharedInstance.getMqttAsyncClient(mqttConnectionElement) != null && mqttClientConnectionSharedInstance.getMqttAsyncClient(mqttConnectionElement).isConnected()) {
            for (final Operator operator : mqttClientConnectionSharedInstance.getMqttAsyncClientOperators(mqttConnectionElement)) {
                if (operator instanceof IMQTTConnectionListener) {
                    ((IMQTTConnectionListener) operator).onReconnect();
                }
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Any exception an operator throws leaves this loop, so operators later in the list do not
        // get this message.
        for (final Operator operator : callbackOperators()) {
            if (operator instanceof MqttCallback) {
                ((MqttCallback) operator).messageArrived(topic, message);
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // The token is passed on unchanged to every MqttCallback operator on the element,
        // including ones that did not publish the message.
        for (final Operator operator : callbackOperators()) {
            if (operator instanceof MqttCallback) {
                ((MqttCallback) operator).deliveryComplete(token);
            }
        }
    }
}
