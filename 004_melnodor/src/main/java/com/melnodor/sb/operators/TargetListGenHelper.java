/*
 * Computes the values of a target expression list inside a context pushed with its own statement
 * sequence, then checks whether every value is the same selected field as the input value at the
 * same position, recording the answer in isPassAll.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

public class TargetListGenHelper {
    final CG.StmtSequence stmtSequence = new CG.StmtSequence();
    final GenerationContext calcContext;
    final CValue[] calcedValues;

    /**
     * Starts true and is cleared on a length mismatch, on any value that is not a selected field,
     * or on a differing field; for example, inputs (a, b) with expressions (a, b) keep it true,
     * while expressions (b, a) clear it at index 0.
     */
    boolean isPassAll = true;
    
    /**
     * This object calculates (ideally) the pass-all case.
     */
    public TargetListGenHelper(GenerationContext genCtxt, CMethodArguments inputArgs,
            CExprList exprArgs) {
        // Calculating in the pushed context lets the statements emitted for the values be gathered
        // in stmtSequence.
        calcContext = genCtxt.push(stmtSequence);
        calcedValues = exprArgs.calculateValues(calcContext, true);
        // The lengths must match before the loop, since it indexes both arrays with the same i.
        if (calcedValues.length == inputArgs.getCValues().length) {
            for (int i = 0; i < calcedValues.length; ++i) {
                CValue exprValue = calcedValues[i];
                CValue inputValue = inputArgs.getCValues()[i];
                if (!(exprValue instanceof CFieldDecl.CSelectedField)
                        || !(inputValue instanceof CFieldDecl.CSelectedField)) {
                    isPassAll = false;
                    break;
                }
                CFieldDecl.CSelectedField selectedExprValue = (CFieldDecl.CSelectedField) exprValue;
                CFieldDecl.CSelectedField selectedInputValue = (CFieldDecl.CSelectedField) inputValue;
                if (!selectedExprValue.sameField(selectedInputValue)) {
                    isPassAll = false;
                    break;
                }
            }
        } else {
            isPassAll = false;
        }
    }
}
