/*
 * Decodes IPFIX string octets as UTF-8 into a string tuple field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

public class IPFIXFieldTypeString extends IPFIXFieldType {

	public IPFIXFieldTypeString() {
		super("string", CompleteDataType.forString());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// decode consumes everything from the current position to the limit, whatever
			// fieldLength says. Malformed UTF-8 is replaced with the replacement character rather
			// than causing an error.
			CharBuffer charBuffer = StandardCharsets.UTF_8.decode(bb);
			String theString = charBuffer.toString();
			tuple.setString(fieldName, theString);
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
