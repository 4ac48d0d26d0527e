/*
 * Typechecks a merge of several input streams by one order-by field and, optionally, group-by
 * fields, then rewrites the operator into a pipeline of query-table operations. The constructor
 * looks up the order-by field in every input and checks that the inputs agree. It resolves the
 * group-by fields against the first input and records problems in the shared error collector
 * instead of throwing. expand then maps each input to the output schema and updates a per-port
 * watermark table. It unions the inputs, stamps a sequence id, queues each tuple, and waits until
 * every port has reported a watermark for the tuple's group. It then deletes and emits the queued
 * rows whose order value is at or below the smallest watermark.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Typecheck info for the merge operator.
 */
public class MergeTypecheckInfo extends TypecheckInfo {

    /**
     * One entry per input schema, in input order; an entry stays null when its schema is null,
     * when no order-by name was given, or when the field is missing from that schema.
     */
    private final Schema.Field[] inputMergeFields;
    /**
     * Taken from the first input's entry, and used as the type of the orderBy column in both the
     * queue table and the watermark table.
     */
    private final Schema.Field outputMergeField;
    private List<LocatedString> groupByList;
    /**
     * Null means no grouping; hasGroupBy and every query builder below branch on this rather than
     * on groupByList.
     */
    private Schema groupBySchema;
    private LocatedString orderByName;
    /**
     * Stays null when building the field mapper failed; that failure is recorded in errors rather
     * than thrown.
     */
    private final Schema outSchema;
    private final StorageMethod storageMethod;

    public MergeTypecheckInfo(FieldMapBuilder mapperBuilder, Schema inputSchemas[],
            LocatedString orderByName, List<LocatedString> groupByList, StorageMethod storageMethod,
            TypecheckErrors errors) {
        super(mapperBuilder.getOutputSchema());

        this.storageMethod = storageMethod;
        Schema outputSchema = null;
        // A failed mapper build is only recorded, so construction carries on and the order-by and
        // group-by checks still report their own errors.
        try {
            // Only the first of the built mappers supplies the output schema.
            outputSchema = mapperBuilder.build(inputSchemas)[0].getOutputSchema();
        } catch (TypecheckException e) {
            errors.error(e);
        }
        outSchema = outputSchema;

        // error check to make sure inputs have matching mergeFields
        inputMergeFields = new Schema.Field[inputSchemas.length];
        for (int input = 0; input < inputSchemas.length; input++) {
            Schema schema = inputSchemas[input];
            // Skipping leaves this input's merge-field entry null, which the field comparison
            // below treats as "nothing to compare".
            if (schema == null || orderByName == null)
                continue;

            int index = schema.getFieldIndex(orderByName.getString());
            // The loop proceeds only when errorIfTrue returns true; the message numbers inputs
            // from one, so index 0 is reported as input 1.
            if (!errors.errorIfTrue(index < 0, orderByName, Msg.format(
                    Messages.getString("MergeGenerator.MissingOrderOnFieldException"), orderByName,
                    new Integer(input + 1)))) {
                continue;
            }
            inputMergeFields[input] = schema.getField(index);

            // A boolean order field is reported but still stored, so the mismatch check below also
            // runs for it.
            if (DataType.BOOL.equals(inputMergeFields[input].getDataType())) {
                errors.error(orderByName, Msg.format(
                        Messages.getString("MergeGenerator.OrderOnBadTypeException"),
                        inputMergeFields[input].getName(), inputMergeFields[input].getDataType()));
            }
        }

        // validate input schemas
        for (int i = 1; i < inputSchemas.length; i++) {
            // Each input is compared only with input 0, and only when both fields were found, so a
            // missing field yields just the missing-field error and not also a mismatch.
            errors.errorIfTrue(
                    inputMergeFields[0] != null && inputMergeFields[i] != null
                            && !inputMergeFields[0].equals(inputMergeFields[i]),
                    this, Msg.format(
                            Messages.getString("MergeGenerator.FieldMismatchException"), new Object[]{
                                    inputMergeFields[i] == null ? "" : inputMergeFields[i].getName()
                            }));
        }
        this.outputMergeField = inputMergeFields[0];
        this.orderByName = orderByName;

        Msg.debug("GROUP BY LIST: {0}", groupByList);
        this.groupByList = groupByList;
        // A null or empty list both mean no grouping.
        if (Util.isEmpty(groupByList)) {
            this.groupBySchema = null;
        } else {
            List<Field> fields = new ArrayList<Field>(groupByList.size());
            for (int i = 0; i < groupByList.size(); i++) {
                // Group-by names are resolved only against the first input's schema.
                int index = inputSchemas[0].getFieldIndex(groupByList.get(i).getString());
                // A missing group-by field is reported and left out of the field list, so the
                // schema can end up with fewer fields than groupByList has names.
                if (index < 0) {
                    errors.error(new SemanticValidationException(groupByList.get(i).getLocation(),
                            Msg.format(Messages.getString("FieldMapper.MissingFieldException"),
                                    groupByList.get(i))));
                } else {
                    fields.add(inputSchemas[0].getField(index));
                }
            }
            // The schema is built even when some names were not found, so hasGroupBy reports true
            // whenever a non-empty list was given.
            groupBySchema = new Schema(null, fields);
        }
    }

