/*
 * Generates a listener class for a query table whose notifyTableDelta method turns each table
 * change into a tuple of the delta stream's schema and forwards it to that stream. generate builds
 * the class and method, then picks one of two tuple layouts depending on whether the schema has a
 * "data" field. It passes the finished tuple through a LoopBufferGen guard and then to
 * DeltaStreamLoopBufferCallbackGen, which chooses at run time between enqueueing and a direct
 * call. The listener instance is stored in a field, created and registered in the operators init
 * block, and unregistered in the shutdown block.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operators.LoopBufferGen;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Path;

/**
 * Generator for query table delta streams. It generates a listener that is registered on the
 * query table and forwards table notifications along the delta stream.
 */
public class DeltaStreamListenerGen {
    /**
     * Supplies the runtime table expression, the generation context, names and the row data class
     * used throughout.
     */
    private final QueryTableGen qt;
    /**
     * Its schema picks the tuple layout, and its StreamGen supplies the target method declaration
     * and the queue.
     */
    private final Stream deltaStream;

    /**
     * Emits the code that delivers a built delta tuple, holding the stream generator, module type
     * and queue fixed by generate.
     */
    private final class DeltaStreamLoopBufferCallbackGen implements LoopBufferGen.LoopBufferCallbackGen {
        private final StreamGen gen;
        private final CG.Type deltaStreamModuleType;
        private final StreamGen.QueueGen queueGen;

        private DeltaStreamLoopBufferCallbackGen(
            StreamGen streamGen, CG.Type deltaStreamModuleType, StreamGen.QueueGen queueGen)
        {
            this.gen = streamGen;
            this.deltaStreamModuleType = deltaStreamModuleType;
            this.queueGen = queueGen;
        }
        
        @Override
        public void generateCallback(GenerationContext genCtxt,
            DataClassCache.DataClassMethodArguments args)
        {
            // If the current thread does not hold the parallel root's lock,
            // enqueue the tuple on the delta stream's queue.
            CG.If ifThisParallelRoot = new CG.If().addTo(genCtxt);
            // This lock check is emitted into the generated code and evaluated at run time,
            // reaching the lock through the table's containing module and its parallel root.
            CG.Expr holdsLock = qt.getRuntimeTable().call("getContainingModule")
                    .call("getParallelRoot")
                    .call("getLock")
                    .call("isHeldByCurrentThread");
            CG.Block noLockBlock = ifThisParallelRoot.addCondition(new CG.Op.Not(holdsLock));
            // Enqueueing is generated only inside the not-held branch, so the queue is used only
            // when the current thread lacks the lock.
            queueGen.enqueuePassThrough(genCtxt.push(noLockBlock), args);

            // Otherwise call the delta stream's method directly.
            CG.Block lockBlock = ifThisParallelRoot.elseBlock;
            // The cast to the delta stream's module type lets the generated call target the method
            // that the stream's generator declared on that module.
            CG.Expr containingModule = qt.getRuntimeTable().call("getContainingModule").cast(deltaStreamModuleType);
            lockBlock.add(gen.getMethodDecl().callPassThrough(genCtxt.push(lockBlock), containingModule, args));
        }
    }

    public DeltaStreamListenerGen(QueryTableGen queryTableGen, Stream deltaStream) {
        this.qt = queryTableGen;
        this.deltaStream = deltaStream;
    }
    
