/*
 * Decodes a signed 16-bit IPFIX value, which may be reduced to one byte, into an int field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeSigned16 extends IPFIXFieldType {

	public IPFIXFieldTypeSigned16() {
		super("signed16", CompleteDataType.forInt());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Both reads sign-extend in the buffer's byte order, so FF FE gives -2 and 80 gives
			// -128. Other lengths read nothing and leave the field unset.
			if(fieldLength == 2) {
				tuple.setInt(fieldName, bb.getShort());
			} else if(fieldLength == 1) {
				tuple.setInt(fieldName, bb.get());
			} else {
				//Unsupported number of bytes
			}
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
