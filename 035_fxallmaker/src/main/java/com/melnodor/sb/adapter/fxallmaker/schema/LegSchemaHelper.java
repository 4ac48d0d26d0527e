/*
 * Converts one CFXLeg into a Tuple of leg attributes plus two nested lists, one of rate components
 * and one of requirements. As in the order helper, the constructor fixes the schema, resolves
 * fields by name, and builds a ComponentSchemaHelper and a RequirementSchemaHelper from the
 * element schemas of the list fields. populateTuple copies the typed getters first, expands both
 * enumerations through the child helpers, and finally reads three values through the leg's generic
 * key lookup. InstrumentOrderSchemaHelper calls it once per leg, using the helper it built from
 * its Legs field.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXLeg;
import com.fxall.coreOrder.CFXRateComponent;
import com.fxall.coreOrder.CFXRequirement;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class LegSchemaHelper extends SchemaHelper {

	/**
	 * Num is an int and TakerBuysBase a bool; every other scalar, including amounts and the mid
	 * rate, is kept as a string. The last three fields have no typed getter and are filled through
	 * getValue.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Num", CompleteDataType.forInt()),
		new Schema.Field("TakerBuysBase", CompleteDataType.forBool()),
		new Schema.Field("SpotDate", CompleteDataType.forString()),
		new Schema.Field("ValueDate", CompleteDataType.forString()),
		new Schema.Field("ValueDateType", CompleteDataType.forString()),
		new Schema.Field("DealtCurrency", CompleteDataType.forString()),
		new Schema.Field("DealtAmount", CompleteDataType.forString()),
		new Schema.Field("ContraAmount", CompleteDataType.forString()),
		new Schema.Field("Components", CompleteDataType.forList(CompleteDataType.forTuple(ComponentSchemaHelper.DEFAULT_SCHEMA))),
		new Schema.Field("Requirements", CompleteDataType.forList(CompleteDataType.forTuple(RequirementSchemaHelper.DEFAULT_SCHEMA))),
		new Schema.Field("FixingDate", CompleteDataType.forString()),
		new Schema.Field("MidRate", CompleteDataType.forString()),
		new Schema.Field("USILeg", CompleteDataType.forString())
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	/**
	 * Must run after the schema is chosen, because the child helpers built next depend on the
	 * Components and Requirements fields it resolves.
	 */
	private void initFields() {
		FIELD_NUM = getField(schema, "Num");
		FIELD_TAKER_BUYS_BASE = getField(schema, "TakerBuysBase");
		FIELD_SPOT_DATE = getField(schema, "SpotDate");
		FIELD_VALUE_DATE = getField(schema, "ValueDate");
		FIELD_VALUE_DATE_TYPE = getField(schema, "ValueDateType");
		FIELD_DEALT_CURRENCY = getField(schema, "DealtCurrency");
		FIELD_DEALT_AMOUNT = getField(schema, "DealtAmount");
		FIELD_CONTRA_AMOUNT = getField(schema, "ContraAmount");
		FIELD_COMPONENTS = getField(schema, "Components");
		FIELD_REQUIREMENTS = getField(schema, "Requirements");
		FIELD_FIXING_DATE = getField(schema, "FixingDate");
		FIELD_MID_RATE = getField(schema, "MidRate");
		FIELD_USI_LEG = getField(schema, "USILeg");
	}

	private Schema.Field FIELD_NUM;
	private Schema.Field FIELD_TAKER_BUYS_BASE;
	private Schema.Field FIELD_SPOT_DATE;
	private Schema.Field FIELD_VALUE_DATE;
	private Schema.Field FIELD_VALUE_DATE_TYPE;
	private Schema.Field FIELD_DEALT_CURRENCY;
	private Schema.Field FIELD_DEALT_AMOUNT;
	private Schema.Field FIELD_CONTRA_AMOUNT;
	private Schema.Field FIELD_COMPONENTS;
	private Schema.Field FIELD_REQUIREMENTS;
	private Schema.Field FIELD_FIXING_DATE;
	private Schema.Field FIELD_MID_RATE;
	private Schema.Field FIELD_USI_LEG;

	public Schema getSchema() {
		return schema;
	}

	private Schema schema = DEFAULT_SCHEMA;

	public LegSchemaHelper(Schema schema) {
		if (schema != null) {
			this.schema = schema;
		}
		initFields();
		// A custom parent schema can declare different element schemas, so the child helpers are
		// rebuilt from them. When a list field is absent, the default helper from the initializer
		// stays but populateTuple never uses it.
		if (FIELD_COMPONENTS != null) {
			componentSchemaHelper = new ComponentSchemaHelper(FIELD_COMPONENTS.getElementType().getSchema());
		}
		if (FIELD_REQUIREMENTS != null) {
			requirementSchemaHelper = new RequirementSchemaHelper(FIELD_REQUIREMENTS.getElementType().getSchema());
		} // No other nested types to initialize.
	}

	/**
	 * These initializers run before the constructor body, which overwrites them when the matching
	 * fields exist.
	 */
	private ComponentSchemaHelper componentSchemaHelper = new ComponentSchemaHelper(null);
	private RequirementSchemaHelper requirementSchemaHelper = new RequirementSchemaHelper(null);

	/**
	 *  Construct a Tuple representing this message.  Uses this.getSchema().
	 *
	 *  @param leg The object to translate into a Tuple.
	 */
	public Tuple populateTuple(CFXLeg leg) {
		if (leg == null)
			return null;

		Tuple tuple = schema.createTuple();

		// Num and TakerBuysBase go through the int and boolean setters so their values match the
		// field types in the schema.
		safeSetInt(tuple, FIELD_NUM, leg.Num());
		safeSetBoolean(tuple, FIELD_TAKER_BUYS_BASE, leg.TakerBuysBase());
		safeSetString(tuple, FIELD_SPOT_DATE, leg.SpotDate());
		safeSetString(tuple, FIELD_VALUE_DATE, leg.ValueDate());
		safeSetString(tuple, FIELD_VALUE_DATE_TYPE, leg.ValueDateType());
		safeSetString(tuple, FIELD_DEALT_CURRENCY, leg.DealtCurrency());
		safeSetString(tuple, FIELD_DEALT_AMOUNT, leg.DealtAmount());
		safeSetString(tuple, FIELD_CONTRA_AMOUNT, leg.ContraAmount());
		List<Tuple> componentTuples = new LinkedList<Tuple>();
		if (FIELD_COMPONENTS != null) {
			// Components keep enumeration order. Each element must be a CFXRateComponent, or the
			// cast throws ClassCastException.
			Enumeration<?> componentEnum = leg.Components();
			while (componentEnum.hasMoreElements()) {
				CFXRateComponent component = (CFXRateComponent) componentEnum.nextElement();
				Tuple componentTuple = componentSchemaHelper.populateTuple(component);
				componentTuples.add(componentTuple);
			}
			// Set only when the field exists; a leg with no components gets an empty list.
			safeSetList(tuple, FIELD_COMPONENTS, componentTuples);
		}
		List<Tuple> requirementTuples = new LinkedList<Tuple>();
		if (FIELD_REQUIREMENTS != null) {
			// Same pattern as for components: enumeration order is kept and each element is cast
			// to CFXRequirement.
			Enumeration<?> requirementEnum = leg.Requirements();
			while (requirementEnum.hasMoreElements()) {
				CFXRequirement requirement = (CFXRequirement) requirementEnum.nextElement();
				Tuple requirementTuple = requirementSchemaHelper.populateTuple(requirement);
				requirementTuples.add(requirementTuple);
			}
			safeSetList(tuple, FIELD_REQUIREMENTS, requirementTuples);
		}
		// getValue returns Object, so each cast needs a String or null, and any other type throws
		// ClassCastException. Two keys are string literals and one is the CFXLeg constant.
		safeSetString(tuple, FIELD_FIXING_DATE, (String)leg.getValue("FIXING_DATE"));
		safeSetString(tuple, FIELD_MID_RATE, (String)leg.getValue("MID_RATE"));
		safeSetString(tuple, FIELD_USI_LEG, (String)leg.getValue(CFXLeg.USILEG));
		return tuple;
	}
}
