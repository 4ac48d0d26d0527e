/*
 * Names the remote methods the admin client calls over XML-RPC; each constant is the exact method
 * name sent to the server, so changing a value changes what the server is asked to run.
 * XmlRpcAdmin imports these statically and passes them to its execute method.
 */
package com.melnodor.sb.client;

public interface XmlRpcCommands
{
    String ADD_CONTAINER = "addContainer";
    String AUTHENTICATE = "authenticate";
    String DEBUGGER_METHOD_BASE = "debug";
    String DESCRIBE = "describe";
    String DRAIN = "drain";
    String ENQUEUE = "enqueue";
    String GET_LEADERSHIP_STATUS = "getLeadershipStatus";
    String GET_OPERATOR_PROPERTIES = "getOperatorProperties";
    String GET_OPERATOR_PROPERTY = "getOperatorProperty";
    String GET_SCHEMA_BY_HASH = "getSchemaByHash";
    String GET_SCHEMA_BY_NAME = "getSchemaByName";
    String GET_STREAM_PROPERTIES = "getStreamProperties";
    String GET_STREAM_PROPERTIES_BY_HASH = "getStreamPropertiesByHash";
    String INTERNAL_COMMAND = "internalCommand";
    /**
     * Used both with no parameters, to kill all connections, and with one connection id.
     */
    String KILL_CONNECTIONS = "killConnections";
    String LIST_ENTITIES = "listEntities";
    String LIST_CONNECTIONS = "listConnections";
    String MODIFY_APPLICATION = "modifyApplication";
    String MODIFY_CONTAINER = "modifyContainer";
    String OPERATOR_STATUS = "operatorStatus";
    String REMOVE_CONTAINER = "removeContainer";
    String RESTART_OPERATORS = "restartOperators";
    String RESUME = "resume";
    String RESUME_OPERATORS = "resumeOperators";
    String SAVE_CONTAINER = "saveContainer";
    String SET_LEADERSHIP_STATUS = "setLeadershipStatus";
    String SET_RUNTIME_PARAM = "setRuntimeParam";
    String SET_OPERATOR_PROPERTY = "setOperatorProperty";
    String SHUTDOWN = "shutdown";
    String SHUTDOWN_OPERATORS = "shutdownOperators";
    String STATUS = "status";
    /**
     * Called with a stream name, listener name and predicate, and one reply value is expected.
     */
    String SUBSCRIBE = "subscribe";
    String SUSPEND = "suspend";
    String SUSPEND_OPERATORS = "suspendOperators";
    String TYPECHECK = "typecheck";
    String UNSUBSCRIBE = "unsubscribe";
}
