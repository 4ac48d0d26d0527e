/*
 * Typechecks a decision-table operator with one input and one output by copying its parameter
 * values into a DecisionTableTypecheckInfo through a builder. The predicate schema is the first
 * input schema, and the action schema is resolved from the parameters, with an error when it is
 * missing or has no fields. Every other setting, such as the file locations, the remote server
 * connection values and the output options, is unwrapped from its located parameter and passed
 * through unchanged. finish then produces the result.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.DecisionTableTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class DecisionTableTypechecker -- typecheck a DecisionTable operator.
 */
public class DecisionTableTypechecker extends OpTypechecker {

    public static final String TYPE_NAME = "decision-table";
    
    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        DecisionTableParamsIr params = (DecisionTableParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // Get Input schemas
        Schema[] inputSchemas = getInputSchemas();

        // Each getLocated().getValue() drops the source location, so only the plain values reach
        // the builder.
        boolean loadFromAMS = params.isLoadFromAMS().getLocated().getValue();
        
        boolean useADS = params.isUseADS().getLocated().getValue();

        String decisionTableFile = params.getDecisionTableFile().getLocated().getValue();
        String domainModelFile = params.getDomainModelFile().getLocated().getValue();
        
        String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();
        String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        String amsDecisionTablePath = params.getAMSDecisionTablePath().getLocated().getValue();
        String amsDecisionTableVersion = params.getAMSDecisionTableVersion().getLocated().getValue();
        
        boolean emitNonMatchingTuples = params.isEmitNonMatchingTuples().getLocated().getValue();
        boolean excludeRuleFromOutputTuple = params.isExcludeRuleFromOutputTuple().getLocated().getValue();

        Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();        

        Schema predicateSchema = inputSchemas[0];
        
        // Resolution problems go to the shared collector, and a null result is handled by the
        // check below.
        Schema actionSchema = params.actionSchema().resolveSchema(ctxt.getSchemaProvider(), getErrors());
        // A missing or field-less action schema is reported but is still passed to the builder, so
        // typechecking carries on.
        errorIfTrue(actionSchema == null || actionSchema.fields().isEmpty(), getLocation(), 
            Msg.format("Action Schema cannot be empty."), params);

        // The builder also receives the context, the collector, a fresh expression context and the
        // progress monitor, and finish returns the completed info.
        return DecisionTableTypecheckInfo.createDecisionTableTypecheckInfo(ctxt, getErrors())
                .setActionSchema(actionSchema)
                .setPredicateSchema(predicateSchema)
                .setLoadFromAMS(loadFromAMS)
                .setUseADS(useADS)
                .setDecisionTableFile(decisionTableFile)
                .setDomainModelFile(domainModelFile)
                .setAMSServerHostName(amsServerHostName)
                .setAMSServerPortNumber(amsServerPortNumber)
                .setAMSServerSecure(amsServerSecure)
                .setAMSServerUsername(amsServerUsername)
                .setAMSServerPassword(amsServerPassword)
                .setAMSProjectName(amsProjectName)
                .setAMSDecisionTablePath(amsDecisionTablePath)
                .setAMSDecisionTableVersion(amsDecisionTableVersion)
                .setEmitNonMatchingTuples(emitNonMatchingTuples)
                .setExcludeRuleFromOutputTuple(excludeRuleFromOutputTuple)
                .setLogLevel(logLevel)
                .setExprContext(ctxt.newExprContext())
                .setMonitor(monitor)
                .finish();                
    }
    
    
    
	@Override
	protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
	    // Delegates using the ctxt field without setting the owner app.
	    return doTypecheck(ctxt, monitor);
	}

}
