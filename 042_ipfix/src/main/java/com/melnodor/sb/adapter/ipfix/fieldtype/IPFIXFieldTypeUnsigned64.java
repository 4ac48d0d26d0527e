/*
 * Decodes an unsigned 64-bit IPFIX value, which may be reduced to four, two or one bytes, into a
 * long field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeUnsigned64 extends IPFIXFieldType {

	public IPFIXFieldTypeUnsigned64() {
		super("unsigned64", CompleteDataType.forLong());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// The read width follows fieldLength, and each narrower form is read as unsigned, so
			// the two bytes FF FF give 65535 rather than -1. Lengths such as 3 or 5 read nothing,
			// which leaves the field unset and the buffer position unmoved.
			if(fieldLength == 8) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedLong(bb));
			} else if (fieldLength == 4) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedInt(bb));
			} else if (fieldLength == 2) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedShort(bb));
			} else if (fieldLength == 1) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedByte(bb));
			} else {
				//Unsupported number of bytes, go with with null field value
			}
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
