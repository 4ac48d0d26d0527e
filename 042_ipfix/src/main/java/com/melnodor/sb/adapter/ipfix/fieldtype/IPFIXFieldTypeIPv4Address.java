/*
 * Decodes a four-byte IPv4 address into dotted-decimal text for a string field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.net.Inet4Address;
import java.nio.ByteBuffer;

public class IPFIXFieldTypeIPv4Address extends IPFIXFieldType {

	public IPFIXFieldTypeIPv4Address() {
		super("ipv4Address", CompleteDataType.forString());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			// Exactly four bytes are read, whatever fieldLength says. With four bytes,
			// getByAddress returns an Inet4Address, so the cast holds. Bytes C0 A8 00 01 become
			// 192.168.0.1.
			byte[] bytes = new byte[4];
			bb.get(bytes);
			Inet4Address in = (Inet4Address) Inet4Address.getByAddress(bytes);
			String address = in.getHostAddress();
			tuple.setString(fieldName, address);
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}
}
