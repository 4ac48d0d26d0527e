/*
 * Builds, at generation time, the Java code of an operator that joins one tuple per input under a
 * shared key value. generateForwards builds the pieces in a fixed order: the entry class first,
 * then the pending map, the Emit and Ready methods, the optional wall-clock task, and finally one
 * handler per input. This order matters because each later piece refers to the declarations made
 * by the earlier ones. The generator's fields only hold those declarations between the steps, so
 * the generate methods must run after generateForwards has set ti.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Generates the Gather operator. Pending keys are kept, in order of first arrival, in a map from
 * the key value to an entry holding one copy of a tuple per input (all fields null until the
 * input's tuple comes) and which inputs have come. An entry is emitted, and removed:
 * <ul>
 * <li>when its completion condition holds after a tuple is added (the predicate if there is one,
 * else every input having come, if emit on completion is set);</li>
 * <li>when a tuple arrives whose order-by value is at least the entry's first order-by value plus
 * the timeout (entries are checked in arrival order, before the tuple is added);</li>
 * <li>when its wall-clock timeout, started when the key first came, has passed.</li>
 * </ul>
 * A second tuple of an input for a pending key is dropped (keep first), replaces the first (keep
 * last), or is dropped with an error (strict keep first).
 */
public class GatherGenerator extends OpGenerator {

    /**
     * Set at the start of generateForwards; every generate method reads it, so none may run
     * before.
     */
    private GatherTypecheckInfo ti;
    private CG.InnerClassDecl entryClass;
    private DataClassGen[] dataClasses;
    /**
     * slots[i] holds input i's tuple copy; dataClasses[i] is the data class of that copy, built
     * from input i's schema.
     */
    private CG.FieldDecl[] slots;
    /**
     * Bit i is set once input i has stored a tuple for the entry; with three inputs a complete
     * entry holds 0b111 = 7.
     */
    private CG.FieldDecl received;
    private CG.FieldDecl keyField;
    /**
     * Only declared when there is an order-by, and typed from the first input's order-by
     * expression.
     */
    private CFieldDecl firstOrder;
    /**
     * Lives on the state class, so the generated code reaches it through pendingRef rather than
     * through the operator object.
     */
    private CG.FieldDecl pending;
    private CG.MethodDecl emit;
    private CG.MethodDecl ready;
    private CG.InnerClassDecl wallTask;

    @Override
    protected void generateForwards() {
        ti = (GatherTypecheckInfo) getTypecheckInfo();
        int n = getInputCount();

        // The entry class must exist before pending, Emit, Ready and the input handlers, which all
        // use entryClass.type and slots.
        generateEntryClass(n);
        // A LinkedHashMap keeps insertion order, which is the order keys first arrived;
        // generateTimeouts relies on this.
        pending = new CG.FieldDecl(LinkedHashMap.class, createName("pending"), Modifier.PUBLIC,
                new CG.New(LinkedHashMap.class));
        getStateClassDecl().add(pending);

        generateEmit(n);
        generateReady(n);
        // The task is only built when a wall timeout is set; generateInput checks the same
        // condition before scheduling it.
        if (ti.getWallTimeout() != null) {
            generateWallTask();
        }
        for (int i = 0; i < n; i++) {
            generateInput(i, n);
        }
    }

    /**
     * Each use builds a fresh reference to the map through the state class.
     */
    private CG.Expr pendingRef() {
        return pending.ref(getStateClassRef());
    }

    /** Entry: one data class instance per input, the inputs received, the key, the first order-by value. */
    private void generateEntryClass(int n) {
        entryClass = new CG.InnerClassDecl(getClassDecl(), createName("GatherEntry"), Modifier.STATIC | Modifier.FINAL);
        getClassDecl().add(entryClass);
        dataClasses = new DataClassGen[n];
        slots = new CG.FieldDecl[n];
        for (int i = 0; i < n; i++) {
            dataClasses[i] = DataClassCache.createSharedDataClass(getInputTupleItem(INPUT(i)).getSchema());
            slots[i] = new CG.FieldDecl(dataClasses[i].getType(), "input" + i, Modifier.PUBLIC);
            entryClass.add(slots[i]);
        }
        // Starts at 0, meaning no input has arrived yet.
        received = new CG.FieldDecl(CG.Type.INT, "received", Modifier.PUBLIC, CG.literal(0));
        entryClass.add(received);
        // Kept in the entry so that the wall task can find the entry's map slot again.
        keyField = new CG.FieldDecl(Object.class, "key", Modifier.PUBLIC);
        entryClass.add(keyField);
        if (ti.getOrderBy() != null) {
            firstOrder = new CFieldDecl(ti.getOrderBy()[0].getType(), "firstOrder", Modifier.PUBLIC);
            firstOrder.addTo(entryClass);
        }
    }

