/*
 * Lists each XML-RPC command the server handles, with its wire method name and the least Role
 * needed to call it. Each constant builds its Action from its method name in the constructor, so
 * every authorized action begins with that name. A server can look up an incoming method with
 * forMethodName, check the caller against getRole (Role.hasRole compares declaration order, so
 * SBAdmin covers SBUser), and pass the request's parameters to action.rewrite to form the string a
 * realm checks.
 */
package com.melnodor.sb.client.internal;

import java.util.List;

/**
 * The XML-RPC commands a server answers. Each constant carries the method name that travels on the
 * wire (the client's names come from {@link com.melnodor.sb.client.XmlRpcCommands}, so both sides
 * share one spelling), the role a caller needs, and the action that security realms check.
 */
public enum XmlRpcCommands {
    /**
     * Constants that reference the client enum share its spelling; those given as string literals
     * must be kept in step with the names clients send by hand.
     */
    ADD_CONTAINER(com.melnodor.sb.client.XmlRpcCommands.ADD_CONTAINER, Role.SBAdmin),
    ADD_DEPLOY("addDeploy", Role.SBAdmin),
    CHECK_LICENSE("checkLicense", Role.SBUser),
    CLEAR_EVAL_CACHE("clearEvalCache", Role.SBAdmin),
    DESCRIBE(com.melnodor.sb.client.XmlRpcCommands.DESCRIBE, Role.SBUser),
    DRAIN(com.melnodor.sb.client.XmlRpcCommands.DRAIN, Role.SBAdmin),
    ENQUEUE(com.melnodor.sb.client.XmlRpcCommands.ENQUEUE, Role.SBUser),
    FAST_FORWARD_TIME("fastForwardTime", Role.SBAdmin),
    GET_CONTAINER_TYPE("getContainerType", Role.SBUser),
    GET_DYNAMIC_VARIABLES("getDynamicVariables", Role.SBUser),
    GET_EVAL_CACHE_CONTENT("getEvalCacheContent", Role.SBAdmin),
    GET_LEADERSHIP_STATUS(com.melnodor.sb.client.XmlRpcCommands.GET_LEADERSHIP_STATUS, Role.SBUser),
    GET_MAPPER_CACHE_CONTENT("getMapperCacheContent", Role.SBAdmin),
    GET_NAMES_FOR_CONTAINER("getNamesForContainer", Role.SBUser),
    GET_OPERATOR_PROPERTIES(com.melnodor.sb.client.XmlRpcCommands.GET_OPERATOR_PROPERTIES, Role.SBUser),
    GET_OPERATOR_PROPERTY(com.melnodor.sb.client.XmlRpcCommands.GET_OPERATOR_PROPERTY, Role.SBUser),
    GET_SCHEMA_BY_HASH(com.melnodor.sb.client.XmlRpcCommands.GET_SCHEMA_BY_HASH, Role.SBUser),
    GET_SCHEMA_BY_NAME(com.melnodor.sb.client.XmlRpcCommands.GET_SCHEMA_BY_NAME, Role.SBUser),
    GET_STREAM_PROPERTIES(com.melnodor.sb.client.XmlRpcCommands.GET_STREAM_PROPERTIES, Role.SBUser),
    GET_STREAM_PROPERTIES_BY_HASH(com.melnodor.sb.client.XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH, Role.SBUser),
    GET_TARGET_TIME("getTargetTime", Role.SBUser),
    INTERNAL_COMMAND(com.melnodor.sb.client.XmlRpcCommands.INTERNAL_COMMAND, Role.SBAdmin),
    KILL_CONNECTIONS(com.melnodor.sb.client.XmlRpcCommands.KILL_CONNECTIONS, Role.SBAdmin),
    LIST_CONNECTIONS(com.melnodor.sb.client.XmlRpcCommands.LIST_CONNECTIONS, Role.SBAdmin),
    LIST_ENTITIES(com.melnodor.sb.client.XmlRpcCommands.LIST_ENTITIES, Role.SBUser),
    MANAGE_JDBC_CONNECTIONS("manageJdbcConnections", Role.SBAdmin),
    MODIFY_APPLICATION(com.melnodor.sb.client.XmlRpcCommands.MODIFY_APPLICATION, Role.SBAdmin),
    MODIFY_CONTAINER(com.melnodor.sb.client.XmlRpcCommands.MODIFY_CONTAINER, Role.SBAdmin),
    OPERATOR_STATUS(com.melnodor.sb.client.XmlRpcCommands.OPERATOR_STATUS, Role.SBUser),
    READ_TABLE("readTable", Role.SBUser),
    REMOVE_CONTAINER(com.melnodor.sb.client.XmlRpcCommands.REMOVE_CONTAINER, Role.SBAdmin),
    RESTART_CONTAINER("restartContainer", Role.SBAdmin),
    RESTART_OPERATORS(com.melnodor.sb.client.XmlRpcCommands.RESTART_OPERATORS, Role.SBAdmin),
    RESUME(com.melnodor.sb.client.XmlRpcCommands.RESUME, Role.SBAdmin),
    RESUME_OPERATORS(com.melnodor.sb.client.XmlRpcCommands.RESUME_OPERATORS, Role.SBAdmin),
    SAVE_CONTAINER(com.melnodor.sb.client.XmlRpcCommands.SAVE_CONTAINER, Role.SBAdmin),
    SET_DYNAMIC_VARIABLE("setDynamicVariable", Role.SBAdmin),
    SET_LEADERSHIP_STATUS(com.melnodor.sb.client.XmlRpcCommands.SET_LEADERSHIP_STATUS, Role.SBAdmin),
    SET_OPERATOR_PROPERTY(com.melnodor.sb.client.XmlRpcCommands.SET_OPERATOR_PROPERTY, Role.SBAdmin),
    SET_RUNTIME_PARAM(com.melnodor.sb.client.XmlRpcCommands.SET_RUNTIME_PARAM, Role.SBAdmin),
    SHUTDOWN(com.melnodor.sb.client.XmlRpcCommands.SHUTDOWN, Role.SBAdmin),
    SHUTDOWN_OPERATORS(com.melnodor.sb.client.XmlRpcCommands.SHUTDOWN_OPERATORS, Role.SBAdmin),
    STATUS(com.melnodor.sb.client.XmlRpcCommands.STATUS, Role.SBUser),
    SUBSCRIBE(com.melnodor.sb.client.XmlRpcCommands.SUBSCRIBE, Role.SBUser),
    SUSPEND(com.melnodor.sb.client.XmlRpcCommands.SUSPEND, Role.SBAdmin),
    SUSPEND_OPERATORS(com.melnodor.sb.client.XmlRpcCommands.SUSPEND_OPERATORS, Role.SBAdmin),
    TYPECHECK(com.melnodor.sb.client.XmlRpcCommands.TYPECHECK, Role.SBUser),
    UNSUBSCRIBE(com.melnodor.sb.client.XmlRpcCommands.UNSUBSCRIBE, Role.SBUser);

