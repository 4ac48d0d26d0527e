/*
 * Decodes an IPFIX float32 field into a double tuple field and picks the read by the encoded
 * length.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeFloat32 extends IPFIXFieldType {

	public IPFIXFieldTypeFloat32() {
		super("float32", CompleteDataType.forDouble());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Four bytes are read as a float. Two or one bytes are read as a signed integer
			// widened to double, so FF FE gives -2.0. Any other length reads nothing, which leaves
			// the field unset and the buffer position unmoved.
			if (fieldLength == 4) {
				tuple.setDouble(fieldName, bb.getFloat());
			} else if (fieldLength == 2) {
				tuple.setDouble(fieldName, bb.getShort());
			} else if (fieldLength == 1) {
				tuple.setDouble(fieldName, bb.get());
			} else {
				//Unsupported number of bytes
			}
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
}
