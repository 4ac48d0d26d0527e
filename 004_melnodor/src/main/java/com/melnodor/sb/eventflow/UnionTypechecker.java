/*
 * Typechecks a union operator: it rejects a union with no inputs, requires one output, validates
 * the required parameters and builds a UnionTypecheckInfo over the input schemas. Without a schema
 * reference, the info comes from the inputs and the strict flag alone. With one, the resolved
 * schema is first reconciled with the declared output schema and paired with coercion options
 * chosen by strictness. Errors go to the collector from getErrors.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typecheck for the union operator
 */
@TypeChecker("union")
public class UnionTypechecker extends OpTypechecker {

	@Override
	public UnionTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
    	UnionParamsIr params = (UnionParamsIr) ctxt.getOperatorIr().getOpParams();

        errorIfTrue(ctxt.getInputCount() < 1, getLocation(),
                Msg.format(com.melnodor.sb.operators.Messages.getString("UnionGenerator.NoInputsException"))); //$NON-NLS-1$
    	requireOutputs(1);

    	ValidateRequiredVisitorIr.validate(getErrors(), params);

    	UnionTypecheckInfo myinfo;

    	// With no schema reference, the third argument is the negation of strict, so a non-strict
    	// union passes true and a strict one passes false.
    	if(params.schemaRef().isEmpty()) {
    		myinfo = new UnionTypecheckInfo(params.getStrict(), ctxt.getInputSchemas(),
    				 !Loc.unwrap(params.getStrict()),
    				 params.getAttrStorageMethod().get(),
    				 this.getErrors());
    	} else {
    		Schema reqSchema = params.schemaRef().resolveSchema(ctxt.getSchemaProvider(), getErrors());
    		Schema declaredOutput = ctxt.getOutputSchema(0);

    		if(declaredOutput != null) {
    			// A null resolved schema falls back to the declared output schema. When both exist
    			// and their fields differ, an error is recorded but the resolved schema is still
    			// used.
    			if (reqSchema == null) {
    				reqSchema = declaredOutput;
    			} else if (!declaredOutput.sameFieldsAs(reqSchema)) {
    				getErrors().error(new SchemaMismatchException(
    						params,
    						"Strict schema for union doens't match declared schema on output stream",
    						declaredOutput, reqSchema));
    			}
    		}

    		// A strict union gets an empty option set, while a non-strict one allows SUBSET and
    		// SUPERSET coercion.
    		EnumSet<SchemaUtil.CoercionOptions> options = EnumSet.noneOf(SchemaUtil.CoercionOptions.class);
    		if (!Loc.unwrap(params.getStrict())) {
    			options.add(SchemaUtil.CoercionOptions.SUBSET);
    			options.add(SchemaUtil.CoercionOptions.SUPERSET);
    		}

    		myinfo = new UnionTypecheckInfo(params.getStrict(),ctxt.getInputSchemas(),
    										reqSchema,options,
    										params.getAttrStorageMethod().get(),
    										this.getErrors());
    	}

    	return myinfo;
	}



	@Override
	protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
		return doTypecheck(ctxt, monitor);
	}
}
