/*
 * Declares the string keys of configuration properties shared by the file adapters; as interface
 * fields, these constants are implicitly public, static and final.
 */
package com.melnodor.sb.adapter.common;

/**
 * File common properties
 * 
 */
public interface IFileCommon {

    String PROPERTY_HDFS_BUFFER_SIZE = "hdfsBufferSize";

    String PROPERTY_REPLICATION_COUNT = "hdfsReplication";

    String PROPERTY_BLOCKSIZE = "hdfsBlockSize";

    String PROPERTY_CONFIGURATION_FILES = "configurationFiles";

    String PROPERTY_SERIALIZE_FORMAT = "serializeFormat";

    String PROPERTY_DEFAULT_USER = "defaultUser";
}
