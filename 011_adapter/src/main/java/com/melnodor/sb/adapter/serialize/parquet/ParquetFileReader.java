/*
 * Reads a Parquet file as a stream of StreamBase tuples through a ParquetReader built on
 * TupleReadSupport, using the schema the caller supplies. Schema generation reads only the file
 * footer, optionally as a remote Hadoop user, and converts that file schema with ParquetUtil.
 * startRead opens the file and stores the reader in a shared field. readTuple and close both
 * depend on that field, so startRead must run first, and a missing reader reads as end of data.
 */
package com.melnodor.sb.adapter.serialize.parquet;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.IFileReader;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.slf4j.Logger;

/**
 * Provides the methods to read a file as Parquet format and convert the content to StreamBase data
 */
public class ParquetFileReader implements IFileReader {

   /**
    * Set by startRead, and set back to null when opening fails. readTuple treats null as "nothing
    * to read".
    */
   private ParquetReader<Tuple> reader;
   /**
    * Kept from startRead so debug output can use the caller's logger.
    */
   private Logger logger;

   @Override
   public void typecheck(IResourceReader resourceReader, Logger logger, Map<String, Object> properties, Schema schema) throws TypecheckException {

      // A null schema and a schema with zero fields are both rejected, because startRead builds
      // its tuples against this schema.
      if ((schema == null) || ((schema != null) && (schema.getFieldCount() == 0))) {
         throw new TypecheckException("A schema is required for the Parquet serialize type");
      }
   }

   @Override
   public Schema generateRequiredSchema(IResourceReader resourceReader, String fileURI, Map<String, Object> properties, boolean asResource) throws StreamBaseException {

      // get the required parameters
      String user = properties.containsKey("user") && properties.get("user") != null ? (String) properties.get("user") : "";
      // A missing or null property falls back to an empty user, which means no impersonation
      // below, and to an empty array of configuration files.
      String[] configurationFiles = properties.containsKey("configurationFiles") && properties.get("configurationFiles") != null ? (String[]) properties.get("configurationFiles") : new String[] {};

      return generateRequiredSchema(resourceReader, fileURI, user, configurationFiles, asResource);
   }

   private Schema generateRequiredSchema(IResourceReader resourceReader, String fileURI, String user, String[] configurationFiles, boolean asResource) throws StreamBaseException {

      // A null, empty or whitespace-only URI returns null, so no schema is produced, rather than
      // raising an error.
      if ((Util.isEmpty(fileURI)) || (fileURI.trim().length() == 0)) {
         return null;
      }

      Path path = FileUtil.getPathFromFile(resourceReader, fileURI, asResource);

      return generateRequiredSchemaFromPath(path, user, configurationFiles);
   }

   private Schema generateRequiredSchemaFromPath(Path filePath, String user, String[] configurationFiles) throws StreamBaseException {

      // get configuration from the configuration files
      Configuration conf = FileUtil.createConfigurationWithFiles(configurationFiles);

      // get file metadata
      ParquetMetadata metaData = null;
      try {
         if (!Util.isEmpty(user)) {
            // With a user, the footer is read inside doAs as that remote user, so file access
            // happens under that identity. NO_FILTER keeps the metadata of every row group.
            metaData = UserGroupInformation.createRemoteUser(user).doAs((PrivilegedExceptionAction<ParquetMetadata>) () -> org.apache.parquet.hadoop.ParquetFileReader.readFooter(conf, filePath, ParquetMetadataConverter.NO_FILTER));
         } else {
            metaData = org.apache.parquet.hadoop.ParquetFileReader.readFooter(conf, filePath, ParquetMetadataConverter.NO_FILTER);
         }
      }
      catch (IllegalArgumentException | IOException | InterruptedException e) {
         // InterruptedException can only come from doAs. All three exception kinds are wrapped the
         // same way, with the cause kept.
         throw new StreamBaseException("Error getting metadata: " + e.getMessage(), e);
      }

      // Only the file-level schema from the footer feeds the conversion. Row group metadata is
      // ignored here.
      return ParquetUtil.createSBSchema(metaData.getFileMetaData().getSchema());
   }

   @Override
   public boolean canGenerateSchema() {
      return true;
   }

   @Override
   public void startRead(IResourceReader resourceReader, Logger logger, Map<String, Object> properties, String fileURI, Tuple controlTuple, Schema schema, boolean asResource) throws StreamBaseException {

      try {
         // save the logger for use in other methods
         this.logger = logger;

         // set the path
         Path workingPath = FileUtil.getPathFromFile(resourceReader, fileURI, asResource);

         if (this.logger.isDebugEnabled()) {
            this.logger.debug(String.format("Using path: %s", workingPath.toString()));
         }

         // get required property fields
         String[] configurationFiles = properties.containsKey("configurationFiles") && properties.get("configurationFiles") != null ? (String[]) properties.get("configurationFiles") : new String[] {};

         // create the configuration to use with the underlying file reader and create the reader
         Configuration conf = FileUtil.createConfigurationWithFiles(configurationFiles);
         // The read support is given the caller's schema, so each read() yields a Tuple shaped by
         // that schema rather than by the file's own schema.
         reader = ParquetReader.builder(new TupleReadSupport(schema), workingPath).withConf(conf).build();
      }
      catch (IOException e) {
         // Cleared so that a later readTuple returns null instead of using a reader left over from
         // an earlier open.
         reader = null;
         throw new StreamBaseException("Error loading file: " + e.getMessage(), e);
      }
   }

   @Override
   public Tuple readTuple() throws StreamBaseException {
      try {
         // Before startRead, or after a failed open, this behaves like end of data.
         if (reader == null) {
            return null;
         }

         // ParquetReader.read returns null once the file is exhausted, and that null is passed on
         // as the end-of-data signal.
         return reader.read();
      }
      catch (IOException e) {
         throw new StreamBaseException("Error reading from file: " + e.getMessage(), e);
      }
   }

   @Override
   public void close() throws Exception {
      if (reader != null) {
         reader.close();
      }
   }

   @Override
   public boolean requiresSchema() {
      return true;
   }

    @Override
    public String[] getOptionalGenerateSchemaFields() {
        // Only "user" is reported as optional for schema generation, even though
        // generateRequiredSchema also reads configurationFiles.
        return new String [] {"user"};
    }
}
