/*
 * Writes StreamBase tuples into a Parquet file through TupleParquetWriter. typecheck validates the
 * compression name and any supplied Parquet text schema, and it rejects append mode. startWrite
 * then derives the Parquet schema from that text or from the StreamBase schema, picks the codec
 * and row group size, and opens the writer as the configured or current Hadoop user. The file is
 * created, or overwritten when the create mode allows it. The writer field is the only state:
 * writeTuple needs it open, and close releases it and clears it.
 */
package com.melnodor.sb.adapter.serialize.parquet;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.IFileWriter;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.slf4j.Logger;

/**
 * Provides the methods to write StreamBase data to a file as Parquet format
 */
public class ParquetFileWriter implements IFileWriter {

    /**
     * Non-null only between a successful startWrite and close. writeTuple throws when it is null.
     */
    private ParquetWriter<Tuple> writer;
    
    @Override
    public void typecheck(IResourceReader resourceReader, Logger logger, Schema dataSchema, Map<String, Object> properties) throws TypecheckException {

        // validate the compression
        String compression = (properties.containsKey("fileCompression") && (properties.get("fileCompression") != null)) ? (String) properties.get("fileCompression") : "";
        // This comparison is case-sensitive, while startWrite matches names ignoring case. So
        // "snappy" fails here, and a missing property becomes "" and fails too.
        if (!compression.equals("Snappy") && !compression.equals("GZip") && !compression.equals("None")) {
            throw new TypecheckException("Only Snappy and GZip compression is supported by Parquet");
        }

        // validate the output schema if it is set
        String outputSchema = properties.containsKey("outputSchema") && properties.get("outputSchema") != null ? (String) properties.get("outputSchema") : "";
        if (!Util.isEmpty(outputSchema)) {
            try {
                // Carriage returns are stripped so that text with CRLF line endings parses.
                // startWrite applies the same replace, so both see identical text.
                MessageTypeParser.parseMessageType(outputSchema.replace("\r", ""));
            }
            catch(Exception e) {
                throw new TypecheckException("The supplied output schema is not valid: " + e.getMessage(),e);
            }
        }

        if (properties.containsKey("fileCreateMode") && (properties.get("fileCreateMode") != null)) {
            // The match ignores case, so "APPEND" and "append" are rejected alike.
            if ((((String)properties.get("fileCreateMode")).toLowerCase()).equals(("Append").toLowerCase())) {
                throw new TypecheckException("Append mode is invalid for Parquet format.");
            }
        }
    }

