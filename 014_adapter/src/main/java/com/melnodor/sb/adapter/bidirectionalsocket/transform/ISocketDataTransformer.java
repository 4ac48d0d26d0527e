/*
 * Contract for per-connection converters between one tuple and socket bytes: init configures the
 * converter, toTuple decodes from a read buffer, and fromTuple encodes into a write buffer and
 * reports success.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Specification for implementing components that each transform single tuples to and from a ByteBuffer.
 */
public interface ISocketDataTransformer {

	public void init(Map<String, String> settings, Logger logger, String host, int port, String streamName, boolean read);

	public Map<String, String> getDefaultSettings();

	public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader);

	/**
	 * In the CSV implementation, null means no tuple is ready from the buffer.
	 */
	public Tuple toTuple(ByteBuffer readBuffer, Schema schema);

	public boolean fromTuple(Tuple currentTuple, ByteBuffer writeBuffer);

	public int getBufferSize();

	public ByteOrder getByteOrder();

	public String getName();

}
