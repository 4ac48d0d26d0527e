package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.DelayTypecheckInfo;

import java.lang.reflect.Modifier;

/**
 * Generates the Delay operator: each input tuple is emitted unchanged once its timeout (a
 * timestamp interval computed from the tuple) has passed. The tuple's values are kept in a data
 * class held by a task scheduled on the module for now() + timeout; a null timeout emits the
 * tuple at once.
 */
public class DelayGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        DelayTypecheckInfo ti = (DelayTypecheckInfo) getTypecheckInfo();
        DataClassGen tupleClass = DataClassCache.createSharedDataClass(ti.getOutputSchema(0));

        // Emit(data): sends the held values on the output
        CG.VarDecl data = new CG.VarDecl(tupleClass.getType(), "data");
        CG.MethodDecl emit = new CG.MethodDecl(createName("Emit"), Modifier.FINAL, void.class, data);
        emit.addThrows(EvalException.class);
        getClassDecl().add(emit);
        GenerationContext emitCtxt = newGenerationContext(emit, getClassDecl());
        debug(emitCtxt, "Emitting delayed tuple");
        callOutputs(emitCtxt, OUTPUT(0), tupleClass.getValues(data.ref()));

        // the task holding one delayed tuple
        CG.InnerClassDecl task = new CG.InnerClassDecl(getClassDecl(), createName("DelayTask"), Modifier.FINAL);
        task.addImplements(ModuleRunnable.class);
        getClassDecl().add(task);
        CG.FieldDecl held = new CG.FieldDecl(tupleClass.getType(), "held", Modifier.PRIVATE);
        task.add(held);
        CG.VarDecl arg = new CG.VarDecl(tupleClass.getType(), "value");
        CG.MethodDecl ctor = new CG.MethodDecl(task.name, Modifier.PUBLIC, (CG.Type) null, arg);
        ctor.add(held.assign(arg.ref()));
        task.add(ctor);
        CG.MethodDecl run = new CG.MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class, CG.VarDecl.NO_ARGS);
        run.addThrows(EvalException.class);
        run.add(emit.call(new CG.This(getClassDecl().type), held.ref()));
        task.add(run);

        // each input tuple: keep its values, then emit now or schedule the task
        GenerationContext genCtxt = newGenerationContext(INPUT(0));
        CValue[] values = getInputArgs(INPUT(0)).getCValues();
        CG.VarDecl copy = tupleClass.varDecl(CG.unique("delayed"), tupleClass.New());
        genCtxt.add(copy);
        for (int i = 0; i < values.length; i++) {
            tupleClass.assignValue(genCtxt, i, copy.ref(), values[i]);
        }
        if (ti.getTimeout() == null) {
            genCtxt.add(emit.call(new CG.This(getClassDecl().type), copy.ref()));
            return;
        }
        ExprContext ctxt = newExprContext();
        ctxt.addVariable("timeout", ti.getTimeout().calculate(genCtxt));
        GenerationContext now = genCtxt.startIf(CValue.eval(genCtxt, "isnull(timeout)", ctxt).asPrimitiveBool());
        now.add(emit.call(new CG.This(getClassDecl().type), copy.ref()));
        GenerationContext later = now.addElse();
        CValue due = CValue.eval(later, "now() + timeout", ctxt);
        debug(later, "Delaying tuple until {0}", due);
        later.add(new CG.MethodCall("getParallelRoot").call("schedule", due.toExternalExpression(later),
                new CG.New(task.type, copy.ref())));
    }
}
