/*
 * Decodes an unsigned 32-bit IPFIX value, which may be reduced to two bytes or one, into a long
 * field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeUnsigned32 extends IPFIXFieldType {

	public IPFIXFieldTypeUnsigned32() {
		super("unsigned32", CompleteDataType.forLong());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// A long is used because unsigned 32-bit values reach 4294967295, past the int range.
			// For example, FF FF FF FF gives 4294967295. Other lengths read nothing, which leaves
			// the field unset and the position unmoved.
			if(fieldLength == 4) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedInt(bb));
			} else if (fieldLength == 2) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedShort(bb));
			} else if (fieldLength == 1) {
				tuple.setLong(fieldName, ParseUtil.getUnsignedByte(bb));	
			} else {
				//Unsupported number of bytes, go with null field value
			}			
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}

	}

}
