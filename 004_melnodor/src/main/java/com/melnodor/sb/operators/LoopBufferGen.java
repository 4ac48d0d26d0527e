/*
 * Generates the code that turns feedback recursion in a looping operator into iteration. The
 * generated guard checks a recursive flag. If the flag is set, the incoming tuple is copied into a
 * pooled data object and queued in a deque. If it is clear, the flag is raised, the caller's code
 * runs, and a generated emit method then drains the deque, handing each saved tuple to a
 * LoopBufferCallbackGen and freeing it to the pool. When the environment asks looping boxes to
 * stop and schedule, draining halts and a generated task is scheduled to resume it. The buffer and
 * flag live either in the transactional memory object or in the module itself.
 */
package com.melnodor.sb.operators;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Cast;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Try;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CG.While;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmArrayDequeue;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;

public class LoopBufferGen
{
    private final ItemGenerationContext itemGenCtxt;
    private final String name;
    private final CG.FieldDecl buffer;
    /**
     * Generated flag that is true while the non-recursive path or a drain is running; a tuple that
     * reaches the guard while it is true is queued instead of processed.
     */
    private final FieldDecl recursive;
    private final DataClassGen dataClass;
    /**
     * Supplies the data objects that hold queued tuples; the emit loop frees each one after
     * passing it on.
     */
    private final ObjectPoolGenerator loopPool;
    /**
     * Object that owns the buffer and recursive fields: the transactional memory field reference
     * for transactional storage, otherwise this module; every buffer or flag access is built
     * against it.
     */
    private final CG.Expr containingObjRef;
    private final CG.ClassDecl callbackRunnable;
    private final CG.MethodDecl emitSavedTuples;

    public LoopBufferGen(ItemGenerationContext itemGenCtxt, String name, Schema schema,
            LoopBufferCallbackGen callbackGen, Pool.Concurrent concurrent, StorageMethod storageMethod)
    {
        this.itemGenCtxt = itemGenCtxt;
        this.name = name;
        boolean isManaged = storageMethod.isTransactionalMemory();

        ClassDecl containingClass;
        if (isManaged) {
            containingClass = itemGenCtxt.getAppgen().getTransactionalMemoryClass();
            containingObjRef = itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef();
        } else {
            containingClass = itemGenCtxt.getContainingModule();
            containingObjRef = new This(containingClass.type);
        }

        // Transactional storage uses a DtmArrayDequeue obtained by getOrCreate at path getPath() +
        // "." + name for the module's partition, so name "loop1" gives the suffix ".loop1";
        // otherwise a plain ArrayDeque is created.
        Class<?> listType = isManaged ? DtmArrayDequeue.class : ArrayDeque.class;
        Expr initializer;
        if (isManaged) {
            Type type = Type.forClass(listType);
            Expr path = Op.SUM(new MethodCall("getPath"), literal("."), literal(name));
            Expr[] parameters = {path, new MethodCall("getPartition")};
            initializer = new Cast(type, new StaticMethodCall(type, "getOrCreate", parameters));
        } else {
            initializer = new New(listType);
        }
        buffer = new FieldDecl(listType, bufferName(name), Modifier.PRIVATE, initializer);
        containingClass.add(buffer);

        // For transactional storage, deleting the deque is inserted at the front of the shutdown
        // block, so it runs before the statements already there.
        if (isManaged) {
            Expr[] deleteParameters = {new FieldRef(itemGenCtxt.getAppgen()
                    .getTransactionalMemoryFieldRef(), buffer.getNameIfDefined())};
            StaticMethodCall operation = new StaticMethodCall(DtmArrayDequeue.class, "delete",
                    deleteParameters);
            itemGenCtxt.getShutdownBlock().insertFirst(operation);
        }

        recursive = new FieldDecl(boolean.class, createName("Recursive"), Modifier.PRIVATE,
                literal(false));
        containingClass.add(recursive);

        // The schema's shared data class gives the queued-tuple type; the pool is declared on the
        // containing module even when the buffer lives in transactional memory.
        dataClass = DataClassCache.createSharedDataClass(schema);
        loopPool = new ObjectPoolGenerator(itemGenCtxt, itemGenCtxt.getContainingModule(), null,
                dataClass.getType(), dataClass.isManaged(), createName("Pool"), true, concurrent);

        // emitSavedTuples is generated before the task class because the task's run() calls it.
        emitSavedTuples = generateEmitTuples(callbackGen);
        callbackRunnable = generateCallbackRunnable();
    }

