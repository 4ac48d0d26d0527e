/*
 * Typechecks a decision-table operator that takes one input and produces one output. It validates
 * required parameters, unwraps every parameter value, takes the predicate schema straight from the
 * single input and resolves the action schema from the parameters, reporting an error when that
 * schema is missing or has no fields. All of these values, together with a fresh expression
 * context and the progress monitor, go into a DecisionTableTypecheckInfo builder whose finished
 * result is returned.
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

public class DecisionTableTypechecker
extends OpTypechecker
{
    /** Type name */
    public static final String TYPE_NAME = "decision-table"; //$NON-NLS-1$

    /**
     * Every parameter is read through getLocated().getValue(), so only the plain unwrapped value
     * reaches the result and the located wrapper is dropped.
     */
    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt,
                                        IProgressMonitor monitor)
    {
        requireInputs(1);
        requireOutputs(1);
        final DecisionTableParamsIr params =
            (DecisionTableParamsIr) ctxt.getOperatorIr().getOpParams();

        // Required-parameter checks are recorded in the shared error list before any values are
        // read.
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        Schema[] inputSchemas = getInputSchemas();
        final boolean loadFromAMS = params.isLoadFromAMS().getLocated().getValue();

        final boolean useADS = params.isUseADS().getLocated().getValue();
        final String decisionTableFile = params.getDecisionTableFile().getLocated().getValue();
        final String domainModelFile = params.getDomainModelFile().getLocated().getValue();

        final String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();
        final String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        final boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        final String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        final String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        final String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        final String amsDecisionTablePath = params.getAMSDecisionTablePath().getLocated().getValue();
        final String amsDecisionTableVersion = params.getAMSDecisionTableVersion().getLocated().getValue();

        final boolean emitNonMatchingTuples = params.isEmitNonMatchingTuples().getLocated().getValue();
        final boolean excludeRuleFromOutputTuple = params.isExcludeRuleFromOutputTuple().getLocated().getValue();

        final Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();

        // The input's schema is passed on unchanged as the predicate schema; index 0 is the single
        // input required above.
        final Schema predicateSchema =  inputSchemas[0];

        // Resolution problems are recorded in getErrors(); a null result is handled by the check
        // below.
        Schema actionSchema  = params.actionSchema().resolveSchema(ctxt.getSchemaProvider(), getErrors());

        // The null test runs first, so fields() is never called on a missing schema, and an empty
        // field list is treated the same as no schema at all.
        errorIfTrue(actionSchema == null || actionSchema.fields().isEmpty(),
                    getLocation(),
                    Msg.format("Action Schema cannot be empty."), //$NON-NLS-1$
                    params);

        // Every value read above goes into the builder unchanged, together with a new expression
        // context from ctxt and the monitor; finish() produces the returned TypecheckInfo.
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

    /**
     * The app argument is not used; the call goes to the context-based overload with the inherited
     * ctxt field.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app,
                                        IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }
}
