/*
 * Typechecks an aggregate operator with one input and one output, turning its parameters into an
 * AggregateTypecheckInfo and reporting problems to the shared error collector instead of stopping.
 * doTypecheck first upgrades a legacy target list when needed, then extracts the group-by
 * expressions. That extraction must come before any aggregate context is created, because those
 * contexts register the group-by entries. It then builds the window dimensions, checks their
 * names, binds the target-list expressions and derives the output schema. Intermediate results are
 * held in instance fields that a single typecheck fills.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.PreLongwoodLegacyAggregateTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("aggregate")
public class AggregateTypechecker extends OpTypechecker implements
        EventFlowXmlConstants {

    /**
     * Null until extractGroupByList runs; hasGroupBy asserts that it has been set.
     */
    private CExprList            groupByExprs = null;
    /**
     * Holds the output entries in order: the group-by entries first when they are to be output,
     * then the bound target-list expressions.
     */
    private ArrayList<TargetedExpr> aggEntries = new ArrayList<>();

    @Override
    public AggregateTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        AggregateParamsIr params = (AggregateParamsIr)ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        // upgrade target list to new group-by-lax format,
        // if necessary
        if (params.doesTargetListNeedUpgrade(params.getTargetList())) {
            upgradeTargetList(params, getErrors());
        }

        // Extract group-by expressions from ir
        extractGroupByList(params);
        
        // The simple context reads the input as plain expressions. Each dimension also gets a
        // fresh aggregate context, which can only be built after the group-by list is extracted.
        ExprContext simpleCtxt = createSimpleContext(getErrors());
        List<WindowDimension> dimensions = new ArrayList<>();
        for (AggregateDimensionIr dimension : params.getDimensions()) {
            try {
                dimensions.add(WindowDimension.makeDimension(
                        ctxt.getOperatorIr().getName(), 
                        dimension,
                        ctxt.newExprContextWithNoDynamicVariables(), 
                        simpleCtxt, 
                        createAggregateContext(getErrors()),
                        LocatedString.wrap("input1", params)));
            } catch (TypecheckException e) {
                // A dimension that fails is reported and left out, so the dimension list may be
                // shorter than the parameter list.
                getErrors().error(e);
            }
        }

        // Reports an error located at the current dimension's name when that name is already in
        // the set.
        Set<LocatedString> dimensionNames = new HashSet<>();
        for (WindowDimension specInfo : dimensions) {
            if (errorIfTrue(
                    dimensionNames.contains(specInfo.getName()), 
                    specInfo.getName(),
                    "Duplicate dimension name \"{0}\"",
                    specInfo.getName())) {
                dimensionNames.add(specInfo.getName());
            }
        }

        // A separate aggregate context for the target list, given the storage method and the
        // dimensions before any target expression is bound against it.
        AggregateContext aggCtxt = createAggregateContext(getErrors());

        // The goal schema is resolved through the context's schema provider and is passed to the
        // target-list parser.
        Schema goalSchema = params.getTargetList().goalSchema()
                .getSchema(ctxt.getSchemaProvider());
        
        TargetList targetList = TargetList.parse(
                params.getTargetList(), goalSchema, getErrors());
        
        AggregateTypecheckInfo info = new AggregateTypecheckInfo(dimensions, 
                targetList, params.getShouldOutputGroupBy().getValue(), getStorageMethod());

        aggCtxt.setStorageMethod(info.getDataStorageMethod());

        info.addDimensionsToContext(aggCtxt);
        
        try {
            // Bound expressions are appended after any group-by entries already in aggEntries. A
            // binding failure is reported and leaves only the group-by entries.
            List<TargetedExpr> targetExprs = targetList.bindAggregateExprs(aggCtxt, null);
            Util.addAll(aggEntries, targetExprs);
        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        try {
            // check for duplicate output field names and types, but don't use result
            TypecheckInfo.createValidatedSchema(
                    targetList.getLocation(), aggEntries, false);
            // Setup receives both the output entries and the group-by list. The output schema's
            // location is derived from all the entries together.
            info.setupAggregate(aggEntries, groupByExprs);
            info.createOutputSchema(Location.superSet(aggEntries));
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        
        return info;
    }
    
    
    @Override
    protected AggregateTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {        
        // Delegates to the context-based check using the ctxt field; the App argument is not
        // consulted here.
        return doTypecheck(ctxt, monitor);
    }

    /**
     * Parses the group-by expressions, and also adds them to the output
     * entries when the group-by fields are to be output.
     */
    private void extractGroupByList(AggregateParamsIr params) {
        // Asserts that this runs once per instance, before any call to hasGroupBy or
        // createAggregateContext.
        assert groupByExprs == null;
        
        // Parse the group-by expressions and their names
        List<CExpr> gb_exprs = makeExpressions(
                ctxt.newExprContextForInput(INPUT(0)), 
                new ParseDescriptor("group-by"), 
                params.getGroupBy().toParamMap());
        
        // Names come from the group-by map's key set in iteration order and are paired in turn
        // with the parsed expressions.
        Set<LocatedString> gb_names = params.getGroupBy().keySet();
        
        groupByExprs = new CExprList();
        
        Iterator<LocatedString> nameIter = gb_names.iterator();
        for (CExpr g : gb_exprs) {
            try {
                // A null expression is skipped without advancing the name iterator.
                if (g != null) {
                    LocatedString name = nameIter.next();
                    TargetedExpr te = new TargetedExpr(name.getLocation(), g, name);
                    groupByExprs.add(te);
                    // When group-by fields are output, the same TargetedExpr object is held by
                    // both groupByExprs and aggEntries.
                    if (params.getShouldOutputGroupBy().getValue()) {
                        aggEntries.add(te);
                    }
                }
            } catch (ExprException e) {
                // An ExprException from building the TargetedExpr is reported, and that entry is
                // dropped.
                getErrors().error(e);
            }
        }
    }

    private boolean hasGroupBy() {
        assert groupByExprs != null; 
        // True only if at least one group-by expression was parsed and wrapped successfully.
        return groupByExprs.size() > 0;
    }
    
    private ExprContext createSimpleContext(WarningCollector warningCollector) {
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        exprCtxt.setWarningCollector(warningCollector);
        return exprCtxt;
    }

    private AggregateContext createAggregateContext(
            WarningCollector warningCollector) {
        AggregateContext aggCtxt = ctxt.newAggrExprContextForInput(
                INPUT(0), "input");
        aggCtxt.setWarningCollector(warningCollector);
        // Relies on extractGroupByList having already run, through the assertion in hasGroupBy.
        if (hasGroupBy()) {
            aggCtxt.addGroupByEntries(Arrays.asList(groupByExprs.getExpr()));
        }
        return aggCtxt;
    }
    
    /**
     * Upgrades the target list and throws the first error found as an
     * exception.
     * 
     * @param params the aggregate parameters to upgrade
     * @throws TypecheckException if any errors are found during upgrade
     */
    public static void upgradeTargetList(AggregateParamsIr params) throws TypecheckException {
        // Uses a fresh collector, so the exception can only come from errors found during this
        // upgrade.
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList(params, errors);
        errors.throwFirstError();
    }
    
    /**
     * Upgrades the target list of an Aggregate operator from the legacy
     * parameters to the group-by-lax format, then clears the legacy parameters.
     * 
     * @param params the aggregate parameters to upgrade
     * @param errors collects errors found during upgrade
     */
    private static void upgradeTargetList(AggregateParamsIr params, 
    		TypecheckErrors errors) {
        TargetListIr targetList = params.getTargetList();
        // The reader walks the legacy parameters, and the four holders below are filled from it by
        // name.
        XmlVisitorIr.In in = new XmlVisitorIr.In(params.getLegacyParams(), params);
        
        NamedValueMapIr exprs = new NamedValueMapIr("aggregate-expression-name", 
                                           "aggregate-expression-name", 
                                           "aggregate-expression", 
                                           params);
        AttrBool deltaMode =   new AttrBool(new Desc<>("delta-mode",false), params);
        AttrString func =      new AttrString(new Desc<>("delta-aggregate-function"), params);
        AttrString deltaOutputPrefix = new AttrString(new Desc<>("delta-output-prefix"), params);
        
        // The holders visit the same reader in turn. The first StreamBaseException skips the
        // remaining visits and is recorded, and the build below still goes ahead.
        try {
            exprs.visit(in);
            deltaMode.visit(in);
            func.visit(in);
            deltaOutputPrefix.visit(in);
        } catch (StreamBaseException ex) {
        	errors.error(ex);
        }
                
        // Required-value checks run on all four holders even after a visit error, so missing
        // values are reported too.
        ValidateRequiredVisitorIr.validate(errors, exprs, deltaMode, func, deltaOutputPrefix);
        
        PreLongwoodLegacyAggregateTargetListBuilder<RuntimeException> builder = new 
        PreLongwoodLegacyAggregateTargetListBuilder<>(
                exprs, 
                deltaMode.getLocated(), 
                func.getLocated(), 
                deltaOutputPrefix.getLocated());
        // Errors from building the target list are merged into the collector rather than thrown.
        errors.addAll(targetList.buildTargetList(builder));
        // The legacy parameters are cleared once their content has been rebuilt into the target
        // list, even when errors were recorded.
        params.getLegacyParams().clear();
    }    
}
