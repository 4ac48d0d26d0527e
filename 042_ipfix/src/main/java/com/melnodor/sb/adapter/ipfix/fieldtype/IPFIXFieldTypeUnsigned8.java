/*
 * Decodes a one-byte unsigned IPFIX value into an int field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeUnsigned8 extends IPFIXFieldType {

	public IPFIXFieldTypeUnsigned8() {
		super("unsigned8", CompleteDataType.forInt());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// One byte is read whatever fieldLength says. The value is kept unsigned, so FF gives
			// 255 rather than -1.
			tuple.setInt(fieldName, ParseUtil.getUnsignedByte(bb));
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
