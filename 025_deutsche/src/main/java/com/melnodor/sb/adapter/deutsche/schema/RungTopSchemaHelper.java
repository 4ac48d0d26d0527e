/*
 * Defines three fixed record layouts (spot, forward and swap) as arrays of typed fields and wraps
 * each array in a Schema. When the class loads, it looks up every field name once and stores both
 * its index and its Field object as constants, so callers never have to search by name. Each later
 * layout repeats the earlier one in the same order and then adds fields: forward adds
 * NearForwardPoints, and swap also adds the far-leg fields and SwapPoints. The static initializers
 * depend on one another and run in textual order: field arrays, then schemas, then index lookups,
 * then Field lookups.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;

/**
 * Holds only static final constants and declares no methods, so nothing here is ever instantiated
 * or changed after class initialization.
 */
public class RungTopSchemaHelper
{
    /**
     * Spot layout of 15 fields: nine shared descriptors (identifiers, currencies, side, the two
     * flags, trading currency) followed by the spot date and rate and the near tenor, date, rate
     * and amount. Each name here must match, character for character, the string passed to
     * getFieldIndex further down, so renaming an entry means editing its lookup too.
     */
    public static final Field[] SPOT_FIELDS = new Field[] {
        new Field("QuoteId", CompleteDataType.forString()),
        new Field("QuoteVariant", CompleteDataType.forString()),
        new Field("BaseCcy", CompleteDataType.forString()),
        new Field("QuoteCcy", CompleteDataType.forString()),
        new Field("AssetVariant", CompleteDataType.forString()),
        new Field("Side", CompleteDataType.forString()),
        new Field("IsTradable", CompleteDataType.forBool()),
        new Field("IsValid", CompleteDataType.forBool()),
        new Field("TradingCcy", CompleteDataType.forString()),
        new Field("SpotDate", CompleteDataType.forTimestamp()),
        new Field("SpotRate", CompleteDataType.forDouble()),
        new Field("NearTenor", CompleteDataType.forString()),
        new Field("NearDate", CompleteDataType.forTimestamp()),
        new Field("NearRate", CompleteDataType.forDouble()),
        new Field("NearAmount", CompleteDataType.forDouble())
    };

    /**
     * Forward layout of 16 fields: the same 15 entries as SPOT_FIELDS, in the same order, plus
     * NearForwardPoints as a double at the end.
     */
    public static final Field[] FORWARD_FIELDS = new Field[] {
        new Field("QuoteId", CompleteDataType.forString()),
        new Field("QuoteVariant", CompleteDataType.forString()),
        new Field("BaseCcy", CompleteDataType.forString()),
        new Field("QuoteCcy", CompleteDataType.forString()),
        new Field("AssetVariant", CompleteDataType.forString()),
        new Field("Side", CompleteDataType.forString()),
        new Field("IsTradable", CompleteDataType.forBool()),
        new Field("IsValid", CompleteDataType.forBool()),
        new Field("TradingCcy", CompleteDataType.forString()),
        new Field("SpotDate", CompleteDataType.forTimestamp()),
        new Field("SpotRate", CompleteDataType.forDouble()),
        new Field("NearTenor", CompleteDataType.forString()),
        new Field("NearDate", CompleteDataType.forTimestamp()),
        new Field("NearRate", CompleteDataType.forDouble()),
        new Field("NearAmount", CompleteDataType.forDouble()),
        new Field("NearForwardPoints", CompleteDataType.forDouble())
    };