    /** Defines each input's fields from the entry's copy of its tuple. */
    private void defineInputs(GenerationContext genCtxt, CG.Expr entry) {
        // The entry's slots are pre-filled with nulls, so inputs that have not arrived read as
        // null fields.
        for (int i = 0; i < getInputCount(); i++) {
            TupleItem item = getInputTupleItem(INPUT(i));
            Schema.Field[] fields = item.getSchema().getFields();
            for (int f = 0; f < fields.length; f++) {
                genCtxt.defineField(item.getTupleHandle(), fields[f].getName(),
                        dataClasses[i].getValue(slots[i].ref(entry), f));
            }
        }
    }

    /** Emit(entry): the output expressions over the entry's tuples. */
    private void generateEmit(int n) {
        CG.VarDecl entry = new CG.VarDecl(entryClass.type, "entry");
        emit = new CG.MethodDecl(createName("Emit"), Modifier.FINAL, void.class, entry);
        emit.addThrows(EvalException.class);
        getClassDecl().add(emit);
        GenerationContext genCtxt = newGenerationContext(emit, getClassDecl());
        defineInputs(genCtxt, entry.ref());
        debug(genCtxt, "Emitting gathered tuple for key {0}", keyField.ref(entry.ref()));
        // The entry's tuples are bound by defineInputs above, so the output expressions can refer
        // to any input's fields.
        callOutputs(genCtxt, OUTPUT(0), new CExprList(ti.getExprs()));
    }

    /** Ready(entry): whether the entry is complete. */
    private void generateReady(int n) {
        CG.VarDecl entry = new CG.VarDecl(entryClass.type, "entry");
        ready = new CG.MethodDecl(createName("Ready"), Modifier.FINAL, boolean.class, entry);
        ready.addThrows(EvalException.class);
        getClassDecl().add(ready);
        GenerationContext genCtxt = newGenerationContext(ready, getClassDecl());
        // The three branches give the completion rule: the predicate, else all inputs received,
        // else never, in which case entries leave only by a timeout.
        if (ti.getPredicate() != null) {
            // the predicate sees input1, input2, ... as tuples, null for inputs not received
            for (int i = 0; i < n; i++) {
                Schema schema = getInputTupleItem(INPUT(i)).getSchema();
                CTupleType type = CTupleType.forSchema(schema);
                List<CExpr> values = new ArrayList<CExpr>();
                for (int f = 0; f < schema.getFieldCount(); f++) {
                    values.add(dataClasses[i].getValue(slots[i].ref(entry.ref()), f));
                }
                CVarDecl tuple = new CVarDecl(Location.NOWHERE, type, genCtxt);
                // The tuple variable is assigned in both branches, so the predicate always sees a
                // defined value for each input.
                GenerationContext has = genCtxt.startIf(CG.Op.NOT(CG.Op.EQ(
                        CG.Op.BIT_AND(received.ref(entry.ref()), CG.literal(1 << i)), CG.literal(0))));
                tuple.assignFrom(has, new CTupleExpr(Location.NOWHERE, schema, values).calculate(has));
                GenerationContext hasNot = has.addElse();
                tuple.assignFrom(hasNot, type.createNullValue());
                genCtxt.defineField(ti.getPredicateHandle(), com.melnodor.sb.expr.ExprContext.defaultInputName(i), tuple);
            }
            CValue holds = ti.getPredicate().calculate(genCtxt);
            // A null predicate result counts as not ready.
            genCtxt.add(new CG.Return(CG.Op.AND(CG.Op.NOT(holds.nullExpr()), holds.asPrimitiveBool())));
        } else if (ti.emitOnCompletion()) {
            // Computed in long, so with n = 3 this is (8 - 1) = 7, the mask with one bit per
            // input.
            genCtxt.add(new CG.Return(CG.Op.EQ(received.ref(entry.ref()), CG.literal((int) ((1L << n) - 1)))));
        } else {
            genCtxt.add(new CG.Return(CG.literal(false)));
        }
    }

