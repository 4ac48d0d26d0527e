/*
 * Decodes a sixteen-byte IPv6 address into its text form for a string field.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.net.Inet6Address;
import java.nio.ByteBuffer;

public class IPFIXFieldTypeIPv6Address extends IPFIXFieldType {

	public IPFIXFieldTypeIPv6Address() {
		super("ipv6Address", CompleteDataType.forString());
	}

	public void fillTupleField(Tuple tuple, ByteBuffer bb, String fieldName,
			int fieldLength) throws IPFIXFieldTypeFillTupleException {
		try {
			byte[] bytes = new byte[16];
			bb.get(bytes);
			// Sixteen bytes are read whatever fieldLength says. A null host name means no lookup
			// is made, and a negative scope id adds no %scope suffix to the text.
			Inet6Address in = Inet6Address.getByAddress(null, bytes, -1);
			String address = in.getHostAddress();
			tuple.setString(fieldName, address);
		} catch (Exception e) {
			throw new IPFIXFieldTypeFillTupleException(fieldName, this);
		}
	}

}
