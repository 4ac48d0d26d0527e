/*
 * Typechecks a bounded sort with one input and one output, parsing the order-on and group-by
 * expressions against the input and then choosing one of two modes. When passes is set, it builds
 * a sort whose range is parsed from the passes value. Otherwise, when a sort range is set, it
 * builds a sort whose window is parsed in the type of the order-on field. When neither is set, an
 * error is reported and an info with no window is still returned, so typechecking continues with
 * the collected errors.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class BSortTypechecker -- typecheck a BSort (bounded sort) operator.
 */
@TypeChecker("bsort")
public class BSortTypechecker extends OpTypechecker {

    @Override
    public BSortTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        BSortParamsIr params = (BSortParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        StorageMethod storageMethod = getStorageMethod();

        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0));
 
        // Stays null if parsing fails; the error is recorded and typechecking continues.
        CExpr orderOn = null;
        try {
            orderOn = exprCtxt.parse(params.getOrderOn());
        } catch (ExprException e1) {
            getErrors().error(e1);
        }
        
        // The array follows the order of the group-by values, and a failed parse leaves its slot
        // null so the positions stay aligned.
        CExpr[] groupByExprs = new CExpr[params.getGroupBy().size()];
        int i=0;
        for (LocatedString groupByExpr : params.getGroupBy().values()) {
            try {
                groupByExprs[i] = exprCtxt.parse(groupByExpr);
            } catch (ExprException e1) {
                getErrors().error(e1);
                groupByExprs[i] = null;
            }
            ++i;
        }
        CExprList groupBy = new CExprList(groupByExprs);
        
        errorIfTrue(params.getSortType() == null && params.getPasses() == null, 
                params.getOrderOn(), 
                com.melnodor.sb.operators.Messages.getString("BSortGenerator.SortTypeWithoutPassesException"));

        if (params.getPasses() != null) {
        	// Buffer size specified
        	Interval range = null;
        	try {
        	    // A value of -1 parses but fails the check below. An ExprException from either
        	    // parse is reported as non-numeric and leaves range null.
        	    Integer passInt = ExprUtil.parseInt(params.getPasses());
        		errorIfTrue(passInt < 0, params.getPasses(), "Buffer size must be >= 0");
                range = Interval.parse(CType.INT, params.getPasses(), new ParseDescriptor("range"));
        	} catch (ExprException nfe) {
        		getErrors().error(params.getPasses(), "Value for passes must be numeric", nfe);
        	}
        	// Passes and sort range cannot both be set. A sort type given together with passes
        	// must be TUPLE, while a missing sort type passes this check.
        	errorIfTrue(!Util.isEmpty(params.getSortRange()), params.getSortRange(),
        	        com.melnodor.sb.operators.Messages.getString("BSortGenerator.PassesAndSortRangeException"));
        	errorIfTrue(
        	        params.getSortType() != null && BSortParamsIr.SortType.TUPLE != Loc.unwrap(params.getSortType()), 
        	        params.getSortType(), 
        	        Msg.format(com.melnodor.sb.operators.Messages.getString("BSortGenerator.PassesButNotSortByTuplesException"),
        	                "tuple"));
        	
        	// The flag is false in this passes branch and true in the sort-range branch below.
        	return new BSortTypecheckInfo(
        	        ctxt.getInputSchema(INPUT(0)), 
        	        false, 
        	        orderOn, 
        	        groupBy,
        	        range,
        	        storageMethod);
        } 
        
        if (!Util.isEmpty(params.getSortRange())) {
            // sort range specified
            Schema.Field field = null;
            try {
                // The order-on text is looked up as a field name of the first input rather than
                // parsed as an expression. A TupleException is reported, and then no window is
                // parsed.
                field = ctxt.getInputSchema(0).getField(params.getOrderOn().getString());
            } catch (TupleException e) {
                getErrors().error(e);
            }

            Interval windowSize = null;
            if (field != null) {
                // The field's type decides whether a value range is allowed and is also the type
                // the range is parsed in. String and blob fields are rejected here.
                CType type = CUtil.toCType(field);

                if (errorIfTrue(CType.isStringType(type) || type.equals(CType.BLOB), 
                        params.getOrderOn(),
                        "You may only sort strings by tuple range")) {
                    try {
                        windowSize = Interval.parse(type, params.getSortRange(), 
                                                          new ParseDescriptor(
                                                                  "parameter \"sort-range\""));
                    } catch (ExprException e) {
                       getErrors().error(e);
                    }
                }

                // With a sort range, the sort type is checked against VALUE.
                errorIfTrue(!Loc.equalsValue(BSortParamsIr.SortType.VALUE, Loc.unwrap(params.getSortType())), 
                        params.getSortType(), 
                        Msg.format(com.melnodor.sb.operators.Messages.getString("BSortGenerator.SortRangeButNotSortByValueException"),
                                "value"));
            }

            // Returned even when the field lookup or range parse failed, in which case the window
            // size is null.
            return new BSortTypecheckInfo(
                    ctxt.getInputSchema(INPUT(0)), 
                    true, 
                    orderOn, 
                    groupBy,
                    windowSize,
                    storageMethod);
        }
        
        // Neither passes nor sort range specified
        getErrors().error(params.getOrderOn(), com.melnodor.sb.operators.Messages.getString("BSortGenerator.NeitherPassesNorSortRangeException"));
        
		// Return partially initialized info; the error above has been reported
        return new BSortTypecheckInfo(
                ctxt.getInputSchema(INPUT(0)), 
                true, 
                orderOn, 
                groupBy,
                null,
                storageMethod);
    }

	@Override
	protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
		// Records the owning app on the shared context before delegating to the context-based
		// check.
		ctxt.setOwnerApp(app);
		return doTypecheck(ctxt, monitor);
	}
}