    public boolean hasGroupBy() {
        return groupBySchema != null;
    }

    public Schema.Field getInputMergeField(int i) {
        // The assert checks only the upper bound and is active only when assertions are enabled.
        assert i < inputMergeFields.length : i;
        return inputMergeFields[i];
    }

    public Schema.Field getOutputMergeField() {
        return outputMergeField;
    }

    /**
     * Converts a zero-based index to a one-based name, e.g. 0 gives "input1".
     */
    public static String inputName(int input) {
        return "input" + (input + 1);
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("MERGE ");
        for (int i = 0; i < inputMergeFields.length; i++) {
            if (i != 0) {
                rep.print(", ");
            }
            rep.printStreamName(operator.getInput(i).getStream());
        }
        rep.print(" USING ").printIdentifier(outputMergeField.getName());
        if (hasGroupBy()) {
            rep.print(" GROUP BY ");
            for (int i = 0; i < groupBySchema.getFieldCount(); ++i) {
                if (i != 0) {
                    rep.print(", ");
                }
                rep.printIdentifier(groupBySchema.getField(i).getName());
            }
        }
        rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
    }

    @Override
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        try {
            AppBuilder builder = new AppBuilder(app);

            // Both tables are created before any stream, because the watermark, insert, count, min
            // and flush steps all refer to them.
            AppQueryTable qt = makeTable(op, builder);
            AppQueryTable watermark = makeWatermarkTable(op, builder);

            qt.setTruncateOnShutdown(true);
            watermark.setTruncateOnShutdown(true);

            List<Stream> outs = new ArrayList<Stream>();
            // Each port gets its own field map and watermark update, so the port index is fixed as
            // a literal in that branch before the streams are unioned.
            for (InputPort i : op.getInputs()) {
                // Map to output schema
                Stream postFieldMap =
                        builder.fieldMapStream(i.getStream(), outSchema,
                                EnumSet.noneOf(SchemaUtil.CoercionOptions.class), app.getErrors());
                // Update watermark
                Stream postWatermark =
                        makeWatermarkQuery(i, postFieldMap, watermark, op, builder);
                outs.add(postWatermark);
            }
            // From here on the steps must run in this order: add a sequence id, queue the tuple,
            // count this group's watermarks, keep the tuple only if every input has one, take
            // their minimum, then flush. The watermark is updated before queueing, so the count
            // and minimum already include the arriving tuple's own port.
            Stream unionOuts = builder.unionStreams(outs);

            // add sequence id
            Stream postSequence = builder.addSequenceId(java.util.Collections.singletonList(unionOuts), "seq",
                    getDataStorageMethod()).get(0);
            // insert into queue
            Stream postInsert = makeInsertQuery(postSequence, qt, op, builder);
            // count up the watermarks
            Stream postCount = makeCountWatermarksQuery(postInsert, watermark, op, builder);
            // filter streams that havn't seen watermarks from each input
            Stream postFilter = makeSeenAllInputsFilter(postCount, op, builder);
            // compute the min watermark query
            Stream postMin = makeMinWatermarkQuery(postFilter, watermark, op, builder);
            // flush the data from the queue
            Stream postFlush = makeFlushQuery(postMin, qt, op, builder);
            // connect the result of the flush query to the output stream
            builder.connectStreams(postFlush, op.getOutput(0).getStream());

            // Returns every item the builder created, including both tables and all derived
            // streams.
            return builder.getItems();
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * Parses one expression per group-by name, in list order, by joining the prefix and the name;
     * for example prefix "input.tuple" and field sym give "input.tuple.sym". The result is a tuple
     * typed by groupBySchema, so callers use it only when grouping is on.
     */
    private CExpr calculateGroupByTuple(ExprContext ctxt, String prefix, Operator op)
            throws ExprException {
        List<CExpr> exprs = new ArrayList<CExpr>();
        for (LocatedString field : groupByList) {
            exprs.add(ctxt.parse(prefix + "." + field.getString()));
        }
        return new CTupleExpr(op.getLocation(), new LocatedString("groupBy", op.getLocation()),
                groupBySchema, exprs);
    }

    /**
     * Builds the queue table, whose B-tree key is groupBy (when grouping), orderBy, port and id.
     * Rows are therefore kept sorted by group, then order value, then port, then arrival id. The
     * flush step depends on this for both its range delete and its output order. The id column
     * holds the per-tuple sequence number, so two queued rows never share a key.
     */
    private AppQueryTable makeTable(Operator op, AppBuilder builder) throws StreamBaseException {
        // tuple = output tuple
        // group by = groupby fields
        // order by = orderby field
        // port = input port number
        // id = sequence id number assigned to the tuple
        List<Field> fields = new ArrayList<Field>();
        if (groupBySchema != null) {
            fields.add(new Schema.Field("groupBy", CompleteDataType.forTuple(groupBySchema)));
        }
        fields.add(new Schema.Field("orderBy", outputMergeField));
        // Port is a long here but an int in the watermark table.
        fields.add(new Schema.Field("port", CompleteDataType.forLong()));
        fields.add(new Schema.Field("id", CompleteDataType.forLong()));
        fields.add(new Schema.Field("tuple", CompleteDataType.forTuple(outSchema)));
        Schema schema = new Schema(null, fields);

        List<Field> indexFields = new ArrayList<Field>();
        if (groupBySchema != null) {
            indexFields.add(schema.getField("groupBy"));
        }
        indexFields.add(schema.getField("orderBy"));
        indexFields.add(schema.getField("port"));
        indexFields.add(schema.getField("id"));
        Schema key = new Schema(null, indexFields);

        return builder.makeQueryTable(schema, getDataStorageMethod(), key, IndexType.BTREE, false);
    }

    /**
     * Builds the watermark table, keyed by port or by port plus groupBy, so it holds at most one
     * watermark per input port and group. The hash index on groupBy lets the count and min steps
     * find all ports' rows for one group.
     */
    private AppQueryTable makeWatermarkTable(Operator op, AppBuilder builder)
            throws StreamBaseException {
        // port = port number (one watermark per port and group)
        // groupby = groupby fields
        // orderby = order by field
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Schema.Field("port", CompleteDataType.forInt()));
        if (groupBySchema != null) {
            fields.add(new Schema.Field("groupBy", CompleteDataType.forTuple(groupBySchema)));
        }
        fields.add(new Schema.Field("orderBy", outputMergeField));
        Schema schema = new Schema(null, fields);

        Schema.Field keyfields[] =
                groupBySchema != null ? new Schema.Field[]{schema.getField("port"),
                        schema.getField("groupBy")} : new Schema.Field[]{schema.getField("port")};
        Schema key = new Schema(null, keyfields);
        AppQueryTable wm =
                builder.makeQueryTable(schema, getDataStorageMethod(), key, IndexType.BTREE, false);

        // Typechecks the index expression that names the groupBy column.
        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());

