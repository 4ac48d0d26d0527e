/*
 * For each input tuple, generates code that evaluates the update expression and sends the result
 * through the setter stream. It then emits the input fields on the output with the sequence
 * expression added. The update call is generated before the output call, so at run time the setter
 * stream gets the value before downstream operators do.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SeqNumTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SeqNumGenerator extends OpGenerator {
    private static final int INPUT_PORT = INPUT(0);
    private static final int OUTPUT_PORT = OUTPUT(0);

    @Override
    protected void generateForwards() {
        SeqNumTypecheckInfo info = (SeqNumTypecheckInfo) getTypecheckInfo();
        GenerationContext methodContext = newGenerationContext(INPUT_PORT);

        // Perform Update
        Stream setter = info.setterStream;
        CValue updateValue = info.updateExpr.calculate(methodContext);
        StreamGen.getGen(setter).callCopyArgs(methodContext, new CValue[] { updateValue }, setter.getSchema(),
                CG.BOOL_TRUE, null);

        List<CExpr> output = new ArrayList<>();
        Util.addAll(output, getInputArgs(INPUT_PORT).getCValues());

        int removedIdx = info.getRemovedIndex();
        // -1 means no input field is replaced. With fields a, b, c and removed index 1, the output
        // is a, sequence, c; with -1 it is a, b, c, sequence.
        if (removedIdx != -1) {
            output.remove(removedIdx);
            output.add(removedIdx, info.sequenceExpr);
        } else {
            output.add(info.sequenceExpr);
        }

        callOutputs(methodContext, OUTPUT_PORT, new CExprList(output));
    }

}
