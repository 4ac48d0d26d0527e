/*
 * Typechecks a filter operator with one input and one output per predicate. Predicates are parsed
 * against the input's fields without throwing, and each must be coercible to bool. The info
 * carries the input schema, the predicates and two storage-method settings from the parameters.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("filter")
public class FilterTypechecker extends OpTypechecker{
    
    @Override
    public FilterTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        
        requireInputs(1);
        FilterParamsIr params = (FilterParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // Entries may be null, as the loop below allows; any null entry still counts toward
        // exprCount and so toward the required outputs.
        CExprList exprs = makeExpressionsNoThrow(ctxt.newExprContextForInput(INPUT(0)),
                new ParseDescriptor("predicate"),
                IrUtil.getParamMap("expression", params.getPredicateList()));
        
        int exprCount = exprs.size();
        // Outputs must match predicates one to one, so three predicates require exactly three
        // output ports.
        requireOutputs(exprCount);

        for(int i = 0; i < exprCount; ++i) {
            CExpr e = exprs.get(i);
            if(e != null && !Coercer.canCoerce(e.getType(), CType.BOOL)) {
                // The message numbers predicates from 1, so the entry at index 0 is reported as
                // predicate 1.
                getErrors().error(e, Msg.format(Messages.getString("FilterGenerator.NotABooleanException"),
                        new Integer(i + 1),
                        e.getType()));
            }
        }

        CExprList exprList = new CExprList(exprs);
        return new FilterTypecheckInfo(ctxt.getInputSchema(INPUT(0)), exprList,
                				params.getAttrStorageMethod().get(),
                				params.multiplicity().parallelRegionQueueStorageMethod().get() );
    }

    @Override
    protected FilterTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }

}
