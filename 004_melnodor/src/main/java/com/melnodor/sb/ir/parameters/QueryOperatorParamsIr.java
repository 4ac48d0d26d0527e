/*
 * Holds the parameters of a query operator as an IR tree. It covers scalar settings (operation,
 * where mode and expression, limit, write type, write-failure mode, no-match mode, order-by
 * direction, order-by fields, scope), a list of key fields that may each carry a range, a group-by
 * list and four target lists. Each parameter is a final attribute object made in the constructor,
 * so setters copy values into it rather than replacing it, and getOperatorParams returns them all
 * for traversal. createNew clones a static template whose target lists already have field
 * sections, while createEmpty returns a bare instance.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.OrderByDirection;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class QueryOperatorParamsIr extends BaseOpParamsIr {
    /**
     * Selects one of the four target lists through getTargetList(TargetListType); OUTPUT maps to
     * the main list.
     */
    public enum TargetListType {
        OUTPUT, INSERT, UPDATE, FALLBACK;
    }

    /**
     * Optional lower and upper bounds for a key field: each bound is a value paired with an
     * operation string, and all four parts default to the empty string.
     */
    public static class Range extends BaseIr {
        /**
         * The two value descriptors are marked with expr(); the two operation descriptors are not.
         */
        private static final Desc<String> KEY_LOWERBOUND_VALUE =
            new Desc<String>("key-lowerbound-value","").expr();
        private static final Desc<String> KEY_LOWERBOULD_OP =
            new Desc<String>("key-lowerbound-operation", "");

        private static final Desc<String> KEY_UPPERBOUND_VALUE =
            new Desc<String>("key-upperbound-value","").expr();
        private static final Desc<String> KEY_UPPERBOUND_OP =
            new Desc<String>("key-upperbound-operation", "");

        public final AttrString lowerBound;
        public final AttrString lowerOperation;

        public final AttrString upperBound;
        public final AttrString upperOperation;

        /**
         * Base constructor: all four attributes share the given location, and the other
         * constructors chain through it before setting any values.
         */
        public Range(LocatedItem location) {
            super(location);
            this.lowerBound = new AttrString(KEY_LOWERBOUND_VALUE, location);
            this.lowerOperation = new AttrString(KEY_LOWERBOULD_OP, location);
            this.upperBound = new AttrString(KEY_UPPERBOUND_VALUE, location);
            this.upperOperation = new AttrString(KEY_UPPERBOUND_OP, location);
        }

        /**
         * The node's location is the superset of the two lower-bound strings; the upper bound and
         * its operation stay unset.
         */
        public Range(LocatedString lowerBound, LocatedString lowerOperation) {
            this(Location.superSet(lowerBound, lowerOperation));
            setLowerBound(lowerBound);
            setLowerOperation(lowerOperation);
        }

        /**
         * Chains through the two-argument form, so the node's location covers only the lower pair
         * even though the upper pair is then set as well.
         */
        public Range(LocatedString lowerBound, LocatedString lowerOperation, LocatedString upperBound,
                     LocatedString upperOperation) {
            this(lowerBound, lowerOperation);
            setUpperBound(upperBound);
            setUpperOperation(upperOperation);
        }
        
        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptQueryOpRange(this);
        }

        @Override
        public List<? extends IrObj> getChildren() {
            // Child order is lower value, lower operation, upper value, upper operation.
            return children(lowerBound, lowerOperation, upperBound, upperOperation);
        }

        public LocatedString getLowerBound() { return lowerBound.getLocated(); }
        public void setLowerBound(LocatedString value) { lowerBound.set(value); }
        
        public LocatedString getLowerOperation() { return lowerOperation.getLocated(); }
        public void setLowerOperation(LocatedString value) { lowerOperation.set(value); }
        
        public LocatedString getUpperBound() { return upperBound.getLocated(); }
        public void setUpperBound(LocatedString value) { upperBound.set(value); }
        
        public LocatedString getUpperOperation() { return upperOperation.getLocated(); }
        public void setUpperOperation(LocatedString value) { upperOperation.set(value); }
        
        /**
         * True only when all four parts are empty; a range with just a lower bound and its
         * operation, for example, is not empty.
         */
        public boolean isEmpty() {
            return lowerBound.isEmpty()
                && lowerOperation.isEmpty()
                && upperBound.isEmpty()
                && upperOperation.isEmpty();
        }
    }
    
    /**
     * One key field of the query: a name, a value expression and a Range that always exists but
     * may be empty.
     */
    public static class Field extends BaseIr {
        private static final Desc<String> KEY_FIELD = new Desc<String>("key-field", "");
        private static final Desc<String> KEY_VALUE = new Desc<String>("key-value","").expr();

        private final AttrString fieldName;
        private final AttrString fieldValue;
        /**
         * Final and created with the field; setRange copies values into this object rather than
         * replacing it, so a reference from getRange stays current.
         */
        private final Range range;
        
        public Field(LocatedItem location) {
            super(location);

            this.fieldName = new AttrString(KEY_FIELD, location);
            this.fieldValue = new AttrString(KEY_VALUE, location);
            this.range = new Range(location);
        }

        public Field(LocatedString fieldName, LocatedString fieldValue) {
            this(Location.superSet(fieldName, fieldValue));
            setFieldName(fieldName);
            setFieldValue(fieldValue);
        }

        /**
         * The location here also spans the range, unlike the two-string constructor.
         */
        public Field(LocatedString fieldName, LocatedString fieldValue, Range range) {
            this(Location.superSet(fieldName, fieldValue, range));
            setFieldName(fieldName);
            setFieldValue(fieldValue);
            setRange(range);
        }

        /**
         * Wraps plain strings so callers without source locations can build a field.
         */
        public Field(String fieldName, String fieldValue) {
            this(LocatedString.wrap(fieldName), LocatedString.wrap(fieldValue));
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptQueryOpField(this);
        }

        @Override
        public List<? extends IrObj> getChildren() {
            return children(fieldName, fieldValue, range);
        }

        public LocatedString getFieldName() { return fieldName.getLocated(); }
        public void setFieldName(LocatedString fieldName) { this.fieldName.set(fieldName); }

        public LocatedString getFieldValue() { return fieldValue.getLocated(); }
        public void setFieldValue(LocatedString fieldValue) { this.fieldValue.set(fieldValue); }

        public Range getRange() { return this.range; }
        /**
         * Copies the four parts of the argument into this field's own Range, so range must not be
         * null, and later edits to the argument's attributes do not reach this field.
         */
        public void setRange(Range range) {
            this.range.setLowerBound(range.getLowerBound());
            this.range.setLowerOperation(range.getLowerOperation());
            
            this.range.setUpperBound(range.getUpperBound());
            this.range.setUpperOperation(range.getUpperOperation());
            
        }
    }

    /**
     * Ordered list of Field entries under the key-field list descriptor; it can be iterated
     * directly and turned into a name-to-value map or a list of names.
     */
    public static class FieldSpec extends ListIrObjs<Field> implements LocatedItem, Iterable<Field> {
        private static final ListDesc<Field> FIELDS =
            ListDesc.createParam("key-field", Field.class);

        public FieldSpec(LocatedItem location) {
            super(FIELDS, location);
        }

        public NamedValueMapIr getFieldMap() {
            return getFieldMap(false);
        }

        /**
         * Builds a new map on each call, in list order. Fields whose value Util.isEmpty reports as
         * empty are skipped unless includeNullValues is true. Example: fields a=1 and b with an
         * empty value give {a=1} by default and both entries with true.
         */
        public NamedValueMapIr getFieldMap(boolean includeNullValues) {
            NamedValueMapIr valueMap = new NamedValueMapIr(this, "key-field");
            for(Field field : this) {
                if(!includeNullValues && Util.isEmpty(field.getFieldValue())) {
                    continue;
                }
                valueMap.put(field.getFieldName(), field.getFieldValue());
            }
            return valueMap;
        }

        /**
         * Returns the names of the current fields, in order.
         */
        public List<LocatedString> getFieldNames() {
            List<LocatedString> fieldNames = new ArrayList<LocatedString>(size());
            for(Field field : this) {
                fieldNames.add(field.getFieldName());
            }
            return fieldNames;
        }

        public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
            visitor.acceptQueryOpFieldSpec(this);
        }

        /**
         * Copies the entries of other; a null argument clears the list instead of being passed on
         * to the superclass.
         */
        public void set(FieldSpec other) {
            if(other != null) {
                super.set(other);
            }
            else {
                clear();
            }
        }
    }

    /**
     * Type name for this operator's parameters.
     */
    public static final String TYPE = "query";

    /**
     * The operation has no default value and is marked required.
     */
    private static final EnumDesc<QueryOperation> OPERATION =
        EnumDesc.create("operation", QueryTypecheckInfo.QueryOperation.class)
                .required();
    /**
     * The where mode is required and defaults to PRIMARY_KEY.
     */
    private static final EnumDesc<WhereMode> WHERE =
        EnumDesc.create("where", QueryTypecheckInfo.WhereMode.PRIMARY_KEY)
                .required();
    /**
     * LIMIT is built without a default argument, unlike WHERE_EXPR, which defaults to the empty
     * string and is marked as an expression.
     */
    private static final Desc<String> LIMIT = new Desc<String>("limit");
    private static final Desc<String> WHERE_EXPR =
        new Desc<String>("where-expression", "").expr();
    /**
     * Descriptor defaults: write type INSERT, write-failure mode IGNORE, no-match mode NOTHING and
     * order-by direction NONE.
     */
    private static final EnumDesc<WriteType> WRITE_TYPE =
        EnumDesc.create("write-type",
                        QueryTypecheckInfo.WriteType.INSERT);
    private static final EnumDesc<WriteFailMode> IF_WRITE_FAILS =
        EnumDesc.create("if-write-fails",
                        QueryTypecheckInfo.WriteFailMode.IGNORE);
    private static final EnumDesc<NoMatchMode> NO_MATCH_MODE =
        EnumDesc.create("no-match-mode",
            QueryTypecheckInfo.NoMatchMode.NOTHING);
    private static final EnumDesc<OrderByDirection> ORDER_BY_DIRECTION =
        EnumDesc.create("order-by-direction", QueryTypecheckInfo.OrderByDirection.NONE);
    /**
     * Each order-by key field is one LocatedString in a parameter list.
     */
    private static final ListDesc<LocatedString> ORDER_BY_KEY_FIELD =
        ListDesc.createParam("order-by-key-field", LocatedString.class);
    /**
     * Defaults to LOCAL_NODE and also carries noSerializeDefault.
     */
    private static final EnumDesc<QueryScope> QUERY_SCOPE =
        EnumDesc.create("query-scope",
                        QueryTypecheckInfo.QueryScope.LOCAL_NODE)
                .noSerializeDefault();

    private final AttrEnum<QueryOperation> operation;
    private final AttrEnum<WhereMode> where;

    private final AttrString limit;
    private final AttrString whereExpression;
    private final FieldSpec fieldSpec;
    private final AttrEnum<WriteType> writeType;
    private final AttrEnum<WriteFailMode> writeFailAction;
    /**
     * No-match mode; named fallbackMode throughout and tied to fallbackTargetList.
     */
    private final AttrEnum<NoMatchMode> fallbackMode;
    private final AttrEnum<OrderByDirection> orderByDirection;
    private final AttrEnum<QueryScope> queryScope;

    /**
     * Names of the order-by key fields, read and written as plain string arrays by the accessors
     * below.
     */
    private final ListStringParamIr orderByFields;
    /**
     * Main output target list, with the four sections input, old, new and current.
     */
    private final TargetListIr targetList;

    /** Used when there is a group-by query. */
    private final NamedValueExprArrayIr groupBy;

    /**
     * The insert, update and no-match target lists each have only an input section.
     */
    private final TargetListIr insertTargetList;
    private final TargetListIr updateTargetList;
    private final TargetListIr fallbackTargetList;

    //For a new query operator, these are its default default values.
    private static final QueryOperatorParamsIr DEFAULT_PARAMS =
        new QueryOperatorParamsIr(Location.NOWHERE);
    static {
        // DEFAULT_PARAMS is declared below every descriptor because static fields initialize in
        // textual order; declared above them, its constructor would run with null descriptors.
        // This block makes the template's no-match mode NULL instead of the descriptor default
        // NOTHING.
        DEFAULT_PARAMS.fallbackMode().set(NoMatchMode.NULL);
        // In the output list, input fields are all selected, while old, new and current select
        // none.
        DEFAULT_PARAMS.getTargetList()
                      .createFieldSection("input", Loc.wrap(
                          EventFlowXmlConstants.TargetListParams.Selection.ALL,
                          DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList()
                      .createFieldSection("old", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.NONE,
                          DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList()
                      .createFieldSection("new", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.NONE,
                          DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList()
                      .createFieldSection("current", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.NONE,
                          DEFAULT_PARAMS));

        // The insert, update and no-match lists of the template each select all input fields.
        DEFAULT_PARAMS.getInsertTargetList()
                      .createFieldSection("input", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.ALL,
                          DEFAULT_PARAMS));

        DEFAULT_PARAMS.getUpdateTargetList()
                      .createFieldSection("input", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.ALL,
                          DEFAULT_PARAMS));
        DEFAULT_PARAMS.getFallbackTargetList()
                      .createFieldSection("input", Loc.wrap(
                              EventFlowXmlConstants.TargetListParams.Selection.ALL,
                          DEFAULT_PARAMS));
        
    }
    /**
     * Returns a clone of the template, placed at the given location, so each new operator gets the
     * defaults above without sharing the template's attribute objects.
     */
    public static QueryOperatorParamsIr createNew(LocatedItem location) {
        try {
            return (QueryOperatorParamsIr) DEFAULT_PARAMS.clone(location);
        } catch (CloneNotSupportedException e) {
            // The checked clone exception is rethrown unchecked, so callers need no handler.
            throw new RuntimeException( e);
        }
    }
    
    /**
     * Returns a bare instance without the template's NULL no-match mode and field sections.
     */
    public static QueryOperatorParamsIr createEmpty(LocatedItem location) {
        return new QueryOperatorParamsIr(location);
    }

    /**
     * Builds every attribute and list with the same location; the four target lists are created
     * with their section names but with no field sections.
     */
    public QueryOperatorParamsIr(LocatedItem location) {
        super(location);

        this.fieldSpec = new FieldSpec(location);
        this.groupBy = new NamedValueExprArrayIr("group-by", location);

        this.limit = new AttrString(LIMIT, location);

        // The insert, update and no-match lists get explicit names; the main list is built without
        // one.
        this.insertTargetList = new TargetListIr(location, "insert", new String[]{"input"});
        this.updateTargetList = new TargetListIr(location, "update", new String[]{"input"});
        this.fallbackTargetList = new TargetListIr(location, "no-match", new String[]{"input"});

        this.fallbackMode = new AttrEnum<NoMatchMode>(NO_MATCH_MODE, location);

        this.operation = new AttrEnum<QueryOperation>(OPERATION, null, location);
        this.orderByDirection = new AttrEnum<OrderByDirection>(ORDER_BY_DIRECTION,
                                                               null, location);
        this.orderByFields = new ListStringParamIr(ORDER_BY_KEY_FIELD, location);
        this.targetList = new TargetListIr(location, new String[]{"input", "old", "new", "current"});
        this.where = new AttrEnum<WhereMode>(WHERE, null, location);
        this.whereExpression = new AttrString(WHERE_EXPR, location);
        this.writeFailAction = new AttrEnum<WriteFailMode>(IF_WRITE_FAILS, null, location);
        this.writeType = new AttrEnum<WriteType>(WRITE_TYPE, null, location);
        this.queryScope = new AttrEnum<QueryScope>(QUERY_SCOPE, location);
    }

    /**
     * Double dispatch: the visitor receives this object through its query-parameters callback.
     */
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptQueryOperatorParams(this);
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers can't add or remove entries. The order
     * here is the order in which the parameters are returned.
     */
    public List<? extends IrObj> getOperatorParams() {
        return Arrays.asList(new BaseIr[]{operation, where, limit, whereExpression, fieldSpec,
                             writeType, writeFailAction, fallbackMode, orderByDirection, orderByFields,
                             queryScope, targetList, groupBy,
                             insertTargetList, updateTargetList, fallbackTargetList});
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Copies into the existing main target list, so references from getTargetList stay valid.
     */
    public void setTargetList(TargetListIr targetList) {
        this.targetList.set(targetList);
    }

    /**
     * Strips source locations and returns plain names in a new array; an empty list gives a
     * zero-length array.
     */
    public String[] getOrderByFields() {
        return LocUtil.mapUnwrap(orderByFields).toArray(new String[0]);
    }

    /**
     * Null or empty input clears the list. Otherwise every name gets this object's location,
     * because plain strings carry none.
     */
    public void setOrderByFields(String[] names) {
        if(Util.isEmpty(names)) {
            orderByFields.clear();
        }
        else {
            orderByFields.set(Arrays.asList(names), getLocation());
        }
    }

    /**
     * Each getter below returns the value wrapped with its location; the paired setters take
     * either a located or a plain value.
     */
    public Loc<NoMatchMode> getFallbackMode() {
        return fallbackMode.getLocated();
    }

    public void setFallbackMode(Loc<NoMatchMode> fallbackMode) {
        this.fallbackMode.set(fallbackMode);
    }
    public void setFallbackMode(NoMatchMode fallbackMode) {
        this.fallbackMode.set(fallbackMode);
    }

    public Loc<QueryOperation> getOperation() {
        return operation.getLocated();
    }

    public void setOperation(Loc<QueryOperation> operation) {
        this.operation.set(operation);
    }
    public void setOperation(QueryOperation operation) {
        this.operation.set(operation);
    }

    public Loc<WriteFailMode> getWriteFailAction() {
        return writeFailAction.getLocated();
    }

    public void setWriteFailAction(Loc<WriteFailMode> writeFailAction) {
        this.writeFailAction.set(writeFailAction);
    }
    public void setWriteFailAction(WriteFailMode writeFailAction) {
        this.writeFailAction.set(writeFailAction);
    }

    public Loc<OrderByDirection> getOrderByDirection() {
        return orderByDirection.getLocated();
    }

    public void setOrderByDirection(Loc<OrderByDirection> orderByDirection) {
        this.orderByDirection.set(orderByDirection);
    }
    public void setOrderByDirection(OrderByDirection orderByDirection) {
        this.orderByDirection.set(orderByDirection);
    }

    public Loc<QueryScope> getQueryScope() {
        return queryScope.getLocated();
    }

    public void setQueryScope(Loc<QueryScope> queryScope) {
        this.queryScope.set(queryScope);
    }
    public void setQueryScope(QueryScope queryScope) {
        this.queryScope.set(queryScope);
    }

    public Loc<WriteType> getWriteType() {
        return writeType.getLocated();
    }

    public void setWriteType(Loc<WriteType> writeType) {
        this.writeType.set(writeType);
    }
    public void setWriteType(WriteType writeType) {
        this.writeType.set(writeType);
    }

    public Loc<WhereMode> getWhere() {
        return where.getLocated();
    }

    public void setWhere(Loc<WhereMode> where) {
        this.where.set(where);
    }
    public void setWhere(WhereMode where) {
        this.where.set(where);
    }

    /**
     * The where expression is used together with the where mode.
     */
    public LocatedString getWhereExpression() {
        return whereExpression.getLocated();
    }

    public void setWhereExpression(LocatedString whereExpression) {
        this.whereExpression.set(whereExpression);
    }
    public void setWhereExpression(String whereExpression) {
        this.whereExpression.set(whereExpression);
    }

    /**
     * The limit is kept as a string, not a number.
     */
    public LocatedString getLimit() {
        return limit.getLocated();
    }

    public void setLimit(LocatedString limit) {
        this.limit.set(limit);
    }
    public void setLimit(String limit) {
        this.limit.set(limit);
    }

    public FieldSpec getFieldSpec() {
        return fieldSpec;
    }

    /**
     * The declared return type compiles only because NamedValueExprArrayIr can be assigned to
     * NamedValueMapIr.
     */
    public NamedValueMapIr getGroupBy() {
        return groupBy;
    }

    /**
     * The primary key is the key-field map without entries whose value is empty, the same as
     * getFieldMap(false).
     */
    public NamedValueMapIr getPrimaryKey() {
        return getFieldSpec().getFieldMap();
    }

    public NamedValueMapIr getFieldMap(boolean includeNullValues) {
        return getFieldSpec().getFieldMap(includeNullValues);
    }

    public List<LocatedString> getFieldNames() {
        return getFieldSpec().getFieldNames();
    }

    /**
     * Copies into the existing FieldSpec; null clears it, following FieldSpec.set.
     */
    public void setFieldSpec(FieldSpec fieldSpec) {
        this.fieldSpec.set(fieldSpec);
    }

    /**
     * Two overloads: another map, or plain name and expression pairs as map entries.
     */
    public void setGroupBy(NamedValueMapIr groupBy) {
        this.groupBy.set(groupBy);
    }

    public void setGroupBy(List<Map.Entry<String, String>> groupBy) {
        this.groupBy.set(groupBy);
    }

    public TargetListIr getInsertTargetList() {
        return insertTargetList;
    }

    public void setInsertTargetList(TargetListIr insertTarget) {
        this.insertTargetList.set(insertTarget);
    }

    public TargetListIr getUpdateTargetList() {
        return updateTargetList;
    }

    public void setUpdateTargetList(TargetListIr updateTarget) {
        this.updateTargetList.set(updateTarget);
    }

    public TargetListIr getFallbackTargetList() {
        return fallbackTargetList;
    }

    public void setFallbackTargetList(TargetListIr target) {
        this.fallbackTargetList.set(target);
    }

    /**
     * Exposes the attribute object itself rather than its value; the static block uses it to set
     * the template's no-match mode.
     */
    public AttrEnum<NoMatchMode> fallbackMode() {
        return this.fallbackMode;
    }

    /**
     * @return true if all the key-value pairs have non-empty vaules
     */
    public boolean hasKeyValues() {
        // Returns false at the first field whose value is empty. An empty field list gives true,
        // because the loop never runs.
        for(Field field : fieldSpec) {
            if(Util.isEmpty(field.getFieldValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each TargetListType to its list: FALLBACK to the no-match list, INSERT and UPDATE to
     * their lists, and OUTPUT to the main list. A null type throws NullPointerException from the
     * switch.
     */
    public TargetListIr getTargetList(TargetListType targetType)
    {
        switch(targetType){
        case FALLBACK: return getFallbackTargetList();
        case INSERT: return getInsertTargetList();
        case OUTPUT: return getTargetList();
        case UPDATE: return getUpdateTargetList();
        // Not reached with the four current constants; if one is added, it falls back to the main
        // list.
        default: return getTargetList();
        }
    }
}
