/*
 * Checks that two nested tuple fields both named "a", at top.a with an INT field x and at top.b.a
 * with a STRING field y, stay distinct Avro records after the schema is turned to text and parsed
 * back.
 */
package com.melnodor.sb.adapter.serialize.avro;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import org.junit.Test;

/**
 * Avro schemas made from StreamBase schemas.
 */
public class AvroUtilTest {

	@Test
	public void nestedTuplesOfOneNameAreRecordsOfTheirOwn() {
		Schema x = new Schema(null, Schema.createField(DataType.INT, "x"));
		Schema y = new Schema(null, Schema.createField(DataType.STRING, "y"));
		Schema b = new Schema(null, Schema.createTupleField("a", y));
		Schema top = new Schema(null, Schema.createTupleField("a", x), Schema.createTupleField("b", b));
		// the text form is what the file writer keeps and reads back
		org.apache.avro.Schema avro = AvroUtil.getSchemaFromString(AvroUtil.createAvroSchema(top, "com.example").toString());
		org.apache.avro.Schema a = AvroUtil.getUnionDataType(avro.getField("a").schema());
		org.apache.avro.Schema ba = AvroUtil.getUnionDataType(
				AvroUtil.getUnionDataType(avro.getField("b").schema()).getField("a").schema());
		// Each record must keep its own first field: x for top.a and y for top.b.a; if both
		// resolved to one record, one of these checks would fail.
		assertEquals("x", a.getFields().get(0).name());
		assertEquals("y", ba.getFields().get(0).name());
	}
}
