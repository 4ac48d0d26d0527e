/*
 * Reads an IPFIX millisecond timestamp as one unsigned 64-bit value and stores it in a timestamp
 * field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeDateTimeMilliseconds extends IPFIXFieldType {

	public IPFIXFieldTypeDateTimeMilliseconds() {
		super("dateTimeMilliseconds", CompleteDataType.forTimestamp());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// fieldLength is not consulted, and the read width is whatever
			// ParseUtil.getUnsignedLong takes. Only TupleException is wrapped, so a short buffer
			// raises its own exception.
			tuple.setTimestamp(fieldName, Timestamp.msecs(0, ParseUtil.getUnsignedLong(bb)));
		} catch (TupleException e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
