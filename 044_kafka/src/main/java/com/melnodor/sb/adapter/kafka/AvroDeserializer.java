/*
 * Decodes Avro binary bytes into a Tuple for a Kafka consumer. configure must run first. It takes
 * the Tuple schema and a logger from the config map under "schema" and "logger", then derives the
 * Avro schema and tuple data type that deserialize reuses for every record.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.serialize.avro.AvroDataConverter;
import com.melnodor.sb.adapter.serialize.avro.AvroUtil;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;

/**
 * Avro deserializer for <code>Tuple</code>
 * 
 *
 */
public class AvroDeserializer implements Deserializer<Tuple> {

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

	public Tuple deserialize(String topic, byte[] data) {
		DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>(avroSchema);
		BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
		try {
			// Reads one GenericRecord with the derived Avro schema. The converter registered for
			// the tuple data type then maps it back into a Tuple.
			return (Tuple) AvroDataConverter.converters.get(completeDataType).fromAvroField(reader.read(null, decoder), completeDataType, avroSchema);
		} catch (Exception e) {
			logger.error("Error converting to tuple: " + e.getMessage(), e);

		}
		// A read or conversion failure is logged and ends up here, so the caller gets null instead
		// of an exception.
		return null;

	}

	public void close() {
	}
}
