/*
 * Generates code for a union operator. For each input port it maps the incoming values to output
 * schema 0, or reuses the input arguments when they already match, and sends the result to output
 * 0. When the operator is part of a loop, or a compiler property forces it, a loop buffer saves
 * the output arguments while recursing and replays them through a callback that calls the same
 * output. preGenerateSetup must run before generateForwards, because it sets isPartOfLoop.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;

public class UnionGenerator extends OpGenerator {
    private boolean isPartOfLoop;
    private String loopName;

    /**
     * Callback the loop buffer uses to deliver its buffered arguments to output 0.
     */
    private final class UnionLoopBufferCallbackGen implements LoopBufferGen.LoopBufferCallbackGen {
        @Override
        public void generateCallback(GenerationContext block, DataClassCache.DataClassMethodArguments args) {
            callOutputs(block, OUTPUT(0), args);
        }
    }

    @Override
    protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
        super.preGenerateSetup(itemGenCtxt, operator, methods);
        // The property turns on buffering for every union, even those outside a loop.
        isPartOfLoop = CompilerProperties.getInstance().APPGEN.UNION_PROTECT_ALL_LOOPS ||
                       isPartOfLoop();
    }

    /**
     * Stays null unless isPartOfLoop was set, so the per-input save step below is skipped in that
     * case.
     */
    private LoopBufferGen loopBuffer = null;
    
    @Override
    protected void generateForwards() {
        UnionTypecheckInfo myinfo = (UnionTypecheckInfo) getTypecheckInfo();
        if (isPartOfLoop) {
            loopBuffer = new LoopBufferGen(getItemGenerationContext(),
                                           getLoopName(),
                                           myinfo.getOutputSchema(0),
                                           new UnionLoopBufferCallbackGen(),
                                           Pool.Concurrent.OFF,
                                           myinfo.getDataStorageMethod());
            // Emits a debug message in the start method reporting how many tuples the buffer
            // holds.
            debug(getItemGenerationContext().getStartMethod(),
                  "Starting with {0} tuples in loop list",
                  loopBuffer.size());
        }
        for (int i = 0; i < getInputCount(); ++i) {
            int INPUT_PORT = INPUT(i);
            GenerationContext genCtxt = newGenerationContext(INPUT_PORT);
            CMethodArguments inputMethodArgs = getInputArgs(INPUT_PORT);
            FieldMapStrategy mapper = myinfo.getMapper(INPUT_PORT);
            DataClassCache.DataClassMethodArguments outputArgs;
            // Avoid the shared code base if the input schema is the same as the output.
            boolean inputSameAsOutput = mapper.sameAsOutputSchema() &&
                                        myinfo.getOutputSchema(0).equals(getOperator().getOutputStreams().get(0).getSchema());
            // Reuse needs both the matching schema and arguments that are already data class
            // arguments; otherwise the values are mapped, copied into a new instance of the shared
            // output data class declared in genCtxt, and passed on from there.
            if (inputSameAsOutput &&
                inputMethodArgs instanceof DataClassCache.DataClassMethodArguments) {
                outputArgs = (DataClassCache.DataClassMethodArguments) inputMethodArgs; 
            } else {
                CValue[] outputValues = mapper.generateCValuesFromInput(inputMethodArgs.getCValues(),
                                                                            genCtxt);
                DataClassGen outputDC = DataClassCache.createSharedDataClass(myinfo.getOutputSchema(0));
                CG.VarDecl dcInst = outputDC.newVarDecl(null);
                genCtxt.add(dcInst);
                outputDC.callSetFields(genCtxt,
                                       dcInst,
                                       new CExprList(outputValues));
                outputArgs = outputDC.asMethodArgument(dcInst);
            }
            if (loopBuffer != null) {
                // genCtxt is replaced so that the output call below goes into the context the
                // buffer returns.
                genCtxt = loopBuffer.generateSaveArgsIfRecursing(genCtxt, outputArgs);
            }
            callOutputs(genCtxt, OUTPUT(0), outputArgs);
        }
    }

    /**
     * Created once and cached, so the loop buffer and the size expression both use the same name.
     */
    private String getLoopName() {
        if (loopName == null) {
            loopName = createName("Loop");
        }
        return loopName;
    }
    
    @Override
    protected CG.Expr setupSizeExpr() {
        // Outside a loop there is no buffer, so no size expression is supplied.
        return isPartOfLoop ?
            LoopBufferGen.size(getStateClassRef(),
                               getLoopName()) :
            null;
    }
}
