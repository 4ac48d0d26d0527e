/*
 * Reads Avro data files from a Hadoop file system and turns each record into a Tuple of the
 * configured output schema. startRead opens the file twice: once to read the embedded Avro schema
 * and once to build the DataFileStream that readTuple pulls records from. It also builds the
 * CompleteDataType that every conversion uses. startRead must therefore run before readTuple, and
 * close releases the stream. generateRequiredSchema works on its own, deriving a StreamBase schema
 * from a file's Avro schema.
 */
package com.melnodor.sb.adapter.serialize.avro;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.IFileReader;
import com.melnodor.sb.adapter.hdfs.common.FileUtil;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;

/**
 * IFileReader implementation for Avro
 */
public class AvroFileReader implements IFileReader {

	/**
	 * Set by startRead and generateRequiredSchema; createInputStream resolves paths through it, so
	 * it must be assigned before any file is opened.
	 */
	private IResourceReader resourceReader;
	private InputStream inputStream;
	private Schema avroFileSchema;
	/**
	 * Null until startRead succeeds; readTuple dereferences it without a check.
	 */
	private DataFileStream<GenericRecord> dataFileStream;
	private CompleteDataType completeDataType;
	private Logger logger;

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerSymmetricRead#typecheck(com.melnodor.sb.operator.IResourceReader, org.slf4j.Logger, java.util.Map, com.melnodor.sb.Schema)
	 */
	@Override
	public void typecheck(IResourceReader resourceReader, Logger logger, Map<String, Object> serializerProperties, com.melnodor.sb.Schema outputSchema) throws TypecheckException {
		// Only the schema is checked here: a null or zero-field output schema is rejected, and
		// serializerProperties are not examined.
		if (outputSchema == null || (outputSchema != null && outputSchema.getFieldCount() == 0)) {
			throw new TypecheckException("A schema is required for the Avro serialize type");
		}
	}

	/**
	 * Opens the given file for reading through its Hadoop file system.
	 * @throws Exception if the file system or the file cannot be opened
	 */
	private InputStream createInputStream(String fileURI, String user, String[] configurationFiles, boolean asResource) throws Exception {
		// The hasSchema flag from startRead arrives here as asResource and decides how FileUtil
		// resolves the URI; the stream uses a 4096-byte buffer.
		Path path = FileUtil.getPathFromFile(resourceReader, fileURI, asResource);
		FileSystem file = FileUtil.getFileSystem(path, user, configurationFiles);
		return file.open(path, 4096);
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerSymmetricRead#startRead(com.melnodor.sb.operator.IResourceReader, org.slf4j.Logger, java.util.Map, java.lang.String, com.melnodor.sb.Tuple, com.melnodor.sb.Schema, boolean)
	 */
	@Override
	public void startRead(IResourceReader resourceReader, Logger logger,
			Map<String, Object> serializerProperties, String fileURI, Tuple controlTuple, com.melnodor.sb.Schema outputSchema, boolean hasSchema) throws StreamBaseException {
		this.resourceReader = resourceReader;
		this.logger = logger;

		try {
			// A missing or null "user" becomes the empty string, and missing configurationFiles
			// become an empty array, so later calls never see null.
			String user = serializerProperties.containsKey("user") && serializerProperties.get("user") != null ? (String) serializerProperties.get("user") : "";
			String[] configurationFiles = serializerProperties.containsKey("configurationFiles") && serializerProperties.get("configurationFiles") != null ?
					(String[]) serializerProperties.get("configurationFiles") : new String[0];

					// The first stream is used only to pull out the file's writer schema, which
					// the datum reader below needs.
					avroFileSchema = AvroUtil.getSchemaFromInputStream(createInputStream(fileURI, user, configurationFiles, hasSchema), true);
					if (logger.isDebugEnabled()) {
						logger.debug("Avro File Schema: \n" + avroFileSchema.toString());
					}
					// A second, fresh stream starts at the file's beginning, so DataFileStream
					// reads the header itself before any record.
					inputStream = createInputStream(fileURI, user, configurationFiles, hasSchema);
					DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>(avroFileSchema);
					dataFileStream = new DataFileStream<GenericRecord>(inputStream, datumReader);
					// Built from the caller's output schema, not the file schema; readTuple maps
					// each record's fields onto this type.
					completeDataType = CompleteDataType.forTuple(outputSchema);
		}
		catch (Exception e) {
			// Every failure, including a missing file or a bad header, surfaces as a
			// StreamBaseException with the cause attached.
			throw new StreamBaseException("Error reading Avro file: " + e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerSymmetricRead#readTuple()
	 */
	@Override
	public Tuple readTuple() throws StreamBaseException {
		// Returning null at end of data is how callers learn the file is exhausted.
		if (dataFileStream.hasNext()) {
			GenericRecord r = null;
			try {
				// Passing a null reuse object makes next allocate a new record on each call.
				r = dataFileStream.next(r);
			}
			catch (IOException e) {
				throw new StreamBaseException("Error reading Avro record: " + e.getMessage(), e);
			}
			if (logger.isTraceEnabled()) {
				logger.debug("Avro Record: " + r.toString());
			}
			// The TUPLE converter maps the Avro record, read with the file schema, into a Tuple
			// shaped by completeDataType.
			return (Tuple) AvroDataConverter.converters.get(DataType.TUPLE).fromAvroField(r, completeDataType, avroFileSchema);
		}
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.common.IFileSerializerSymmetricRead#close()
	 */
	@Override
	public void close() throws Exception {
		// close does nothing if startRead never created the stream.
		if (this.dataFileStream != null) {
			this.dataFileStream.close();
		}
	}

	@Override
	public boolean requiresSchema() {
		return true;
	}

	@Override
	public boolean canGenerateSchema() {
		return true;
	}

	@Override
	public String[] getOptionalGenerateSchemaFields() {
		return new String[]{"user"};
	}

	@Override
	public com.melnodor.sb.Schema generateRequiredSchema(IResourceReader resourceReader, String fileURI, Map<String, Object> serializerProperties, boolean hasSchema) throws StreamBaseException {
		this.resourceReader = resourceReader;
		// A null, empty or whitespace-only URI returns null without touching any file system.
		if (!Util.isEmpty(fileURI) && fileURI.trim().length() != 0) {
			String user = serializerProperties.containsKey("user") && serializerProperties.get("user") != null ? (String) serializerProperties.get("user") : "";
			String[] configurationFiles = serializerProperties.containsKey("configurationFiles") && serializerProperties.get("configurationFiles") != null ?
					(String[]) serializerProperties.get("configurationFiles") : new String[0];
					try {
						return AvroUtil.createSBSchema(AvroUtil.getSchemaFromFile(resourceReader, fileURI, user, configurationFiles, hasSchema), false);
					}
					catch (Exception e) {
						throw new StreamBaseException("Schema could not be produced from the file: " + e.getMessage(), e);
					}
		}
		else {
			return null;
		}
	}
}
