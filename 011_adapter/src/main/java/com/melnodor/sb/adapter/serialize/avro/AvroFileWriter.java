/*
 * Writes Tuples to an Avro data file on a Hadoop file system, with optional Snappy or BZip2
 * compression. typecheck validates the compression name and any supplied Avro schema text.
 * startWrite then resolves the Avro schema, opens a private FileSystem instance and either creates
 * the file or appends to it, and wraps the stream in a DataFileWriter. writeTuple converts each
 * Tuple with the shared TUPLE converter, and flush pushes buffered data out. close releases the
 * writer, the stream and the FileSystem in that order. The writer, stream and FileSystem fields
 * are the state shared across these calls, so startWrite must run first.
 */
package com.melnodor.sb.adapter.serialize.avro;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.IFileWriter;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;

/**
 * IFileWriter implementation for Avro
 */
public class AvroFileWriter implements IFileWriter {
	
	/**
	 * Assigned in startWrite only while null, and close never clears it, so a later startWrite on
	 * the same instance keeps the first schema.
	 */
	private Schema avroFileSchema;
	private DataFileWriter<GenericRecord> dataFileWriter;
	private OutputStream outputStream;
	/**
	 * A dedicated instance from FileSystem.newInstance, so closing it in close does not close the
	 * cached instance other code may hold.
	 */
	private FileSystem fileSystem;
	/**
	 * Built lazily from the first written tuple's schema and not reset by close.
	 */
	private CompleteDataType completeDataType;
	
