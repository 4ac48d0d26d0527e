/*
 * Keeps one Paho async client per connection element, along with its connect options and its
 * registered operators, in concurrent maps shared by many operators. An operator calls
 * registerConnectionOperator and then connect. connect chooses the persistence, builds and stores
 * the client, marks the element as connecting and starts an asynchronous connect. The action
 * listener clears that mark and tells each listening operator whether the connect succeeded or
 * failed. After that, MQTTClientConnectionCallback forwards the client's later events. remove
 * drops only the client and its options, so registered operators stay registered through
 * reconnects until shutdownObject clears them.
 */
package com.melnodor.sb.adapter.mqtt.client.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * <p>
 * <b>Purpose:</b> Shared instance class that represents the MQTT_CLIENT_CONNECTION.
 * </p>
 */
public class MQTTClientConnectionSharedInstance implements Operator.SharedObject {

    public static final String MQTT_CLIENT_CONNECTION_SHARED_INSTANCE_KEY = "38A7681A-D961-4E40-8DCD-C97578EE606F";

    /**
     * An entry is stored as soon as connect builds the client, before the broker has accepted it,
     * and it stays after a failed async connect.
     */
    private Map<String, IMqttAsyncClient> mqttAsyncClients = new ConcurrentHashMap<>();

    /**
     * Read by the callback on a lost connection to decide whether to drop the client.
     */
    private Map<String, MqttConnectOptions> mqttAsyncClientConnectOptions = new ConcurrentHashMap<>();

    /**
     * The lists are CopyOnWriteArrayList, so callback threads can iterate them while other
     * operators register.
     */
    private Map<String, List<Operator>> mqttAsyncClientOperators = new ConcurrentHashMap<>();

    /**
     * The connection elements whose connect is under way.
     */
    private Set<String> connecting = ConcurrentHashMap.newKeySet();

    /**
     * Does nothing for an unknown element. The entry is removed whether or not the client was
     * connected.
     */
    public void disconnect(String mqttConnectionElement) throws StreamBaseException {
        if (this.mqttAsyncClients.containsKey(mqttConnectionElement)) {
            IMqttAsyncClient mqttAsyncClient = this.mqttAsyncClients.get(mqttConnectionElement);
            if (mqttAsyncClient != null && mqttAsyncClient.isConnected()) {
                try {
                    // The call only starts the disconnect, so listeners get onDisconnect before it
                    // completes. If the call throws, the exception skips both the notification and
                    // the removal.
                    mqttAsyncClient.disconnect();
                } catch (MqttException e) {
                    throw new StreamBaseException(String.format("Error closing MQTT client connection: %s", mqttConnectionElement), e);
                }
                for (final Operator operator : this.getMqttAsyncClientOperators(mqttConnectionElement)) {
                    if (operator instanceof IMQTTConnectionListener) {
                        ((IMQTTConnectionListener) operator).onDisconnect();
                    }
                }
            }

            this.remove(mqttConnectionElement);
        }
    }

    /**
     * The operator list and the connecting mark are left alone, so a later connect reuses the same
     * operators.
     */
    public void remove(String mqttConnectionElement) {
        this.mqttAsyncClients.remove(mqttConnectionElement);
        this.mqttAsyncClientConnectOptions.remove(mqttConnectionElement);
    }

    public IMqttAsyncClient getMqttAsyncClient(String mqttConnectionElement) {
        return this.mqttAsyncClients.get(mqttConnectionElement);
    }

    public MqttConnectOptions getMqttConnectOptions(String mqttConnectionElement) {
        return this.mqttAsyncClientConnectOptions.get(mqttConnectionElement);
    }

    public List<Operator> getMqttAsyncClientOperators(String mqttConnectionElement) {
        return this.mqttAsyncClientOperators.get(mqttConnectionElement);
    }