    /**
     * Swap layout of 22 fields: the 16 forward entries, then six more (FarTenor, FarDate, FarRate,
     * FarAmount, FarForwardPoints, SwapPoints). The blank lines only group the shared, near-leg
     * and far-leg entries and have no effect.
     */
    public static final Field[] SWAP_FIELDS = new Field[] {
        new Field("QuoteId", CompleteDataType.forString()),
        new Field("QuoteVariant", CompleteDataType.forString()),
        new Field("BaseCcy", CompleteDataType.forString()),
        new Field("QuoteCcy", CompleteDataType.forString()),
        new Field("AssetVariant", CompleteDataType.forString()),
        new Field("Side", CompleteDataType.forString()),
        new Field("IsTradable", CompleteDataType.forBool()),
        new Field("IsValid", CompleteDataType.forBool()),
        new Field("TradingCcy", CompleteDataType.forString()),

        new Field("SpotDate", CompleteDataType.forTimestamp()),
        new Field("SpotRate", CompleteDataType.forDouble()),
        new Field("NearTenor", CompleteDataType.forString()),
        new Field("NearDate", CompleteDataType.forTimestamp()),
        new Field("NearRate", CompleteDataType.forDouble()),
        new Field("NearAmount", CompleteDataType.forDouble()),
        new Field("NearForwardPoints", CompleteDataType.forDouble()),

        new Field("FarTenor", CompleteDataType.forString()),
        new Field("FarDate", CompleteDataType.forTimestamp()),
        new Field("FarRate", CompleteDataType.forDouble()),
        new Field("FarAmount", CompleteDataType.forDouble()),
        new Field("FarForwardPoints", CompleteDataType.forDouble()),
        new Field("SwapPoints", CompleteDataType.forDouble())

    };

    /**
     * Each schema is built from its field array, with null as the first constructor argument. It
     * must be declared below its array, because Java rejects a static initializer that uses a
     * later static field by simple name as an illegal forward reference.
     */
    public static final Schema SPOT_SCHEMA = new Schema(null, SPOT_FIELDS);
    public static final Schema FORWARD_SCHEMA = new Schema(null, FORWARD_FIELDS);
    public static final Schema SWAP_SCHEMA = new Schema(null, SWAP_FIELDS);

    /**
     * Spot indices are resolved once, during class initialization, by asking SPOT_SCHEMA for each
     * name in SPOT_FIELDS. These lines depend on the schema constants above them already being
     * set.
     */
    public static final int IDX_FIELD_SPOT_QUOTEID = SPOT_SCHEMA.getFieldIndex("QuoteId");
    public static final int IDX_FIELD_SPOT_QUOTEVARIANT = SPOT_SCHEMA.getFieldIndex("QuoteVariant");
    public static final int IDX_FIELD_SPOT_BASECCY = SPOT_SCHEMA.getFieldIndex("BaseCcy");
    public static final int IDX_FIELD_SPOT_QUOTECCY = SPOT_SCHEMA.getFieldIndex("QuoteCcy");
    public static final int IDX_FIELD_SPOT_ASSETVARIANT = SPOT_SCHEMA.getFieldIndex("AssetVariant");
    public static final int IDX_FIELD_SPOT_SIDE = SPOT_SCHEMA.getFieldIndex("Side");
    public static final int IDX_FIELD_SPOT_ISTRADABLE = SPOT_SCHEMA.getFieldIndex("IsTradable");
    public static final int IDX_FIELD_SPOT_ISVALID = SPOT_SCHEMA.getFieldIndex("IsValid");
    public static final int IDX_FIELD_SPOT_TRADING_CURRENCY = SPOT_SCHEMA.getFieldIndex("TradingCcy");

    /**
     * The spot, near-leg and amount indices come from the spot schema. That schema has no
     * NearForwardPoints, so no spot index exists for it.
     */
    public static final int IDX_FIELD_SPOT_SPOTDATE = SPOT_SCHEMA.getFieldIndex("SpotDate");
    public static final int IDX_FIELD_SPOT_SPOTRATE = SPOT_SCHEMA.getFieldIndex("SpotRate");
    public static final int IDX_FIELD_SPOT_NEARTENOR = SPOT_SCHEMA.getFieldIndex("NearTenor");
    public static final int IDX_FIELD_SPOT_NEARDATE = SPOT_SCHEMA.getFieldIndex("NearDate");
    public static final int IDX_FIELD_SPOT_NEARRATE = SPOT_SCHEMA.getFieldIndex("NearRate");
    public static final int IDX_FIELD_SPOT_NEARAMOUNT = SPOT_SCHEMA.getFieldIndex("NearAmount");