    /**
     * Order matters here: the class and method must exist before the tuple code is emitted into
     * the method, and the field must be assigned before registration reads it.
     */
    public void generate() {
        CG.ClassDecl moduleClass = qt.getGenerationContext().getContainingModule();
        // qt.createName gives each query table its own listener class name.
        CG.InnerClassDecl listener = new CG.InnerClassDecl(moduleClass, qt.createName("DeltaListener"), 1);
        listener.addImplements(TableDeltaListener.class);
        moduleClass.add(listener);
        
        CG.MethodDecl delta = CG.MethodDecl.override(TableDeltaListener.class, "notifyTableDelta");
        listener.add(delta);
        // The four method arguments are taken in order: table, operation, old row value, new row
        // value.
        CG.VarDecl table = delta.getArg(0);
        CG.VarDecl operation = delta.getArg(1);
        CG.VarDecl oldValue = delta.getArg(2);
        CG.VarDecl newValue = delta.getArg(3);
        StreamGen gen = (StreamGen) AppGenUtil.getGen(deltaStream);
        GenerationContext genCtxt = new GenerationContext(delta, moduleClass);
        // args starts as the call-site argument of the stream's method and is replaced by
        // whichever tuple builder runs below.
        DataClassCache.DataClassMethodArguments args = (DataClassCache.DataClassMethodArguments) gen.getMethodDecl().createCallSite().getCallSiteArgument();
        
        Schema deltaSchema = deltaStream.getSchema();
        // A schema with "data" gets one nested row per tuple, with updates split in two; any other
        // schema must carry both "old" and "new".
        if (deltaSchema.hasField("data")) {
            args = createDeltaTuple_7_1(args, table, operation, oldValue, newValue, genCtxt);
        } else {
            // This is checked only when assertions are enabled; otherwise a schema lacking these
            // fields still reaches createDeltaTuple.
            assert deltaSchema.hasField("new") && deltaSchema.hasField("old");
            args = createDeltaTuple(args, table, operation, oldValue, newValue, genCtxt);
        }
        
        CG.Type deltaStreamModuleType = gen.getAppGenerator().getItemGenCtxt().getContainingModule().type;

        StreamGen.QueueGen queueGen = createDeltaStreamQueue();
                
        LoopBufferGen.LoopBufferCallbackGen callbackGen = new DeltaStreamLoopBufferCallbackGen(gen, deltaStreamModuleType, queueGen);
        
        // The loop buffer is named after the mangled query table name, uses the delta schema and
        // the callback, with a concurrent pool and heap storage.
        LoopBufferGen loopGen = new LoopBufferGen(qt.getGenerationContext(), "DeltaStream_" + AppGenUtil.mangle(qt.getName()),
            deltaSchema, callbackGen, Pool.Concurrent.ON, StorageMethod.HEAP);
        // The callback is emitted into the context returned by generateSaveArgsIfRecursing rather
        // than into genCtxt, so dispatch lands on the path that the loop buffer leaves for the
        // non-recursing case.
        GenerationContext nonRecursiveCtxt = loopGen.generateSaveArgsIfRecursing(genCtxt, args);
        callbackGen.generateCallback(nonRecursiveCtxt, args);

        // This field holds the single listener instance on the query table's containing class,
        // named "_" plus the listener class name.
        CG.FieldDecl listenerField =
            new CG.FieldDecl(listener.type, ("_" + listener.name), 2);
        qt.getContainingClass().add(listenerField);
        // The instance is created in the operators init block just before the registration that
        // follows reads the field.
        qt.getGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(listenerField.assign(listener.type.New()));
        // Register the listener.
        qt.getGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(qt.getRuntimeTable()
            .call("registerTableDeltaListener", listenerField.ref()));
        // Shutdown unregisters the same instance that init registered.
        qt.getGenerationContext().getShutdownBlock().add(qt.getRuntimeTable().call
            ("unregisterTableDeltaListener", listenerField.ref()));
    }
    
    /**
     * These enum constants are generated expressions that the tuple builders compare against the
     * runtime operation argument.
     */
    private final CG.Expr UPDATE = new CG.EnumRef(DeltaStreamOperation.UPDATE);
    private final CG.Expr INSERT = new CG.EnumRef(DeltaStreamOperation.INSERT);
    private final CG.Expr DELETE = new CG.EnumRef(DeltaStreamOperation.DELETE);
    
