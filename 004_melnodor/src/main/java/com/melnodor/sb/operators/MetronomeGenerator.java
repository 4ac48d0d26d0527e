/*
 * Generates code for a metronome operator, which has no input and emits a timestamp tuple on
 * output 0 at a fixed interval. generateForwards first adds state fields: the next tick time, a
 * final drop-delayed flag and, only when a maximum tuple count is set, a tuple counter. It then
 * adds init-time checks on the interval, builds the callback, and builds the first-callback init
 * method, which the start method calls. The init method aligns the first tick to a multiple of the
 * interval and schedules the callback. Each callback run emits the ticks that are due, advances
 * nextMetronomeTick and schedules itself again. generateCallback must run before
 * generateFirstCallback, because registering a callback instantiates callbackRunnable.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CNowOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;

import java.lang.reflect.Modifier;

public class MetronomeGenerator extends OpGenerator {
    /**
     * Timestamp of the next tick to emit. Both generated methods read and advance it, and it is
     * the time passed to the scheduler.
     */
    private CFieldDecl nextMetronomeTick;
    /**
     * Holds the typecheck setting as a literal, so generated code tests a constant; it chooses
     * between emitting every overdue tick and emitting only the latest one.
     */
    private CG.FieldDecl dropDelayed;
    /**
     * Stays null unless maxTuples is set; generateNextMetronomeTick tests for null to decide
     * whether to generate the counting and limit code.
     */
    private CG.FieldDecl tuplesCount;
    private int maxTuples;
    /**
     * Assigned in generateCallback and instantiated by every generateRegisterCallback call, so it
     * must be set before any registration is generated.
     */
    private CG.InnerClassDecl callbackRunnable;

    @Override
    protected void generateForwards() {
        final MetronomeTypecheckInfo ti = (MetronomeTypecheckInfo) getTypecheckInfo();

        nextMetronomeTick = new CFieldDecl(CType.TIMESTAMP, createName("NextMetronomeTick"), Modifier.PUBLIC);
        nextMetronomeTick.addTo(getStateClassDecl());

        this.dropDelayed = new CG.FieldDecl(CG.Type.BOOLEAN, createName("dropDelayed"), Modifier.PUBLIC | Modifier.FINAL,
                CG.literal(ti.getDropDelayedEvents().getValue().booleanValue()));
        getStateClassDecl().add(this.dropDelayed);

        // The assignment runs whatever the result, so maxTuples holds UNSET when no limit is
        // configured; only the counter field depends on the test.
        if ((this.maxTuples = ti.getMaxTuples()) != MetronomeTypecheckInfo.UNSET) {
            this.tuplesCount = new CG.FieldDecl(CG.Type.INT, CG.unique("metro_tuplesCount"), Modifier.PUBLIC,
                    CG.literal(0));
            getStateClassDecl().add(this.tuplesCount);
        }

        generateInitTimeValidations(ti);

        // Must come before generateFirstCallback, whose registration code does new
        // callbackRunnable.type and would fail while that field is still null.
        generateCallback(ti);
        generateFirstCallback(ti);
    }

    private void generateInitTimeValidations(MetronomeTypecheckInfo ti) {
        GenerationContext genCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(
                InitLevels.Blocks.OPERATORS));
        // Stores the interval value in state in the operators init block, so the checks below and
        // both generated methods can read it through the state class.
        ti.getInterval().initializeValue(getStateClassDecl(), getStateClassRef(), genCtxt);

        // A statically evaluatable interval gets no runtime checks here. A dynamic one is checked
        // for null and then for being at least zero, and both checks report the same message.
        if (!ti.getInterval().isStaticallyEvaluatable()) {
            generateNotNullCheck(genCtxt, ti.getInterval().getValue(getStateClassRef()),
                    Messages.getString("MetronomeGenerator.IntervalNotGTOrEqualToZero", ti.getInterval().getExprString()));
            generateIsGTECheck(genCtxt, ti.getInterval().getValue(getStateClassRef()), CType.TIMESTAMP.zero(), Messages
                    .getString("MetronomeGenerator.IntervalNotGTOrEqualToZero", ti.getInterval().getExprString()));
        }
    }

    private void generateFirstCallback(MetronomeTypecheckInfo ti) {
        // Declares no throws clause, unlike RunCallback, so the body is placed in a try that is
        // set up to promote EvalException.
        CG.MethodDecl initMethod = new CG.MethodDecl(createName("InitMethod"), Modifier.FINAL, void.class,
                CG.VarDecl.NO_ARGS);
        getClassDecl().add(initMethod);

        CG.Try t = new CG.Try();
        initMethod.add(t);
        t.promoteToRuntime(EvalException.class);
        CG.Block b = t.block;

        GenerationContext genCtxt = newGenerationContext(b, getClassDecl());
        ExprContext ctxt = newExprContext();
        ctxt.addVariable("interval", ti.getInterval().getValue(getStateClassRef()));
        // Because the init checks allow zero, an interval of zero reaches this test; the method
        // then returns before scheduling anything, and the metronome never ticks.
        CValue intervalNotGT0 = CValue.eval(genCtxt, "interval <= seconds(0)", ctxt);
        GenerationContext ifCtxt = genCtxt.startIf(intervalNotGT0.toExternalExpression(genCtxt));
        ifCtxt.add(new CG.Return());

        CVarDecl now = new CVarDecl(CType.TIMESTAMP, "now");
        now.add(b);
        now.assignFrom(b, now(ti.getNowImpl()));
        ctxt.addVariable("now", now);

        // Rounds up to the next multiple of the interval after now: with now 17s and interval 5s
        // this gives 17 + 5 - 2 = 20s, and with now 15s it gives 20s, so an exact multiple is
        // skipped.
        CValue first = CValue.eval(genCtxt, "now + interval - (now % interval)", ctxt);
        nextMetronomeTick.select(getStateClassRef()).assignFrom(genCtxt, first);

        generateRegisterCallback(genCtxt);
        genCtxt.add(new CG.Return());

        // The start method calls the init method on the operator instance, so the first tick is
        // scheduled only when the operator starts.
        getItemGenerationContext().getStartMethod().add(initMethod.call(new CG.This()));
    }

    private CValue now(NowImplementation nowImpl) {
        return CNowOp.generateNow(nowImpl);
    }

    /**
     * RunCallback is added to the operator class and reads the current time before generating the
     * tick loop. The inner CallbackTask class implements ModuleRunnable, and its run method only
     * forwards to RunCallback on the enclosing instance.
     */
    private void generateCallback(MetronomeTypecheckInfo ti) {
        callbackRunnable = new CG.InnerClassDecl(getClassDecl(), createName("CallbackTask"), Modifier.FINAL);
        getClassDecl().add(callbackRunnable);
        callbackRunnable.addImplements(ModuleRunnable.class);

        CG.MethodDecl callback = new CG.MethodDecl(createName("RunCallback"), Modifier.FINAL, void.class,
                CG.VarDecl.NO_ARGS);
        callback.addThrows(EvalException.class);
        getClassDecl().add(callback);

        CVarDecl now = new CVarDecl(CType.TIMESTAMP, "now");

        final GenerationContext genCtxt = newGenerationContext(callback, getClassDecl());

        now.add(genCtxt);
        now.assignFrom(genCtxt, now(ti.getNowImpl()));

        generateNextMetronomeTick(genCtxt, now, ti);

        CG.MethodDecl run = new CG.MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class, CG.VarDecl.NO_ARGS);
        run.addThrows(EvalException.class);
        callbackRunnable.add(run);
        // CG.This is given the outer class type, so the call goes to the enclosing operator and
        // not to the inner task.
        run.add(callback.call(new CG.This(getClassDecl().type)));
    }

    private void generateNextMetronomeTick(GenerationContext block, CValue time, MetronomeTypecheckInfo ti) {
        final ExprContext ctxt = newExprContext();
        ctxt.addVariable("time", time);
        ctxt.addVariable("nextMetronomeTick", nextMetronomeTick.select(getStateClassRef()));
        ctxt.addVariable("interval", ti.getInterval().getValue(getStateClassRef()));
        // Starts at timestamp zero, which the later test treats as "no tick was due in this run".
        CVarDecl lastMetronomeTS = new CVarDecl(CType.TIMESTAMP, "lastMetronomeTS", block, CType.TIMESTAMP.zero());
        GenerationContext preErr = null;

        // If the interval must be re-evaluated, recalculate it now and
        // re-register the next tick using the new interval.
        if (ti.intervalNeedsReEvaluating()) {
            // reCalculateValue returns a context; code added to it at the end advances the tick by
            // one interval and registers again. A null return means that extra code is not
            // generated.
            preErr = ti.getInterval().reCalculateValue(block, getStateClassRef());
        }

        // Catches up on every tick that is due: with nextMetronomeTick 20s, interval 5s and time
        // 31s, the loop visits 20, 25 and 30 and leaves the next tick at 35.
        CWhile w = new CWhile("nextMetronomeTick <= time", ctxt);
        block.add(w);
        GenerationContext whileContext = block.push(w);

        // Without dropDelayed, each overdue tick is emitted inside the loop in time order.
        GenerationContext ifCtxt = whileContext.startIf(CG.Op.NOT(dropDelayed.ref(getStateClassRef())));
        generateSendMetronomeOutput(ifCtxt, this.nextMetronomeTick.select(getStateClassRef()), time);

        // Always records the tick just passed, so after the loop it holds the latest due tick; in
        // the example above that is 30s.
        lastMetronomeTS.assignFrom(whileContext, this.nextMetronomeTick.select(getStateClassRef()));

        CValue next = CValue.eval(whileContext, "nextMetronomeTick + interval", ctxt);
        nextMetronomeTick.select(getStateClassRef()).assignFrom(w, next);

        // With dropDelayed, only that latest tick is emitted, once after the loop. The zero test
        // skips emission when the loop did not run, for example when the callback fires before the
        // tick time.
        ifCtxt = block.startIf(CG.Op.AND(this.dropDelayed.ref(getStateClassRef()),
                CG.Op.NOT(lastMetronomeTS.equalsExpr(CType.TIMESTAMP.zero(), block))));
        generateSendMetronomeOutput(ifCtxt, lastMetronomeTS, time);

        // The counter counts callback runs, not emitted ticks. With maxTuples 3, runs one and two
        // register again, and run three reaches 3, fails the test and stops scheduling.
        if (this.tuplesCount != null) {
            block.add(CG.Op.PREINCR(tuplesCount.ref(getStateClassRef())));
            // block is replaced by the if body, so the registration below is generated inside the
            // limit test.
            block = block.startIf(CG.Op.LT(tuplesCount.ref(getStateClassRef()), CG.literal(this.maxTuples)));
        }

        generateRegisterCallback(block);

        // The tick is advanced here without the catch-up loop, from the current nextMetronomeTick.
        if (preErr != null) {
            CValue next1 = CValue.eval(preErr, "nextMetronomeTick + interval", ctxt);
            nextMetronomeTick.select(getStateClassRef()).assignFrom(preErr, next1);
            generateRegisterCallback(preErr);
        }
    }

    /**
     * Emits a single-field tuple holding outputValue on output 0; time is used only in the debug
     * message.
     */
    private void generateSendMetronomeOutput(GenerationContext genCtxt, CValue outputValue, CValue time) {
        debug(genCtxt, "Emitting metronome tick for {0} at {1}", outputValue, time);

        // Metronome has no input stream and therefore no TupleItem to use as a
        // User for out calls, so null is passed instead.
        final CValue[] output = new CValue[] { outputValue };
        AppGenUtil.createIncrementTupleIdCall(null, genCtxt);
        callOutputs(genCtxt, OUTPUT(0), output);
    }

    /**
     * With transactional memory, the callback goes to the DTM timer's scheduleOnceAt with the tick
     * converted by toMsecs. Otherwise it goes to the parallel root's schedule with the timestamp
     * first and the callback second.
     */
    private void generateRegisterCallback(GenerationContext block) {
        final CG.Expr newCallback = new CG.New(callbackRunnable.type);
        if (getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
            block.add(new CG.MethodCall("getDtmTimer").call("scheduleOnceAt", newCallback,
                    nextMetronomeTick.select(getStateClassRef()).toExternalExpression(block).call("toMsecs")));
        } else {
            block.add(new CG.MethodCall("getParallelRoot").call("schedule",
                    nextMetronomeTick.select(getStateClassRef()).toExternalExpression(block), newCallback));
        }
        debug(block, "Registering callback for nextMetronomeTick={0}", nextMetronomeTick.select(getStateClassRef()));
    }
}