    /**
     * The forward indices are looked up in FORWARD_SCHEMA, not SPOT_SCHEMA. Nothing here
     * guarantees that a same-named field sits at the same index in both schemas, so keep each
     * index constant with the schema it came from.
     */
    public static final int IDX_FIELD_FORWARD_QUOTEID = FORWARD_SCHEMA.getFieldIndex("QuoteId");
    public static final int IDX_FIELD_FORWARD_QUOTEVARIANT = FORWARD_SCHEMA.getFieldIndex("QuoteVariant");
    public static final int IDX_FIELD_FORWARD_BASECCY = FORWARD_SCHEMA.getFieldIndex("BaseCcy");
    public static final int IDX_FIELD_FORWARD_QUOTECCY = FORWARD_SCHEMA.getFieldIndex("QuoteCcy");
    public static final int IDX_FIELD_FORWARD_ASSETVARIANT = FORWARD_SCHEMA.getFieldIndex("AssetVariant");
    public static final int IDX_FIELD_FORWARD_SIDE = FORWARD_SCHEMA.getFieldIndex("Side");
    public static final int IDX_FIELD_FORWARD_ISTRADABLE = FORWARD_SCHEMA.getFieldIndex("IsTradable");
    public static final int IDX_FIELD_FORWARD_ISVALID = FORWARD_SCHEMA.getFieldIndex("IsValid");

    /**
     * The blank line above is only grouping; the trading-currency index is resolved the same way
     * as the other forward indices.
     */
    public static final int IDX_FIELD_FORWARD_TRADING_CURRENCY = FORWARD_SCHEMA.getFieldIndex("TradingCcy");
    public static final int IDX_FIELD_FORWARD_SPOTDATE = FORWARD_SCHEMA.getFieldIndex("SpotDate");
    public static final int IDX_FIELD_FORWARD_SPOTRATE = FORWARD_SCHEMA.getFieldIndex("SpotRate");
    public static final int IDX_FIELD_FORWARD_NEARTENOR = FORWARD_SCHEMA.getFieldIndex("NearTenor");
    public static final int IDX_FIELD_FORWARD_NEARDATE = FORWARD_SCHEMA.getFieldIndex("NearDate");
    public static final int IDX_FIELD_FORWARD_NEARRATE = FORWARD_SCHEMA.getFieldIndex("NearRate");
    public static final int IDX_FIELD_FORWARD_NEARAMOUNT = FORWARD_SCHEMA.getFieldIndex("NearAmount");
    /**
     * NearForwardPoints exists in both the forward and swap layouts, so it gets an index constant
     * in each of those two groups.
     */
    public static final int IDX_FIELD_FORWARD_NEARFORWARDPOINTS = FORWARD_SCHEMA.getFieldIndex("NearForwardPoints");

    /**
     * The swap indices are resolved against SWAP_SCHEMA, the 22-field layout, and should be used
     * only with records built from that schema.
     */
    public static final int IDX_FIELD_SWAP_QUOTEID = SWAP_SCHEMA.getFieldIndex("QuoteId");
    public static final int IDX_FIELD_SWAP_QUOTEVARIANT = SWAP_SCHEMA.getFieldIndex("QuoteVariant");
    public static final int IDX_FIELD_SWAP_BASECCY = SWAP_SCHEMA.getFieldIndex("BaseCcy");
    public static final int IDX_FIELD_SWAP_QUOTECCY = SWAP_SCHEMA.getFieldIndex("QuoteCcy");
    public static final int IDX_FIELD_SWAP_ASSETVARIANT = SWAP_SCHEMA.getFieldIndex("AssetVariant");
    public static final int IDX_FIELD_SWAP_SIDE = SWAP_SCHEMA.getFieldIndex("Side");
    public static final int IDX_FIELD_SWAP_ISTRADABLE = SWAP_SCHEMA.getFieldIndex("IsTradable");
    public static final int IDX_FIELD_SWAP_ISVALID = SWAP_SCHEMA.getFieldIndex("IsValid");

    /**
     * Trading-currency index for the swap layout, looked up by the same name as in the spot and
     * forward groups.
     */
    public static final int IDX_FIELD_SWAP_TRADING_CURRENCY = SWAP_SCHEMA.getFieldIndex("TradingCcy");

