/*
 * Decodes an IPFIX float64 field into a double tuple field and picks the read by the encoded
 * length.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeFloat64 extends IPFIXFieldType {

	public IPFIXFieldTypeFloat64() {
		super("float64", CompleteDataType.forDouble());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Eight bytes are read as a double and four bytes as a float. Two or one bytes are
			// read as a signed integer widened to double, so the single byte FF gives -1.0. Any
			// other length reads nothing and leaves the field unset.
			if (fieldLength == 8) {
				tuple.setDouble(fieldName, bb.getDouble());
			} else if (fieldLength == 4) {
				tuple.setDouble(fieldName, bb.getFloat());
			} else if (fieldLength == 2) {
				tuple.setDouble(fieldName, bb.getShort());
			} else if (fieldLength == 1) {
				tuple.setDouble(fieldName, bb.get());
			} else {
				//Unsupported number of bytes, go with null field
			}
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
}