	public AvroFileWriter() {
		avroFileSchema = null;
		dataFileWriter = null;
		completeDataType = null;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerWrite#typecheck(com.melnodor.sb.operator.IResourceReader, org.slf4j.Logger, com.melnodor.sb.Schema, java.util.Map)
	 */
	@Override
	public void typecheck(IResourceReader resourceReader, Logger logger, com.melnodor.sb.Schema inputSchema, Map<String, Object> serializerProperties) throws TypecheckException {
		// The name must be exactly Snappy, BZip2 or None, compared case-sensitively here; an
		// absent property becomes the empty string and is rejected.
		String compression = serializerProperties.containsKey("fileCompression") && serializerProperties.get("fileCompression") != null ? (String) serializerProperties.get("fileCompression") : "";
		if (!compression.equals("Snappy") && !compression.equals("BZip2") && !compression.equals("None")) {
			throw new TypecheckException("Only Snappy and BZip2 compression is supported by Avro");
		}
		// The schema text is parsed only to prove it is valid; the parsed result is discarded.
		String outputSchema = serializerProperties.containsKey("outputSchema") && serializerProperties.get("outputSchema") != null ? (String) serializerProperties.get("outputSchema") : "";
		if (!Util.isEmpty(outputSchema)) {
			try {
				AvroUtil.getSchemaFromString(outputSchema);
			}
			catch (Exception e) {
				throw new TypecheckException("The supplied output schema is not valid: " + e.getMessage(), e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerWrite#startWrite(com.melnodor.sb.operator.IResourceReader, org.slf4j.Logger, com.melnodor.sb.Schema, java.util.Map, java.lang.String, com.melnodor.sb.Tuple)
	 */
	@Override
	public void startWrite(IResourceReader resourceReader, Logger logger, com.melnodor.sb.Schema inputSchema, Map<String, Object> serializerProperties, String fileURI, Tuple controlTuple) throws StreamBaseException {
		// The mode is compared case-insensitively, so "overwrite" sets overwriteOnOpenIfExists.
		// With no mode set, all three flags are false and the file is created with overwrite off.
		boolean failOnOpenIfExists = serializerProperties.containsKey("fileCreateMode") && serializerProperties.get("fileCreateMode") != null &&
				((String) serializerProperties.get("fileCreateMode")).toLowerCase().equals("Fail".toLowerCase());
		boolean overwriteOnOpenIfExists = serializerProperties.containsKey("fileCreateMode") && serializerProperties.get("fileCreateMode") != null &&
				((String) serializerProperties.get("fileCreateMode")).toLowerCase().equals("Overwrite".toLowerCase());
		boolean appendOnOpenIfExists = serializerProperties.containsKey("fileCreateMode") && serializerProperties.get("fileCreateMode") != null &&
				((String) serializerProperties.get("fileCreateMode")).toLowerCase().equals("Append".toLowerCase());
		// These casts need exactly Integer, Short and Long values; a property stored as another
		// numeric type throws ClassCastException.
		Integer hdfsBufferSize = serializerProperties.containsKey("hdfsBufferSize") && serializerProperties.get("hdfsBufferSize") != null ?
				(Integer) serializerProperties.get("hdfsBufferSize") : null;
				Short hdfsReplication = serializerProperties.containsKey("hdfsReplication") && serializerProperties.get("hdfsReplication") != null ?
						(Short) serializerProperties.get("hdfsReplication") : null;
						Long hdfsBlockSize = serializerProperties.containsKey("hdfsBlockSize") && serializerProperties.get("hdfsBlockSize") != null ?
								(Long) serializerProperties.get("hdfsBlockSize") : null;

								String outputSchema = serializerProperties.containsKey("outputSchema") && serializerProperties.get("outputSchema") != null ? (String) serializerProperties.get("outputSchema") : "";
								String user = serializerProperties.containsKey("user") && serializerProperties.get("user") != null ? (String) serializerProperties.get("user") : "";
								String compression = serializerProperties.containsKey("fileCompression") && serializerProperties.get("fileCompression") != null ? (String) serializerProperties.get("fileCompression") : "";
								String[] configurationFiles = serializerProperties.containsKey("configurationFiles") && serializerProperties.get("configurationFiles") != null ?
										(String[]) serializerProperties.get("configurationFiles") : new String[0];

										CodecFactory codec;
										// Matching ignores case, and anything other than snappy or
										// bzip2 falls through to the null codec, meaning no
										// compression.
										if (compression.toLowerCase().equals("Snappy".toLowerCase())) {
											codec = CodecFactory.snappyCodec();
										}
										else if (compression.toLowerCase().equals("BZip2".toLowerCase())) {
											codec = CodecFactory.bzip2Codec();
										}
										else {
											codec = CodecFactory.nullCodec();
										}

										// With no output schema, one is derived from the input
										// schema with an empty namespace. generateOutputSchema
										// uses "com.melnodor.sb" instead.
										if (Util.isEmpty(outputSchema)) {
											outputSchema = AvroUtil.createAvroSchema(inputSchema, "").toString();
										}

										if (avroFileSchema == null) {
											avroFileSchema = AvroUtil.getSchemaFromString(outputSchema);
										}
										if (logger.isDebugEnabled()) {
											logger.debug(String.format("Avro Schema: \n%s", avroFileSchema.toString()));
										}
										try {
											// Existence is checked before anything is opened, so
											// Fail mode throws without creating a FileSystem.
											boolean exists = FileUtil.exists(resourceReader, fileURI, user, configurationFiles);

											if (exists && failOnOpenIfExists) {
												throw new StreamBaseException(String.format("The file '%s' exists and the current create mode is set to fail if exists", fileURI));
											}
											// Stays null unless appending, when appendTo needs it
											// to read the existing file's header.
											FsInput input = null;
											URI uri = URI.create(fileURI);
											Path path = new Path(uri);
											// Each non-blank configuration file path is layered
											// onto a fresh Configuration; blank or null entries
											// are skipped.
											Configuration conf = new Configuration();
											for (String configurationFile : configurationFiles) {
												if (configurationFile != null && configurationFile.trim().length() > 0)
													conf.addResource(new Path(configurationFile));
											}

											// An empty user opens the file system as the current
											// process user; otherwise the user name is passed to
											// newInstance.
											fileSystem =
													Util.isEmpty(user)
													? FileSystem.newInstance(uri, conf)
															: FileSystem.newInstance(uri, conf, user);

													// Unset properties fall back to the file system's
													// defaults for this path, and the buffer size falls
													// back to HDFSCommon's default.
													long useBlockSize = hdfsBlockSize == null ? fileSystem.getDefaultBlockSize(path) : hdfsBlockSize;
													short useReplicationCount = hdfsReplication == null ? fileSystem.getDefaultReplication(path) : hdfsReplication;
													int useBufferSize = hdfsBufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : hdfsBufferSize;

													try {
														// Append happens only when the file exists and the
														// mode is Append; every other case creates, with
														// overwrite taken from the Overwrite flag.
														if (exists && appendOnOpenIfExists) {
															outputStream = fileSystem.append(path, useBufferSize);
															input = new FsInput(path, fileSystem);
														}
														else {
															outputStream = fileSystem.create(path, overwriteOnOpenIfExists, useBufferSize, useReplicationCount, useBlockSize);
														}
													}
													catch (Throwable t) {
														// Anything thrown while opening, including errors,
														// first releases the FileSystem through close and is
														// then wrapped.
														try {
															close();
														}
														catch (IOException e) { }
														throw new StreamBaseException("Error opening file: " + t.getMessage(), t);
													}

													DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(avroFileSchema);
													dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);
													dataFileWriter.setCodec(codec);
													// appendTo reads the existing header through input,
													// so new blocks follow the file's own sync marker;
													// create writes a fresh header carrying
													// avroFileSchema.
													if (exists && appendOnOpenIfExists) {
														dataFileWriter.appendTo(input, outputStream);
													}
													else {
														dataFileWriter.create(avroFileSchema, outputStream);
													}
										}
										catch (IOException | InterruptedException | AvroRuntimeException t) {
											try {
												// Releases whatever was opened before the failure;
												// an IOException from that cleanup is dropped so the
												// original cause is the one reported.
												close();
											}
											catch (IOException e) { }

											throw new StreamBaseException("Error starting Avro writer: " + t.getMessage(), t);
										}
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerWrite#writeTuple(com.melnodor.sb.Tuple)
	 */
	@Override
	public void writeTuple(Tuple tuple) throws StreamBaseException {
		// All three must hold, so writing before startWrite or after close throws.
		if (tuple != null && dataFileWriter != null && avroFileSchema != null) {
			if (completeDataType == null) {
				completeDataType = CompleteDataType.forTuple(tuple.getSchema());
			}
			try {
				// The TUPLE converter builds a GenericData.Record shaped by avroFileSchema from
				// the tuple's values.
				GenericData.Record record = (GenericData.Record) AvroDataConverter.converters.get(DataType.TUPLE).toAvroField(tuple, completeDataType, avroFileSchema);
				dataFileWriter.append(record);
			}
			catch (Exception e) {
				// After a failed write the writer and its stream are closed. Further writes
				// fail until startWrite runs again, and close() then returns false.
				try {
					// After a failed write the writer, the stream and the FileSystem are all
					// released, so later writes fail until startWrite runs again.
					close();
				}
				catch (IOException ce) { }
				throw new StreamBaseException("Error writing tuple: " + e.getMessage(), e);
			}
		}
		else {
			throw new StreamBaseException("Error writing tuple, the file is not set.");
		}
	}

	@Override
	public boolean close() throws IOException {
		// True only when a DataFileWriter was actually closed; a second close returns false.
		boolean closePerformed = false;

		try {
			if (dataFileWriter != null) {
				DataFileWriter<GenericRecord> writer = dataFileWriter;
				// The field is cleared before closing, so a repeated close never closes the writer
				// twice even if the first attempt throws.
				dataFileWriter = null;
				writer.close();
				closePerformed = true;
			}
		}
		finally {
			// The nested finally blocks still close the stream and the FileSystem, and null their
			// fields, even when closing the writer throws.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			}
			finally {
				outputStream = null;
				if (fileSystem != null) {
					FileSystem fs = fileSystem;
					fileSystem = null;
					fs.close();
				}
			}
		}

		return closePerformed;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerWrite#flush(boolean)
	 */
	@Override
	public void flush(boolean fromCommand) throws IOException {
		// Each step is skipped when its object is absent, so flush before startWrite or after
		// close does nothing.
		if (outputStream != null) {
			outputStream.flush();
		}
		if (dataFileWriter != null) {
			dataFileWriter.flush();
			// fSync flushes the writer and also asks the underlying stream to sync when that
			// stream supports it.
			dataFileWriter.fSync();
		}
	}

	@Override
	public String generateOutputSchema(com.melnodor.sb.Schema inputSchema) {
		// The namespace is com.melnodor.sb, whereas startWrite derives its default schema with an
		// empty namespace; a null result becomes the empty string, otherwise the JSON is
		// pretty-printed.
		Schema avroSchema = AvroUtil.createAvroSchema(inputSchema, "com.melnodor.sb");
		return (avroSchema == null) ? "" : avroSchema.toString(true);
	}

}
