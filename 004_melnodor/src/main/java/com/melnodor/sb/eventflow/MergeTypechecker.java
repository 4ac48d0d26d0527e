/*
 * Typechecks a merge operator with at least two inputs and one output. It builds a strict union
 * field mapping across all input schemas and wraps it, together with the order-on and group-by
 * parameters and the storage method, in a MergeTypecheckInfo. If the union fails, the error is
 * recorded and null is returned.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.ir.parameters.MergeParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("merge")
public class MergeTypechecker extends OpTypechecker
{
    @Override
    protected MergeTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        // The input count is a minimum rather than an exact number, so it is checked here instead
        // of through requireInputs. Only the error is recorded, and checking continues.
        if (ctxt.getInputCount() < 2)
        {
            getErrors().error(getLocation(), com.melnodor.sb.operators.Messages.getString("MergeGenerator.WrongInputCountException"));
        }

        requireOutputs(1);

        MergeParamsIr params = (MergeParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        StorageMethod storageMethod = getStorageMethod();

        MergeTypecheckInfo myinfo = null;

        try
        {
            // A TypecheckException from strictUnion skips construction, so myinfo stays null for
            // the return.
            final FieldMapBuilder mapper =
                FieldMapUtil.strictUnion(getLocation(), getInputSchemas());


            myinfo =
                new MergeTypecheckInfo(mapper, getInputSchemas(),
                                       params.getOrderOn(),
                                       params.getGroupBy(),
                                       storageMethod,
                                       getErrors());
        }
        catch (TypecheckException e)
        {
            getErrors().error(e);
        }

        return myinfo;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }
}
