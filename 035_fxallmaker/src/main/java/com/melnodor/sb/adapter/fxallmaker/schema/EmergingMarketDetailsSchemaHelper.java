/*
 * Maps the emerging-market settlement details of an FXall order into a flat tuple of eight strings
 * and two booleans. Each helper instance is bound to one schema at construction, defaulting to the
 * built-in layout. It resolves all ten field handles by name right away, so populateTuple does no
 * lookups. A custom schema must use the same field names for its values to be picked up.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.EmergingMarketDetails;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

public class EmergingMarketDetailsSchemaHelper extends SchemaHelper
{
	/**
	 * Field names here must match the names passed to getField in initFields, because handles are
	 * resolved by name.
	 */
	public static final Schema.Field[] FIELDS = {
		new Schema.Field("BusinessDayConvention", CompleteDataType.forString()),
		new Schema.Field("Deliverable", CompleteDataType.forBool()),
		new Schema.Field("DisruptionFallback", CompleteDataType.forString()),
		new Schema.Field("FinancialCenter", CompleteDataType.forString()),
		new Schema.Field("FixingDate", CompleteDataType.forString()),
		new Schema.Field("FixingReference", CompleteDataType.forString()),
		new Schema.Field("FixingTime", CompleteDataType.forString()),
		new Schema.Field("GoverningLaw", CompleteDataType.forString()),
		new Schema.Field("OnShoreMarket", CompleteDataType.forBool()),
		new Schema.Field("SettlementCurrency", CompleteDataType.forString()),
	};

	public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

	// cache fields
	private Schema.Field FIELD_BUSINESS_DAY_CONVENTION;
	private Schema.Field FIELD_DELIVERABLE;
	private Schema.Field FIELD_DISRUPTION_FALLBACK;
	private Schema.Field FIELD_FINANCIAL_CENTER;
	private Schema.Field FIELD_FIXING_DATE;
	private Schema.Field FIELD_FIXING_REFERENCE;
	private Schema.Field FIELD_FIXING_TIME;
	private Schema.Field FIELD_GOVERNING_LAW;
	private Schema.Field FIELD_ON_SHORE_MARKET;
	private Schema.Field FIELD_SETTLEMENT_CURRENCY;

	/**
	 * Reads the schema field, so calling it before the constructor's assignment would bind handles
	 * to the default layout even when a custom schema was given.
	 */
	private void initFields()
	{
		FIELD_BUSINESS_DAY_CONVENTION = getField(schema, "BusinessDayConvention");
		FIELD_DELIVERABLE = getField(schema, "Deliverable");
		FIELD_DISRUPTION_FALLBACK = getField(schema, "DisruptionFallback");
		FIELD_FINANCIAL_CENTER = getField(schema, "FinancialCenter");
		FIELD_FIXING_DATE = getField(schema, "FixingDate");
		FIELD_FIXING_REFERENCE = getField(schema, "FixingReference");
		FIELD_FIXING_TIME = getField(schema, "FixingTime");
		FIELD_GOVERNING_LAW = getField(schema, "GoverningLaw");
		FIELD_ON_SHORE_MARKET = getField(schema, "OnShoreMarket");
		FIELD_SETTLEMENT_CURRENCY = getField(schema, "SettlementCurrency");
	}

	/**
	 * This default is in place before the constructor body runs, so the null check there only has
	 * to replace it.
	 */
	private Schema schema = DEFAULT_SCHEMA;
	public Schema getSchema()
	{
		return schema;
	}

	public EmergingMarketDetailsSchemaHelper(Schema customSchema)
	{

		if (customSchema != null)
		{
			schema = customSchema;
		}

		initFields();
	}

	/**
	 * A null details object gives null rather than an empty tuple. Otherwise each of the ten
	 * values is copied straight from its accessor.
	 */
	public Tuple populateTuple(EmergingMarketDetails details)
	{
		if(details == null) return null;

		Tuple tuple = schema.createTuple();
		safeSetString(tuple, FIELD_BUSINESS_DAY_CONVENTION, details.BusinessDayConvention());
		safeSetBoolean(tuple, FIELD_DELIVERABLE, details.Deliverable());
		safeSetString(tuple, FIELD_DISRUPTION_FALLBACK, details.DisruptionFallback());
		safeSetString(tuple, FIELD_FINANCIAL_CENTER, details.FinancialCenter());
		safeSetString(tuple, FIELD_FIXING_DATE, details.FixingDate());
		safeSetString(tuple, FIELD_FIXING_REFERENCE, details.FixingReference());
		safeSetString(tuple, FIELD_FIXING_TIME, details.FixingTime());
		safeSetString(tuple, FIELD_GOVERNING_LAW, details.GoverningLaw());
		safeSetBoolean(tuple, FIELD_ON_SHORE_MARKET, details.OnShoreMarket());
		safeSetString(tuple, FIELD_SETTLEMENT_CURRENCY, details.SettlementCurrency());

		return tuple;
	}
}
