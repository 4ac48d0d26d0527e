/*
 * Typechecks a delay operator with exactly one input and one output. It validates the required
 * parameters, parses the timeout expression against the input's fields, and requires the timeout
 * to be a timestamp. The result keeps the input schema unchanged, together with the parsed
 * timeout.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.DelayParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.DelayTypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("delay")
public class DelayTypechecker extends OpTypechecker {

    @Override
    public DelayTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        DelayParamsIr params = (DelayParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0));
        // Stays null when parsing throws, and the info is then built with a null timeout.
        CExpr timeout = null;
        try {
            timeout = exprCtxt.parse(params.timeout().getLocated());
            // A timeout that parses but is not a timestamp is reported, yet it is still returned
            // in the info.
            errorIfTrue(!timeout.getType().equals(CType.TIMESTAMP),
                    params.timeout().getLocated(), "Timeout must be a timestamp");
        } catch (ExprException e) {
            getErrors().error(e);
        }

        return new DelayTypecheckInfo(ctxt.getInputSchema(0), timeout);
    }

    @Override
    protected DelayTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The App argument is unused; this delegates to the context overload with the inherited
        // ctxt field.
        return doTypecheck(ctxt, monitor);
    }

}
