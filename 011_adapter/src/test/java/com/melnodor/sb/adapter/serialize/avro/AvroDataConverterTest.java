/*
 * Checks that converting a three-byte blob to a four-byte Avro fixed fails with a
 * StreamBaseException whose message gives both sizes exactly.
 */
package com.melnodor.sb.adapter.serialize.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;

import org.apache.avro.Schema;
import org.junit.Test;

/**
 * StreamBase field values converted to Avro values.
 */
public class AvroDataConverterTest {

	@Test
	public void aBlobShorterThanItsFixedIsRefused() throws Exception {
		Schema fixed = Schema.createFixed("F", null, "com.example", 4);
		try {
			AvroDataConverter.converters.get(DataType.BLOB).toAvroField(ByteArrayView.makeView(new byte[] { 1, 2, 3 }),
					CompleteDataType.forBlob(), fixed);
			// Reached only if no exception is thrown; the AssertionError from fail is not a
			// StreamBaseException, so it is not caught below.
			fail("a fixed(4) of 3 bytes was made");
		} catch (StreamBaseException e) {
			assertEquals("Field size differs from the fixed Avro field size.  Avro fixed length: 4, streambase field bytes: 3",
					e.getMessage());
		}
	}
}