    @Override
    public void startWrite(IResourceReader resourceReader, Logger logger, Schema dataSchema, Map<String, Object> properties, String fileURI, Tuple controlTuple) throws StreamBaseException {
        try {
            // get the required parameters
            boolean failOnOpenIfExists =  properties.containsKey("fileCreateMode") && 
                    (properties.get("fileCreateMode") != null)  && 
                    ((((String)properties.get("fileCreateMode")).toLowerCase()).equals("Fail".toLowerCase()));
            // Both flags compare ignoring case. Any mode other than Fail or Overwrite leaves both
            // false, so an existing file then hits the append error inside run().
            boolean overwriteOnOpenIfExists = properties.containsKey("fileCreateMode") && 
                    (properties.get("fileCreateMode") != null) && 
                    ((((String)properties.get("fileCreateMode")).toLowerCase()).equals("Overwrite".toLowerCase()));
            // The property must hold a Long, otherwise the cast throws and the catch below reports
            // it. When it is absent, null selects the default block size.
            Long hdfsBlockSize = properties.containsKey("hdfsBlockSize") && properties.get("hdfsBlockSize") != null?(Long)properties.get("hdfsBlockSize"):null;
            String outputSchema = properties.containsKey("outputSchema") && properties.get("outputSchema") != null ? (String) properties.get("outputSchema") : "";
            String user = properties.containsKey("user") && properties.get("user") != null ? (String) properties.get("user") : "";
            String compression = properties.containsKey("fileCompression") && properties.get("fileCompression") != null?(String)properties.get("fileCompression"):"";
            String[] configurationFiles = properties.containsKey("configurationFiles") && properties.get("configurationFiles") != null ? (String[]) properties.get("configurationFiles") : new String[] {};

            // gets the parquet output schema if not present, we have already 
            // type checked that it is valid if it is set
            final MessageType schema;
            // With no outputSchema, the schema is derived from the StreamBase schema with an empty
            // message name. Otherwise the already validated text is parsed again.
            if (outputSchema.length() <= 0) {                
                schema = ParquetUtil.createParquetSchema(dataSchema, "");  
            }
            else {
                schema = MessageTypeParser.parseMessageType(outputSchema.replace("\r", ""));
            }

            // log the schema if debug is enabled 
            if (logger.isDebugEnabled()) {  
                logger.debug(String.format("Parquet Schema: \n%s", schema.toString()));
            }
            
            // create the path and configuration for the parquet writer instance
            Path path = null;
            // Built outside doAs and kept final so the anonymous action below can capture it.
            final Configuration conf = FileUtil.createConfigurationWithFiles(configurationFiles);

            // set the path
            URI uri = URI.create(fileURI);
            // The path comes straight from fileURI as a URI. URI.create throws
            // IllegalArgumentException on malformed text, and the Throwable catch reports that.
            path = new Path(uri);
            
            // set the block size parameter
            final long useBlockSize = hdfsBlockSize==null?134217728:hdfsBlockSize;

            // determine the compression codec, use 'Uncompressed' as default
            CompressionCodecName codec = CompressionCodecName.UNCOMPRESSED;
            
            // Any other value, including "None" or an empty string, keeps UNCOMPRESSED.
            if (compression.toLowerCase().equalsIgnoreCase("Snappy".toLowerCase())) {
                codec = CompressionCodecName.SNAPPY;
            }
            else if (compression.toLowerCase().equalsIgnoreCase("GZip".toLowerCase())) {
                codec = CompressionCodecName.GZIP;
            }
            
            // make a final copy to use in the run() method now the codec is determined
            final CompressionCodecName privCodec = codec;
            
            // determine if the file exists
            final boolean exists = FileUtil.exists(resourceReader, fileURI, user, configurationFiles);
            
            // get the user to run as when using impersonation
            UserGroupInformation ugi = Util.isEmpty(user) ? UserGroupInformation.getCurrentUser() : UserGroupInformation.createRemoteUser(user);
            // An effectively final copy of the path, so the anonymous class can use it.
            Path privPath = path;
            // The writer is built inside doAs so the file is created under the impersonated user,
            // or the current user when none is given. The existence check above runs before this
            // and outside doAs.
            writer = ugi.doAs(new PrivilegedExceptionAction<ParquetWriter<Tuple>>() {
                @Override
                public ParquetWriter<Tuple> run() throws StreamBaseException, IOException {
                    // The row group size is useBlockSize cast to int. When hdfsBlockSize is absent
                    // this is 134217728 bytes, that is 128 × 1024 × 1024.
                    com.melnodor.sb.adapter.serialize.parquet.TupleParquetWriter.Builder<Tuple> builder = 
                                TupleParquetWriter.<Tuple>builder(privPath)
                                .withCompressionCodec(privCodec)
                                .withRowGroupSize((int)useBlockSize)
                                .withConf(conf)
                                .<Tuple>withStreamBaseSchema(dataSchema)
                                .withParquetSchema(schema);
                    
                    // Existing file with Fail gives an error. Existing file with Overwrite opens
                    // in OVERWRITE. An existing file with any other mode gives an error. A new
                    // file is created whatever the mode.
                    if(failOnOpenIfExists && exists) {
                        throw new StreamBaseException("File exists and open mode set to fail if exsts");
                    }
                    else if (exists){
                        if(overwriteOnOpenIfExists){
                            return builder.withWriteMode(
                                    org.apache.parquet.hadoop.ParquetFileWriter.Mode.OVERWRITE).build(); 
                        }
                        // an existing file can only be overwritten, appending is not supported for parquet
                        throw new StreamBaseException("File exists and append mode is invalid for this format");
                    }
                    else {
                        // The file did not exist when checked, so CREATE mode is used.
                        return builder.withWriteMode(
                                org.apache.parquet.hadoop.ParquetFileWriter.Mode.CREATE).build(); 
                    }
                }
            });
           
        }
        catch (Throwable e) {
            
            // catches all throwables raised while opening the writer
            writer = null;
            // Exceptions thrown inside run() and those that doAs wraps both end up here, reported
            // with the URI. The writer is cleared so writeTuple refuses to write.
            throw new StreamBaseException(String.format("Error opening file '%s': %s", fileURI, e.getMessage()), e);
        }
    }

    @Override
    public void writeTuple(Tuple tuple) throws StreamBaseException {
        try {
            
            if (writer == null) {
                // Raised when writeTuple is called before startWrite, after a failed open, or
                // after close.
                throw new StreamBaseException("No file is currently open for writing");
            }
            
            writer.write(tuple);
        }
        catch (IOException e) {
            throw new StreamBaseException("Error writing tuple: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean close() throws IOException {
        if (writer != null) {
            
            writer.close();
            // Clearing the field makes a second close return false and makes writeTuple refuse.
            writer = null;
            return true;
        }
        return false;
    }

    @Override
    public void flush(boolean fromCommand) throws IOException {
        if (fromCommand) {
            
            // Only a flush requested by command is rejected. Other flush calls do nothing.
            throw new IOException("Not supported");
        }
    }

    @Override
    public String generateOutputSchema(Schema schema) {
        // Uses the schema's own name as the message name, unlike startWrite, which passes an empty
        // name. A null result becomes an empty string.
        MessageType parquetSchema = ParquetUtil.createParquetSchema(schema, schema.getName());
        return parquetSchema == null ? "" : parquetSchema.toString(); 
    }
}
