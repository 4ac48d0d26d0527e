/*
 * Generates code that tags every tuple with a long sequence number. Each input i is forwarded to
 * output i with the counter appended, and one counter in state is shared by all inputs. When an
 * interval is configured, two heartbeat state fields are added. Before each tuple is forwarded,
 * code from sendHeartbeats emits heartbeat tuples on the last output port, stepping from the last
 * emitted beat towards the input's order field. It throws when that field goes backwards.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.SequenceTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        SequenceTypecheckInfo info = (SequenceTypecheckInfo) getTypecheckInfo();

        // One counter for all inputs: tuples from different inputs draw from the same sequence.
        CFieldDecl seqField = new CFieldDecl(CType.LONG, createName("seq"), Modifier.PRIVATE, CType.LONG.zero());
        CFieldDecl lastEmittedBeat = null;
        CFieldDecl elapsed = null;

        if (info.getInterval() != null) {
            String name;
            // When this operator is a copy, the original item's name is used, so the field names
            // match the original's.
            if(getOperator().isOriginalItem())
                name = getOperator().getName();
            else
                name = getOperator().getOriginalItem().getName();
            
            // Starts as null, which the timestamp branch of sendHeartbeats reads as "no beat
            // emitted yet"; elapsed starts at the interval value.
            lastEmittedBeat = new CFieldDecl(info.getHeartbeatFieldType(), "lastEmittedBeat" + Util.capitalize(name),
                    Modifier.PRIVATE, info.getHeartbeatFieldType().createNullValue());
            lastEmittedBeat.addTo(getStateClassDecl());

            elapsed = new CFieldDecl(info.getHeartbeatFieldType(), "elapsed" + Util.capitalize(name), Modifier.PRIVATE,
                    info.getInterval().value());
            elapsed.addTo(getStateClassDecl());
        }

        seqField.addTo(getStateClassDecl());
        for (int i = 0; i < getInputCount(); i++) {
            GenerationContext genCtxt = newGenerationContext(INPUT(i));
            if (info.getInterval() != null) {
                // Heartbeat code comes before the forwarding code, so at run time any heartbeats
                // reach the output before the data tuple.
                sendHeartbeats(lastEmittedBeat, elapsed, getInputTupleItem(INPUT(i)).getTupleHandle(), genCtxt);
            }

            List<CExpr> values = new ArrayList<CExpr>(Arrays.asList(getInputArgs(INPUT(i)).getCValues()));

            // The current value is output before the increment below, so the first tuple gets 0,
            // the next 1, and so on.
            values.add(seqField.select(getStateClassRef()));
            callOutputs(genCtxt, OUTPUT(i), new CExprList(values));

            seqField.select(getStateClassRef()).assignFrom(genCtxt,
                    CValue.eval(genCtxt, "{0}+1", seqField.select(getStateClassRef())));
        }
    }

    private void sendHeartbeats(CFieldDecl lastEmittedBeat, CFieldDecl elapsed, TupleHandle inputHandle,
            GenerationContext genCtxt) {
        SequenceTypecheckInfo info = (SequenceTypecheckInfo) getTypecheckInfo();

        CG.Type timeType = lastEmittedBeat.getType().getExternalExpressionType();
        CG.VarDecl time = new CG.VarDecl(timeType, "t");

        // Reads the input tuple's order field, as typed like lastEmittedBeat, for use as the
        // loop's upper bound and in the order check.
        CValue inputTime = genCtxt.dereferenceField(inputHandle, info.getHeartbeatFieldName(), lastEmittedBeat.getType());

        CG.VarDecl loopMax = new CG.VarDecl(inputTime.getType().getExternalExpressionType(), "mx",
                inputTime.toExternalExpression(genCtxt));

        CG.VarDecl incr = new CG.VarDecl(info.getInterval().type().getExternalExpressionType(), "delta", info.getInterval()
                .value().toExternalExpression(genCtxt));

        genCtxt.add(time);
        genCtxt.add(loopMax);
        genCtxt.add(incr);

        final CG.For loop;
        // Numeric order fields use a plain loop with += delta, from the last beat up to mx
        // inclusive.
        if (!timeType.equals(CG.Type.TIMESTAMP)) {
            loop = new CG.For(time.assign(lastEmittedBeat.select(getStateClassRef()).toExternalExpression(genCtxt)),
                    new CG.Op.LTE(time, loopMax), new CG.Op.PlusAssign(time, incr));
        } else {
            // On the first run, start counting from the input time.
            CG.If lastEmittedNullIf = new CG.If();
            GenerationContext lastEmittedNullContext = genCtxt.push(lastEmittedNullIf.addCondition(lastEmittedBeat
                    .select(getStateClassRef()).nullExpr()));
            lastEmittedBeat.select(getStateClassRef()).assignFrom(lastEmittedNullContext, inputTime);
            genCtxt.add(lastEmittedNullIf);

            // Timestamps are compared and stepped in milliseconds, and a new Timestamp is built
            // each step. With last beat 1000 ms, delta 500 and mx 2200, t takes 1000, 1500 and
            // 2000.
            loop = new CG.For(time.assign(lastEmittedBeat.select(getStateClassRef()).toExternalExpression(genCtxt)),
                    new CG.Op.LTE(time.call("toMsecs"), loopMax.call("toMsecs")), new CG.Op.Assign(time,
                            new CG.StaticMethodCall(Timestamp.class, "msecs", CG.literal(1L),
                                    CG.Op.ADD(time.call("toMsecs"), incr.call("toMsecs")))));
        }

        ExprContext exprCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        exprCtxt.addVariable("lastEmitted", lastEmittedBeat.select(getStateClassRef()));
        exprCtxt.addVariable("inputTime", inputTime);

        // If the input time is earlier than the last emitted beat, EvalException is thrown. On the
        // first timestamp run lastEmitted was just set to the input time, so this test passes.
        CG.If backwardsTimeDetector = new CG.If();
        try {
            GenerationContext backwardsTimeContext = genCtxt.push(backwardsTimeDetector.addCondition(exprCtxt.parse(
                    "inputTime<lastEmitted").calculate(genCtxt).asPrimitiveBool()));
            backwardsTimeContext.add(new CG.Throw(EvalException.class, CG.literal("Order field received out of order.")));
            genCtxt.add(backwardsTimeDetector);
        } catch (ExprException e) {
            throw new RuntimeException(e);
        }

        GenerationContext loopCtxt = genCtxt.push(loop);

        // loopTime wraps the loop variable t as an expression value, converting from the external
        // form when the field is a timestamp.
        exprCtxt.addVariable("loopTime", lastEmittedBeat.getType().equals(CType.TIMESTAMP) ? CType.TIMESTAMP
                .fromExternalExpression(loopCtxt, time.ref()) : CValue.simple(lastEmittedBeat.getType(), time.ref()));
        debug(loopCtxt, "Pinging output by value");
        try {

            // In catch-up mode every loop step emits a beat. In the example above the beats are
            // 1000, 1500 and 2000, with elapsed 0, 500 and 500, because t starts at lastEmitted.
            if (info.shouldCatchUp()) {
                elapsed.select(getStateClassRef()).assignFrom(loopCtxt,
                        exprCtxt.parse("loopTime - lastEmitted").calculate(loopCtxt));
                lastEmittedBeat.select(getStateClassRef()).assignFrom(loopCtxt, exprCtxt.parse("loopTime").calculate(loopCtxt));
                // Without a delta field name the heartbeat tuple holds only the beat; otherwise it
                // also holds elapsed. In both cases it goes to the last output port.
                if (info.getDeltaFieldName() == null) {
                    callOutputs(loopCtxt, OUTPUT(getOutputCount() - 1),
                            new CExprList(new CExpr[] { lastEmittedBeat.select(getStateClassRef()) }));
                } else {
                    callOutputs(loopCtxt, OUTPUT(getOutputCount() - 1),
                            new CExprList(lastEmittedBeat.select(getStateClassRef()), elapsed.select(getStateClassRef())));
                }
            } else {
                // Without catch-up, the beat is set to the input time and elapsed to the gap since
                // the previous beat.
                elapsed.select(getStateClassRef()).assignFrom(loopCtxt,
                        exprCtxt.parse("inputTime - lastEmitted").calculate(loopCtxt));

                lastEmittedBeat.select(getStateClassRef())
                        .assignFrom(loopCtxt, exprCtxt.parse("inputTime").calculate(loopCtxt));
                if (info.getDeltaFieldName() == null) {
                    callOutputs(loopCtxt, OUTPUT(getOutputCount() - 1),
                            new CExprList(new CExpr[] { lastEmittedBeat.select(getStateClassRef()) }));
                } else {
                    callOutputs(loopCtxt, OUTPUT(getOutputCount() - 1),
                            new CExprList(lastEmittedBeat.select(getStateClassRef()), elapsed.select(getStateClassRef())));
                }
                // The break limits this mode to at most one heartbeat per input tuple.
                loopCtxt.add(new CG.Break());
            }
        } catch (ExprException ex) {
            throw new RuntimeException(ex);
        }
        // The loop is added after the order check, so at run time the check runs before any
        // heartbeat.
        genCtxt.add(loop);
    }

}
