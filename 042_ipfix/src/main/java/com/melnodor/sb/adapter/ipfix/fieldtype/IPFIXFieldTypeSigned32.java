/*
 * Decodes a signed 32-bit IPFIX value, which may be reduced to two bytes or one, into an int
 * field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeSigned32 extends IPFIXFieldType {

	public IPFIXFieldTypeSigned32() {
		super("signed32", CompleteDataType.forInt());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Each read sign-extends in the buffer's byte order, so four bytes FF FF FF FE or two
			// bytes FF FE both give -2. Other lengths read nothing, which leaves the field unset
			// and the position unmoved.
			if(fieldLength == 4) {
				tuple.setInt(fieldName, bb.getInt());
			} else if (fieldLength == 2) {
				tuple.setInt(fieldName, bb.getShort());
			} else if (fieldLength == 1) {
				tuple.setInt(fieldName, bb.get());
			} else {
				//Unsupported number of bytes, go with null field value
			}
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
