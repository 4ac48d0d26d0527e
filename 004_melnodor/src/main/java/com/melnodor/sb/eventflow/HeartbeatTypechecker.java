/*
 * Typechecks a heartbeat operator with one input and one output. It evaluates the interval and
 * slack parameters at typecheck time as timestamp intervals, requiring a positive interval and a
 * non-negative slack. It then checks that the named timestamp field exists in the input and has
 * timestamp type. The output schema is derived from the input schema and that field's index, and
 * the info carries the field name, both interval expressions and the storage method.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("heartbeat")
public class HeartbeatTypechecker extends OpTypechecker {

    @Override
    public HeartbeatTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        
        HeartbeatParamsIr params = (HeartbeatParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // The operator name, turned into a capitalized identifier, is used as a suffix on the
        // names m_interval and m_slack given to the two interval expressions.
        String name = Util.getCapitalizedValidIdentifier(ctxt.getOperatorIr().name().get());

        // Get the interval at which we generate heartbeats        
        ExprContext intervalParseContext = ctxt.newExprContextWithNoDynamicVariables();
        // Stays null if parsing or typecheck-time evaluation fails. The parse context has no
        // dynamic variables, so the interval cannot refer to them.
        IntervalExpr period = null; 
        try {
            period = new IntervalExpr(intervalParseContext, params.interval().getLocated(),
            								Optional.<String>of("m_interval"+name), CType.TIMESTAMP);
            
            // Zero counts as invalid, so only an interval strictly greater than zero passes.
            errorIfTrue(period.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP)) <= 0,
                        params.interval(),
                        Messages.getString("HeartbeatGenerator.NonPositiveIntervalException"));
            
        } catch (ExprException e) {
            getErrors().error(e);
        } catch (EvalException e) {
            getErrors().error(e);
        }
        
        // Now, get the amount of slack to apply to input tuple timestamps.
        IntervalExpr slack = null;
        try
        {
        	// Slack is checked for presence here, with the error attached to the whole parameter
        	// set; the expression is built only when the check passes.
        	if ( errorIfTrue(params.slack().getLocated() == null,
        			params, "Missing parameter {0}", params.slack().getParamName()
        		) )
        	{
		    	slack = new IntervalExpr(
		                						intervalParseContext,
		                						params.slack().getLocated(),
		                						Optional.<String>of("m_slack"+name),
		                						CType.TIMESTAMP );

		    	// Unlike the interval, a slack of exactly zero is accepted; only negative values
		    	// are errors.
		    	errorIfTrue(slack.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP)) < 0,
	                		params.slack(),
	                		Messages.getString("HeartbeatGenerator.NonPositiveSlackException"));
        	}
        }
        catch (ExprException e) { getErrors().error(e); }
        catch (EvalException e) { getErrors().error(e); }
        
        // Validate the timestamp field.

        Schema inputSchema = ctxt.getInputSchema(INPUT(0));
        // The index is negative when the input schema has no field of that name.
        int timestampFieldIdx = inputSchema.getFieldIndex(params.timestampField().getLocated());
        
        // Search for the field.
        if(errorIfTrue(timestampFieldIdx < 0,
        			   params.timestampField(),
        			   Messages.getString("HeartbeatGenerator.MissingTimestampFieldException"), params.timestampField().get()))
        {
        	// We found the field. Now let's make sure it is of the correct type.
        	DataType fieldDataType = inputSchema.getField(timestampFieldIdx).getDataType();

        	// Only an exact TIMESTAMP data type is accepted; no coercion is attempted.
        	errorIfTrue(!fieldDataType.equals(DataType.TIMESTAMP),
        			    params.timestampField(),
        			    Messages.getString("HeartbeatGenerator.WrongTypeTimestampField"), params.timestampField().get());
        }
        
        Schema s = HeartbeatTypecheckInfo.createOutputSchema( ctxt.getInputSchema(INPUT(0)), timestampFieldIdx );
        
        return new HeartbeatTypecheckInfo( s, params.timestampField().getLocated(), period, slack, getStorageMethod() );
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Delegates using the inherited ctxt field; app is unused.
        return doTypecheck(ctxt, monitor);
    }
}
