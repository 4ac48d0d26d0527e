package com.melnodor.sb.adapter.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A writer that writes tuples to a file for an adapter.
 */
public interface IFileWriter extends IFileCommon
{
   /**
    * The property key for the default filename with leading path.
    */
   public static final String PROPERTY_DEFAULT_FILENAME = "defaultFileName";
   /**
    * The property key for the name of the data field in the input schema.
    */
   public static final String PROPERTY_DATA_FIELD = "dataField";
   
   /**
    * The property key for the name of the filename field in the input schema.
    */
   public static final String PROPERTY_FILENAME_FIELD = "fileNameField";
   
   /**
    * The property key that indicates a line separator should be added in between tuples.
    */
   public static final String PROPERTY_WRITE_LINE_SEPARATOR_AFTER_TUPLE = "writeLineSeparatorAfterTuple";
   
   /**
    * The property key for the desired output file compression.
    */
   public static final String PROPERTY_FILE_COMPRESSION = "fileCompression";

   /**
    * The property key for the desired create mode.
    */
   public static final String PROPERTY_CREATE_MODE = "fileCreateMode";
   
   /**
    * The property key for the desired flush interval.
    */
   public static final String PROPERTY_FLUSH_INTERVAL = "flushInterval";
   
   /**
    * The property key for the desired output schema.
    */
   public static final String PROPERTY_OUTPUT_SCHEMA = "outputSchema";
   
   /** The property key for the desired number of replicas of each block (Hadoop file systems only) */
   public static final String PROPERTY_HDFS_REPLICATION = "hdfsReplication";
   
   /** The property key for the desired block size (Hadoop file systems only) */
   public static final String PROPERTY_HDFS_BLOCK_SIZE = "hdfsBlockSize";
   
   /** The property key for the desired user */
   public static final String PROPERTY_USER = "user";
   
   /** The property key for the hadoop configuration files, comma separated. */
   public static final String PROPERTY_CONFIGURATION_FILES = "configurationFiles";
   
   /**
    * Create-mode names. They are plain strings, so any comparison with them depends on exact
    * spelling and case: "append" is a different value from CREATE_MODE_APPEND. Fail, Overwrite and
    * Append are the only modes declared here.
    */
   public static final String CREATE_MODE_FAIL = "Fail";
   public static final String CREATE_MODE_OVERWRITE = "Overwrite";
   public static final String CREATE_MODE_APPEND = "Append";
   
   /**
    * Compression names, which are exact strings like the create modes. Having no compression is
    * its own value, "None", rather than an empty string or null. This interface only declares the
    * names and does not say which writers accept which compression.
    */
   public static final String COMPRESSION_GZIP = "GZip";
   public static final String COMPRESSION_BZIP2 = "BZip2";
   public static final String COMPRESSION_ZIP = "Zip";
   public static final String COMPRESSION_SNAPPY = "Snappy";
   public static final String COMPRESSION_NONE = "None";
   
   /** Name of the serialize options tab in writers. */
   public static final String SERIALIZE_OPTIONS_TAB = "Serialize Options";
   
   /**
    * Checks the writer's configuration against the input schema.
    * 
    * @param sbServer StreamBase server runtime
    * @param logger the module's logger
    * @param schema writer's schema
    * @param properties writer's properties
    * @throws TypecheckException
    */
   public void typecheck(IResourceReader sbServer, Logger logger, Schema schema, Map<String, Object> properties) throws TypecheckException;

   /**
    * @param sbServer StreamBase server runtime
    * @param logger the module's logger
    * @param schema writer's schema
    * @param properties writer's properties
    * @param filenameAttr filename attribute or pathname
    * @param adapterInputTuple output tuple
    * @throws StreamBaseException
    */
   public void startWrite(IResourceReader sbServer, Logger logger, Schema schema, Map<String, Object> properties,
                          String filenameAttr, Tuple adapterInputTuple) throws StreamBaseException;
   
   /**
    * Write a tuple to the file.
    * 
    * @param tuple the tuple to be written
    * @throws StreamBaseException
    */
   public void writeTuple(Tuple tuple) throws StreamBaseException;

   /**
    * Close the writer; only the first call should go through.
    * 
    * @return true when the close goes through
    * @throws IOException
    */
   public boolean close() throws IOException;

   /**
    * Flushes the output.
    * 
    * @param fullFlush ensures that all data written up to this point is actually written to stable
    *        storage
    * @throws IOException
    */
   public void flush(boolean fullFlush) throws IOException;
   
   /**
    * Generate a schema to be output from this adapter if there is a need.
    * 
    * @param attributes original input attributes
    * @return a string of the generated schema. Return null if none is needed. 
    */
   public String generateOutputSchema(Schema attributes);
}
