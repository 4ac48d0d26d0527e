/*
 * Generates Java code that runs a cursor query: setupGenQuery must run first to store the cursor
 * and the fallback values, and genQuery then fills the cursor's match, no-match and after blocks.
 * Plain queries emit outputs for each matched row and increment a rowNumber counter. Aggregate
 * queries keep bucket objects as fields of the generated state class, initialise and increment the
 * aggregates in the match block, and emit results in the after block. Grouped aggregates find
 * their bucket in a HashMap keyed by a reusable key object, and keep the buckets on an intrusive
 * list with idle buckets ahead of in-use ones so that idle buckets can be recycled.
 */
package com.melnodor.sb.operators;

import static com.melnodor.sb.codegen.CG.Null;
import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Comment;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.Op.And;
import com.melnodor.sb.codegen.CG.Op.Equal;
import com.melnodor.sb.codegen.CG.Op.Not;
import com.melnodor.sb.codegen.CG.Op.NotEqual;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CG.While;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.invasive.InvLinkedList;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfoBase;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generate the java code for queries and aggregates.
 */
public class CursorQueryGen extends QueryGenerator {
    /**
     * Built by setupGenQuery only for non-aggregate queries that have fallback values; genQuery
     * appends it to the cursor's no-match block.
     */
    private Stmt noMatchOutput;

    /**
     * Assigned in setupGenQuery and dereferenced by every generation method, so setupGenQuery must
     * run before genQuery.
     */
    private QueryCursor cursor;
    /**
     * Fallback bindings; each binding supplies values for one tuple's fields when the cursor finds
     * no match.
     */
    private NamedSimpleExprBindings noMatchNamedExprs;
    /**
     * Read by genQuery only on the aggregate path, where it is true exactly when fallback values
     * exist and triggers genNoMatchAggr.
     */
    private boolean outerJoin;

    // Group By fields Aggregate queries:
    private DataClassGen groupByKeyClass;
    /**
     * State-class key object that is filled from the current row before each hash lookup; once it
     * is stored in a bucket it is replaced, so a stored key is never overwritten.
     */
    private FieldDecl findGroupKey;
    /**
     * Generated bucket class holding the inUse flag, the aggregate state and, when grouping, the
     * group key.
     */
    private DataClassWrapperGen groupByBucketClass;
    /**
     * Bucket field pointing at the group's key; only genAggrGroupByQuery creates it, so it stays
     * null for ungrouped aggregates.
     */
    private FieldDecl gbbKeyField;
    /**
     * True from a bucket's first increment in a cursor pass until the bucket is output; false
     * marks the bucket idle and recyclable.
     */
    private FieldDecl gbbInUse;
    private final QueryTypecheckInfoBase ti;
    /**
     * Modifier passed to every state-class field this generator declares.
     */
    private final int mods;

    /**
     * Constructor.
     *
     * @param ti type checking info for the cursor query
     */
    public CursorQueryGen(QueryTypecheckInfoBase ti) {
        this.ti = ti;
        // isDtm is a constant, so mods is always 1.
        final boolean isDtm = true;
        mods = isDtm ? 1 : 130;
    }

