/*
 * Reads an IPFIX timestamp as two unsigned 32-bit words, whole seconds and then a fraction, and
 * stores them in a nested tuple built from the dictionary's time-with-fractions schema. The outer
 * field gets that nested tuple.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.ipfix.dictionary.IPFIXDictionary;
import com.melnodor.sb.adapter.ipfix.parse.ParseUtil;

import java.nio.ByteBuffer;

public class IPFIXFieldTypeDateTimeMicroseconds extends IPFIXFieldType {

	public IPFIXFieldTypeDateTimeMicroseconds() {
		super("dateTimeMicroseconds", CompleteDataType.forTuple(IPFIXDictionary
				.getTimeWithFractionsSchema()));
	}

	/**
	 * Lets a subclass reuse this decoding under another type name.
	 */
	public IPFIXFieldTypeDateTimeMicroseconds(String name) {
		super(name, CompleteDataType.forTuple(IPFIXDictionary.getTimeWithFractionsSchema()));
	}
	
	@Override
	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		// A new nested tuple is made on each call, so no value carries over from an earlier
		// record.
		Tuple valueTuple = 
			IPFIXDictionary.getTimeWithFractionsSchema().createTuple();
		try {
			// The seconds word must be read before the fraction word, because both come from the
			// same buffer in order. Only TupleException is wrapped, so a buffer underflow
			// propagates unchanged.
			valueTuple.setTimestamp("DateTimeSeconds", Timestamp
					.secs(0, ParseUtil.getUnsignedInt(bb)));
			valueTuple.setLong("Fractions", ParseUtil.getUnsignedInt(bb));
			tuple.setTuple(fieldName, valueTuple);
		} catch (TupleException e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
	
}
