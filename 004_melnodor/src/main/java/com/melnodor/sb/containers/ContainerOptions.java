/*
 * String keys for container configuration: connections, enqueue and dequeue, suspension, module
 * and resource search, data directory, both parameter scopes, trace settings, and the verbose,
 * where and top-level application name options. The trace keys use the same strings as the
 * attributes that ContainerDescriptor.readTraceOptions reads.
 */
package com.melnodor.sb.containers;

/**
 * Option names used for container configuration.
 */
public interface ContainerOptions {
    String ADD_CONNECTION                 = "addConnection";
    String REMOVE_CONNECTION              = "removeConnection";
    String ENQUEUE_OPTION                 = "enqueue";
    String DEQUEUE_OPTION                 = "dequeue";
    String SUSPEND_OPTION                 = "suspend";
    String MODULE_SEARCH_OPTION           = "moduleSearch";
    String RESOURCE_SEARCH_OPTION         = "resourceSearch";
    String DATADIR_OPTION                 = "datadir";
    String MODULE_SCOPE_PARAM_OPTION      = "parameter";
    String CONTAINER_SCOPE_PARAM_OPTION   = "containerScopeParameter";
    String TRACE_OPTION                   = "trace";
    String TRACE_FILEBASE                 = "traceFileBase";
    String TRACE_PATTERN                  = "traceStreamPattern";
    String TRACE_OVERWRITE                = "traceOverwrite";
    String TRACE_COMPRESS                 = "traceCompress";
    String TRACE_BUFFERED                 = "traceBuffered";
    String VERBOSE_OPTION                 = "verbose";
    String WHERE_OPTION                   = "where";
    String TOP_LEVEL_APPNAME              = "topLevelAppName";
    
    /**
     * Matches the "true" default that readTraceOptions uses when traceBuffered is absent.
     */
    boolean TRACE_BUFFERED_DEFAULT = true;
}