    /**
     * Naming rule shared with the static size(module, name), so that helper finds the field
     * created under the same name; "loop1" gives "loop1Buffer".
     */
    private static String bufferName(String lbgName)
    {
        return lbgName + "Buffer";
    }

    private String createName(String suffix)
    {
        return name + suffix;
    }

    private MethodDecl generateEmitTuples(LoopBufferCallbackGen callbackGen)
    {
        MethodDecl emitSavedTuples = new MethodDecl(createName("EmitSavedTuples"),
                Modifier.PRIVATE, void.class, new VarDecl[0]);
        emitSavedTuples.addThrows(EvalException.class);
        itemGenCtxt.getContainingModule().add(emitSavedTuples);

        // The loop ends when the buffer is empty or looping boxes are asked to stop and schedule;
        // any tuples left in the buffer wait there for the scheduled task.
        While haveSavedWhile = new While(new Op.And(
                new Op.Not(buffer.ref(containingObjRef).call("isEmpty")),
                new Op.Not(new This().call("getEnv").call("getStopAndScheduleLoopingBoxes"))));
        emitSavedTuples.add(haveSavedWhile);

        // Entries are taken from the head, so tuples put back with addFirst are emitted before
        // tuples appended with addLast.
        VarDecl nextTuple = new VarDecl(dataClass.getType(), null,
                buffer.ref(containingObjRef).call("removeFirst").cast(dataClass.getType()));
        haveSavedWhile.add(nextTuple);

        GenerationContext genCtxt = itemGenCtxt.getAppgen().newGenerationContext(haveSavedWhile);
        debug(genCtxt, "Emitting saved {0}: {1}", buffer.ref(containingObjRef).call("size"),
                nextTuple);
        DataClassCache.DataClassMethodArguments args = dataClass.asMethodArgument(nextTuple);

        // The flag is true during every drain, so tuples the callback feeds back into the operator
        // are appended to this buffer and handled by later iterations of the loop.
        callbackGen.generateCallback(genCtxt, args);

        // Returns the data object to the pool only after the callback has consumed it, so a later
        // alloc can reuse it.
        loopPool.free(genCtxt, nextTuple);

        return emitSavedTuples;
    }

    /**
     * Generates a task that reschedules itself while looping boxes are asked to stop and
     * schedule, and otherwise emits the saved tuples with the recursive flag set.
     */
    private ClassDecl generateCallbackRunnable()
    {
        ClassDecl moduleClass = itemGenCtxt.getContainingModule();
        InnerClassDecl callbackRunnable = new InnerClassDecl(moduleClass, createName("CallbackTask"),
                Modifier.FINAL);
        moduleClass.add(callbackRunnable);
        callbackRunnable.addImplements(ModuleRunnable.class);

        MethodDecl run = MethodDecl.override(ModuleRunnable.class, "run");
        run.addThrows(EvalException.class);
        callbackRunnable.add(run);

        // While a stop-and-schedule is requested, the task reschedules itself on the parallel root
        // instead of draining, so the drain is retried later.
        If ifStopAndSchedule = new If().addTo(run);
        This thisModule = new This(moduleClass.type);
        StmtContainer ifStopAndScheduleBlock = ifStopAndSchedule
                .addCondition(thisModule.call("getEnv").call("getStopAndScheduleLoopingBoxes"));
        Stmt scheduleStmt = thisModule.call("getParallelRoot").call("schedule", new This());
        ifStopAndScheduleBlock.add(scheduleStmt);
        debug(ifStopAndScheduleBlock, "StopAndScheduleLoopingBoxes: rescheduling this");

        Try tryBlock = new Try();
        ifStopAndSchedule.elseBlock.add(tryBlock);

        // Draining runs with the flag set so that re-entrant tuples are queued; the finally block
        // clears the flag even when emitSavedTuples throws an EvalException.
        tryBlock.block.add(recursive.ref(containingObjRef).assign(literal(true)));
        debug(tryBlock.block, "union recursive: {0}", recursive.ref(containingObjRef));

        tryBlock.block.add(emitSavedTuples.call(thisModule));
        debug(tryBlock.block, "calling emitSavedTuples");

        tryBlock.getFinallyBlock().add(recursive.ref(containingObjRef).assign(literal(false)));
        debug(tryBlock.getFinallyBlock(), "union recursive: {0}", recursive.ref(containingObjRef));
        return callbackRunnable;
    }

