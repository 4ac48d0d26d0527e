/*
 * Copies raw IPFIX octets into a blob tuple field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeOctetArray extends IPFIXFieldType {

	public IPFIXFieldTypeOctetArray() {
		super("octetArray", CompleteDataType.forBlob());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// The array is sized from bb.limit(), not fieldLength. get then reads that many bytes
			// from the current position, and if fewer remain the failure is wrapped and rethrown.
			byte[] nibbles = new byte[bb.limit()];
			bb.get(nibbles);
			tuple.setBlobBuffer(fieldName, ByteArrayView.makeCopiedView(nibbles));
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
}