    /**
     * Spot and near-leg indices for swap records, matching the 16 entries that SWAP_FIELDS shares
     * with FORWARD_FIELDS.
     */
    public static final int IDX_FIELD_SWAP_SPOTDATE = SWAP_SCHEMA.getFieldIndex("SpotDate");
    public static final int IDX_FIELD_SWAP_SPOTRATE = SWAP_SCHEMA.getFieldIndex("SpotRate");
    public static final int IDX_FIELD_SWAP_NEARTENOR = SWAP_SCHEMA.getFieldIndex("NearTenor");
    public static final int IDX_FIELD_SWAP_NEARDATE = SWAP_SCHEMA.getFieldIndex("NearDate");
    public static final int IDX_FIELD_SWAP_NEARRATE = SWAP_SCHEMA.getFieldIndex("NearRate");
    public static final int IDX_FIELD_SWAP_NEARAMOUNT = SWAP_SCHEMA.getFieldIndex("NearAmount");
    public static final int IDX_FIELD_SWAP_NEARFORWARDPOINTS = SWAP_SCHEMA.getFieldIndex("NearForwardPoints");

    /**
     * Far-leg and SwapPoints indices exist only for the swap layout, because neither SPOT_FIELDS
     * nor FORWARD_FIELDS declares these names.
     */
    public static final int IDX_FIELD_SWAP_FARTENOR = SWAP_SCHEMA.getFieldIndex("FarTenor");
    public static final int IDX_FIELD_SWAP_FARDATE = SWAP_SCHEMA.getFieldIndex("FarDate");
    public static final int IDX_FIELD_SWAP_FARRATE = SWAP_SCHEMA.getFieldIndex("FarRate");
    public static final int IDX_FIELD_SWAP_FARAMOUNT = SWAP_SCHEMA.getFieldIndex("FarAmount");
    public static final int IDX_FIELD_SWAP_FARFORWARDPOINTS = SWAP_SCHEMA.getFieldIndex("FarForwardPoints");
    public static final int IDX_FIELD_SWAP_SWAPPOINTS = SWAP_SCHEMA.getFieldIndex("SwapPoints");


