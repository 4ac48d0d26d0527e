/*
 * Decodes a signed 64-bit IPFIX value, which may be reduced to four, two or one bytes, into a long
 * field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeSigned64 extends IPFIXFieldType {

	public IPFIXFieldTypeSigned64() {
		super("signed64", CompleteDataType.forLong());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Shorter encodings are sign-extended, so the single byte FF and the eight bytes FF…FF
			// both give -1. A length such as 3 reads nothing, which leaves the field unset and the
			// buffer position unmoved.
			if(fieldLength == 8) {
				tuple.setLong(fieldName, bb.getLong());
			} else if (fieldLength == 4) {
				tuple.setLong(fieldName, bb.getInt());
			} else if (fieldLength == 2) {
				tuple.setLong(fieldName, bb.getShort());
			} else if (fieldLength == 1) {
				tuple.setLong(fieldName, bb.get());
			} else {
				//Unsupported number of bytes, go with null field
			}
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}

	}

}
