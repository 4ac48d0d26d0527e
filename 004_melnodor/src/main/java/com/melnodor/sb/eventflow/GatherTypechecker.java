/*
 * Typechecks a gather operator, which combines between 1 and 32 inputs into a single output. It
 * requires at least one emission strategy: emit on completion, a timeout or a wall timeout. The
 * key field must exist in the inputs with one identical type, and any timeout needs an order-by of
 * a single numeric or timestamp type. An optional completion predicate must be boolean. The output
 * schema is bound from the target list over all inputs, optionally extended by a last_time field,
 * and each result goes into the info.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("gather")
public class GatherTypechecker extends OpTypechecker {

    @Override
    public GatherTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {

        // The input count must lie in 1..32; with 33 inputs the second check reports an error.
        errorIfTrue(
                ctxt.getInputCount() < 1, getLocation(), Messages.getString("GatherGenerator.NoInputsException"));
        errorIfTrue(
                ctxt.getInputCount() > 32, getLocation(), Messages.getString("GatherGenerator.MoreThan32InputsException"));
        requireOutputs(1);

        GatherParamsIr params = (GatherParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        boolean emitOnCompletion = params.emitOnCompletion().getLocated().getValue();
        // Without emit on completion, at least one of timeout or wall timeout must be set; the
        // error spans all three parameters' locations.
        errorIfTrue(!emitOnCompletion &&
                    params.timeout().getLocated() == null &&
                    params.wallTimeout().getLocated() == null,
                Location.superSet(new LocatedItem[] { params.emitOnCompletion(), params.timeout(), params.wallTimeout() }),
                Messages.getString("GatherGenerator.NeedsAtLeastOneEmissionStrategy"));

        GatherParamsIr.ReplacementType replacementPolicy = params.replacementPolicy().getLocated().getValue();

        // This is the type from the first input that has the key field, or null if none does.
        CType keyType = validateKeyType(params, ctxt);
        
        // 2.  The order by field support. To use an orderBy, you must 
        // also have a non-null timeout.  Furthermore, the order by type
        // must be int, long, double or timestamp.
        Pair<Interval, CExpr[]> appTimeoutOrderBy = validateAppTimeout(params);
        // Both halves are null when no timeout is set, or when input 0's order-by could not be
        // parsed.
        Interval timeout = appTimeoutOrderBy.first;
        CExpr[] orderBy = appTimeoutOrderBy.second;

        // 4. The Wall Timeout. 
        Interval wallTimeout = validateWallTimeout(params);

        // 3. The 'last_time' field. Only meaningful when there is a 
        // app timeout. Also, if there is a wall timeout or emitOnCompletion, 
        // the monotonicity of the field will not be guaranteed.  
        boolean outputLastTimeField = validateOutputLastTimeField(params, getErrors());

        // 5. The output schema. Just parse the schema with some targets.
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
        
        // 6.  The completion predicate...is not allowed to refer to actual input qtuples, 
        // rather, it refers to fields in the input schemas
        TupleHandle fakeQtHandle = new TupleHandle( "gather_fake_predicate_handle" );
        CExpr predicate = validatePredicate(params, fakeQtHandle);
        
        // create an expression context over all inputs to get the output schema
        ExprContext exprCtxt = ctxt.newExprContextWithAllInputs(null);
        
        // bind the expressions so we can figure out what the output schema is.
        Schema schema = null;
        List<TargetedExpr> exprs;
        try {
            exprs = targetList.bindExprs(exprCtxt, null);
            
            // add the last_time field if requested
            if (outputLastTimeField && orderBy != null)
                exprs.add(orderBy[0].createNamedExpr("last_time")); 

            try {
                // On failure schema stays null, while exprs keep the bound targets.
                schema = TypecheckInfo.createValidatedSchema( targetList.getLocation(), exprs, false );
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
        } catch (TypecheckException e) {
            getErrors().error(e);
            // If binding fails, an empty list replaces the targets and schema stays null.
            exprs = Collections.emptyList();
        }

        return new GatherTypecheckInfo(
                schema, 
                exprs, 
                keyType,
                params.keyField().getLocated(), 
                replacementPolicy, 
                orderBy,
                timeout, 
                emitOnCompletion, 
                predicate, 
                fakeQtHandle, 
                outputLastTimeField,
                wallTimeout,
                getStorageMethod());
    }

    /**
     * Walks every input and looks up the key field by name. It returns the type found in the first
     * input that has it, and reports each later input with a different type by its 1-based number.
     * Inputs lacking the field are reported and skipped.
     */
    private CType validateKeyType(GatherParamsIr params, TypecheckingContext ctxt) {    
        // 1. The key field. must be valid for *all* input schemas. (For
        // the key type, we just take the first one and ensure all other
        // types are identical)
        CType keyType = null;
        for(int i = 0; i < ctxt.getInputCount(); i++) {
            
            Schema schema = ctxt.getInputSchema(INPUT(i));
            
            int index = schema.getFieldIndex(params.keyField().getLocated());
            
            // The branch runs when the field was found; the message receives the field name and
            // the 1-based input number.
            if(errorIfTrue(
                index < 0, params.keyField(), 
                Messages.getString("GatherGenerator.MissingKeyFieldException"), 
                    params.keyField().get(), i  + 1)) {
                
                Schema.Field f = schema.getField(index);
                CType type = CUtil.toCType(f);
                
                if(keyType == null) {
                    keyType = type;
                } else {
                    
                    // For example, an int key in input 1 and a long key in input 2 reports a
                    // mismatch naming input 2.
                    errorIfTrue(
                        !type.equals(keyType), params.keyField(),
                        Messages.getString("GatherGenerator.FieldMismatchException"), 
                            f.getName(), i + 1);
                }
            }
        }        
        return keyType;
    }
    
    
    /**
     * The 'last_time' field. Only meaningful when there is a 
     * app timeout. Also, if there is a wall timeout or emitOnCompletion, 
     * the monotonicity of the field will not be guaranteed.
     * 
     * @return true if the 'last_time' field should be appended to the output
     * @param params parameters object from parser
     * @param warningCollector warning collector
     */
    private boolean validateOutputLastTimeField(GatherParamsIr params, WarningCollector warningCollector) {
        boolean outputLastTimeField = params.shouldOutputLastTimeField().getLocated().getValue();
        // The warning is reached only when the field is wanted and the timeout check passes; a
        // wall timeout or emit on completion then adds NOT_MONOTONIC. With the timeout missing,
        // the error is recorded but true is still returned, and the caller adds the field only if
        // an order-by exists.
        if (outputLastTimeField &&
                errorIfTrue(
                        params.timeout().getLocated() == null, 
                        params.shouldOutputLastTimeField(),
                        Messages.getString("GatherGenerator.OutputLastTimeNotPossible"))
                && (params.wallTimeout().getLocated() != null ||
                    params.emitOnCompletion().getLocated().getValue() == true))
            warningCollector.addWarning(Warning.WarningKind.NOT_MONOTONIC,
                            params.shouldOutputLastTimeField().getLocated(),
                            Messages.getString("GatherGenerator.OutputLastTimeNotMonotonic"));
        return outputLastTimeField;
    }
    
    /**
     * Parses the order-by once per input against that input's fields and requires each result to
     * have input 0's type, which must be int, long, double or timestamp. The timeout is then
     * parsed as an interval of that type and must be strictly positive. Returns (timeout, orderBy)
     * or (null, null).
     */
    private Pair<Interval, CExpr[]> validateAppTimeout(GatherParamsIr params) {
        if(params.timeout().getLocated() != null) {
            
            errorIfTrue(
                params.orderBy().getLocated() == null,
                params.orderBy(),
                Messages.getString("GatherGenerator.TimeoutNeedsOrderByException"));            
            
            // There is one slot per input, indexed like the inputs; a slot stays null where
            // parsing fails or the order-by is empty.
            CExpr[] orderBy = new CExpr[ctxt.getInputCount()];
            for(int i = 0; i < ctxt.getInputCount(); i++) {
                if(!params.orderBy().isEmpty()) {
                    ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(i));
                    try {
                        orderBy[i] = exprCtxt.parse(params.orderBy().getLocated());
                        
                        // Each input's type is compared with input 0's, and the comparison is
                        // skipped while orderBy[0] is null.
                        errorIfTrue(orderBy[0] != null && !orderBy[i].getType().equals(orderBy[0].getType()),
                                params.orderBy(),
                                Messages.getString("GatherGenerator.DifferentOrderByTypesException"));
                        
                    } catch( ExprException e ) {
                        orderBy[i] = null;
                        getErrors().error(e);
                    }
                }
            }

            // Everything below depends on input 0's expression; if it failed, the method falls
            // through to (null, null) even with a timeout set.
            if(orderBy[0] != null) {
            
                CType orderByType = orderBy[0].getType();
                DataType orderByDT = orderByType.getDataType();
                
                errorIfTrue(
                    !orderByDT.equals(DataType.INT) &&
                    !orderByDT.equals(DataType.LONG) &&
                    !orderByDT.equals(DataType.DOUBLE) &&
                    !orderByDT.equals(DataType.TIMESTAMP),
                    params.orderBy(),
                    Messages.getString("GatherGenerator.BadOrderByTypeException"));
                
                Interval timeout = null;
                try {
                    // The timeout is parsed as an interval of the order-by type, not as a fixed
                    // timestamp interval, and it is compared with that type's zero.
                    timeout = Interval.parse(orderByType, params.timeout().getLocated(), new ParseDescriptor("timeout"));
                    errorIfTrue(timeout.compareTo(Interval.zero(orderByType)) <= 0, 
                            params.timeout(),
                            Messages.getString("GatherGenerator.TimeoutNonPositiveException"));
                }catch(ExprException e) {
                    // On a parse failure the timeout stays null, but the order-by array is still
                    // returned.
                    getErrors().error(params.timeout(), e);
                }
                return new Pair<Interval, CExpr[]>(timeout, orderBy);
            }
        } else if (params.orderBy().getLocated() != null) {
            // An order-by without a timeout is an error, and nothing is parsed in that case.
            getErrors().error(new TypecheckException(params.orderBy().getLocated(), 
                    Messages.getString("GatherGenerator.OrderByNeedsTimeoutException")));
        }
        return new Pair<Interval, CExpr[]>(null, null);
    }
    
    /**
     * Builds a schema with one tuple-typed field per input, named by defaultInputName(i) and
     * holding that input's schema, binds it to the fake handle, and parses the predicate against
     * it. The predicate therefore reaches input fields through those per-input names. Returns null
     * when no predicate is given or parsing fails; a non-boolean predicate is reported but still
     * returned.
     */
    private CExpr validatePredicate(GatherParamsIr params, TupleHandle fakeQtHandle) {
        if(params.predicate().getLocated() != null) {

            List<Schema.Field> qtfields = new ArrayList<Schema.Field>();
            for(int i = 0; i < ctxt.getInputCount(); i++) {
                qtfields.add(new Schema.Field(ExprContext.defaultInputName(i), 
                        CompleteDataType.forTuple(ctxt.getInputSchema(i))));
            }
            Schema qtschema = new Schema(null, qtfields);

            ExprContext exprCtxt = ctxt.newExprContext();
            exprCtxt.addFieldReferences(fakeQtHandle, qtschema, null);
            try {
                CExpr predicate = exprCtxt.parse(params.predicate().getLocated());

                errorIfTrue(!CType.BOOL.equals(predicate.getType()),
                        params.predicate().getLocated(),
                        Msg.format(Messages.getString("GatherGenerator.PredicateBool")));
                return predicate;

            } catch( ExprException ex ) {
                getErrors().error(ex);
            }
        }
        return null;
    }

    /**
     * Always parsed as a timestamp interval, independent of any order-by type; the result is null
     * when the wall timeout is absent or cannot be parsed.
     */
    private Interval validateWallTimeout(GatherParamsIr params) {
        if(params.wallTimeout().getLocated() != null) {
            try {
                return Interval.parse(CType.TIMESTAMP, params.wallTimeout().getLocated(), 
                        new ParseDescriptor("wallTimeout"));
            } catch (TypecheckException ex) {
                getErrors().error(ex);
            }
        }
        return null;        
    }

    @Override
    protected GatherTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Delegates through the inherited ctxt field; app is unused.
        return doTypecheck(ctxt, monitor);
    }
}
