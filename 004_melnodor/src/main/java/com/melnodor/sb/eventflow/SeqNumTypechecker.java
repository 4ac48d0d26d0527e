/*
 * Typechecks a sequence-number operator, which puts a value drawn from a module-level dynamic
 * variable on each input tuple. The App entry point builds a callback that finds or creates that
 * variable and an anonymous setter stream for it. The three-argument doTypecheck then checks the
 * parameters, resolves the sequence and update expressions against input port 0, sets the setter's
 * schema and derives the output schema. Errors are recorded rather than thrown, so a failed step
 * leaves later values null and the remaining checks run where they can.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.parameters.SeqNumParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SeqNumTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker(SeqNumTypechecker.TYPE_NAME)
public class SeqNumTypechecker extends OpTypechecker {
    
    static final String TYPE_NAME = "seqnum"; //$NON-NLS-1$

    /**
     * Lets the shared typecheck logic get the dynamic variable and its setter stream without
     * knowing how they are found; getSetter means something only after createDynamicVariable has
     * run.
     */
    private interface CreateModuleDynamicVariable {
        
        ModuleDynamicVariable createDynamicVariable(SeqNumParamsIr params) 
            throws TypecheckException;
        
        Stream getSetter();
    }
    
    @Override
    protected
    TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // The App-based path below needs the owning app, so setOwnerApp must have been called on
        // the context before typechecking.
        assert ctxt.getOwnerApp() != null;
        return doTypecheck(ctxt.getOwnerApp(), monitor);
    }
    
    public SeqNumTypecheckInfo doTypecheck(SeqNumParamsIr params,
                                 TypecheckingContext ctxt,
                                 CreateModuleDynamicVariable createModuleVar) {
        requireInputs(1);
        requireOutputs(1);
        
        //check required parameters
        ValidateRequiredVisitorIr.validate(getErrors(), params);
    
        final MultiplicityIr multiplicity = params.multiplicity();
        errorIfTrue(multiplicity.parallel().get(), multiplicity,
                "Sequence operator with concurrent region is not supported");
        
        errorIfTrue(Util.isEmpty(params.outputField().getLocated()), params.outputField(),
                "Field name is required for sequence operators");
        
        errorIfTrue(!Util.isValidIdentifier(params.sequenceId().get()), params.sequenceId(),
                Msg.format("Invalid sequence identifier name {0}", params.sequenceId()));
        
        // If the callback throws, both stay null: the coercion check and the setter schema are
        // then skipped, and the error is recorded instead.
        ModuleDynamicVariable dynVar = null;
        Stream setter = null;
        try {
            dynVar = createModuleVar.createDynamicVariable(params);
            // Read after creation because the setter is assigned inside createDynamicVariable;
            // asking first would yield null.
            setter = createModuleVar.getSetter();
        } catch(TypecheckException e) {
            getErrors().error(e);
        }
        
        ExprContext ectx = ctxt.newExprContextForInput(0);
        Schema.Field seqField = null;
        CExpr seqExpr = null;
        CExpr updateExpr = null;
        try {
            // The sequence id is looked up as a variable in input port 0's expression context and
            // named after the output field; if this lookup fails, the outer catch records it and
            // nothing else in this block runs.
            seqExpr = ectx.getVariable(params.sequenceId().getLocated())
                          .createNamedExpr(params.outputField().getLocated());
            if (dynVar != null) {
                errorIfTrue(!Coercer.canCoerce(seqExpr.getType(), dynVar.getType()),
                            seqExpr, Msg.format("Cannot coerce sequence id \"{0}\" from "
                                                + "{1} to {2}", params.sequenceId().getLocated(),
                                                seqExpr.getType(), dynVar.getType()));
            }
            // Kept in its own try so that failing to build the field does not stop the update
            // expression from being checked.
            try {
                seqField = seqExpr.getType().toField(params.outputField().getLocated());
                if (setter != null)
                    setter.setSchema(new Schema(null, Arrays.asList(seqField)));
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
            try {
                // Parsed against the same input context, so the update expression may refer to
                // input fields; its type must coerce to the sequence type.
                updateExpr = ectx.parse(params.updateExpression().getLocated());
                errorIfTrue(!Coercer.canCoerce(updateExpr.getType(), seqExpr.getType()), updateExpr,
                            Msg.format("Cannot set \"{0}\" of type \"{1}\" from update expression "
                                       + "of type \"{2}\"", params.sequenceId().getLocated(),
                                       seqExpr.getType(), updateExpr.getType()));
            } catch (ExprException e) {
                getErrors().error(new TypecheckException(e));
            }
        } catch (ExprException e) {
            getErrors().error(new TypecheckException(e));
        }

        // Output schema is the input schema with the sequence field replaced or appended.
        final Schema inputSchema = ctxt.getInputSchema(0);
        final List<Schema.Field> fields = new ArrayList<Schema.Field>();
        final int fieldIdx = inputSchema.getFieldIndex(params.outputField().getLocated().getString());
        Util.addAll(fields, inputSchema.getFields());
        // A matching field is replaced in place, otherwise the new field is appended: with input
        // fields (a, b, c), output field b gives index 1 and (a, seq b, c), while output field id
        // gives -1 and (a, b, c, id). When seqField is null the input fields pass through
        // unchanged.
        if (fieldIdx != -1 && seqField != null) {
            fields.remove(fieldIdx);
            fields.add(fieldIdx, seqField);
        } else if (seqField != null) {
            fields.add(seqField);
        }
        
        // fieldIdx is passed as computed, so -1 here marks that the field was appended rather than
        // replaced.
        return new SeqNumTypecheckInfo(new Schema(null, fields), seqExpr, updateExpr, setter, fieldIdx);
    }
    
    @Override
    protected
    TypecheckInfo doTypecheck(final App app, IProgressMonitor monitor) {
        // Each call looks up or creates the module variable and attaches a fresh setter stream to
        // it, remembering the latest stream in the setter field.
        final CreateModuleDynamicVariable createVar = new CreateModuleDynamicVariable() {
            
            private Stream setter;
            
            @Override
            public ModuleDynamicVariable createDynamicVariable(SeqNumParamsIr params)
                throws TypecheckException {
                ModuleDynamicVariable dynVar = app.getModuleDynamicVariable(params.sequenceId().get());
                // No variable yet: create a long-typed one named after the sequence id, starting
                // at 0, using the parameter's storage method.
                if (dynVar == null) {
                    Schema.Field f = CType.LONG.createField(params.sequenceId().get());
                    TupleFieldRef fieldRef= new TupleFieldRef(params.sequenceId().getLocation(),
                                                              app.getModuleDynamicVariableHandle(),
                                                              f);
                    try {
                        dynVar = app.addModuleDynamicVariable(fieldRef, CValue.literal(0L), true,
                                                              params.getAttrStorageMethod().get());
                    } catch(TypecheckException e) {
                        // Rethrown unchanged so the broader StreamBaseException handler below does
                        // not wrap it again.
                        throw e;
                    } catch(StreamBaseException e) {
                        throw new TypecheckException(e);
                    }
                } else if (!dynVar.isCreatedByOperator()) {
                    app.addWarning(Warning.WarningKind.DYNAMIC_VARIABLE_DUPLICATE,
                                   params.sequenceId().getLocation(),
                                   "A dynamic variable with name \"" + dynVar.getName() 
                                   + "\" already exists. This will share the same state " 
                                   + "as the existing dynamic variable.");
                }
                setter = app.createAnonymousStream("seqIdSetter", null);
                dynVar.addSetter(setter);
                
                return dynVar;
            }
            
            @Override
            public Stream getSetter() {
                return setter;
            }
           
        };
        
        return doTypecheck((SeqNumParamsIr) ctxt.getParams(), ctxt, createVar);
    }

}