        if (groupBySchema != null) {
            wm.addIndex(IndexType.HASH, context,
                    new LocatedString("groupBy", op.getLocation()));
        }
        return wm;
    }

    /*
     * update watermark table set watermarkValue = max(watermarkValue, newValue) where
     * port = inputPort ouput tuple, port , orderBy
     */
    private Stream makeWatermarkQuery(InputPort i, Stream s, AppQueryTable wm, Operator op,
            AppBuilder builder) throws TypecheckException {
        AppBuilder.UpdateInsertBuilder query = new AppBuilder.UpdateInsertBuilder(builder, s, wm);
        query.key("port", CValue.literal(i.getIndex()));
        if (groupBySchema != null) {
            query.key("groupBy", calculateGroupByTuple(query.getExprContext(), "input", op));
        }
        // we track the input value so that we can do an update that allows nulls;
        // the stored orderBy only changes when inputOrderBy is not null
        query.declare("inputOrderBy", "input." + orderByName.getString());
        query.declare("orderBy", "if isnull(inputOrderBy) then old.orderBy else "
                + "max(old.orderBy, inputOrderBy)");
        query.value("orderBy", "inputOrderBy", "orderBy");
        query.output("tuple", "input");
        query.output("port", CValue.literal(i.getIndex()));
        query.output("orderBy", "orderBy");

        return query.createStream();
    }

    /*
     * insert into queue (orderBy, port, tuple, id) values (input.orderBy, input.port,
     * input.tuple, input.seq) output tuple
     */
    private Stream makeInsertQuery(Stream s, AppQueryTable qt, Operator op, AppBuilder builder)
            throws TypecheckException {
        AppBuilder.UpdateInsertBuilder query = new AppBuilder.UpdateInsertBuilder(builder, s, qt);
        query.key("id", "input.seq");
        query.value("tuple", "input.tuple");
        if (groupBySchema != null) {
            query.value("groupBy", calculateGroupByTuple(query.getExprContext(), "input.tuple", op));
        }
        // The queued order value is the orderBy emitted by the watermark step, not a field read
        // from the tuple itself.
        query.value("orderBy", "input.orderBy");
        query.value("port", "input.port");

        // Only the tuple is passed on; the later steps add count and min beside it.
        query.output("tuple", "input.tuple");

        return query.createStream();
    }

    /*
     * aggregate ((select count(current) as count from watermark where groupby
     * == input.groupby)) into input
     */
    private Stream makeCountWatermarksQuery(Stream s, AppQueryTable wm, Operator op,
            AppBuilder builder) throws TypecheckException {
        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", wm);
        context.addFieldReferences("input", s);

        if (groupBySchema != null) {
            // predicate for calculating how many watermarks we have seen so far for a given
            // groupby
            context.addVariable("groupByMatch", calculateGroupByTuple(context, "input.tuple", op));
            return builder.aggregateQueryTable(s, wm, "count", "count(current)",
                    context.parse("groupByMatch = current.groupBy"), "tuple");
        } else {
            // count how many watermarks we have seen (predicate always true)
            return builder.aggregateQueryTable(s, wm, "count", "count(current)",
                    CValue.literal(true), "tuple");
        }
    }

    // filter where count == op.getInputCount()
    private Stream makeSeenAllInputsFilter(Stream s, Operator op, AppBuilder builder)
            throws ExprException, TypecheckException {
        // Drops the tuple unless every input has a watermark for its group; tuples stopped here
        // stay queued and are flushed by a later tuple of the same group.
        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("input", s);
        context.addVariable("allCount", CValue.literal(op.getInputCount()));
        return builder.filterStream(s, context.parse("input.count = allCount"));
    }

    /*
     * aggregate ((select if andall(notnull(current.orderBy)) then min(current.orderBy) else
     * null as min from watermark where groupbyMatch(input, current) )) into
     * input filter (min where notnull(min));
     */
    private Stream makeMinWatermarkQuery(Stream s, AppQueryTable wm, Operator op, AppBuilder builder)
            throws ExprException, TypecheckException {
        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", wm);
        context.addFieldReferences("input", s);

        String aggQuery =
                "if andall(notnull(current.orderBy)) then min(current.orderBy) else null";

        if (groupBySchema != null) {
            context.addVariable("groupByMatch", calculateGroupByTuple(context, "input.tuple", op));
        }

        Stream postAgg =
                builder.aggregateQueryTable(s, wm, "min", aggQuery,
                        groupBySchema != null ? context.parse("groupByMatch = current.groupBy")
                                : CValue.literal(true), "tuple");

        return builder.filterStream(postAgg, "notnull(min)");
    }

    /*
     * delete from queue where orderBy <= min (and groupBy matches) order by orderBy, port, id
     */
    private Stream makeFlushQuery(Stream s, AppQueryTable qt, Operator op, AppBuilder builder)
            throws TypecheckException {
        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", qt);
        context.addFieldReferences("input", s);

        List<TargetedExpr> outExprs = new ArrayList<TargetedExpr>();
        // Rebuilds each output-schema field by name from the stored tuple, so the emitted stream
        // has exactly the output schema.
        for (Schema.Field f : outSchema.getFields()) {
            outExprs.add(context.parse("current.tuple." + f.getName()).createNamedExpr(f.getName()));
        }
        if (groupBySchema != null) {
            return builder.delete(s, qt)
                    .declare("groupByMatch",
                            calculateGroupByTuple(context, "input.tuple", op))
                    .where("current.groupBy = groupByMatch && orderBy <= min")
                    .order(Direction.ASCENDING, "orderBy", "port", "id").output(outExprs)
                    .assertPlan(QueryPlanner.RangeBoundPlan.class).createStream();
        } else {
            return builder.delete(s, qt).where("orderBy <= min")
                    .order(Direction.ASCENDING, "orderBy", "port", "id").output(outExprs)
                    .assertPlan(QueryPlanner.RangeBoundPlan.class).createStream();
        }
    }

    @Override
    public boolean expandInSubmodule() {
        return true;
    }

    @Override
    public OpGenerator createGenerator() {
        // Throws on every call, so this operator has no generator and runs only as the streams
        // that expand builds.
        throw new RuntimeException("Cannot generate a MergeTypecheckInfo");
    }

    /** Retrieve storage method configuration for subclasses */
    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }
}