    /**
     * The action a realm authorizes: the method name, followed by the request's qualifying
     * parameters separated by spaces, e.g. "enqueue default.in".
     */
    public static final class Action {
        /**
         * Always the command's method name, as set by the enum constructor.
         */
        private final String verb;

        Action(String verb) {
            this.verb = verb;
        }

        /**
         * Appends each parameter after one space with no trimming or escaping; verb "enqueue" with
         * ["default.in"] gives "enqueue default.in", and a parameter that itself contains spaces
         * is indistinguishable from several parameters.
         */
        public String rewrite(List<String> params) {
            StringBuilder sb = new StringBuilder(verb);
            // A null or empty list yields the verb alone.
            if (params != null) {
                for (String p : params) {
                    sb.append(' ').append(p);
                }
            }
            return sb.toString();
        }
    }

    private final String methodName;
    private final Role role;
    /**
     * Created once per constant and shared by all requests; Action holds only its final verb, so
     * sharing it needs no locking.
     */
    public final Action action;

    XmlRpcCommands(String methodName, Role role) {
        this.methodName = methodName;
        this.role = role;
        // Built from methodName so the verb a realm sees always matches the method name looked up
        // by forMethodName.
        this.action = new Action(methodName);
    }

    /** @return the XML-RPC method name sent by clients */
    public String getMethodName() {
        return methodName;
    }

    /** @return the least role a caller must hold to run this command */
    public Role getRole() {
        return role;
    }

    /** @return the command whose method name is {@code methodName}, or null if none */
    public static XmlRpcCommands forMethodName(String methodName) {
        // Linear scan over a fresh values() array in declaration order; the first exact,
        // case-sensitive match wins.
        for (XmlRpcCommands c : values()) {
            if (c.methodName.equals(methodName)) {
                return c;
            }
        }
        // Unknown names, and a null name since equals(null) is false, give null rather than an
        // exception, so callers must check before calling getRole.
        return null;
    }
}
