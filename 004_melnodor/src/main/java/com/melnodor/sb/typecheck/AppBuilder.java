package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a piece of application (streams, operators, query tables, dynamic variables and module
 * references) for operators that expand into other operators (Pattern, Merge, decision tables).
 * The items are not added to the application: {@link #getItems()} hands them to the caller,
 * which adds them (or returns them as an expansion). Generated names start with the prefix and
 * are unique in the application and among the items built.
 */
public class AppBuilder {

    private static final String DATA_ID = "querytable";

    private final App app;
    private final String prefix;
    private final List<Item> items = new ArrayList<Item>();
    private final Set<String> names = new HashSet<String>();
    private final List<ModuleDynamicVariable> dynvars = new ArrayList<ModuleDynamicVariable>();

    public AppBuilder(App app) {
        this(app, "gen:");
    }

    /** @param prefix the start of every generated name */
    public AppBuilder(App app, String prefix) {
        this.app = app;
        this.prefix = prefix == null ? "" : prefix;
    }

    /** The items built so far, in the order they were made. */
    public List<Item> getItems() {
        return new ArrayList<Item>(items);
    }

    public App getApp() {
        return app;
    }

    private StorageMethod storage() {
        StorageMethod sm = app.getModuleStorageMethod();
        return sm == null ? StorageMethod.HEAP : sm;
    }

    private LocatedString genName(String description) {
        return uniqueName(prefix + description);
    }

    /** base, or base_n when base is taken. */
    private LocatedString uniqueName(String base) {
        String name = base;
        for (int n = 1; names.contains(name) || app.getItem(name) != null; n++) {
            name = base + "_" + n;
        }
        names.add(name);
        return LocatedString.wrap(name, app);
    }

    private <T extends Item> T add(T item) {
        items.add(item);
        names.add(item.getName());
        return item;
    }

    /** A context in which expressions of the built items are bound (constants, dynamic variables). */
    public ExprContext newExprContext() {
        ExprContext ctxt = app.newExprContext();
        app.defineModuleVariables(ctxt);
        for (ModuleDynamicVariable dv : dynvars) {
            ctxt.addDynamicVariable(dv.getName(), dv.getTupleFieldRef());
        }
        return ctxt;
    }

    /** A context whose unqualified names, and those qualified by "input", are the fields of in. */
    ExprContext inputContext(Stream in) {
        ExprContext ctxt = newExprContext();
        ctxt.addFieldReferences("input", in);
        return ctxt;
    }

    // ---- streams and operators ----

    /**
     * A stream of the given name (used as is) and schema, in the module at once, so that a module
     * reference made next can be connected to it.
     */
    public Stream makeStream(String name, Schema schema) throws StreamBaseException {
        Stream s = new Stream(app, LocatedString.wrap(name, app), schema, null);
        app.addStream(s);
        return add(s);
    }

    private Stream makeGenStream(String name, Schema schema) throws TypecheckException {
        Stream s = new Stream(app, uniqueName(name), schema, null);
        s.setInternallyGenerated(true);
        return add(s);
    }

    /** Makes an operator reading inputs, with one new output stream per output schema of ti. */
    private Stream[] makeOperator(String type, TypecheckInfo ti, Stream... inputs) throws TypecheckException {
        LocatedString name = genName(type);
        Stream[] outs = new Stream[ti.getOutputSchemaCount()];
        for (int i = 0; i < outs.length; i++) {
            outs[i] = makeGenStream(name.getString() + "_out" + i, ti.getOutputSchema(i));
        }
        Operator op = new Operator(app, name, LocatedString.wrap(type, app), ti, inputs, outs);
        add(op);
        return outs;
    }

    private Stream makeOperator(String type, QueryTypecheckInfo ti, Stream input) throws TypecheckException {
        Stream[] outs = makeOperator(type, (TypecheckInfo) ti, input);
        Operator op = (Operator) items.get(items.size() - 1);
        try {
            op.putRequiredData(DATA_ID, ti.getQueryTable());
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
        return outs.length == 0 ? null : outs[0];
    }

    /** Sends every tuple of from to the existing stream to, mapping its fields by name. */
    public void connectStreams(Stream from, Stream to) throws StreamBaseException {
        Schema out = to.getSchema() == null ? from.getSchema() : to.getSchema();
        List<CExpr> exprs = new ArrayList<CExpr>();
        for (Schema.Field f : out.getFields()) {
            CType type = CUtil.toCType(f);
            if (!from.getSchema().hasField(f.getName())) {
                exprs.add(type.createNullValue());
                continue;
            }
            CExpr ref = new TupleFieldRef(from.getTupleHandle(), from.getSchema().getField(f.getName()));
            if (!ref.getType().equals(type)) {
                if (!Coercer.canCoerce(ref.getType(), type)) {
                    throw new TypecheckException(to, Msg.format("Field {0} of type {1} cannot be converted to {2}",
                            f.getName(), ref.getType().toStringExternal(), type.toStringExternal()));
                }
                ref = Coercer.coerce(ref, type);
            }
            exprs.add(ref);
        }
        LocatedString name = genName("map");
        MapTypecheckInfo ti = new MapTypecheckInfo(out, new CExprList(exprs), storage());
        add(new Operator(app, name, LocatedString.wrap("map", app), ti, new Stream[] { from }, new Stream[] { to }));
    }

    /** The tuples of in, converted to outSchema (fields by name, with the given coercions). */
    public Stream fieldMapStream(Stream in, Schema outSchema, EnumSet<SchemaUtil.CoercionOptions> options,
            TypecheckErrors errors) throws StreamBaseException {
        Schema[] ins = new Schema[] { in.getSchema() };
        UnionTypecheckInfo ti = new UnionTypecheckInfo(in, ins, outSchema, options, storage(), errors);
        errors.throwFirstError();
        return makeOperator("union", ti, in)[0];
    }

    public Stream unionStreams(Stream a, Stream b) throws StreamBaseException {
        return unionStreams(Arrays.asList(a, b));
    }

    /** One stream with the tuples of all the streams, which must have the same fields. */
    public Stream unionStreams(List<Stream> streams) throws StreamBaseException {
        Schema[] schemas = new Schema[streams.size()];
        for (int i = 0; i < schemas.length; i++) {
            schemas[i] = streams.get(i).getSchema();
        }
        TypecheckErrors errors = new TypecheckErrors();
        UnionTypecheckInfo ti = new UnionTypecheckInfo(app, schemas, false, storage(), errors);
        errors.throwFirstError();
        return makeOperator("union", ti, streams.toArray(new Stream[streams.size()]))[0];
    }

    /** n streams, each with every tuple of in; the first gets each tuple first. */
    public List<Stream> splitStream(Stream in, int n) throws TypecheckException {
        Schema[] schemas = new Schema[n];
        Arrays.fill(schemas, in.getSchema());
        return Arrays.asList(makeOperator("split", new SplitTypecheckInfo(schemas), in));
    }

    /** The tuples of in for which the predicate, over the fields of in, holds. */
    public Stream filterStream(Stream in, String predicate) throws TypecheckException {
        return filterStream(in, inputContext(in).parse(predicate));
    }

    public Stream filterStream(Stream in, CExpr predicate) throws TypecheckException {
        if (!CType.BOOL.equals(predicate.getType())) {
            throw new ExprException(predicate, Msg.format("Filter predicate {0} is of type {1}, not bool",
                    predicate.getStringRep(), predicate.getType().toStringExternal()));
        }
        FilterTypecheckInfo ti = new FilterTypecheckInfo(in.getSchema(), new CExprList(predicate), storage(), storage());
        return makeOperator("filter", ti, in)[0];
    }

    /** The tuples of in while the boolean variable (a dynamic variable) is true. */
    public Stream filterStream(Stream in, TupleFieldRef variable) throws TypecheckException {
        return filterStream(in, (CExpr) variable);
    }

    /**
     * The tuples of the inputs, each with a long field of the given name added: one count over all
     * inputs, starting at 0. One output per input, in order.
     */
    public List<Stream> addSequenceId(List<Stream> inputs, String fieldName, StorageMethod sm)
            throws StreamBaseException {
        return addSequenceId(inputs, fieldName, null, null, null, sm);
    }

    /**
     * As {@link #addSequenceId(List, String, StorageMethod)}; with an interval, one more stream
     * (the last) gets a tuple (orderField, deltaField) each time the order field of the inputs
     * advances, deltaField being the amount it advanced.
     */
    public List<Stream> addSequenceId(List<Stream> inputs, String fieldName, String orderField, Interval interval,
            String deltaField, StorageMethod sm) throws StreamBaseException {
        List<Schema> schemas = new ArrayList<Schema>();
        for (Stream s : inputs) {
            schemas.add(s.getSchema());
        }
        for (Stream s : inputs) {
            if (interval != null && !s.getSchema().hasField(orderField)) {
                throw new TypecheckException(s, Msg.format("Can not find a field named {0} in stream {1}",
                        orderField, s.getName()));
            }
        }
        SequenceTypecheckInfo ti = new SequenceTypecheckInfo(schemas, LocatedString.wrap(fieldName, app), interval,
                orderField, false, deltaField, sm == null ? storage() : sm);
        return Arrays.asList(makeOperator("sequence", ti, inputs.toArray(new Stream[inputs.size()])));
    }

    /** A stream with one timestamp field of the given name, a tuple each interval. */
    public Stream addMetronome(String fieldName, Interval interval) throws TypecheckException {
        Schema schema = MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName, app));
        MetronomeTypecheckInfo ti = new MetronomeTypecheckInfo(schema, new IntervalExpr(interval),
                app.getTypecheckEnv().getNowImpl(), Loc.wrap(Boolean.FALSE, app), MetronomeTypecheckInfo.UNSET,
                storage());
        return makeOperator("metronome", ti)[0];
    }

    // ---- dynamic variables and modules ----

    /**
     * A module dynamic variable named after a field of setter, set from that field by each tuple
     * of setter.
     */
    public ModuleDynamicVariable makeDynamicVariable(Stream setter, String fieldName, String initialValue)
            throws StreamBaseException {
        Schema.Field f = setter.getSchema().getField(fieldName);
        TupleFieldRef ref = new TupleFieldRef(CUtil.toCType(f), app.getModuleDynamicVariableHandle(), fieldName);
        CExpr init = newExprContext().parse(initialValue);
        ModuleDynamicVariable dv = new ModuleDynamicVariable(app, ref, init, true, storage());
        dv.addSetter(setter, new TupleFieldRef(setter.getTupleHandle(), f));
        dynvars.add(dv);
        return add(dv);
    }

    /** A reference to the module subApp, with the given name and dispatch. */
    public ModuleReference addModuleReference(App subApp, String name, String refersTo,
            ModuleDispatchDescriptor dispatch) throws StreamBaseException {
        ModuleReference ref = new ModuleReference(app, LocatedString.wrap(name, app), refersTo, subApp, dispatch, null);
        return add(ref);
    }

    // ---- query tables ----

    /**
     * A query table private to the module, with a primary index on the key fields.
     * @param shared whether submodules share it
     */
    public AppQueryTable makeQueryTable(Schema schema, StorageMethod sm, Schema key, IndexType type, boolean shared)
            throws StreamBaseException {
        List<TableIndex> indexes = new ArrayList<TableIndex>();
        indexes.add(new IndexImpl(0, key, type, true, app));
        ConcreteQueryTable qt = new ConcreteQueryTable(app, genName("table"), "query table", schema,
                sm == null ? storage() : sm, indexes, shared ? TableVisibility.SHARED : TableVisibility.NONE, null);
        return add(qt);
    }

    /**
     * Inserts each tuple of in into qt (fields by name; table fields in doesn't have are null).
     * @param force replace a row with the same key
     */
    public void insertQueryTable(Stream in, AppQueryTable qt, boolean force) throws StreamBaseException {
        UpdateInsertBuilder b = new UpdateInsertBuilder(this, in, qt);
        b.operation = force ? WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE
                : WriteQueryTypecheckInfo.WriteOperation.INSERT;
        Schema key = qt.getKeySchema();
        for (Schema.Field f : qt.getSchema().getFields()) {
            if (!in.getSchema().hasField(f.getName())) {
                continue;
            }
            CExpr ref = new TupleFieldRef(in.getTupleHandle(), in.getSchema().getField(f.getName()));
            if (key != null && key.hasField(f.getName())) {
                b.key(f.getName(), ref);
            } else {
                b.value(f.getName(), ref);
            }
        }
        b.createStream();
    }

    /**
     * Deletes, for each tuple of in, the rows of qt the predicate (over "input" and "current")
     * selects, in the given order; outputs the values of outputs (null or empty: no output).
     * @return the output stream, or null
     */
    public Stream deleteQueryTable(Stream in, AppQueryTable qt, CExpr predicate, OrderDefinition order,
            CExprList outputs) throws StreamBaseException, QueryPlanner.NoQueryPlanException {
        QueryBuilder b = delete(in, qt).where(predicate);
        b.orderDef = order;
        if (outputs != null && outputs.size() > 0) {
            List<TargetedExpr> out = new ArrayList<TargetedExpr>();
            for (int i = 0; i < outputs.size(); i++) {
                CExpr e = outputs.get(i);
                out.add(e instanceof TargetedExpr ? (TargetedExpr) e : new TargetedExpr(e, e, "_" + i));
            }
            b.output(out);
        }
        return b.plan().createStream();
    }

    /**
     * For each tuple of in, one tuple: the named fields of in, and a field aggName, the value of
     * the aggregate expression aggExpr (over "current", the rows of qt the predicate selects).
     */
    public Stream aggregateQueryTable(Stream in, AppQueryTable qt, String aggName, String aggExpr, CExpr predicate,
            String... passFields) throws TypecheckException {
        ExprContext base = newExprContext();
        base.addFieldReferences("input", in);
        base.addFieldReferences("current", qt);
        AggregateContext ctxt = new AggregateContext(base);
        ctxt.markFieldReferencesConstant(in);
        ArrayList<TargetedExpr> targets = new ArrayList<TargetedExpr>();
        for (String f : passFields) {
            CExpr e;
            try {
                e = new TupleFieldRef(in.getTupleHandle(), in.getSchema().getField(f));
            } catch (StreamBaseException ex) {
                throw new TypecheckException(in, ex.getMessage(), ex);
            }
            targets.add(new TargetedExpr(app, e, f));
        }
        targets.add(new TargetedExpr(app, ctxt.parseSimpleOrAggregate(LocatedString.wrap(aggExpr, app)), aggName));
        Schema schema;
        try {
            schema = com.melnodor.sb.expr.ExprUtil.schemaFor(targets, false);
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
        QueryPlan plan = planQuery(qt, predicate, OrderDefinition.NONE, QueryPlanner.Flag.NONE);
        ReadDeleteQueryTypecheckInfo ti = new ReadDeleteQueryTypecheckInfo(qt, plan, targets, null, null, schema);
        return makeOperator("query", ti, in);
    }

    private QueryPlan planQuery(AppQueryTable qt, CExpr where, OrderDefinition order, QueryPlanner.Flag flag)
            throws TypecheckException {
        try {
            return QueryPlanner.plan(qt, where, order == null ? OrderDefinition.NONE : order, flag,
                    QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        } catch (QueryPlanner.NoQueryPlanException e) {
            throw new TypecheckException(where == null ? qt : where,
                    Msg.format("No plan available for query on {0}", qt.getName()), e);
        }
    }

    /** A query reading, for each tuple of in, the rows of qt; see {@link QueryBuilder}. */
    public QueryBuilder read(Stream in, AppQueryTable qt) {
        return new QueryBuilder(this, in, qt, false);
    }

    /** A query deleting, for each tuple of in, rows of qt; see {@link QueryBuilder}. */
    public QueryBuilder delete(Stream in, AppQueryTable qt) {
        return new QueryBuilder(this, in, qt, true);
    }

    /**
     * A read or delete query: its expressions see the input tuple as "input", the row as
     * "current", and the declared variables; unqualified names are fields of either.
     */
    public static class QueryBuilder {
        private final AppBuilder builder;
        private final Stream in;
        private final AppQueryTable qt;
        private final boolean delete;
        private final ExprContext ctxt;
        private CExpr where;
        private OrderDefinition orderDef = OrderDefinition.NONE;
        private List<TargetedExpr> outputs;
        private QueryPlan plan;
        private Class<? extends QueryPlan> expectedPlan;

        QueryBuilder(AppBuilder builder, Stream in, AppQueryTable qt, boolean delete) {
            this.builder = builder;
            this.in = in;
            this.qt = qt;
            this.delete = delete;
            ctxt = builder.newExprContext();
            ctxt.addFieldReferences("input", in);
            ctxt.addFieldReferences("current", qt);
        }

        public ExprContext getExprContext() {
            return ctxt;
        }

        public QueryBuilder declare(String name, CExpr value) {
            ctxt.addVariable(name, value);
            return this;
        }

        public QueryBuilder declare(String name, String value) throws ExprException {
            return declare(name, ctxt.parse(value));
        }

        public QueryBuilder where(String predicate) throws ExprException {
            return where(ctxt.parse(predicate));
        }

        public QueryBuilder where(CExpr predicate) {
            where = predicate;
            return this;
        }

        /** The rows are taken in the order of these fields of the table. */
        public QueryBuilder order(Direction direction, String... fields) {
            OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[fields.length];
            for (int i = 0; i < fields.length; i++) {
                elements[i] = new OrderDefinition.OrderElement(fields[i], direction);
            }
            orderDef = new OrderDefinition(elements);
            return this;
        }

        /** One output tuple per row, with these fields. */
        public QueryBuilder output(List<TargetedExpr> outputs) {
            this.outputs = outputs;
            return this;
        }

        /** Fails at {@link #createStream()} unless the planner picks a plan of this kind. */
        public QueryBuilder assertPlan(Class<? extends QueryPlan> kind) {
            expectedPlan = kind;
            return this;
        }

        QueryBuilder plan() throws QueryPlanner.NoQueryPlanException {
            plan = QueryPlanner.plan(qt, where, orderDef, QueryPlanner.Flag.NONE,
                    QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            return this;
        }

        /** @return the output stream, or null when there are no outputs */
        public Stream createStream() throws TypecheckException {
            if (plan == null) {
                plan = builder.planQuery(qt, where, orderDef, QueryPlanner.Flag.NONE);
            }
            if (expectedPlan != null && !expectedPlan.isInstance(plan)) {
                throw new TypecheckException(where == null ? qt : where, Msg.format(
                        "Internal error: query on {0} is planned as {1}, expected a {2}", qt.getName(), plan,
                        expectedPlan.getSimpleName()));
            }
            Schema schema = null;
            CExprList out = null;
            if (outputs != null && !outputs.isEmpty()) {
                try {
                    schema = com.melnodor.sb.expr.ExprUtil.schemaFor(outputs, false);
                } catch (StreamBaseException e) {
                    throw new TypecheckException(e);
                }
                out = new CExprList(outputs);
            }
            ReadDeleteQueryTypecheckInfo ti = new ReadDeleteQueryTypecheckInfo(qt, plan, null, null, out, schema);
            if (delete) {
                ti.setDelete();
            }
            return builder.makeOperator("query", ti, in);
        }
    }

    // ---- map ----

    /**
     * A Map operator: starts with the fields of the input, which may be removed, replaced or
     * added to (at the end). Expressions see the input fields unqualified and as "input".
     */
    public static class MapBuilder {
        private final AppBuilder builder;
        private final Stream in;
        private final ExprContext ctxt;
        private final LinkedHashMap<String, CExpr> fields = new LinkedHashMap<String, CExpr>();

        public MapBuilder(AppBuilder builder, Stream in) throws TypecheckException {
            this.builder = builder;
            this.in = in;
            ctxt = builder.inputContext(in);
            for (Schema.Field f : in.getSchema().getFields()) {
                fields.put(f.getName(), new TupleFieldRef(in.getTupleHandle(), f));
            }
        }

        public ExprContext getExprContext() {
            return ctxt;
        }

        public void addField(String name, CExpr value) {
            fields.put(name, value);
        }

        public void addField(String name, String value) throws ExprException {
            addField(name, ctxt.parse(value));
        }

        public void removeField(String name) {
            fields.remove(name);
        }

        public void removeAllFields() {
            fields.clear();
        }

        public Stream createStream() throws TypecheckException {
            List<Schema.Field> out = new ArrayList<Schema.Field>();
            for (Map.Entry<String, CExpr> e : fields.entrySet()) {
                out.add(e.getValue().getType().createField(e.getKey()));
            }
            MapTypecheckInfo ti = new MapTypecheckInfo(new Schema(null, out), new CExprList(fields.values()),
                    builder.storage());
            return builder.makeOperator("map", ti, in)[0];
        }
    }

    // ---- write ----

    /**
     * A write query on a table keyed by the key fields: for each input tuple, the row with the
     * key is updated if there is one, else inserted. Expressions see the input tuple as "input",
     * the row before the update as "old", and the declared variables; outputs also see the row
     * written as "new" and "current".
     */
    public static class UpdateInsertBuilder {
        private final AppBuilder builder;
        private final Stream in;
        private final AppQueryTable qt;
        private final ExprContext ctxt;
        private final ExprContext outCtxt;
        private final LinkedHashMap<String, CExpr> keys = new LinkedHashMap<String, CExpr>();
        private final LinkedHashMap<String, CExpr> inserts = new LinkedHashMap<String, CExpr>();
        private final LinkedHashMap<String, CExpr> updates = new LinkedHashMap<String, CExpr>();
        private final List<TargetedExpr> outputs = new ArrayList<TargetedExpr>();
        WriteQueryTypecheckInfo.WriteOperation operation = WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT;

        public UpdateInsertBuilder(AppBuilder builder, Stream in, AppQueryTable qt) {
            this.builder = builder;
            this.in = in;
            this.qt = qt;
            ctxt = builder.newExprContext();
            ctxt.addFieldReferences("input", in);
            ctxt.addFieldReferences(qt.getOldTupleItem(), qt.getSchema(), "old");
            outCtxt = ctxt.createChidContext(false, true, true);
            outCtxt.addFieldReferences(qt, qt.getSchema(), "new", "current");
        }

        public ExprContext getExprContext() {
            return ctxt;
        }

        public void key(String field, CExpr value) {
            keys.put(field, value);
        }

        public void key(String field, String value) throws ExprException {
            key(field, ctxt.parse(value));
        }

        /** The field's value, both when inserting and when updating. */
        public void value(String field, CExpr value) {
            inserts.put(field, value);
            updates.put(field, value);
        }

        public void value(String field, String value) throws ExprException {
            value(field, ctxt.parse(value));
        }

        /** The field's value when inserting and when updating. */
        public void value(String field, String insertValue, String updateValue) throws ExprException {
            inserts.put(field, ctxt.parse(insertValue));
            updates.put(field, ctxt.parse(updateValue));
        }

        /** A variable the later expressions (values, outputs) may use. */
        public void declare(String name, String value) throws ExprException {
            CExpr e = ctxt.parse(value);
            ctxt.addVariable(name, e);
            outCtxt.addVariable(name, e);
        }

        public void output(String field, CExpr value) throws ExprException {
            outputs.add(new TargetedExpr(value, value, field));
        }

        public void output(String field, String value) throws ExprException {
            output(field, outCtxt.parse(value));
        }

        private TargetedSimpleExpr bind(Schema.Field f, CExpr value) throws ExprException {
            CType type = CUtil.toCType(f);
            if (!value.getType().equals(type)) {
                if (!Coercer.canCoerce(value.getType(), type)) {
                    throw new ExprException(value, Msg.format(
                            "Value {0} of type {1} cannot be written to field {2} of type {3}", value.getStringRep(),
                            value.getType().toStringExternal(), f.getName(), type.toStringExternal()));
                }
                value = Coercer.coerce(value, type);
            }
            return value.createNamedSimpleExpr(f.getName());
        }

        /** @return the output stream, or null when there are no outputs */
        public Stream createStream() throws TypecheckException {
            Schema schema = qt.getSchema();
            List<TargetedSimpleExpr> keyList = new ArrayList<TargetedSimpleExpr>();
            List<TargetedSimpleExpr> insertList = new ArrayList<TargetedSimpleExpr>();
            List<TargetedSimpleExpr> updateList = new ArrayList<TargetedSimpleExpr>();
            for (Schema.Field f : schema.getFields()) {
                String name = f.getName();
                CExpr key = keys.get(name);
                if (key != null) {
                    keyList.add(bind(f, key));
                    insertList.add(bind(f, key));
                    // the updated row is written whole: it keeps its key
                    updateList.add(bind(f, key));
                    continue;
                }
                if (inserts.containsKey(name)) {
                    insertList.add(bind(f, inserts.get(name)));
                }
                if (updates.containsKey(name)) {
                    updateList.add(bind(f, updates.get(name)));
                }
            }
            for (String k : keys.keySet()) {
                if (!schema.hasField(k)) {
                    throw new TypecheckException(qt, Msg.format("Table {0} has no field {1}", qt.getName(), k));
                }
            }
            WriteQueryTypecheckInfo ti = new WriteQueryTypecheckInfo(operation, qt,
                    new NamedSimpleExprBindings(qt, keyList), outputs.isEmpty() ? null : outputs,
                    new NamedSimpleExprBindings(qt, insertList), new NamedSimpleExprBindings(qt, updateList),
                    null);
            return builder.makeOperator("query", ti, in);
        }
    }
}
