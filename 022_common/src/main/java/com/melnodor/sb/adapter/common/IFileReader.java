package com.melnodor.sb.adapter.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;

import org.slf4j.Logger;

/**
 * A reader that produces tuples from a file or other data source for an adapter.
 */
public interface IFileReader extends IFileCommon
{
   /**
    * The property key for the default filename with leading path
    */
   public static final String PROPERTY_DEFAULT_FILENAME     = "defaultFileName";
   /**
    * The property key for the reader schema.
    */
   public static final String PROPERTY_SCHEMA               = "schema";
   /**
    * The property key for the authentication user used to acquire handles, sessions, etc.
    */
   public static final String PROPERTY_USER                 = "user";
   /**
    * The property key for reading the file as a resource. If true the reader knows the file is packaged with the 
    * application and is not an external file.
    */
   public static final String PROPERTY_READ_AS_RESOURCE     = "readAsResource";
   /**
    * The property key for configuration files to use with a reader, comma separated
    */
   public static final String PROPERTY_CONFIGURATION_FILES  = "configurationFiles";
      
   /**
    * @param sbBackend StreamBase server backend
    * @param logger the module's logger
    * @param properties reader's properties
    * @param incomingSchema input schema
    * @throws TypecheckException
    */
   public void typecheck(IResourceReader sbBackend, Logger logger, Map<String, Object> properties,
                         Schema incomingSchema) throws TypecheckException;

   /**
    * @return true if reader always requires a schema. false otherwise, regardless of the reader
    *         type.
    */
   public boolean requiresSchema();

   /**
    * @return true if reader supports "Generate Schema" object in StreamBase Studio. false
    *         otherwise, regardless of the reader type.
    */
   public boolean canGenerateSchema();

   /**
    * Returns the list of Reader property names that are required by the generateRequiredSchema
    * function.
    * 
    * @return names of the properties required by generateRequiredSchema
    */
   public String[] getOptionalGenerateSchemaFields();
   
   /**
    * Connect to the data source and initialize anything necessary for reading.
    * 
    * @param sbBackend StreamBase server backend
    * @param logger the module's logger
    * @param properties reader's properties
    * @param filename file name
    * @param quitTuple Shutdown tuple
    * @param schema reader's schema
    * @param readAsResource flag for reading as a resource
    * @throws StreamBaseException
    */
   public void startRead(IResourceReader sbBackend, Logger logger, Map<String, Object> properties,
                         String filename, Tuple quitTuple, Schema schema, boolean readAsResource) throws StreamBaseException;
   
   /**
    * Generate a StreamBase schema. Any needed information can be passed through the
    * readerProperties.
    * 
    * @param sbBackend StreamBase server backend
    * @param fullFilenameAttr filename to generate schema for
    * @param readerProperties properties from the reader
    * @param readingAsResource flag for reading as a resource
    * @return newly generated schema or null
    * @throws StreamBaseException
    */
   public Schema generateRequiredSchema(IResourceReader sbBackend, String fullFilenameAttr,
                                        Map<String, Object> readerProperties, boolean readingAsResource)
         throws StreamBaseException;
   
   /**
    * Read a tuple from the backing data source. Returns null when there are no more tuples to
    * read.
    * 
    * @return result tuple
    * @throws StreamBaseException
    */
   public Tuple readTuple() throws StreamBaseException;

   /**
    * Close the reader; implementations should tolerate close() being called twice.
    * 
    * @throws Exception when fails to close
    */
   public void close() throws Exception;
}
