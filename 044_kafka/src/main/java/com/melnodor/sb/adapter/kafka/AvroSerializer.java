/*
 * Encodes a Tuple as Avro binary bytes for a Kafka producer. configure reads the Tuple schema and
 * logger from the config map under "schema" and "logger" and derives the Avro schema and tuple
 * data type once. serialize reuses them for each record, converting the tuple to a GenericRecord
 * and writing it into a byte array.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.serialize.avro.AvroDataConverter;
import com.melnodor.sb.adapter.serialize.avro.AvroUtil;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;

/**
 * Avro serializer for <code>Tuple</code>
 * 
 *
 */
public class AvroSerializer implements Serializer<Tuple> {

	private Schema avroSchema;
	private com.melnodor.sb.Schema schema;
	private Logger logger;
	private CompleteDataType completeDataType;

	public void configure(Map<String, ?> configs, boolean isKey) {
		schema = (com.melnodor.sb.Schema) configs.get("schema");
		logger = (Logger) configs.get("logger");
		avroSchema = AvroUtil.createAvroSchema(schema, "");
		
		completeDataType = CompleteDataType.forTuple(schema);
		
	}

	@Override
	public void close() {

	}

	@Override
	public byte[] serialize(String topic, Tuple tuple) {
		// A missing schema, or one with zero fields, produces no bytes: a warning is logged and
		// null is returned.
		if (schema != null && schema.getFieldCount() > 0) {
			if (logger != null && logger.isTraceEnabled()) {
				logger.trace("Converting tuple: " + tuple.toString());
			}
			try {
				// The converter is looked up by the tuple data type and builds its output against
				// the derived Avro schema. The cast requires that output to be a
				// GenericData.Record.
				GenericRecord record = (GenericData.Record) AvroDataConverter.converters.get(completeDataType).toAvroField(tuple, completeDataType, avroSchema);

				try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
					// A direct binary encoder writes unbuffered to the stream, so the array holds
					// every byte once write returns, with no flush needed.
					Encoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
					// The writer takes the schema carried by the converted record itself.
					DatumWriter<GenericRecord> writer = new GenericDatumWriter<GenericRecord>(record.getSchema());
					writer.write(record, encoder);
					return out.toByteArray();
				}

			} catch (Exception e) {
				// Conversion or write failures are logged and rethrown as a SerializationException.
				logger.error("Error converting to avro: " + e.getMessage(), e);
				throw new SerializationException("Error converting to avro: " + e.getMessage(), e);
			}
		} else {
			logger.warn("No schema defined");
		}
		return null;

	}

}