    public CG.Expr size()
    {
        return buffer.ref(containingObjRef).call("size");
    }

    /**
     * Builds the size expression from a module reference and an operator name alone, without
     * needing this generator's instance.
     */
    public static CG.Expr size(CG.Expr module, String name)
    {
        return new CG.FieldRef(module, bufferName(name)).call("size");
    }

    public void resetRecurisveFlag(StmtContainer block)
    {
        block.add(recursive.ref(containingObjRef).assign(literal(false)));
    }

    /**
     * Wraps the caller's processing in the recursion guard and returns the context where that
     * processing must be generated. Shape: if (recursive) { if (!isDone) { alloc, copy, then
     * addFirst and schedule the task, or addLast } } else try { recursive = true; returned block;
     * emitSavedTuples(); } finally { recursive = false; }.
     */
    public GenerationContext generateSaveArgsIfRecursing(GenerationContext genCtxt,
            DataClassCache.DataClassMethodArguments args)
    {
        If ifRecurse = new If().addTo(genCtxt);
        GenerationContext recCtxt = genCtxt.push(ifRecurse.addCondition(recursive.ref(containingObjRef)));

        This thisModule = new This(itemGenCtxt.getContainingModule().type);
        // A tuple that arrives after the parallel root reports done is dropped rather than queued.
        Expr notTerminated = new Op.Not(thisModule.call("getParallelRoot").call("isDone"));
        GenerationContext notTermCtxt = recCtxt.push(new If().addTo(recCtxt).addCondition(notTerminated));

        // The arguments are copied into a pooled object so the queued tuple has its own storage.
        Expr tuple = loopPool.alloc(notTermCtxt, thisModule, false);
        dataClass.callAssign(notTermCtxt, tuple, args.getDataClassInstance(notTermCtxt));

        If ifStopAndSchedule = new If().addTo(notTermCtxt);
        Block ifStopAndScheduleBlock = ifStopAndSchedule.addCondition(thisModule.call("getEnv")
                .call("getStopAndScheduleLoopingBoxes"));
        // On stop-and-schedule the tuple goes to the head of the buffer and a new callback task is
        // scheduled to drain later; otherwise it joins the tail and is picked up by the drain
        // already running.
        ifStopAndScheduleBlock.add(buffer.ref(containingObjRef).call("addFirst", tuple));
        Stmt scheduleStmt = thisModule.call("getParallelRoot").call("schedule",
                new New(thisModule, callbackRunnable.type));
        ifStopAndScheduleBlock.add(scheduleStmt);
        debug(ifStopAndScheduleBlock, "stopAndSchedule scheduling a tuple: {0}", tuple);

        ifStopAndSchedule.elseBlock.add(buffer.ref(containingObjRef).call("addLast", tuple));
        debug(ifStopAndSchedule.elseBlock, "adding a tuple size: {0} tuple: {1}",
                buffer.ref(containingObjRef).call("size"), tuple);

        Try tryBlock = new Try();
        ifRecurse.elseBlock.add(tryBlock);
        Block nonRecursive = tryBlock.block;
        nonRecursive.add(setRecursive(true));
        debug(nonRecursive, "recursive: true");
        // The caller's code is generated into this block, so it runs with the flag set and before
        // the tuples it fed back are emitted.
        Block retBlock = new Block();
        nonRecursive.add(retBlock);
        GenerationContext ret = genCtxt.push(retBlock);
        nonRecursive.add(emitSavedTuples());
        tryBlock.getFinallyBlock().add(setRecursive(false));
        debug(nonRecursive, "recursive: false");

        return ret;
    }

    private final void debug(StmtContainer block, String format, Object... args)
    {
        // Debug statements are generated only when debug generation is enabled, and each is
        // prefixed with this buffer's name.
        if (AppGenUtil.generateDebug()) {
            AppGenUtil.debugMessage(block, name + ": " + format, args);
        }
    }

    private Stmt setRecursive(boolean b)
    {
        return recursive.ref(containingObjRef).assign(literal(b));
    }

    private Stmt emitSavedTuples()
    {
        return emitSavedTuples.call(new This(itemGenCtxt.getContainingModule().type));
    }

    /**
     * Supplies the code that processes one saved tuple; it is generated once, inside the emit
     * loop, with the dequeued tuple's fields as arguments.
     */
    public interface LoopBufferCallbackGen
    {
        void generateCallback(GenerationContext genCtxt, DataClassCache.DataClassMethodArguments args);
    }
}