    @Override
    protected void genQuery(GenerationContext inputGenCtxt, CExpr limit) {
        // Unregistration code for all three PrimaryKeyUpdater cases is generated before any query
        // code.
        if (cursor instanceof PrimaryKeyUpdater) {
            final PrimaryKeyUpdater upd = (PrimaryKeyUpdater) cursor;
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.UNCONDITIONAL);
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.FOUND);
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.NOT_FOUND);
        }
        // Each aggregate path calls finishCursorSetup itself, just as the plain branch below does.
        if (ti.getAggTargets() != null) {
            if (ti.getGroupByExprs() != null) {
                genAggrGroupByQuery(limit);
            } else {
                genAggrQuery(limit);
            }
            // Must follow the bucket setup, because genNoMatchAggr reuses groupByBucketClass and,
            // when grouping, findGroupKey and gbbKeyField.
            if (outerJoin) {
                genNoMatchAggr();
            }
        } else {
            GenerationContext genCtxt =
                inputGenCtxt.push(cursor.matchBlock());

            // Makes the matched row's fields visible to the output expressions emitted next.
            cursor.defineFields(genCtxt, 2);

            callOutputs(genCtxt, ti.getOutputExprs());

            ((QueryTypecheckInfo)getTypecheckInfo()).getCounter("rowNumber").increment(genCtxt);

            // This block is only set for non-aggregate queries with fallback values, and it
            // attaches their output to the no-match path.
            if (noMatchOutput != null) {
                cursor.noMatchBlock().add(noMatchOutput);
            }

            finishCursorSetup(limit);
        }
    }

    @Override
    public String toString() {
        return "CursorQueryGen" +
        " [noMatchOutput=" + noMatchOutput +
        ", cursor=" + cursor +
        ", noMatchNamedExprs=" + noMatchNamedExprs +
        ", outerJoin=" + outerJoin +
        ", groupByKeyClass=" + groupByKeyClass +
        ", findGroupKey=" + findGroupKey +
        ", groupByBucketClass=" + groupByBucketClass +
        ", gbbKeyField=" + gbbKeyField +
        ", gbbInUse=" + gbbInUse +
        ", ti=" + ti +
        "]" + "->" + super.toString();
    }

    /*
     * Boiler plate code that calls cursor.finishSetup().
     *
     * @param limit A limit on the number of outputs this cursor can produce.
     */
    private void finishCursorSetup(CExpr limit)
    {
        // The limit is applied before finishSetup, and only when one is given.
        final GenerationContext methodContext = newGenerationContext(0);
        if (limit != null) {
            cursor.setLimit(limit);
        }
        methodContext.add(cursor);

        cursor.finishSetup(getCursorContext());
    }

    private void genAggrQuery(CExpr limit) {

        // Ungrouped aggregates use a single bucket for all rows of a pass.
        groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        final ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();
        gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", 1);
        gbbInnerClass.add(gbbInUse);
        AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
        groupByBucketClass.populate();

        // The bucket is created once, as the field's initialiser, and reused on every pass; inUse
        // tells whether the current pass has reached it.
        final FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("groupByBucket"), mods, groupByBucketClass.New());
        checkAndAddAnnotation(gbb);
        getStateClassDecl().add(gbb);

        GenerationContext genCtxt = newGenerationContext(0)
        .push(cursor.matchBlock())
        .pushWindow(gbb);

        cursor.defineFields(genCtxt, 2);
        generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());

        finishCursorSetup(limit);

        genCtxt = newGenerationContext(0)
        .push(cursor.afterBlock())
        .pushWindow(gbb);

        // If no row matched, inUse is still false, so generateAggrOutput emits nothing for this
        // bucket.
        cursor.defineMetaData(genCtxt, 2, cursor.rowValue());
        generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(),
                null, null);
    }

    private void genNoMatchAggr() {
        // A separate bucket keeps the fallback aggregates apart from the real groupByBucket state.
        final FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("noMatchBucket"), mods, groupByBucketClass.New());
        checkAndAddAnnotation(gbb);
        getStateClassDecl().add(gbb);

        GenerationContext genCtxt = newGenerationContext(0)
        .push(cursor.noMatchBlock())
        .pushWindow(gbb);

        cursor.defineMetaData(genCtxt, 2, cursor.rowValue());

        // Without fallback bindings every field is defined as null; otherwise each binding defines
        // its tuple's fields.
        if (noMatchNamedExprs == null) {
            tc.defineNullFields(genCtxt, 2);
        }
        else {
            for (NamedSimpleExprBinding b : noMatchNamedExprs) {
                genCtxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
            }
        }

        generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());

        // The group key is computed from the fallback fields into findGroupKey and stored in the
        // bucket only while output runs; it is cleared afterwards because findGroupKey is reused
        // for later lookups.
        if (ti.getGroupByExprs() != null) {
            groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());

            //add key to gbb
            genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()), findGroupKey.ref(getStateClassRef())));
            generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(),
                    findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
            //remove key from gbb
            genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()), Null));
        } else {
            generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(), null, null);
        }
    }

    private void genAggrGroupByQuery(CExpr limit) {

        // Maps each group key object to its bucket.
        final FieldDecl groupHash =
                new FieldDecl(HashMap.class, createName("groupHash"), mods, new New(HashMap.class));
        checkAndAddAnnotation(groupHash);
        getStateClassDecl().add(groupHash);

        // Key class whose field types come from the group-by expressions.
        groupByKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupByExprs()));
        groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        final ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();
        gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", 1);
        gbbInnerClass.add(gbbInUse);
        gbbKeyField = new FieldDecl(groupByKeyClass.getType(), "groupKey", 1);
        gbbInnerClass.add(gbbKeyField);
        AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
        groupByBucketClass.populate();

        // Intrusive list holding every bucket, idle ones first and in-use ones at the tail in the
        // order their groups first appeared in the pass.
        final InvLinkedList gbbList =
                new InvLinkedList(createName("GroupByList"), groupByBucketClass.getClassDecl(), mods, groupByBucketClass.isManaged());
        getStateClassDecl().add(gbbList.getState());

        // Points to the first bucket appended in the current pass; walking the list from it visits
        // every in-use bucket.
        final FieldDecl groupsInUse = new FieldDecl(groupByBucketClass.getType(), createName("groupsInUse"), mods, Null);
        checkAndAddAnnotation(groupsInUse);
        getStateClassDecl().add(groupsInUse);

        findGroupKey = new FieldDecl(groupByKeyClass.getType(), createName("findGroupKey"), mods, groupByKeyClass.New());
        checkAndAddAnnotation(findGroupKey);
        getStateClassDecl().add(findGroupKey);

        GenerationContext genCtxt = newGenerationContext(0)
        .push(cursor.matchBlock());

        cursor.defineFields(genCtxt, 2);

        genCtxt.add(new Comment("find group key in hashmap"));
        // The key is filled from the row's group-by values, then used to look up the bucket, which
        // is cast to the bucket type.
        groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
        final VarDecl gbb = new VarDecl(gbbInnerClass.type, "gbb");
        genCtxt.add(gbb);
        final Expr gbbLookup = groupHash.ref(getStateClassRef()).call("get", findGroupKey.ref(getStateClassRef())).cast(gbbInnerClass.type);
        genCtxt.add(gbb.assign(gbbLookup));

        genCtxt.add(new Comment("if group not found, recycle oldest groupby bucket if not in use"));
        If ifNoHash = new If();
        genCtxt.add(ifNoHash);
        // Recycling happens only for an unknown key and only when the list head is idle. For
        // example, if pass one saw keys A, B, A, then after output both buckets are idle in the
        // order A, B; when pass two sees C, bucket A is re-keyed to C and moved behind B.
        final Block noHashBlock = ifNoHash.addCondition(new Equal(gbb.ref(), Null));
        final If ifRecycle = new If();
        noHashBlock.add(ifRecycle);
        final Block recycleBlock = ifRecycle.addCondition(
                new And(new Not(gbbList.isEmpty(getStateClassRef())),
                        new Not(gbbInUse.ref(gbbList.getFirst(getStateClassRef())))));
        // The old key is removed from the map, the bucket takes findGroupKey as its new key, and
        // the old key object becomes the next findGroupKey, so recycling allocates nothing.
        recycleBlock.add(gbb.assign(gbbList.getFirst(getStateClassRef())));
        final VarDecl tempKey = new VarDecl(groupByKeyClass.getType(), "tempKey", gbbKeyField.ref(gbb));
        recycleBlock.add(tempKey);
        recycleBlock.add(groupHash.ref(getStateClassRef()).call("remove", tempKey));
        recycleBlock.add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));
        recycleBlock.add(groupHash.ref(getStateClassRef()).call("put", findGroupKey.ref(getStateClassRef()), gbb));
        recycleBlock.add(findGroupKey.ref(getStateClassRef()).assign(tempKey));


        genCtxt.add(new Comment("if groupby bucket available then remove from gbb list if not already in use"));
        If ifgbb = new If();
        genCtxt.add(ifgbb);
        // A found or recycled bucket that is idle is unlinked so that it can be re-appended at the
        // tail below; in-use buckets are already positioned after groupsInUse.
        final Block ifgbbBlock = ifgbb.addCondition(new NotEqual(gbb.ref(), Null));

        final If ifNotInUse = new If();
        ifgbbBlock.add(ifNotInUse);
        final Block ifNotInUseBlock = ifNotInUse.addCondition(new Not(gbbInUse.ref(gbb)));
        ifNotInUseBlock.add(gbbList.remove(getStateClassRef(),gbb));

        ifgbb.elseBlock.add(new Comment("if no groupby bucket then allocate new and add to hashmap"));
        // A new bucket is allocated only when no existing bucket was found and none could be
        // recycled.
        ifgbb.elseBlock.add(gbb.assign(groupByBucketClass.New()));
        ifgbb.elseBlock.add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));
        ifgbb.elseBlock.add(groupHash.ref(getStateClassRef()).call("put", findGroupKey.ref(getStateClassRef()), gbb));
        //the key is now in the gbb, prepare a new key for findGroupKey
        ifgbb.elseBlock.add(findGroupKey.assign(getStateClassRef(), groupByKeyClass.New()));

        genCtxt.add(new Comment("if groupby bucket not already in use then add to gbb list"));
        final If ifNeedsInit = new If();
        genCtxt.add(ifNeedsInit);
        // Only a bucket's first hit in a pass appends it; a later row with the same key finds
        // inUse true and leaves the list alone.
        final Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Not(gbbInUse.ref(gbb)));
        ifNeedsInitBlock.add(gbbList.addLast(getStateClassRef(), gbb));
        final If ifFirstInUse = new If();
        ifNeedsInitBlock.add(ifFirstInUse);
        final Block ifFirstInUseBlock = ifFirstInUse.addCondition(new Equal(groupsInUse.ref(getStateClassRef()), Null));
        ifFirstInUseBlock.add(groupsInUse.assign(getStateClassRef(), gbb));

        // The increment step sets inUse to true, which must happen after the list checks above
        // read it.
        generateAggrIncr(genCtxt.push(cursor.matchBlock()).pushWindow(gbb), gbb, ti.getAggTargets());

        finishCursorSetup(limit);

        // The after block saves groupsInUse and clears it for the next pass, then walks from that
        // bucket to the end of the list; output resets each bucket's inUse, leaving the bucket on
        // the list as idle.
        final VarDecl outgbb =
                new VarDecl(groupByBucketClass.getType(), "outgbb", groupsInUse.ref(getStateClassRef()));
        cursor.afterBlock().add(outgbb);
        cursor.afterBlock().add(groupsInUse.assign(getStateClassRef(), Null));
        final While whileInUse = new While(new NotEqual(outgbb, Null));
        cursor.afterBlock().add(whileInUse);
        generateAggrOutput(genCtxt.push(whileInUse), outgbb.ref(), ti.getAggTargets(),
                gbbKeyField.ref(outgbb), ti.getGroupByExprs());
        whileInUse.add(outgbb.assign(gbbList.next(outgbb)));
    }

    /**
     * @param genCtxt a genCtxt with a WindowInfo &gbb context
     * @param aggTargets list of aggregates.
     */
    private void generateAggrIncr(GenerationContext genCtxt, Expr gbb, List<TargetedExpr> aggTargets) {
        // If the daClass is not in use, then initialize data.
        final If ifNeedsInit = new If();
        // The first increment of a pass claims the bucket by setting inUse, then initialises its
        // aggregate state.
        genCtxt.add(ifNeedsInit);
        final Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Not(gbbInUse.ref(gbb)));
        ifNeedsInitBlock.add(gbbInUse.assign(gbb, literal(true)));

        ifNeedsInitBlock.add(new Comment("init aggregates"));
        // Simple-expression targets keep no bucket state, so they are neither initialised nor
        // incremented.
        for(TargetedExpr agg: aggTargets) {
            if (!agg.isSimpleExpr()) {
                agg.init(genCtxt.push(ifNeedsInitBlock).pushWindow(gbb));
            }
        }

        genCtxt.add(new Comment("incr aggregates"));
        // The parking-spot flag is saved, forced to true while the increments are generated, and
        // restored afterwards, with incremented nodes unmarked first.
        final boolean oldVal = genCtxt.isParkingSpot();
        final GenerationContext incrGen = genCtxt.pushWindow(gbb);
        incrGen.setIsParkingSpot(true);
        for(TargetedExpr agg: aggTargets) {
            if (!agg.isSimpleExpr()) {
                agg.incr(incrGen);
            }
        }
        genCtxt.unmarkIncredNodes();
        genCtxt.setIsParkingSpot(oldVal);

        genCtxt.add(new Comment("DONE incr aggregates"));
    }

    // This routine is passed a genCtxt that gives access to the 'gbb' data and emits
    // the code required to output this row of an aggregate query.
    // The groupByMap, contains the values of the groupby fields of gbb.
    private void generateAggrOutput(GenerationContext genCtxt, Expr gbb, List<TargetedExpr> aggTargets,
            Expr groupByKey, CExprList groupByExprs)
    {
        // Output happens only for a bucket used in this pass, and clearing inUse ensures each
        // bucket is emitted once per pass.
        final If ifInUse = new If();
        genCtxt.add(ifInUse);
        final Block ifInUseBlock = ifInUse.addCondition(gbbInUse.ref(gbb));
        ifInUseBlock.add(gbbInUse.assign(gbb, literal(false)));

        // calculate aggregate values.
        genCtxt = genCtxt.push(ifInUseBlock).pushWindow(gbb);
        genCtxt.add(new Comment("calculate aggregates and output"));


        // Maps group-by names to their key values, so that targets that are group-by columns reuse
        // the key instead of recomputing it.
        final Map<String,CValue> groupByMap = new HashMap<String,CValue>();
        if (groupByKey!= null) {
            final CValue[] groupByValue = groupByKeyClass.getValues(groupByKey);
            // The key class holds one value per group-by expression, in the same order as the
            // expressions.
            assert (groupByValue.length == groupByExprs.size());

            for(int i=0; i<groupByValue.length; ++i) {
                final CExpr expr = groupByExprs.get(i);
                String groupByName = expr.getName().getValue();
                groupByMap.put(groupByName, groupByValue[i]);
                genCtxt.defineField(((QueryTypecheckInfo)getTypecheckInfo()).getQueryTable().getTupleHandle(), groupByName, groupByValue[i]);
                final AggregateExpr unwrapped = expr.getUnwrappedVersion();
                final String qn = unwrapped.getStringRep();
                // A group-by value is also registered under its unwrapped text when that differs
                // from its name, so targets written either way resolve to it.
                if (!qn.equals(groupByName)) {
                    groupByName = qn;
                    groupByMap.put(groupByName, groupByValue[i]);
                    genCtxt.defineField(((QueryTypecheckInfo)getTypecheckInfo()).getQueryTable().getTupleHandle(), groupByName, groupByValue[i]);
                }
                // When the group-by expression refers to an inner tuple field, that field is bound
                // to the key value as well.
                TupleFieldRef innerFieldReference = groupByExprs.get(i).getInnerFieldReference();
                if (innerFieldReference != null) {
                    genCtxt.defineField(innerFieldReference.getTupleHandle(), innerFieldReference.getFieldName(), groupByValue[i]);
                }
            }
        }
        final List<CValue> values = new ArrayList<CValue>();
        for (TargetedExpr aggEntry: aggTargets) {
            // The lookup tries the target's name first, then its unwrapped text, and only then
            // calculates the aggregate from the bucket.
            CValue v = groupByMap.get(aggEntry.getName());
            if (v == null) {
                v = groupByMap.get(aggEntry.getUnwrappedVersion().getStringRep());
                if (v == null) {
                    v = aggEntry.calculate(genCtxt);
                }
            }
            values.add(v);
        }
        // The output values follow the order of aggTargets and go to the first output only.
        if (getOutputCount() > 0) {
            final CExprList exprs = new CExprList(values.toArray(new CExpr[values.size()]));

            callOutputs(genCtxt, OUTPUT(0), exprs);
        }
    }

    @Override
    protected void setupGenQuery(QueryCursor cursor) {
        // The cursor is flagged for delete before it is stored and used.
        if (ti.doDelete()) {
            cursor.setDeleteCursor();
        }
        this.cursor = cursor;
        this.noMatchNamedExprs = ti.getFallbackValues();

        // For aggregates the no-match output is produced later by genNoMatchAggr, so no block is
        // built here.
        if (ti.isAggregate()) {
            noMatchOutput = null;
            outerJoin = !Util.isEmpty(noMatchNamedExprs);
        } else {
            outerJoin = true;
            if (Util.isEmpty(noMatchNamedExprs)) {
                noMatchOutput = null;
            }
            else {
                final Block noMatchBlock = new Block();

                GenerationContext ctxt = getInputEnv().push(noMatchBlock);

                // Every metadata field is defined as a null value of its schema type, because
                // there is no row to take it from.
                TupleItem metaDataTupleItem = tc.getPlannableTable().getMetaDataTupleItem(2);
                for (Field f : metaDataTupleItem.getSchema().fields()) {
                    ctxt.defineField(metaDataTupleItem.getTupleHandle(), f.getName(), CUtil.toCType(f).createNullValue());
                }

                for (NamedSimpleExprBinding b : noMatchNamedExprs) {
                    ctxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
                }

                // Outputs are generated into a detached block, which genQuery later adds to the
                // cursor's no-match block.
                callOutputs(ctxt, ti.getOutputExprs());

                noMatchOutput = noMatchBlock;
            }
        }
    }
}