    /*
     * Builds the delta tuple for a schema with a single "data" field.
     * An update is reported as a delete of the old row followed by an
     * insert of the new row.
     */
    private DataClassCache.DataClassMethodArguments createDeltaTuple_7_1(DataClassCache.DataClassMethodArguments args,
        CG.Expr table, CG.Expr operation, CG.Expr oldValue, CG.Expr newValue, GenerationContext genCtxt)
    {
        CG.If ifUpdate = new CG.If().addTo(genCtxt);
        GenerationContext updateCtxt = genCtxt.push(ifUpdate.addCondition(new CG.Op.Equal(operation, UPDATE)));
        // The generated method calls itself twice and then returns, so an UPDATE with old row A
        // and new row B emits a DELETE carrying A followed by an INSERT carrying B.
        updateCtxt.add(new CG.This().call("notifyTableDelta", table, DELETE, oldValue, CG.Null));
        updateCtxt.add(new CG.This().call("notifyTableDelta", table, INSERT, CG.Null, newValue));
        // Returning here keeps an UPDATE from falling through, so the code below only ever sees
        // INSERT or DELETE.
        updateCtxt.add(new CG.Return());

        CG.VarDecl dcInst = args.newDataClassInstance(genCtxt);
        DataClassGen dataClass = args.getDataClassGen();
        // Field 0 receives the operation's getName string.
        CValue opValue = CType.STRING.fromExternalExpression(genCtxt, operation.call("getName")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 0, dcInst, opValue);

        // Field 1 receives the table's modify count as read at notification time; each call made
        // for a split update reads it on its own.
        CValue modCountValue = CType.LONG.fromExternalExpression(genCtxt, table.call("getTableModifyCount")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 1, dcInst, modCountValue);

        /*
         * DC is:
         * +--------------------+
         * | Operation          |
         * | Table Modify Count |
         * +--------------------+
         * | Nested Tuple       |
         * +--------------------+
         */
        CG.If ifOp = new CG.If().addTo(genCtxt);
        // The single nested row at position 2 is the new row for INSERT and the old row for
        // DELETE.
        GenerationContext insertCtxt = genCtxt.push(ifOp.addCondition(new CG.Op.Equal(operation, INSERT)));
        dataClass.assignSubTupleFromDC(insertCtxt, 2, dcInst, qt.getRowDataClass(), newValue);
        
        GenerationContext deleteCtxt = genCtxt.push(ifOp.addCondition(new CG.Op.Equal(operation, DELETE)));
        dataClass.assignSubTupleFromDC(deleteCtxt, 2, dcInst, qt.getRowDataClass(), oldValue);
        // UPDATE never reaches this point, so any operation other than INSERT or DELETE throws.
        ifOp.elseBlock.add(new CG.Throw(IllegalArgumentException.class, CG.literal("Unexpected delta operation")));

        return dataClass.asMethodArgument(dcInst);
    }

    /*
     * Builds the delta tuple for a schema with "old" and "new" fields.
     */
    private DataClassCache.DataClassMethodArguments createDeltaTuple(DataClassCache.DataClassMethodArguments args,
        CG.Expr table, CG.Expr operation, CG.VarDecl oldValue, CG.VarDecl newValue, GenerationContext genCtxt)
    {
        // The header fields match createDeltaTuple_7_1, but both rows are always assigned, and
        // updates are not split.
        CG.VarDecl dcInst = args.newDataClassInstance(genCtxt);
        DataClassGen dataClass = args.getDataClassGen();
        CValue opValue = CType.STRING.fromExternalExpression(genCtxt, operation.call("getName")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 0, dcInst, opValue);
        
        CValue modCountValue = CType.LONG.fromExternalExpression(genCtxt, table.call("getTableModifyCount")).calculate(genCtxt);
        dataClass.assignValue(genCtxt, 1, dcInst, modCountValue);

        /*
         * DC is:
         * +--------------------+
         * | Operation          |
         * | Table Modify Count |
         * +--------------------+
         * | Nested Tuple       |  <-- "old"
         * +--------------------+
         * | Nested Tuple       |  <-- "new"
         * +--------------------+
         */
        dataClass.assignSubTupleFromDC(genCtxt, 2, dcInst, qt.getRowDataClass(), oldValue);
        // The old row goes to position 2 and the new row to position 3, whatever the operation.
        dataClass.assignSubTupleFromDC(genCtxt, 3, dcInst, qt.getRowDataClass(), newValue);

        return dataClass.asMethodArgument(dcInst);
    }

    /**
     * The queue is owned by the query table's containing module, uses heap storage, and is named
     * at run time as Path(query table name).child(stream name).toString().
     */
    private StreamGen.QueueGen createDeltaStreamQueue() {
        StreamGen deltaStreamGen = (StreamGen) AppGenUtil.getGen(deltaStream);
        return deltaStreamGen.generateQueue(qt.getGenerationContext().getContainingModule(),
            new CG.This(qt.getGenerationContext().getContainingModule().type), CG.BOOL_TRUE, new CG.This(),
            new CG.New(Path.class, new CG.Expr[]{CG.literal(qt.getName())}).call("child",
                CG.literal(deltaStream.getName())).call("toString"),
            StorageMethod.HEAP);
    }
}
