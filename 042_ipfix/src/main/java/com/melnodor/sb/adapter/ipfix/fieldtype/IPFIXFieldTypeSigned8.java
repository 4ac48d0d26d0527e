/*
 * Decodes a one-byte signed IPFIX value into an int field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeSigned8 extends IPFIXFieldType {

	public IPFIXFieldTypeSigned8() {
		super("signed8", CompleteDataType.forInt());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// One byte is read whatever fieldLength says and is sign-extended, so FF gives -1 and
			// 7F gives 127.
			tuple.setInt(fieldName, bb.get());
		} catch(Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
