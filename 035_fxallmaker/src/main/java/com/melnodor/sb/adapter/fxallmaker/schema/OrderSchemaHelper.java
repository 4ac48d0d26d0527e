/*
 * Maps an ICOrder into a Tuple whose layout is either the built-in order schema or one the caller
 * supplies. The constructor picks the schema and resolves each named column against it once. It
 * then builds helpers for the three nested parts (deal remarks, fixing details and instrument
 * orders) from the sub-schemas that this schema carries. populateTuple reads the order's
 * attributes and writes scalars through the inherited safeSet methods. It hands each nested object
 * or list element to the matching helper. Column handles and helpers are per-instance state fixed
 * at construction, so one instance serves exactly one schema.
 */
package com.melnodor.sb.adapter.fxallmaker.schema;

import com.fxall.coreOrder.CDealRemarks;
import com.fxall.coreOrder.CFXOrder;
import com.fxall.coreOrder.ICOrder;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class OrderSchemaHelper extends SchemaHelper {

    /**
     * The names here are the same literals that initFields looks up, so renaming an entry means
     * changing both places. Fee is carried as a string. The three nested columns take their tuple
     * layout from the DEFAULT_SCHEMA of the matching helper class, as a list of tuples for remarks
     * and instrument orders and as a single tuple for fixing details.
     */
    public static final Field[] FIELDS = {
            new Field("AutoTradable", CompleteDataType.forBool()),
            new Field("DealDate", CompleteDataType.forString()),
            new Field("DealRemarks", CompleteDataType.forList(CompleteDataType.forTuple(DealRemarksSchemaHelper.DEFAULT_SCHEMA))),
            new Field("DealTime", CompleteDataType.forString()),
            new Field("ExecOnSpot", CompleteDataType.forBool()),
            new Field("Fee", CompleteDataType.forString()),
            new Field("FeeCurrency", CompleteDataType.forString()),
            new Field("FixingOrderDetails", CompleteDataType.forTuple(FixingOrderDetailsSchemaHelper.DEFAULT_SCHEMA)),
            new Field("FXallId", CompleteDataType.forString()),
            new Field("InCompetition", CompleteDataType.forBool()),
            new Field("Instrument", CompleteDataType.forString()),
            new Field("InstrumentOrders", CompleteDataType.forList(CompleteDataType.forTuple(InstrumentOrderSchemaHelper.DEFAULT_SCHEMA))),
            new Field("IsMbeOrder", CompleteDataType.forBool()),
            new Field("MakerGroupName", CompleteDataType.forString()),
            new Field("MakerId", CompleteDataType.forString()),
            new Field("MakerInstitution", CompleteDataType.forString()),
            new Field("MakerLocation", CompleteDataType.forString()),
            new Field("MakerName", CompleteDataType.forString()),
            new Field("MakerOrderConfirmation", CompleteDataType.forString()),
            new Field("MakerOrderCustom", CompleteDataType.forString()),
            new Field("MakerOrderReference", CompleteDataType.forString()),
            new Field("NonNegotiated", CompleteDataType.forBool()),
            new Field("NumCompetitors", CompleteDataType.forInt()),
            new Field("OrderBatchCount", CompleteDataType.forInt()),
            new Field("OrderBatchId", CompleteDataType.forInt()),
            new Field("OriginalFXallId", CompleteDataType.forString()),
            new Field("OriginalMakerId", CompleteDataType.forString()),
            new Field("OriginalTakerId", CompleteDataType.forString()),
            new Field("OtdVariant", CompleteDataType.forString()),
            new Field("PrimeBrokerTaker", CompleteDataType.forString()),
            new Field("Protocol", CompleteDataType.forString()),
            new Field("ServerMatched", CompleteDataType.forBool()),
            new Field("State", CompleteDataType.forString()),
            new Field("TakerGroupName", CompleteDataType.forString()),
            new Field("TakerId", CompleteDataType.forString()),
            new Field("TakerInstitution", CompleteDataType.forString()),
            new Field("TakerName", CompleteDataType.forString()),
            new Field("TakerOrderConfirmation", CompleteDataType.forString()),
            new Field("TakerOrderCustom", CompleteDataType.forString()),
            new Field("TakerOrderReference", CompleteDataType.forString()),
            new Field("TruncationOrder", CompleteDataType.forBool()),
    };

    /**
     * Used as this instance's schema whenever the constructor receives null.
     */
    public static Schema DEFAULT_SCHEMA = new Schema(null, FIELDS);

    /**
     * These handles are looked up from the active schema, not from FIELDS. When a caller passes
     * its own schema, the Field objects belonging to that schema are the ones written. The
     * nested-column code below treats a null handle as meaning the column is absent.
     */
    private Field FIELD_AUTO_TRADABLE;
    private Field FIELD_DEAL_DATE;
    private Field FIELD_DEAL_REMARKS;
    private Field FIELD_DEAL_TIME;
    private Field FIELD_EXEC_ON_SPOT;
    private Field FIELD_FEE;
    private Field FIELD_FEE_CURRENCY;
    private Field FIELD_FIXING_ORDER_DETAILS;
    private Field FIELD_FXALL_ID;
    private Field FIELD_IN_COMPETITION;
    private Field FIELD_INSTRUMENT;
    private Field FIELD_INSTRUMENT_ORDERS;
    private Field FIELD_IS_MBE_ORDER;
    private Field FIELD_MAKER_GROUP_NAME;
    private Field FIELD_MAKER_ID;
    private Field FIELD_MAKER_INSTITUTION;
    private Field FIELD_MAKER_LOCATION;
    private Field FIELD_MAKER_NAME;
    private Field FIELD_MAKER_ORDER_CONFIRMATION;
    private Field FIELD_MAKER_ORDER_CUSTOM;
    private Field FIELD_MAKER_ORDER_REFERENCE;
    private Field FIELD_NON_NEGOTIATED;
    private Field FIELD_NUM_COMPETITORS;
    private Field FIELD_ORDER_BATCH_COUNT;
    private Field FIELD_ORDER_BATCH_ID;
    private Field FIELD_ORIGINAL_FXALL_ID;
    private Field FIELD_ORIGINAL_MAKER_ID;
    private Field FIELD_ORIGINAL_TAKER_ID;
    private Field FIELD_OTD_VARIANT;
    private Field FIELD_PRIME_BROKER_TAKER;
    private Field FIELD_PROTOCOL;
    private Field FIELD_SERVER_MATCHED;
    private Field FIELD_STATE;
    private Field FIELD_TAKER_GROUP_NAME;
    private Field FIELD_TAKER_ID;
    private Field FIELD_TAKER_INSTITUTION;
    private Field FIELD_TAKER_NAME;
    private Field FIELD_TAKER_ORDER_CONFIRMATION;
    private Field FIELD_TAKER_ORDER_CUSTOM;
    private Field FIELD_TAKER_ORDER_REFERENCE;
    private Field FIELD_TRUNCATION_ORDER;

    /**
     * Depends on schema already being final for this instance. The constructor calls it only after
     * choosing between its argument and DEFAULT_SCHEMA, so every handle refers to the chosen
     * schema.
     */
    private void initFields() {
        this.FIELD_AUTO_TRADABLE = getField(schema, "AutoTradable");
        this.FIELD_DEAL_DATE = getField(schema, "DealDate");
        this.FIELD_DEAL_REMARKS = getField(schema, "DealRemarks");
        this.FIELD_DEAL_TIME = getField(schema, "DealTime");
        this.FIELD_EXEC_ON_SPOT = getField(schema, "ExecOnSpot");
        this.FIELD_FEE = getField(schema, "Fee");
        this.FIELD_FEE_CURRENCY = getField(schema, "FeeCurrency");
        this.FIELD_FIXING_ORDER_DETAILS = getField(schema, "FixingOrderDetails");
        this.FIELD_FXALL_ID = getField(schema, "FXallId");
        this.FIELD_IN_COMPETITION = getField(schema, "InCompetition");
        this.FIELD_INSTRUMENT = getField(schema, "Instrument");
        this.FIELD_INSTRUMENT_ORDERS = getField(schema, "InstrumentOrders");
        this.FIELD_IS_MBE_ORDER = getField(schema, "IsMbeOrder");
        this.FIELD_MAKER_GROUP_NAME = getField(schema, "MakerGroupName");
        this.FIELD_MAKER_ID = getField(schema, "MakerId");
        this.FIELD_MAKER_INSTITUTION = getField(schema, "MakerInstitution");
        this.FIELD_MAKER_LOCATION = getField(schema, "MakerLocation");
        this.FIELD_MAKER_NAME = getField(schema, "MakerName");
        this.FIELD_MAKER_ORDER_CONFIRMATION = getField(schema, "MakerOrderConfirmation");
        this.FIELD_MAKER_ORDER_CUSTOM = getField(schema, "MakerOrderCustom");
        this.FIELD_MAKER_ORDER_REFERENCE = getField(schema, "MakerOrderReference");
        this.FIELD_NON_NEGOTIATED = getField(schema, "NonNegotiated");
        this.FIELD_NUM_COMPETITORS = getField(schema, "NumCompetitors");
        this.FIELD_ORDER_BATCH_COUNT = getField(schema, "OrderBatchCount");
        this.FIELD_ORDER_BATCH_ID = getField(schema, "OrderBatchId");
        this.FIELD_ORIGINAL_FXALL_ID = getField(schema, "OriginalFXallId");
        this.FIELD_ORIGINAL_MAKER_ID = getField(schema, "OriginalMakerId");
        this.FIELD_ORIGINAL_TAKER_ID = getField(schema, "OriginalTakerId");
        this.FIELD_OTD_VARIANT = getField(schema, "OtdVariant");
        this.FIELD_PRIME_BROKER_TAKER = getField(schema, "PrimeBrokerTaker");
        this.FIELD_PROTOCOL = getField(schema, "Protocol");
        this.FIELD_SERVER_MATCHED = getField(schema, "ServerMatched");
        this.FIELD_STATE = getField(schema, "State");
        this.FIELD_TAKER_GROUP_NAME = getField(schema, "TakerGroupName");
        this.FIELD_TAKER_ID = getField(schema, "TakerId");
        this.FIELD_TAKER_INSTITUTION = getField(schema, "TakerInstitution");
        this.FIELD_TAKER_NAME = getField(schema, "TakerName");
        this.FIELD_TAKER_ORDER_CONFIRMATION = getField(schema, "TakerOrderConfirmation");
        this.FIELD_TAKER_ORDER_CUSTOM = getField(schema, "TakerOrderCustom");
        this.FIELD_TAKER_ORDER_REFERENCE = getField(schema, "TakerOrderReference");
        this.FIELD_TRUNCATION_ORDER = getField(schema, "TruncationOrder");
    }

    /**
     * Field initializers run before the constructor body, so schema already holds DEFAULT_SCHEMA
     * when the constructor tests its argument. The declaration sitting below initFields makes no
     * difference.
     */
    private Schema schema = DEFAULT_SCHEMA;

    public Schema getSchema() {
        return schema;
    }

    /**
     * Fallback helpers are built with a null schema. The constructor replaces each one only when
     * the matching column handle is non-null. So for a schema whose FixingOrderDetails handle
     * resolves to null, this fallback instance stays in use.
     */
    private DealRemarksSchemaHelper dealRemarksSchemaHelper = new DealRemarksSchemaHelper(null);
    private FixingOrderDetailsSchemaHelper fixingOrderDetailsSchemaHelper = new FixingOrderDetailsSchemaHelper(null);
    private InstrumentOrderSchemaHelper instrumentOrderSchemaHelper = new InstrumentOrderSchemaHelper(null);

    /**
     * The order of steps matters: the schema is chosen first, then initFields resolves handles
     * against it, and then the nested helpers are built from those handles. Running initFields
     * earlier would bind every handle to DEFAULT_SCHEMA even when a custom schema is given.
     */
    public OrderSchemaHelper(Schema schema) {
        if (schema != null) {
            this.schema = schema;
        }
        initFields();

        // A list column holds tuples, so a single remark is described by the element type's
        // schema, not the field's own. The fixing-details column below is one tuple, so it uses
        // getSchema on the field directly.
        if (FIELD_DEAL_REMARKS != null) {
            dealRemarksSchemaHelper = new DealRemarksSchemaHelper(FIELD_DEAL_REMARKS.getElementType().getSchema());
        }
        if (FIELD_FIXING_ORDER_DETAILS != null) {
            fixingOrderDetailsSchemaHelper = new FixingOrderDetailsSchemaHelper(FIELD_FIXING_ORDER_DETAILS.getSchema());
        }
        if (FIELD_INSTRUMENT_ORDERS != null) {
            instrumentOrderSchemaHelper = new InstrumentOrderSchemaHelper(FIELD_INSTRUMENT_ORDERS.getElementType().getSchema());
        }
    }

    /**
     * Returns null for a null order. Otherwise it returns a new tuple from the active schema on
     * each call, so results are never shared between calls.
     */
    public Tuple populateTuple(ICOrder order) {
        if (order == null) {
            return null;
        }
        Tuple tuple = schema.createTuple();

        safeSetBoolean(tuple, FIELD_AUTO_TRADABLE, order.AutoTradable());
        safeSetString(tuple, FIELD_DEAL_DATE, order.DealDate());
        // DealRemarks
        List<Tuple> dealRemarksTuples = new LinkedList<Tuple>();
        // The remarks enumeration is read only when the column exists, and each element is cast to
        // CDealRemarks. Order is kept: an order with three remarks yields a three-element list in
        // enumeration order. An empty enumeration still passes an empty list to safeSetList.
        if (FIELD_DEAL_REMARKS != null) {
            Enumeration<?> dealRemarksEnum = order.DealRemarks();
            while (dealRemarksEnum.hasMoreElements()) {
                CDealRemarks dealRemarks = (CDealRemarks) dealRemarksEnum.nextElement();
                Tuple dealRemarksTuple = dealRemarksSchemaHelper.populateTuple(dealRemarks);
                dealRemarksTuples.add(dealRemarksTuple);
            }
            safeSetList(tuple, FIELD_DEAL_REMARKS, dealRemarksTuples);
        }
        safeSetString(tuple, FIELD_DEAL_TIME, order.DealTime());
        safeSetBoolean(tuple, FIELD_EXEC_ON_SPOT, order.ExecOnSpot());
        safeSetString(tuple, FIELD_FEE, order.Fee());
        safeSetString(tuple, FIELD_FEE_CURRENCY, order.FeeCurrency());

        // FixingOrderDetails
        safeSetTuple(tuple, FIELD_FIXING_ORDER_DETAILS, fixingOrderDetailsSchemaHelper.populateTuple(order.FixingOrderDetails()));

        safeSetString(tuple, FIELD_FXALL_ID, order.FXallId());
        safeSetBoolean(tuple, FIELD_IN_COMPETITION, order.InCompetition());
        safeSetString(tuple, FIELD_INSTRUMENT, order.Instrument());

        // InstrumentOrders
        List<Tuple> instrumentOrderTuples = new LinkedList<Tuple>();
        // Same pattern as the remarks: each element is cast to CFXOrder and converted by the
        // instrument-order helper. This gives one tuple per element in enumeration order, and the
        // enumeration is skipped entirely when the column handle is null.
        if (FIELD_INSTRUMENT_ORDERS != null) {
            Enumeration<?> instrumentOrderEnum = order.InstrumentOrders();
            while (instrumentOrderEnum.hasMoreElements()) {
                CFXOrder instrumentOrder = (CFXOrder) instrumentOrderEnum.nextElement();
                Tuple instrumentOrderTuple = instrumentOrderSchemaHelper.populateTuple(instrumentOrder);
                instrumentOrderTuples.add(instrumentOrderTuple);
            }
            safeSetList(tuple, FIELD_INSTRUMENT_ORDERS, instrumentOrderTuples);
        }

        safeSetBoolean(tuple, FIELD_IS_MBE_ORDER, order.isMbeOrder());
        safeSetString(tuple, FIELD_MAKER_GROUP_NAME, order.MakerGroupName());
        safeSetString(tuple, FIELD_MAKER_ID, order.MakerId());
        safeSetString(tuple, FIELD_MAKER_INSTITUTION, order.MakerInstitution());
        safeSetString(tuple, FIELD_MAKER_LOCATION, order.MakerLocation());
        safeSetString(tuple, FIELD_MAKER_NAME, order.MakerName());
        safeSetString(tuple, FIELD_MAKER_ORDER_CONFIRMATION, order.MakerOrderConfirmation());
        safeSetString(tuple, FIELD_MAKER_ORDER_CUSTOM, order.MakerOrderCustom());
        safeSetString(tuple, FIELD_MAKER_ORDER_REFERENCE, order.MakerOrderReference());
        safeSetBoolean(tuple, FIELD_NON_NEGOTIATED, order.NonNegotiated());
        // These three counts go through safeSetInt, matching the forInt types declared in FIELDS.
        // The value is passed straight from the accessor with no conversion here.
        safeSetInt(tuple, FIELD_NUM_COMPETITORS, order.NumCompetitors());
        safeSetInt(tuple, FIELD_ORDER_BATCH_COUNT, order.OrderBatchCount());
        safeSetInt(tuple, FIELD_ORDER_BATCH_ID, order.OrderBatchId());
        safeSetString(tuple, FIELD_ORIGINAL_FXALL_ID, order.OriginalFXallId());
        safeSetString(tuple, FIELD_ORIGINAL_MAKER_ID, order.OriginalMakerId());
        safeSetString(tuple, FIELD_ORIGINAL_TAKER_ID, order.OriginalTakerId());
        // OtdVariant, Protocol and State are stored as their toString text. That call runs before
        // safeSetString sees the value. A null from any of these three accessors therefore throws
        // NullPointerException and no tuple is returned, even when the schema lacks that column.
        safeSetString(tuple, FIELD_OTD_VARIANT, order.OtdVariant().toString());
        safeSetString(tuple, FIELD_PRIME_BROKER_TAKER, order.PrimeBrokerTaker());
        safeSetString(tuple, FIELD_PROTOCOL, order.Protocol().toString());
        safeSetBoolean(tuple, FIELD_SERVER_MATCHED, order.ServerMatched());
        safeSetString(tuple, FIELD_STATE, order.State().toString());
        safeSetString(tuple, FIELD_TAKER_GROUP_NAME, order.TakerGroupName());
        safeSetString(tuple, FIELD_TAKER_ID, order.TakerId());
        safeSetString(tuple, FIELD_TAKER_INSTITUTION, order.TakerInstitution());
        safeSetString(tuple, FIELD_TAKER_NAME, order.TakerName());
        safeSetString(tuple, FIELD_TAKER_ORDER_CONFIRMATION, order.TakerOrderConfirmation());
        safeSetString(tuple, FIELD_TAKER_ORDER_CUSTOM, order.TakerOrderCustom());
        safeSetString(tuple, FIELD_TAKER_ORDER_REFERENCE, order.TakerOrderReference());
        safeSetBoolean(tuple, FIELD_TRUNCATION_ORDER, order.TruncationOrder());
        return tuple;
    }

}
