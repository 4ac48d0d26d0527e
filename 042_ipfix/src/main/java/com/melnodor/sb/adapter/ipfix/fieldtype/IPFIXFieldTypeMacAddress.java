/*
 * Decodes an IPFIX macAddress value from the buffer into a string field of the tuple, and turns
 * any failure into the field type's fill exception.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeMacAddress extends IPFIXFieldType {

	public IPFIXFieldTypeMacAddress() {
		super("macAddress", CompleteDataType.forString());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Always takes six bytes, stored as colon-separated hex pairs such as 00:1b:21:3c:4d:5e.
			byte[] bytes = new byte[6];
			// Advances the buffer by six bytes; if fewer remain, this throws
			// BufferUnderflowException.
			bb.get(bytes);
			StringBuilder address = new StringBuilder();
			for (byte b : bytes) {
				if (address.length() > 0) address.append(':');
				// Masking with 0xFF makes a byte such as -1 print as ff rather than as a
				// sign-extended value.
				address.append(String.format("%02x", b & 0xFF));
			}
			tuple.setString(fieldName, address.toString());
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
}
