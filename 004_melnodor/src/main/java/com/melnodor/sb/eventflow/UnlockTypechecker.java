/*
 * Typechecks an unlock operator, requiring one input and one output. It builds an
 * UnlockTypecheckInfo from the input schema, parses the key parameter as expressions against that
 * input, and checks them against the lockset fetched from required data. A TypecheckException
 * there is recorded as an error rather than thrown, so the info is returned either way.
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
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("unlock")
public class UnlockTypechecker extends OpTypechecker {

	@Override
    public UnlockTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
		requireInputs(1);
		requireOutputs(1);
		
		LockParamsIr params = (LockParamsIr) ctxt.getOperatorIr().getOpParams();
		ValidateRequiredVisitorIr.validate(getErrors(), params);
		
    	// Created before the try so that it is still returned when key checking fails.
    	final UnlockTypecheckInfo myinfo = new UnlockTypecheckInfo(ctxt.getInputSchema(INPUT(0)));
		try {
			LockSet m = (LockSet) ctxt.getRequiredData("lockset");

        	CExprList exprs = makeExpressions(ctxt.newExprContextForInput(INPUT(0)),
        			new ParseDescriptor("key"),
        			IrUtil.getParamMap("key", params.getKey()));
        	myinfo.typecheckAgainstKeySchema(m, exprs, getErrors());
		} catch (TypecheckException e) {
			getErrors().error(e);
		}

		return myinfo;
    }

	@Override
	public UnlockTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
		return doTypecheck(ctxt, monitor);
	}
}
