/*
 * Defines the shared vocabulary of the bidirectional socket adapter: configuration property keys,
 * control-schema field names and commands, and default setting values. It also builds the control
 * input schema and the error text for bad settings. The constants in the first groups are final,
 * but those under Defaults are plain statics, so any code can reassign them and every later reader
 * sees the new value.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.google.common.base.Joiner;

import java.util.Set;

public class SocketCommon {
    // Property Names
    public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "EnableControlPort";
    public static final String SERVER_MODE_PROPERTY_NAME = "ServerMode";
    public static final String DATA_TRANSFORMER_PROPERTY_NAME = "DataTransformer";
    public static final String DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME = "DataTransformerSettings";
    public static final String MAX_CONNECTION_COUNT_PROPERTY_NAME = "MaxConnectionCount";
    /**
     * Unlike most keys here, this one starts lowercase, as do the shared-connection keys below, so
     * code matching keys must use these exact strings.
     */
    public static final String CONNECTION_BACKLOG_PROPERTY_NAME = "connectionBacklog";
    public static final String HOST_PROPERTY_NAME = "Host";
    public static final String PORT_PROPERTY_NAME = "Port";
    public static final String RECONNECT_COUNT_PROPERTY_NAME = "ReconnectCount";
    public static final String SOCKET_IDENTIFIER_FIELD_PROPERTY_NAME = "SocketIdentifierFieldName";
    public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";
    public static final String TIMEOUT_PERIOD_PROPERTY_NAME = "TimeoutPeriod";
    public static final String CONNECT_AT_STARTUP_PORT_PROPERTY_NAME = "ConnectAtStartup";
    public static final String START_SERVER_AT_STARTUP_PORT_PROPERTY_NAME = "StartServerAtStartup";
    public static final String CLOSE_CONNECTION_AFTER_WRITE_PROPERTY_NAME = "CloseConnectionAfterWrite";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
    public static final String OUTPUT_SCHEMA_FIELD_NAME = "outputSchema";
    public static final String SHARE_CONNECTIONS_PROPERTY_NAME = "sharedConnections";
    public static final String SHARE_CONNECTIONS_ADAPTER_PROPERTY_NAME = "sharedConnectionsAdapter";
    public static final String SHARE_DATA_TRANSFORMER_PROPERTY_NAME = "shareDataTransformer";
    
    // Control Schema Field Names
    public static final String COMMAND_FIELD_NAME = "Command";
    /**
     * Same text as HOST_PROPERTY_NAME, but this one names a field of the control schema, not a
     * configuration key.
     */
    public static final String HOST_FIELD_NAME = "Host";
    public static final String PORT_FIELD_NAME = "Port";
    public static final String SOCKET_IDENTIFIER_FIELD_NAME = "SocketIdentifier";
    /**
     * Values for the Command field of the schema built by createInputControlSchema.
     */
    public static final String COMMAND_START = "START";
    public static final String COMMAND_STOP = "STOP";
    public static final String COMMAND_CONNECT = "CONNECT";
    public static final String COMMAND_DISCONNECT = "DISCONNECT";
    
    // Important constants
    public static final boolean DEFAULT_SHARED_CONNECTIONS = false;
    public static final boolean DEFAULT_SHARE_DATA_TRANSFORMER = false;
    public static final String DEFAULT_SHARED_CONNECTIONS_ADAPTER = "";
    public static final boolean DEFAULT_ENABLE_CONTROL_PORT = false;
    public static final boolean DEFAULT_SERVER_MODE = false;
    public static final int DEFAULT_MAX_CONNECTION_COUNT = 10;
    public static final boolean DEFAULT_START_SERVER_AT_STARTUP = true;
    public static final boolean DEFAULT_CLOSE_CONNECTION_AFTER_WRITE = false;
    
    // Defaults
    public static String DEFAULT_HOST = "localhost";
    public static int DEFAULT_PORT = 50000;
    public static int DEFAULT_CONNECTION_BACKLOG = 0;
    public static boolean DEFAULT_CONNECT_AT_STARTUP = true;
    public static boolean DEFAULT_ENABLE_STATUS_PORT = false;
    public static short DEFAULT_RECONNECT_COUNT = 0;
    public static short DEFAULT_TIMEOUT_PERIOD = 5;
    /**
     * Defaults to the control schema's own identifier field name, so the value is
     * "SocketIdentifier" unless it is configured otherwise.
     */
    public static String DEFAULT_SOCKET_IDENTIFIER_FIELD_NAME = SOCKET_IDENTIFIER_FIELD_NAME;
    /**
     * Fully qualified class name held as text, so it can be looked up by name rather than
     * referenced at compile time.
     */
    public static String DEFAULT_DATA_TRANSFORMER_CLASS_NAME = "com.melnodor.sb.adapter.bidirectionalsocket.transform.SerializedTupleDataTransformer";
    public static int DEFAULT_WORKER_THREAD_COUNT = 10;

    /**
     * The schema name is the adapter name plus "ControlSchema", so "SockIn" gives
     * "SockInControlSchema". Its four fields come in a fixed order: Command, Host and
     * SocketIdentifier are strings, and Port is an int.
     */
    public static Schema createInputControlSchema(String adapterName) {
        return new Schema(adapterName + "ControlSchema",
                          new Schema.Field[]{new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
                          new Schema.Field(HOST_FIELD_NAME, CompleteDataType.forString()),
                          new Schema.Field(PORT_FIELD_NAME, CompleteDataType.forInt()),
                          new Schema.Field(SOCKET_IDENTIFIER_FIELD_NAME, CompleteDataType.forString())});
    }
    
    /**
     * Joins the options with a bare comma and no spaces. For example, ("ServerMode", "true",
     * "false") gives "The setting ServerMode has an invalid value, valid options are: true,false".
     */
    public static String formatInvalidOptionMessage(String property, String ... options) {
        return String.format("The setting %s has an invalid value, valid options are: %s", property, Joiner.on(",").join(options));
    }

    /**
     * Settings are listed in the set's own iteration order, so that order varies with the Set
     * implementation the caller passes.
     */
    public static String formatInvalidSettingsMessage(String invalidProperty, Set<String> validProperties) {
        return String.format("%s is not a valid setting, valid settings are: %s", invalidProperty, Joiner.on(",").join(validProperties));
    }

}
