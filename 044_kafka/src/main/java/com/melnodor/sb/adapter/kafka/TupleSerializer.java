package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Tuple serializer: writes a tuple as a JSON object keyed by field name (null fields left out),
 * which {@link TupleDeserializer} reads back into a tuple of the consumer's schema. The producer
 * uses it without configuring it; a configured "useDefaultCharacterSet" false with a
 * "characterSet" picks the character set, UTF-8 otherwise.
 */
public class TupleSerializer implements Serializer<Tuple> {

	private Charset charset = StandardCharsets.UTF_8;

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		Object useDefault = configs.get(KafkaCommon.CONFIG_USE_DEFAULT_CHARACTER_SET);
		Object characterSet = configs.get(KafkaCommon.CONFIG_CHARACTER_SET);
		if (Boolean.FALSE.equals(useDefault) && characterSet != null) {
			charset = Charset.forName(characterSet.toString());
		}
	}

	@Override
	public byte[] serialize(String topic, Tuple tuple) {
		if (tuple == null) {
			return null;
		}
		try {
			return TupleJSONUtil.toJSONString(tuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP)).getBytes(charset);
		} catch (StreamBaseException e) {
			throw new SerializationException("Error serializing tuple for topic " + topic + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
	}
}
