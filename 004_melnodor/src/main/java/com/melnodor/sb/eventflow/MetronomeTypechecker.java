/*
 * Typechecks a metronome operator, which has no inputs and one output. It resolves the tuple
 * limit, parses the interval as a timestamp interval expression named after the operator, and
 * rejects a negative interval when it can be evaluated at typecheck time. It builds the output
 * schema from the timestamp field and passes everything, together with the environment's now
 * implementation, to MetronomeTypecheckInfo.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for metronome operators, which emit tuples at a given interval.
 */
@TypeChecker("metronome")
public class MetronomeTypechecker extends OpTypechecker
{



    @Override
    public MetronomeTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        requireInputs(0);
        requireOutputs(1);

        HeartbeatParamsIr params = (HeartbeatParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        // The operator's name is turned into a capitalized identifier that is used only to name
        // the interval expression below.
        String name = Util.getCapitalizedValidIdentifier(ctxt.getOperatorIr().name().get());
        int maxTuples;
        AttrInt val = params.maxTuples();
        // A missing or null count means no limit, shown by UNSET.
        if (val.isEmpty() || val.get() == null)
        {
            maxTuples = MetronomeTypecheckInfo.UNSET;
        }
        else
        {
            Integer num = val.get();
            // Zero or a negative count is reported and then treated as no limit. For example, 0
            // leads to UNSET, while 5 is kept as 5.
            if(num <=0)
            {
                getErrors().error(val.getLocation(), "Value for tuples count has to be a positive integer");
                maxTuples=MetronomeTypecheckInfo.UNSET;
            }
            else {
                maxTuples = num.intValue();
            }
        }
        IntervalExpr interval = null;
        ExprContext intervalParseContext = ctxt.newExprContext();
        
        try
        {
            interval = new IntervalExpr(intervalParseContext, params.interval().getLocated(), Optional.of("m_interval"
                    + name), CType.TIMESTAMP);
            // A null result means the interval cannot be evaluated during typecheck, so the sign
            // check is skipped and left to later stages.
            Interval tcInterval = interval.getIntervalEvaluatedForTypecheck();
            if(tcInterval != null)
            {
                // Only values below zero are rejected, so a zero interval passes.
                errorIfTrue(
                        tcInterval.compareTo(Interval.zero(CType.TIMESTAMP)) < 0,
                        params.interval(),com.melnodor.sb.operators.Messages.getString("MetronomeGenerator.IntervalNotGTOrEqualToZero",
                                params.interval().getLocated()));
            }
        }
        catch (EvalException e)
        {
            getErrors().error(e);
        }
        catch (ExprException e)
        {
            getErrors().error(e);
        }

        LocatedString timestampField = params.timestampField().getLocated();
        if (timestampField == null)
        {
            timestampField = LocatedString.wrap("", timestampField);
        }
        Loc<Boolean> dropDelayedEvents = params.dropDelayedEvents().getLocated();

        Schema schema;
        try
        {
            // If the schema cannot be built, the fallback below has no fields, so the info object
            // can still be constructed after the error is recorded.
            schema = MetronomeTypecheckInfo.makeSchema(timestampField);
        }
        catch (TypecheckException e)
        {
            getErrors().error(e);
            // Make a dummy schema
            schema = new Schema(null, new Schema.Field[0]);
        }

        // interval is null here whenever constructing IntervalExpr failed.
        return new MetronomeTypecheckInfo(schema, interval, ctxt.getTypecheckEnv().getNowImpl(), dropDelayedEvents, maxTuples,
                                       getStorageMethod());
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }

}
