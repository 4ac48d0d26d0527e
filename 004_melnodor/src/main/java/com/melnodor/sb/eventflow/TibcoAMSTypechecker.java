/*
 * Typechecks a TIBCO AMS operator with one input and two outputs. After the required-parameter
 * check, it unwraps each located parameter value into a plain local. It then hands them all to the
 * TibcoAMSTypecheckInfo builder, together with the error collector, a fresh expression context and
 * the progress monitor, and finish produces the result.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ir.parameters.TibcoAMSParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.TibcoAMSTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

public class TibcoAMSTypechecker extends OpTypechecker {

    public static final String TYPE_NAME = "tibco-ams";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(2);
        
        final TibcoAMSParamsIr params = (TibcoAMSParamsIr)ctxt.getOperatorIr().getOpParams();
        
        //check required parameters
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        // Read after validate so that the required parameters are known to be present. The Boolean
        // values unbox into the boolean locals, so a null value there throws NullPointerException.
        final boolean loadAtStartup = params.isLoadAtStartup().getLocated().getValue();
        final String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();
        final String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        final boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        final String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        final String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        final String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        final String amsArtifactPath = params.getAMSArtifactPath().getLocated().getValue();
        final String amsArtifactVersion = params.getAMSArtifactVersion().getLocated().getValue();
        final boolean reportDownstreamStatus = params.isReportDownstreamStatus().getLocated().getValue();
        final Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();
        
        // The expression context comes from newExprContext rather than one of the per-input
        // variants, so none of the input-port field references that addFieldReferences adds are
        // placed in it here.
        return TibcoAMSTypecheckInfo.createTibcoAMSTypecheckInfo(ctxt, getErrors())
            .setLoadAtStartup(loadAtStartup)
            .setAMSServerHostName(amsServerHostName)
            .setAMSServerPortNumber(amsServerPortNumber)
            .setAMSServerSecure(amsServerSecure)
            .setAMSServerUsername(amsServerUsername)
            .setAMSServerPassword(amsServerPassword)
            .setAMSProjectName(amsProjectName)
            .setAMSArtifactPath(amsArtifactPath)
            .setAMSArtifactVersion(amsArtifactVersion)
            .setReportDownstreamStatus(reportDownstreamStatus)
            .setLogLevel(logLevel)
            .setExprContext(ctxt.newExprContext())
            .setMonitor(monitor)
            .finish();
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Ignores the app and runs the context-based check through the inherited ctxt field.
        return doTypecheck(ctxt, monitor);
    }

}
