/*
 * Copies each tuple from input 0 to every output port in port order, with field values unchanged.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.GenerationContext;

public class SplitGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        for (int i = 0; i < getOutputCount(); i++) {
            GenerationContext genCtxt = newGenerationContext(INPUT(0));
            callOutputs(genCtxt, OUTPUT(i), getInputArgs(INPUT(0)));
        }
    }
}
