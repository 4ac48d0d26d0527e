/*
 * Reads an IPFIX seconds timestamp as one unsigned 32-bit value and stores it in a timestamp
 * field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeDateTimeSeconds extends IPFIXFieldType {

	public IPFIXFieldTypeDateTimeSeconds() {
		super("dateTimeSeconds", CompleteDataType.forTimestamp());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// The value goes to Timestamp.secs as seconds and fieldLength is ignored. Only
			// TupleException is wrapped, so an underflowing buffer throws its own exception.
			tuple.setTimestamp(fieldName, Timestamp.secs(0, ParseUtil.getUnsignedInt(bb)));
		} catch (TupleException e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
