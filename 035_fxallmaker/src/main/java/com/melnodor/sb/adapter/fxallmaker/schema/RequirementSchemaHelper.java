/*
 * Converts a CFXRequirement into a Tuple of a configurable schema, with one nested tuple per
 * settlement detail. The constructor resolves each named field against the chosen schema once and
 * stores null for any field the schema lacks. It also builds a SettlementDetailsSchemaHelper on
 * the element schema of the SettlementDetails list. populateTuple then copies each value through
 * the null-tolerant setters inherited from SchemaHelper, so a schema holding only some of the
 * default fields still works and its absent fields are skipped.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CFXRequirement;
import com.fxall.coreOrder.CFXSettlementDetails;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class RequirementSchemaHelper extends SchemaHelper {
	
	/**
	 * Default layout. initFields looks fields up by these exact names, so a supplied schema must
	 * use the same names for a value to be copied.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("Num", CompleteDataType.forInt()),
		new Schema.Field("TakerBuysBase", CompleteDataType.forBool()),
		new Schema.Field("Account", CompleteDataType.forString()),
		new Schema.Field("AccountLongName", CompleteDataType.forString()),
		new Schema.Field("DealtCurrency", CompleteDataType.forString()),
		new Schema.Field("DealtAmount", CompleteDataType.forString()),
		new Schema.Field("ContraAmount", CompleteDataType.forString()),
		new Schema.Field("MakerCustom", CompleteDataType.forString()),
		new Schema.Field("TakerCustom", CompleteDataType.forString()),
		new Schema.Field("SettlementDetails",CompleteDataType.forList(CompleteDataType.forTuple(SettlementDetailsSchemaHelper.DEFAULT_SCHEMA))),
		new Schema.Field("USIRequirement", CompleteDataType.forString()),
	};
	
	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	private Schema.Field FIELD_NUM;
	private Schema.Field FIELD_TAKER_BUYS_BASE;
	private Schema.Field FIELD_ACCOUNT;
	private Schema.Field FIELD_ACCOUNT_LONG_NAME;
	private Schema.Field FIELD_DEALT_CURRENCY;
	private Schema.Field FIELD_DEALT_AMOUNT;
	private Schema.Field FIELD_CONTRA_AMOUNT;
	private Schema.Field FIELD_MAKER_CUSTOM;
	private Schema.Field FIELD_TAKER_CUSTOM;
	private Schema.Field FIELD_SETTLEMENT_DETAILS;
	private Schema.Field FIELD_USI_REQUIREMENT;
	
	/**
	 * Must run after schema is final. Each lookup yields null when the schema has no such field,
	 * which turns the matching setter into a no-op.
	 */
	private void initFields() {
		FIELD_NUM = getField(schema, "Num");
		FIELD_TAKER_BUYS_BASE = getField(schema, "TakerBuysBase");
		FIELD_ACCOUNT = getField(schema, "Account");
		FIELD_ACCOUNT_LONG_NAME = getField(schema, "AccountLongName");
		FIELD_DEALT_CURRENCY = getField(schema, "DealtCurrency");
		FIELD_DEALT_AMOUNT = getField(schema, "DealtAmount");
		FIELD_CONTRA_AMOUNT = getField(schema, "ContraAmount");
		FIELD_MAKER_CUSTOM = getField(schema, "MakerCustom");
		FIELD_TAKER_CUSTOM = getField(schema, "TakerCustom");
		FIELD_SETTLEMENT_DETAILS = getField(schema, "SettlementDetails");
		FIELD_USI_REQUIREMENT = getField(schema, "USIRequirement");
	}
	
	
	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema() {
		return schema;
	}
	
	/**
	 * Starts on the default settlement schema and is replaced in the constructor when the schema
	 * has a SettlementDetails field, so nested tuples match that field's element schema.
	 */
	private SettlementDetailsSchemaHelper settlementDetailsSchemaHelper = new SettlementDetailsSchemaHelper(null);
	
	/**
	 * Field initializers have already set schema to DEFAULT_SCHEMA before this body runs, so a
	 * null argument keeps the default layout.
	 */
	public RequirementSchemaHelper(Schema schema) {
		if (schema != null) {
			this.schema = schema;
		}
		initFields();
		if (FIELD_SETTLEMENT_DETAILS != null) {
			settlementDetailsSchemaHelper = new SettlementDetailsSchemaHelper(FIELD_SETTLEMENT_DETAILS.getElementType().getSchema());
		}
	}

	/**
	 * Returns null for a null requirement. Otherwise it returns a new tuple in which any field
	 * whose value is null, or that the schema lacks, stays unset.
	 */
	public Tuple populateTuple(CFXRequirement requirement) {
		if (requirement == null) { return null; }
		Tuple tuple = schema.createTuple();
		safeSetInt(tuple, FIELD_NUM, requirement.Num());
		safeSetBoolean(tuple, FIELD_TAKER_BUYS_BASE, requirement.TakerBuysBase());
		safeSetString(tuple, FIELD_ACCOUNT, requirement.Account());
		safeSetString(tuple, FIELD_ACCOUNT_LONG_NAME, requirement.AccountLongName());
		safeSetString(tuple, FIELD_DEALT_CURRENCY, requirement.DealtCurrency());
		safeSetString(tuple, FIELD_DEALT_AMOUNT, requirement.DealtAmount());
		safeSetString(tuple, FIELD_CONTRA_AMOUNT, requirement.ContraAmount());
		safeSetString(tuple, FIELD_MAKER_CUSTOM, requirement.MakerCustom());
		safeSetString(tuple, FIELD_TAKER_CUSTOM, requirement.TakerCustom());
		// Skipped entirely when the schema has no SettlementDetails field, in which case the
		// enumeration is not read at all.
		if (FIELD_SETTLEMENT_DETAILS != null) {
			List<Tuple> settlementDetailsTuples = new LinkedList<Tuple>();
			Enumeration<?> settlementDetailsEnum = requirement.SettlementDetails();
			while (settlementDetailsEnum.hasMoreElements()) {
				CFXSettlementDetails settlementDetails = (CFXSettlementDetails)settlementDetailsEnum.nextElement();
				// Keeps input order. A null element yields a null entry, because the nested helper
				// returns null for null input.
				Tuple settlementDetailsTuple = settlementDetailsSchemaHelper.populateTuple(settlementDetails);
				settlementDetailsTuples.add(settlementDetailsTuple);
			}
			safeSetList(tuple, FIELD_SETTLEMENT_DETAILS, settlementDetailsTuples);
		}
		// The USI value is read generically by key and cast to String; a null result is left
		// unset.
		safeSetString(tuple, FIELD_USI_REQUIREMENT, (String)requirement.getValue(CFXRequirement.USIREQ));

		return tuple;
	}
	

	

}