    /** The task emitting an entry still pending when its wall-clock timeout passes. */
    private void generateWallTask() {
        wallTask = new CG.InnerClassDecl(getClassDecl(), createName("GatherWallTimeout"), Modifier.FINAL);
        wallTask.addImplements(ModuleRunnable.class);
        getClassDecl().add(wallTask);
        CG.FieldDecl held = new CG.FieldDecl(entryClass.type, "held", Modifier.PRIVATE);
        wallTask.add(held);
        CG.VarDecl arg = new CG.VarDecl(entryClass.type, "value");
        CG.MethodDecl ctor = new CG.MethodDecl(wallTask.name, Modifier.PUBLIC, (CG.Type) null, arg);
        ctor.add(held.assign(arg.ref()));
        wallTask.add(ctor);
        CG.MethodDecl run = new CG.MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class, CG.VarDecl.NO_ARGS);
        run.addThrows(EvalException.class);
        wallTask.add(run);
        GenerationContext genCtxt = newGenerationContext(run, wallTask);
        // Identity check: the key may have been emitted and then started again with a new entry,
        // and the task must then do nothing.
        GenerationContext still = genCtxt.startIf(CG.Op.EQ(pendingRef().call("get", keyField.ref(held.ref())), held.ref()));
        still.add(pendingRef().call("remove", keyField.ref(held.ref())));
        // The tuple id is incremented before the emit, inside the same branch.
        AppGenUtil.createIncrementTupleIdCall(new CG.This(getClassDecl().type), still);
        still.add(emit.call(new CG.This(getClassDecl().type), held.ref()));
    }

    private void generateInput(int i, int n) {
        GenerationContext genCtxt = newGenerationContext(INPUT(i));
        CValue[] values = getInputArgs(INPUT(i)).getCValues();
        Schema schema = getInputTupleItem(INPUT(i)).getSchema();
        // The key is looked up by name, so it may sit at a different index in each input's schema.
        int keyIndex = schema.getFieldIndex(ti.getKeyField());
        // The key is turned into an Object so it can serve as a map key; values from different
        // inputs must convert to equal objects to meet.
        CG.VarDecl key = new CG.VarDecl(Object.class, CG.unique("key"),
                values[keyIndex].toExternalListElement(genCtxt, EvalException.class));
        genCtxt.add(key);

        CValue order = null;
        if (ti.getOrderBy() != null) {
            order = ti.getOrderBy()[i].calculate(genCtxt);
            // Timeouts run before the entry lookup, so an expired entry for this very key is
            // emitted first and a fresh one is started below.
            generateTimeouts(genCtxt, order);
        }

        CG.VarDecl entry = new CG.VarDecl(entryClass.type, CG.unique("entry"),
                pendingRef().call("get", key.ref()).cast(entryClass.type));
        genCtxt.add(entry);
        // First tuple for the key: every slot is filled with a tuple whose fields are all null,
        // and the entry is registered under the key.
        GenerationContext fresh = genCtxt.startIf(CG.Op.EQ(entry.ref(), CG.Null));
        fresh.add(entry.assign(new CG.New(entryClass.type)));
        for (int s = 0; s < n; s++) {
            fresh.add(slots[s].ref(entry.ref()).assign(dataClasses[s].New()));
            Schema.Field[] fields = getInputTupleItem(INPUT(s)).getSchema().getFields();
            for (int f = 0; f < fields.length; f++) {
                dataClasses[s].assignValue(fresh, f, slots[s].ref(entry.ref()), CUtil.toCType(fields[f]).createNullValue());
            }
        }
        fresh.add(keyField.ref(entry.ref()).assign(key.ref()));
        if (order != null) {
            // This tuple's order-by value starts the entry's order-by timeout.
            firstOrder.select(entry.ref()).assignFrom(fresh, order);
        }
        fresh.add(pendingRef().call("put", key.ref(), entry.ref()));
        // The wall-clock deadline is set once, when the key first arrives, and is never pushed
        // back by later tuples.
        if (ti.getWallTimeout() != null) {
            ExprContext ctxt = newExprContext();
            ctxt.addVariable("wallTimeout", ti.getWallTimeout().value());
            CValue due = CValue.eval(fresh, "now() + wallTimeout", ctxt);
            fresh.add(new CG.MethodCall("getParallelRoot").call("schedule", due.toExternalExpression(fresh),
                    new CG.New(wallTask.type, entry.ref())));
        }

        // a second tuple of this input for the key
        CG.Expr seen = CG.Op.NOT(CG.Op.EQ(CG.Op.BIT_AND(received.ref(entry.ref()), CG.literal(1 << i)), CG.literal(0)));
        GenerationContext store;
        // Keep last needs no test and overwrites the slot. Otherwise a tuple seen twice goes to
        // the dup branch: it throws for strict keep first and does nothing for keep first. Only
        // the else branch stores the tuple.
        if (ti.getReplacementType() == GatherParamsIr.ReplacementType.KEEP_LAST) {
            store = genCtxt;
        } else {
            GenerationContext dup = genCtxt.startIf(seen);
            if (ti.getReplacementType() == GatherParamsIr.ReplacementType.STRICT_KEEP_FIRST) {
                // The input number in the message is 1-based, so input 0 is reported as input 1.
                dup.add(new CG.Throw(EvalException.class, CG.Op.ADD(CG.literal(
                        "Gather received a second tuple on input " + (i + 1) + " for the key "),
                        new CG.StaticMethodCall(String.class, "valueOf", key.ref()))));
            }
            store = dup.addElse();
        }
        for (int f = 0; f < values.length; f++) {
            dataClasses[i].assignValue(store, f, slots[i].ref(entry.ref()), values[f]);
        }
        // The bit is set only after the values are stored, and Ready sees both.
        store.add(received.ref(entry.ref()).assign(CG.Op.BIT_OR(received.ref(entry.ref()), CG.literal(1 << i))));
        GenerationContext done = store.startIf(ready.call(new CG.This(getClassDecl().type), entry.ref()));
        // The entry leaves the map before Emit runs, so a pending wall task for it finds a
        // different or absent entry and skips it.
        done.add(pendingRef().call("remove", key.ref()));
        done.add(emit.call(new CG.This(getClassDecl().type), entry.ref()));
    }

    /** Emits, in arrival order, the entries whose first order-by value plus the timeout is at most order. */
    private void generateTimeouts(GenerationContext genCtxt, CValue order) {
        // A null order-by value on the arriving tuple skips the timeout checks altogether.
        GenerationContext known = genCtxt.startIf(CG.Op.NOT(order.nullExpr()));
        CG.VarDecl it = new CG.VarDecl(Iterator.class, CG.unique("pendingIt"),
                pendingRef().call("values").call("iterator"));
        known.add(it);
        GenerationContext loop = known.startWhile(it.ref().call("hasNext"));
        CG.VarDecl entry = new CG.VarDecl(entryClass.type, CG.unique("oldest"),
                it.ref().call("next").cast(entryClass.type));
        loop.add(entry);
        ExprContext ctxt = newExprContext();
        ctxt.addVariable("first", firstOrder.select(entry.ref()));
        ctxt.addVariable("timeout", ti.getTimeout().value());
        ctxt.addVariable("now", order);
        // Example: first = 10, timeout = 5 and now = 15 gives 15 <= 15, so the entry is emitted;
        // with now = 14 the loop stops.
        CValue expired = CValue.eval(loop, "notnull(first) && first + timeout <= now", ctxt);
        GenerationContext notExpired = loop.startIf(CG.Op.NOT(expired.asPrimitiveBool()));
        // Entries are in arrival order, so the loop stops at the first unexpired entry, and any
        // entries after it wait for a later tuple. An entry whose first value is null also stops
        // the loop.
        notExpired.add(new CG.Break());
        // Removing through the iterator lets the loop delete from the map while it goes over it;
        // the entry leaves the map before it is emitted.
        loop.add(it.ref().call("remove"));
        loop.add(emit.call(new CG.This(getClassDecl().type), entry.ref()));
    }
}
