/*
 * Typechecks a split operator, which sends one input out to a configured number of outputs, each
 * carrying the input's schema unchanged. The output count is parsed from the parameters, negative
 * or non-integer values are recorded as errors, and the operator's outputs are then checked
 * against that count.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.SplitTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("split")
public class SplitTypechecker extends OpTypechecker {
    
    @Override
    public SplitTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        errorIfTrue(ctxt.getInputCount() != 1, getLocation(), Msg.format(com.melnodor.sb.operators.Messages.getString("SplitGenerator.WrongInputCountException"))); //$NON-NLS-1$

        requireInputs(1);
        
        final SplitParamsIr params = (SplitParamsIr) ctxt.getOperatorIr().getOpParams();
        
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // Stays 0 when parsing fails, so the output check below expects no ports and no schemas
        // are built.
        int outputCount = 0;
        try {
            outputCount = ExprUtil.parseInt(params.getOutputCount());
            errorIfTrue(outputCount < 0, params.getOutputCount(), Msg.format(com.melnodor.sb.operators.Messages.getString("SplitGenerator.NonPositiveOutputCountException"))); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            getErrors().error(params.getOutputCount(), Msg.format(com.melnodor.sb.operators.Messages.getString("SplitGenerator.NonIntegerOutputCountException"), params.getOutputCount())); //$NON-NLS-1$
        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        requireOutputs(outputCount);
        
        final List<Schema> schemas = new ArrayList<Schema>();
        // Guarded because a missing input port has no schema to copy; every output gets the same
        // input schema.
        if (ctxt.getInputCount() > 0) {
            for (int i=0; i<outputCount; i++)
                schemas.add(ctxt.getInputSchema(INPUT(0)));
        }
        
        final SplitTypecheckInfo info = new SplitTypecheckInfo();
        info.setOutputSchemas(schemas);
        return info;
    }
    
    @Override
    protected
    TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Ignores the app and delegates through the ctxt field inherited from OpTypechecker.
        return doTypecheck(ctxt, monitor);
    }
    
}
