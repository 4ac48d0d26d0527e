/*
 * Converts a CFXSettlementDetails into a tuple holding its type as text and its lines as a list of
 * strings, resolving both fields by name against a default or supplied schema at construction.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXSettlementDetails;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class SettlementDetailsSchemaHelper extends SchemaHelper {
	
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Type", CompleteDataType.forString()),
		new Schema.Field("Lines", CompleteDataType.forList(CompleteDataType.forString())),
	};
	
	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	private void initFields() {
		FIELD_TYPE = getField(schema, "Type");
		FIELD_LINES = getField(schema, "Lines");
	}
	private Schema.Field FIELD_TYPE;
	private Schema.Field FIELD_LINES;
	
	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema() {return schema;}
	
	
	/**
	 * A null schema keeps DEFAULT_SCHEMA. Fields are looked up after the assignment, so they
	 * belong to the schema actually used.
	 */
	public SettlementDetailsSchemaHelper(Schema schema) {
		if (schema != null) {
			this.schema = schema;
		}
		initFields();
	}
	
	public Tuple populateTuple(CFXSettlementDetails settlementDetails) {
		if (settlementDetails == null) { return null; }
		Tuple tuple = schema.createTuple();
		// The type object is turned into text with toString; if the schema has no Type field, the
		// value is not written.
		safeSetString(tuple, FIELD_TYPE, settlementDetails.Type().toString());
		
		if (FIELD_LINES != null) {
			List<String> lines = new LinkedList<String>();
			Enumeration<?> lineEnum = settlementDetails.Lines();
			// Lines are copied in enumeration order, each cast to String; an empty enumeration
			// still sets an empty list.
			while (lineEnum.hasMoreElements()) {
				String line = (String)lineEnum.nextElement();
				lines.add(line);
			}
			safeSetList(tuple, FIELD_LINES, lines);
		}
		
		
		return tuple;
	}

}
