package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Tuple deserializer: reads a JSON object written by {@link TupleSerializer} (or any JSON object
 * keyed by field name) into a tuple of the configured "schema". Keys that are not fields are
 * ignored and values are converted to the field types where they can be. The bytes are decoded
 * with the platform character set, or with "characterSet" when "useDefaultCharacterSet" is false.
 */
public class TupleDeserializer implements Deserializer<Tuple> {

	private Schema schema;
	private Charset charset = Charset.defaultCharset();

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		schema = (Schema) configs.get(KafkaCommon.CONFIG_SCHEMA);
		Object useDefault = configs.get(KafkaCommon.CONFIG_USE_DEFAULT_CHARACTER_SET);
		Object characterSet = configs.get(KafkaCommon.CONFIG_CHARACTER_SET);
		if (Boolean.FALSE.equals(useDefault) && characterSet != null) {
			charset = Charset.forName(characterSet.toString());
		}
	}

	@Override
	public Tuple deserialize(String topic, byte[] data) {
		if (data == null) {
			return null;
		}
		Tuple tuple = schema.createTuple();
		try {
			TupleJSONUtil.setTupleFromJSONLoose(tuple, new String(data, charset));
		} catch (StreamBaseException e) {
			throw new SerializationException("Error deserializing a tuple from topic " + topic + ": " + e.getMessage(), e);
		}
		return tuple;
	}

	@Override
	public void close() {
	}
}