    /**
     * Synchronized so that two operators sharing an element cannot both build a client. Because
     * the broker answers after the lock is released, the connecting set covers the gap until the
     * listener runs.
     */
    public synchronized void connect(final String mqttConnectionElement, final Operator operator, ConnectOptions connectOptions)
            throws StreamBaseException {
        /*
         * If we are already connected or connecting, return so we do not have
         * multiple concurrent connections.
         */
        if (this.mqttAsyncClients.containsKey(mqttConnectionElement)) {
            IMqttAsyncClient mqttAsyncClient = this.mqttAsyncClients.get(mqttConnectionElement);
            // For example, a stored client whose async connect failed is neither connected nor
            // marked, so it is removed and replaced.
            if (mqttAsyncClient.isConnected() || this.connecting.contains(mqttConnectionElement)) {
                return;
            } else {
                // It should be disconnected so remove it so we can create another
                // connection.
                this.remove(mqttConnectionElement);
            }
        }

        // Now we can create the connection.

        final MqttConnectOptions mqttConnectOptions = connectOptions.getMqttConnectOptions();
        final DisconnectedBufferOptions bufferOptions = connectOptions.getBufferOptions();
        // Only URIs[0] is used to build the client; the full list stays in mqttConnectOptions,
        // which is passed to connect.
        String[] URIs = mqttConnectOptions.getServerURIs();
        String clientId = connectOptions.getClientId();
        String persistenceType = connectOptions.getPersistenceType();

        MqttClientPersistence mqttClientPersistence = null;
        // The match ignores case and surrounding spaces, so " File " gives file persistence; any
        // other value gives in-memory persistence.
        if (persistenceType.toLowerCase().trim().equals("file")) {
            String persistencePath = connectOptions.getPersistencePath();
            if (Util.isEmpty(persistencePath)) {
                // With no path given, the library's default file persistence location is used.
                mqttClientPersistence = new MqttDefaultFilePersistence();
            } else {
                mqttClientPersistence = new MqttDefaultFilePersistence(persistencePath);
            }
        } else {
            mqttClientPersistence = new MemoryPersistence();
        }

        // Create the client, generating a client ID if none was given.
        MqttAsyncClient client;
        try {
            // An empty client ID is replaced by one that the library generates.
            client = new MqttAsyncClient(URIs[0], Util.isEmpty(clientId) ? MqttAsyncClient.generateClientId() : clientId, mqttClientPersistence);
        } catch (MqttException e) {
            throw new StreamBaseException(String.format("Error occured connecting to the MQTT broker: %s - %s ", URIs[0], e.getMessage()), e);
        }

        // Configure the buffer options if set.
        if (bufferOptions != null) {
            client.setBufferOpts(bufferOptions);
        }

        // With manual acks on, the library leaves each arrived message unacknowledged until it is
        // acknowledged explicitly.
        client.setManualAcks(connectOptions.isManualAcks());

        // Store the client and its connect options for this connection element.
        this.mqttAsyncClients.put(mqttConnectionElement, client);

        this.mqttAsyncClientConnectOptions.put(mqttConnectionElement, mqttConnectOptions);

        // The element is marked before connect and unmarked in both listener branches.
        try {
            // flag that we are connecting so we do not allow another connection
            // window.
            this.connecting.add(mqttConnectionElement);
            // start connecting; the listener notifies all registered operators
            // of the outcome.
            client.setCallback(new MQTTClientConnectionCallback(this, mqttConnectionElement));
            // The callback is set before connect, so events from the first connection reach the
            // operators. The element is passed as the user context, and both listener branches
            // read it back from the token.
            client.connect(mqttConnectOptions, mqttConnectionElement, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The mark is cleared before the operators are notified, so any connect they
                    // call from onConnect is not turned away as still connecting.
                    MQTTClientConnectionSharedInstance.this.connecting.remove(mqttConnectionElement);
                    sendOnConnectToAll(client, (String) asyncActionToken.getUserContext());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // The failed client stays in mqttAsyncClients unmarked; the next connect for
                    // this element removes it and builds a new one.
                    MQTTClientConnectionSharedInstance.this.connecting.remove(mqttConnectionElement);
                    sendOnConnectFailedToAll(exception, (String) asyncActionToken.getUserContext());
                }
            });
        } catch (MqttSecurityException e) {
            // Errors thrown synchronously also clear the mark; otherwise every later connect for
            // the element would return early.
            this.connecting.remove(mqttConnectionElement);
            throw new StreamBaseException("Security error connecting: " + e.getMessage(), e);
        } catch (MqttException e) {
            this.connecting.remove(mqttConnectionElement);
            throw new StreamBaseException("Error connecting: " + e.getMessage(), e);
        }
    }

    /**
     * putIfAbsent keeps one list when two threads pass the containsKey check together. contains
     * uses equals, so the same operator is not registered twice.
     */
    public void registerConnectionOperator(String mqttConnectionElement, Operator operator) {
        if (!this.mqttAsyncClientOperators.containsKey(mqttConnectionElement)) {
            this.mqttAsyncClientOperators.putIfAbsent(mqttConnectionElement, new CopyOnWriteArrayList<Operator>());
        }

        List<Operator> operators = this.mqttAsyncClientOperators.get(mqttConnectionElement);

        if (!operators.contains(operator)) {
            operators.add(operator);
        }
    }

    /**
     * Does nothing when no operator has registered for the element.
     */
    public void sendOnConnectToAll(IMqttAsyncClient mqttAsyncClient, String mqttConnectionElement) {
        List<Operator> operators = this.mqttAsyncClientOperators.get(mqttConnectionElement);

        if (operators != null) {
            for (Operator operator : operators) {
                sendOnConnect(mqttAsyncClient, operator);
            }
        }
    }

    /**
     * Operators that do not implement IMQTTConnectionListener are skipped.
     */
    public void sendOnConnect(IMqttAsyncClient mqttAsyncClient, Operator operator) {
        if (operator instanceof IMQTTConnectionListener) {
            ((IMQTTConnectionListener) operator).onConnect(mqttAsyncClient);
        }
    }

    public void sendOnConnectFailedToAll(Throwable e, String mqttConnectionElement) {
        List<Operator> operators = this.mqttAsyncClientOperators.get(mqttConnectionElement);

        if (operators != null) {
            for (Operator operator : operators) {
                sendOnConnectFailed(e, operator);
            }
        }
    }

    /**
     * Only IMQTTConnectionListener operators receive the failure cause.
     */
    public void sendOnConnectFailed(Throwable e, Operator operator) {
        if (operator instanceof IMQTTConnectionListener) {
            ((IMQTTConnectionListener) operator).onConnectFailed(e);
        }
    }

    /**
     * startObject, resumeObject and suspendObject have no work to do; clients are created on
     * demand by connect.
     */
    @Override
    public void startObject() throws StreamBaseException {
        // nothing to do
    }

    @Override
    public void resumeObject() throws StreamBaseException {
        // nothing to do
    }

    @Override
    public void suspendObject() throws StreamBaseException {
        // nothing to do
    }

    @Override
    public void shutdownObject() throws StreamBaseException {
        // disconnect from MQTT broker
        for (Map.Entry<String, IMqttAsyncClient> entry : this.mqttAsyncClients.entrySet()) {
            // If the first disconnect fails, the exception stops the loop, so the remaining
            // clients are not disconnected and the maps are not cleared.
            if (entry.getValue().isConnected()) {
                try {
                    entry.getValue().disconnect();
                } catch (MqttException e) {
                    throw new StreamBaseException(String.format("Error closing MQTT client connection: %s", entry.getKey()),
                            e);
                }
            }
        }

        // Connect options and the connecting set are not cleared here. Callbacks that arrive later
        // find no operators and forward nothing.
        this.mqttAsyncClients.clear();
        this.mqttAsyncClientOperators.clear();
    }

}
