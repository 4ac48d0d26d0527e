/*
 * Maps a one-byte IPFIX boolean onto a boolean tuple field, registered under the name boolean.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeBoolean extends IPFIXFieldType {

	public IPFIXFieldTypeBoolean() {
		super("boolean", CompleteDataType.forBoolean());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// One byte is read whatever fieldLength says: 1 gives true, 2 gives false, and any
			// other value, such as 0, leaves the field unset.
			short b = ParseUtil.getUnsignedByte(bb);
			if (b == (short) 1) {
				tuple.setBoolean(fieldName, true);
			} else if (b == (short) 2) {
				tuple.setBoolean(fieldName, false);
			} else {
				//No interpretation, go with null field
			}
		} catch (Exception e) {
			// Any read or tuple failure, including an empty buffer, is reported with this field
			// name and type.
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