    /**
     * Field objects are fetched by index rather than by name, so every line here needs its IDX
     * constant set first. All IDX constants sit above this block, so the order of lines within it
     * does not matter.
     */
    public static final Field FLD_SPOT_QUOTEID = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_QUOTEID);
    public static final Field FLD_SPOT_QUOTEVARIANT = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_QUOTEVARIANT);
    public static final Field FLD_SPOT_BASECCY = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_BASECCY);
    public static final Field FLD_SPOT_QUOTECCY = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_QUOTECCY);
    public static final Field FLD_SPOT_ASSETVARIANT = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_ASSETVARIANT);
    public static final Field FLD_SPOT_SIDE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_SIDE);
    public static final Field FLD_SPOT_ISTRADABLE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_ISTRADABLE);
    public static final Field FLD_SPOT_ISVALID = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_ISVALID);

    /**
     * Spot and near-leg Field objects for the spot schema, each read at the index resolved
     * earlier.
     */
    public static final Field FLD_SPOT_SPOTDATE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_SPOTDATE);
    public static final Field FLD_SPOT_SPOTRATE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_SPOTRATE);
    public static final Field FLD_SPOT_NEARTENOR = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_NEARTENOR);
    public static final Field FLD_SPOT_NEARDATE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_NEARDATE);
    public static final Field FLD_SPOT_NEARRATE = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_NEARRATE);
    public static final Field FLD_SPOT_NEARAMOUNT = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_NEARAMOUNT);

    /**
     * The trading-currency Field is fetched after the others; where it sits in the block does not
     * change the result, because it uses its own index.
     */
    public static final Field FLD_SPOT_TRADING_CURRENCY = SPOT_SCHEMA.getField(IDX_FIELD_SPOT_TRADING_CURRENCY);



    /**
     * The forward Field objects are taken from FORWARD_SCHEMA with the forward index constants,
     * never with the spot ones.
     */
    public static final Field FLD_FORWARD_QUOTEID = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_QUOTEID);
    public static final Field FLD_FORWARD_QUOTEVARIANT = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_QUOTEVARIANT);
    public static final Field FLD_FORWARD_BASECCY = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_BASECCY);
    public static final Field FLD_FORWARD_QUOTECCY = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_QUOTECCY);
    public static final Field FLD_FORWARD_ASSETVARIANT = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_ASSETVARIANT);
    public static final Field FLD_FORWARD_SIDE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_SIDE);

    /**
     * The two boolean-typed forward fields, matching the forBool entries in FORWARD_FIELDS.
     */
    public static final Field FLD_FORWARD_ISTRADABLE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_ISTRADABLE);
    public static final Field FLD_FORWARD_ISVALID = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_ISVALID);

    /**
     * Forward spot and near-leg Field objects, in the same order as their index constants.
     */
    public static final Field FLD_FORWARD_SPOTDATE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_SPOTDATE);
    public static final Field FLD_FORWARD_SPOTRATE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_SPOTRATE);
    public static final Field FLD_FORWARD_NEARTENOR = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_NEARTENOR);
    public static final Field FLD_FORWARD_NEARDATE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_NEARDATE);
    public static final Field FLD_FORWARD_NEARRATE = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_NEARRATE);
    public static final Field FLD_FORWARD_NEARAMOUNT = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_NEARAMOUNT);

    /**
     * As in the spot group, the trading-currency Field is fetched separately, after the near-leg
     * fields.
     */
    public static final Field FLD_FORWARD_TRADING_CURRENCY = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_TRADING_CURRENCY);

    /**
     * The one Field that the forward layout has and the spot layout lacks.
     */
    public static final Field FLD_FORWARD_NEARFORWARDPOINTS = FORWARD_SCHEMA.getField(IDX_FIELD_FORWARD_NEARFORWARDPOINTS);



    /**
     * The swap Field objects are taken from SWAP_SCHEMA with the swap index constants.
     */
    public static final Field FLD_SWAP_QUOTEID = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_QUOTEID);
    public static final Field FLD_SWAP_QUOTEVARIANT = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_QUOTEVARIANT);
    public static final Field FLD_SWAP_BASECCY = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_BASECCY);
    public static final Field FLD_SWAP_QUOTECCY = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_QUOTECCY);
    public static final Field FLD_SWAP_ASSETVARIANT = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_ASSETVARIANT);
    public static final Field FLD_SWAP_SIDE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_SIDE);

    /**
     * The two boolean-typed swap fields, matching the forBool entries in SWAP_FIELDS.
     */
    public static final Field FLD_SWAP_ISTRADABLE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_ISTRADABLE);
    public static final Field FLD_SWAP_ISVALID = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_ISVALID);

    /**
     * Swap spot and near-leg Field objects, including NearForwardPoints, which the swap layout
     * shares with the forward layout.
     */
    public static final Field FLD_SWAP_SPOTDATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_SPOTDATE);
    public static final Field FLD_SWAP_SPOTRATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_SPOTRATE);
    public static final Field FLD_SWAP_NEARTENOR = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_NEARTENOR);
    public static final Field FLD_SWAP_NEARDATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_NEARDATE);
    public static final Field FLD_SWAP_NEARRATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_NEARRATE);
    public static final Field FLD_SWAP_NEARAMOUNT = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_NEARAMOUNT);
    public static final Field FLD_SWAP_NEARFORWARDPOINTS = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_NEARFORWARDPOINTS);

    /**
     * Far-leg Field objects, available only for the swap layout.
     */
    public static final Field FLD_SWAP_FARTENOR = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_FARTENOR);
    public static final Field FLD_SWAP_FARDATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_FARDATE);
    public static final Field FLD_SWAP_FARRATE = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_FARRATE);
    public static final Field FLD_SWAP_FARAMOUNT = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_FARAMOUNT);
    /**
     * SwapPoints is fetched before FarForwardPoints, the reverse of their order in SWAP_FIELDS.
     * This is harmless, because each line reads its own index constant.
     */
    public static final Field FLD_SWAP_SWAPPOINTS = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_SWAPPOINTS);
    public static final Field FLD_SWAP_FARFORWARDPOINTS = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_FARFORWARDPOINTS);

    /**
     * Last constant in the class; any new constant derived from it must be declared below it, or
     * the forward reference will not compile.
     */
    public static final Field FLD_SWAP_TRADING_CURRENCY = SWAP_SCHEMA.getField(IDX_FIELD_SWAP_TRADING_CURRENCY);

}
