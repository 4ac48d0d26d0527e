/*
 * Typechecks a lock operator with one input and one output. It fetches the lock set from the
 * context's required data under "lockset" and parses the key parameter as expressions over the
 * input. It returns both, along with the input schema, in a LockTypecheckInfo.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.typecheck.LockTypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("lock")
class LockTypechecker extends OpTypechecker
{

    @Override
    public LockTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        requireInputs(1);
        requireOutputs(1);

        LockParamsIr params = (LockParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        LockSet lockset = null;
        try {
             // If the required data is missing, the error is recorded and lockset stays null when
             // it is passed to the result.
             lockset = (LockSet)ctxt.getRequiredData("lockset");

        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        // The key parameter is wrapped in a param map named "key" so it parses like any other
        // expression list, resolved only against input 0's fields.
        CExprList expr = makeExpressions(ctxt.newExprContextForInput(INPUT(0)), new ParseDescriptor("key"), IrUtil.getParamMap("key", params.getKey()));

        return new LockTypecheckInfo(ctxt.getInputSchema(INPUT(0)),
                                  expr,
                                  lockset,
                                  getErrors());
    }

    /**
     * The app argument is not used. The check runs entirely on the ctxt field.
     */
    @Override
    public LockTypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }

}
