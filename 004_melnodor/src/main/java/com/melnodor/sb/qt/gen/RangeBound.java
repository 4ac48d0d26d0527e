/*
 * Turns one range bound spec per index key field into the expressions that fill a key row and into
 * a leftover predicate. The constructor walks the specs with a three-state machine. Fields before
 * the first BEGIN or END bound get their bound expression and count toward the prefix length;
 * later fields get a typed null. Strict bounds, every bound after the first relational one, and
 * real bounds after a BEGIN/END become comparisons ANDed into the extra predicate. Each expression
 * goes to a visible or a metadata list, and getRowPopulator hands both lists to a RowPopulator.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public final class RangeBound {

    /**
     * States only move forward. EQUALITY becomes COMPARISON on the first LT, LE, GE or GT.
     * EQUALITY or COMPARISON becomes EXTRA_ALL on the first BEGIN or END, and EXTRA_ALL is never
     * left.
     */
    enum BuildingState {
        /**
         * The value of every part of the key up to this point has been an equality.
         */
        EQUALITY,
        /**
         * A relational comparison (e.g. a < b) has been seen up to this point.
         */
        COMPARISON,
        /**
         * A begin()/end() bound has been seen up to this point; the remaining parts
         * of the key are bound to null.
         */
        EXTRA_ALL
    }

    private final PlannableTable qt;
    /**
     * Conjunction of the comparisons that the key row alone does not express; it is built once, in
     * the constructor.
     */
    private final CExpr extraPredicate;
    private final TableIndex index;
    /**
     * Expressions for key fields that are in the visible schema or are not metadata aliases, in
     * spec order.
     */
    private final List<TargetedSimpleExpr> visibleExprs;
    /**
     * Expressions for key fields named by a metadata alias; RowPopulator resolves them through the
     * alias to hidden-schema fields.
     */
    private final List<TargetedSimpleExpr> metadataExprs;
    /**
     * Count of specs bound to a real expression before the first BEGIN or END.
     */
    private final int prefixLength;

    public RangeBound(PlannableTable qt,
                      TableIndex index,
                      RangeBoundSpec[] rangeBoundSpecs) {
        this.qt = qt;
        this.index = index;
        // Exactly one spec per key field is required before anything is built.
        if (index.getKeySchema().getFieldCount() != rangeBoundSpecs.length) {
            throw new IllegalArgumentException(
                    Msg.format("Number of range bounds {0} doesn't match number of key fields {1}",
                               rangeBoundSpecs.length,
                               index.getKeySchema().getFieldCount()));
        }

        this.visibleExprs = new ArrayList<>(rangeBoundSpecs.length);
        this.metadataExprs = new ArrayList<>(rangeBoundSpecs.length);

        List<CExpr> predicateComponents = new ArrayList<>(rangeBoundSpecs.length);
        BuildingState state =BuildingState.EQUALITY;
        int prefixLength = 0;
        // Example with key (a, b, c) and specs a EQ 1, b GT 2, c END. a gives prefix 1. b gives
        // prefix 2, adds b > 2 and moves to COMPARISON. c gets a null expression and moves to
        // EXTRA_ALL. The result is prefix 2 with predicate b > 2.
        for (RangeBoundSpec r : rangeBoundSpecs) {
            // A name in the visible schema wins over a metadata alias of the same spelling; only
            // names absent from it are checked against the aliases.
            boolean isMetadataExpr = !qt.getSchema().hasField(r.getField()) && isMetadataExpr(r.getField());

            List<TargetedSimpleExpr> listToAdd = isMetadataExpr ? metadataExprs : visibleExprs;

            switch (state) {
                case EQUALITY: {
                    // BEGIN or END makes this field and every later one a null placeholder,
                    // without adding to the prefix.
                    if (r.getOp().isBeginEnd()) {
                        listToAdd.add(createNullExpr(r, isMetadataExpr));
                        state = BuildingState.EXTRA_ALL;
                        continue;
                    }
                    ++prefixLength;
                    listToAdd.add(createTargetedExpr(r));
                    // Only LT and GT add a comparison here; EQ, EQ_NOT_NULL, NONE, LE and GE rely
                    // on the key value alone.
                    if (r.getOp().isExclusive()) {
                        predicateComponents.add(createPredicateComponent(r, isMetadataExpr));
                    }
                    if (r.getOp().isRelational()) {
                        state = BuildingState.COMPARISON;
                    }
                    break;
                }

                case COMPARISON: {
                    if (r.getOp().isBeginEnd()) {
                        listToAdd.add(createNullExpr(r, isMetadataExpr));
                        state = BuildingState.EXTRA_ALL;
                        continue;
                    }
                    ++prefixLength;
                    listToAdd.add(createTargetedExpr(r));
                    // After a relational bound, every later non-BEGIN/END bound is also kept as a
                    // predicate component, whatever its op.
                    predicateComponents.add(createPredicateComponent(r, isMetadataExpr));
                    break;
                }

                case EXTRA_ALL: {
                    // Fields after a BEGIN/END are null in the row, so any real bound on them
                    // survives only as a predicate.
                    listToAdd.add(createNullExpr(r, isMetadataExpr));
                    if (!r.getOp().isBeginEnd()) {
                        predicateComponents.add(createPredicateComponent(r, isMetadataExpr));
                    }
                    break;
                }
            }

        }

        this.prefixLength = prefixLength;
        this.extraPredicate = PredicateInspector.andTogether(predicateComponents);
    }

    public RowPopulator getRowPopulator(TableConsumerGen tc) {
        return new RowPopulator(tc, visibleExprs, metadataExprs);
    }

    /**
     * @return The number of leading key fields that are bound to an expression.
     */
    public int getPrefixLength() {
        return prefixLength;
    }

    /**
     * @return a predicate corresponding to the range bound constraints.
     */
    public CExpr getExtraPredicate() {
        return extraPredicate;
    }

    private boolean isMetadataExpr(String field) {
        return MetaDataEntry.getFieldNameForAlias(field) != null;
    }


    /**
     * No call site reaches this with BEGIN or END, for which createComparison throws.
     */
    private CExpr createPredicateComponent(RangeBoundSpec r, boolean isMetadata) {
        TupleFieldRef lhs;
        // A metadata field takes its type from the hidden schema under the resolved name. The
        // reference itself keeps the alias as its field name and reads through the metadata tuple
        // item's handle.
        if (isMetadata) {
            try {
                String name = MetaDataEntry.getFieldNameForAlias(r.getField());
                Schema.Field field = qt.getHiddenSchema().getField(name);
                CType type = CUtil.toCType(field.getCompleteDataType());
                TupleHandle metadataHandle = qt.getMetaDataTupleItem(4).getTupleHandle();
                lhs = new TupleFieldRef(type, metadataHandle, r.getField());
            } catch (TupleException e) {
                // The TupleException from the hidden-schema lookup is rethrown as
                // IllegalArgumentException without its cause.
                throw new IllegalArgumentException("Missing field " + r.getField());
            }
        }
        else {
            Schema.Field field = findMatchingIndexField(r.getField());
            lhs = new TupleFieldRef(qt.getTupleHandle(), field);
        }
        return r.getOp().createComparison(lhs, r.getBound());
    }

    /**
     * Both an ExprException and a null result become IllegalArgumentException, so callers never
     * receive null.
     */
    private Schema.Field findMatchingIndexField(String name) {
        Schema.Field field = null;
        try {
            field = index.findMatchingIndexField
                (LocatedString.wrap(name));
        } catch (ExprException e1) {
            throw new IllegalArgumentException("Missing field " + name, e1
                    );
        }
        if (field == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return field;
    }

    /**
     * The target takes the matching index field's name, which may differ in spelling from the
     * spec's field name. A metadata alias keeps the spec's name.
     */
    private TargetedSimpleExpr createTargetedExpr(RangeBoundSpec r)   {
        try {
            // Repeats the constructor's metadata test, since only the spec is passed in.
            String fieldName = !qt.getSchema().hasField(r.getField()) && isMetadataExpr(r.getField())
                ? r.getField() : findMatchingIndexField(r.getField()).getName();
            NamedAsTarget target = new NamedAsTarget(
                new LocatedString(fieldName, r.getBound().getLocation()
                  ));
            return new TargetedSimpleExpr(r.getBound().getLocation(),
                                          r.getBound(),
                                          target);
        } catch (ExprException e) {
            throw new IllegalArgumentException(Msg.format("Invalid expression {0} for range bound {1}",
                                                          r.getBound().getStringRep(),
                                                          r),
                                               e);
        }
    }

    /**
     * The null placeholder is typed from the field it stands for: the hidden-schema field behind
     * the alias for metadata, otherwise the matching index field.
     */
    private TargetedSimpleExpr createNullExpr(RangeBoundSpec r, boolean isMetadataExpr) {
        Schema.Field field;
        try {
            String fieldName = r.getField();
            if (isMetadataExpr) {
                fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
                field = qt.getHiddenSchema().getField(fieldName);
            }
            else {
                field = findMatchingIndexField(r.getField());
            }
        } catch (TupleException e) {
            throw new IllegalArgumentException(Msg.format("Invalid field name {0} for range bound {1}",
                                                          r.getField(),
                                                          r));
        }
        CExpr nullExpr = CUtil.toCType(field).createNullValue();
        // The target keeps the spec's own field name, unlike createTargetedExpr, which uses the
        // index field's name for visible fields.
        NamedAsTarget target = new NamedAsTarget(new LocatedString(r.getField(), r));
        try {
            return new TargetedSimpleExpr(r.getLocation(),
                                          nullExpr,
                                          target);
        } catch (ExprException e) {
            throw new IllegalArgumentException(Msg.format("Invalid null expression for range bound {1}",
                                                          nullExpr,
                                                          r));
        }
    }
}
