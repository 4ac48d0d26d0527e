/*
 * Converts a CFXOrder into a Tuple holding currency and amount strings, a nested
 * AdditionalCurrencyInfo tuple and a list of leg tuples. Construction picks the schema, resolves
 * its fields by name, and builds child helpers from the nested schemas those fields declare, so
 * each nested tuple matches the shape its parent field expects. populateTuple fills the scalar
 * fields directly and hands the nested parts to the child helpers. Each leg goes through
 * LegSchemaHelper, which in turn expands the leg's components and requirements.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXOrder;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class InstrumentOrderSchemaHelper extends SchemaHelper {

	/**
	 * The two nested field types take the child helpers' DEFAULT_SCHEMA, so loading this class
	 * initializes those classes first.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Type", CompleteDataType.forString()),
		new Schema.Field("BaseCurrency", CompleteDataType.forString()),
		new Schema.Field("TermsCurrency", CompleteDataType.forString()),
		new Schema.Field("DealtCurrency", CompleteDataType.forString()),
		new Schema.Field("DealtAmount", CompleteDataType.forString()),
		new Schema.Field("ContraAmount", CompleteDataType.forString()),
		new Schema.Field("AdditionalCurrencyInfo", CompleteDataType.forTuple(EmergingMarketDetailsSchemaHelper.DEFAULT_SCHEMA)),
		new Schema.Field("Legs", CompleteDataType.forList(CompleteDataType.forTuple(LegSchemaHelper.DEFAULT_SCHEMA)))
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	private void initFields() {
		FIELD_TYPE = getField(schema, "Type");
		FIELD_BASE_CURRENCY = getField(schema, "BaseCurrency");
		FIELD_TERMS_CURRENCY = getField(schema, "TermsCurrency");
		FIELD_DEALT_CURRENCY = getField(schema, "DealtCurrency");
		FIELD_DEALT_AMOUNT = getField(schema, "DealtAmount");
		FIELD_CONTRA_AMOUNT = getField(schema, "ContraAmount");
		FIELD_ADDITIONAL_CURRENCY_INFO = getField(schema, "AdditionalCurrencyInfo");
		FIELD_LEGS = getField(schema, "Legs");
	}

	private Schema.Field FIELD_TYPE;
	private Schema.Field FIELD_BASE_CURRENCY;
	private Schema.Field FIELD_TERMS_CURRENCY;
	private Schema.Field FIELD_DEALT_CURRENCY;
	private Schema.Field FIELD_DEALT_AMOUNT;
	private Schema.Field FIELD_CONTRA_AMOUNT;
	private Schema.Field FIELD_ADDITIONAL_CURRENCY_INFO;
	private Schema.Field FIELD_LEGS;

	public Schema getSchema() {
		return schema;
	}

	private Schema schema = DEFAULT_SCHEMA;

	public InstrumentOrderSchemaHelper(Schema schema) {
		if (schema != null) {
			this.schema = schema;
		}
		initFields();
		// The child helper is rebuilt from the schema this field carries, which can differ from
		// the child's default when a custom parent schema was given. When the field is null the
		// rebuild is skipped and populateTuple leaves the field unset.
		if (FIELD_ADDITIONAL_CURRENCY_INFO != null) {
			emergingMarketDetailsSchemaHelper = new EmergingMarketDetailsSchemaHelper(FIELD_ADDITIONAL_CURRENCY_INFO.getSchema());
		}
		if (FIELD_LEGS != null) {
			// For a list field the tuple schema sits on the element type, not on the field itself.
			legSchemaHelper = new LegSchemaHelper(FIELD_LEGS.getElementType().getSchema());
		} // No other nested types to initialize.
	}

	/**
	 * These initializers run before the constructor body, so a default helper always exists and is
	 * replaced only when the matching field is present.
	 */
	private EmergingMarketDetailsSchemaHelper emergingMarketDetailsSchemaHelper = new EmergingMarketDetailsSchemaHelper(null);
	private LegSchemaHelper legSchemaHelper = new LegSchemaHelper(null);

	/**
	 *  Construct a Tuple representing this message.  Uses this.getSchema().
	 *
	 *  @param instrumentOrder The object to translate into a Tuple.
	 */
	public Tuple populateTuple(CFXOrder instrumentOrder) {
		if (instrumentOrder == null)
			return null;

		Tuple tuple = schema.createTuple();

		// Type is stored as its toString text; the other values are copied as given.
		safeSetString(tuple, FIELD_TYPE, instrumentOrder.Type().toString());
		safeSetString(tuple, FIELD_BASE_CURRENCY, instrumentOrder.BaseCurrency());
		safeSetString(tuple, FIELD_TERMS_CURRENCY, instrumentOrder.TermsCurrency());
		safeSetString(tuple, FIELD_DEALT_CURRENCY, instrumentOrder.DealtCurrency());
		safeSetString(tuple, FIELD_DEALT_AMOUNT, instrumentOrder.DealtAmount());
		safeSetString(tuple, FIELD_CONTRA_AMOUNT, instrumentOrder.ContraAmount());
		if (FIELD_ADDITIONAL_CURRENCY_INFO != null) {
			safeSetTuple(tuple,
					FIELD_ADDITIONAL_CURRENCY_INFO,
					emergingMarketDetailsSchemaHelper.populateTuple(instrumentOrder.AdditionalCurrencyInfo()));
		}
		List<Tuple> legTuples = new LinkedList<Tuple>();
		if (FIELD_LEGS != null) {
			// Legs are added in enumeration order. Each element is cast to CFXLeg, so any other
			// element type throws ClassCastException. A null element adds a null entry, because
			// LegSchemaHelper.populateTuple returns null for it.
			Enumeration<?> legEnum = instrumentOrder.Legs();
			while (legEnum.hasMoreElements()) {
				CFXLeg leg = (CFXLeg) legEnum.nextElement();
				Tuple legTuple = legSchemaHelper.populateTuple(leg);
				legTuples.add(legTuple);
			}
			// When the field exists, an order with no legs still gets an empty list rather than no
			// value.
			safeSetList(tuple, FIELD_LEGS, legTuples);
		}
		return tuple;
	}
}
