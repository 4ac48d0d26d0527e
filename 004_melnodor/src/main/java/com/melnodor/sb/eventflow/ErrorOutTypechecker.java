/*
 * Typechecks an error-output sink with exactly one input and no outputs. It builds an info that
 * keeps the input schema together with this checker's own error collector.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.ErrorOutTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker(ErrorOutTypechecker.TYPE_NAME)
public class ErrorOutTypechecker extends OpTypechecker {

    public static final String TYPE_NAME = "erroroutput";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(0);

        return new ErrorOutTypecheckInfo(ctxt.getInputSchema(0), getErrors());
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Ignores app and reuses the inherited ctxt field.
        return doTypecheck(ctxt, monitor);
    }

}
