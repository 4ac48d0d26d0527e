/*
 * Decodes an unsigned 16-bit IPFIX value, which may be reduced to one byte, into an int field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeUnsigned16 extends IPFIXFieldType {

	public IPFIXFieldTypeUnsigned16() {
		super("unsigned16", CompleteDataType.forInt());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// The int field holds the full unsigned range, so bytes FF FE give 65534, not -2.
			// Lengths other than 2 or 1 read nothing and leave the field unset.
			if(fieldLength == 2) {
				tuple.setInt(fieldName, ParseUtil.getUnsignedShort(bb));
			} else if(fieldLength == 1) {
				tuple.setInt(fieldName, ParseUtil.getUnsignedByte(bb));
			} else {
				//Unsupported number of bytes, go with null field value
			}
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
