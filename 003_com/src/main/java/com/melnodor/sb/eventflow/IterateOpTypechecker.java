/*
 * Typechecks an iterate operator, which requires an expression over its single input to have list
 * type and makes that list's elements available to the other expressions through an injected
 * "each" tuple holding the source list, the element and its index. The iterate condition is first
 * parsed as a plain expression; if that fails it is parsed again as an aggregate in a context
 * where input fields and dynamic variables are constant, and the where clause and output target
 * list are then bound in whichever context was used. Before the target list is parsed, a legacy
 * iterate-name parameter is turned into target-list entries. Whatever parts succeeded are packed
 * into an IterateOpTypecheckInfo, with null for the parts that failed.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.util.TargetListIrBuilder;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker(IterateOpTypechecker.TYPE_NAME)
public class IterateOpTypechecker
extends OpTypechecker
{
    /** Type name */
    public static final String TYPE_NAME = "iterate"; //$NON-NLS-1$

    /** Field names of the injected each.* tuple */
    public static final String EACH_ITEM_NAME = "each"; //$NON-NLS-1$
    /**
     * Short names of the fields inside the injected "each" tuple, so expressions refer to them as
     * each.index, each.element and each.sourcelist.
     */
    public static final String EACH_ITEM_INDEX_NAME = "index"; //$NON-NLS-1$
    public static final String EACH_ITEM_ELEMENT_NAME = "element"; //$NON-NLS-1$
    public static final String EACH_ITEM_LIST_NAME = "sourcelist"; //$NON-NLS-1$
    /**
     * Full dotted name of the element field, used by the legacy upgrade as the source expression
     * for the iterate-name output field.
     */
    public static final String EACH_ITEM_ELEMENT_COMPOSITE_NAME = "each.element"; //$NON-NLS-1$

    /**
     * Inserts the "each.index", "each.element", and "each.sourcelist" variables into
     * an expression context, unless an "each" variable already exists there.
     * @param tupleHandleDebug debug string for an injected tuple handle, which can be anything
     * @param exprCtxt the expression context in which the variables should live
     * @param listExpr the expression that should evaluate to a list, that each.sourcelist
     * would refer to
     * @param iterateExpr something that will be printed if there is a problem, describing the
     * iterate expression
     * @param instanceVariableName optional extra name for the element field; ignored if
     * null, empty or "element"
     * @return the tuple handle of the each.* fields
     * @throws TypecheckException if the listExpr does not actually evaluate to a list
     */
    public static TupleHandle injectEachItemIntoExprContext(String tupleHandleDebug,
                                                      ExprContext exprCtxt,
                                                      CExpr listExpr,
                                                      String iterateExpr,
                                                      String instanceVariableName)
    	throws TypecheckException
    {
        // The type check comes before any lookup or registration, so a non-list expression leaves
        // the context unchanged.
        if (!listExpr.getType().isList()) {
            throw new TypecheckException(listExpr.getLocation(),
                                         Messages.getString("App.Operator.Iterator.IterateExpressionList", //$NON-NLS-1$
                                                            iterateExpr));
        }
        CListType lType = (CListType) listExpr.getType();
        CExpr eachItemExpr = null;
        // A missing variable surfaces as MissingVariableException, which here only means no each
        // tuple has been registered yet.
        try {
            //Find if each.* already exists
            eachItemExpr = exprCtxt.getVariable(LocatedString.wrap(EACH_ITEM_NAME));
        } catch (ExprContext.MissingVariableException e) {
            //leave eachItemExpr null
        }
        TupleHandle th;
        // Reuses the existing handle by walking the variable's expression tree, which must have a
        // CTupleExpr first child whose own first child is a TupleFieldRef; the existing schema is
        // kept, so a repeat call adds no alias and does not retype the element for a new listExpr.
        if (eachItemExpr != null) {
            //reuse the tuple handle behind the existing each.* variable
            CTupleExpr cte = (CTupleExpr) eachItemExpr.getChildrenArray()[0];
            TupleFieldRef tfr = (TupleFieldRef) cte.getChildrenArray()[0];
            th = tfr.getTupleHandle(); 
        } else {
            Schema s;
            // An alias adds a fourth field of the element type beside element; for
            // instanceVariableName "item" over a list of int the schema is sourcelist (list of
            // int), element (int), item (int), index (int).
            if (instanceVariableName != null && 
                !instanceVariableName.equals("") && 
                !instanceVariableName.equals("element")) { //$NON-NLS-1$
                 s = new Schema(null,
                        lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                        lType.getElementType().toField(Util.forceValidIdentifier(instanceVariableName)),
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)));
            } else {
                s = new Schema(null,
                        lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)));
            }
            // Registering the item under "each" is what lets later parses in this context resolve
            // each.element and the other fields.
            TupleItem item = TupleItemFactory.create(s, tupleHandleDebug);
            exprCtxt.addFieldReferences(EACH_ITEM_NAME, item);
            th = item.getTupleHandle();
        }
        return th;
    }

    /**
     * Errors are collected rather than thrown: a failing step leaves its locals null, later checks
     * test for that, and an info object is still returned after the errors are recorded.
     */
    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt,
                                     IProgressMonitor monitor)
    {
        requireInputs(1);
        requireOutputs(1);
        final IterateParamsIr params = (IterateParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        TupleHandle item = null;

        CExpr listExpr = null;

        AggregateExpr parsedIterateCond = null;

        boolean isConditionAggregate = false;
        CExpr parsedIterateWhere = null;

        TargetList targetList = null;
        CExprList targetListExprs = null;

        Schema targetListSchema = null;

        try {
            // Starts with a plain context over input 0, named "input".
            ExprContext exprCtxt = ctxt.newExprContextForInput(0, "input"); //$NON-NLS-1$
            
            // Save the exception if the parsing fails as a non-aggregate.
            ExprException iterateCondParseException = null;
            boolean didConditionParsingFailed = false;
            
            // First, try parsing the iterate condition as a non-aggregate
            try {
                // An ExprException from any of these three steps, including parsing the list
                // expression itself, is kept and triggers the aggregate retry below.
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                item = injectEachItemIntoExprContext(ctxt.getName().getValue(), 
                		exprCtxt, 
                		listExpr,
                		params.iterateExpr().getLocated().toString(),
                		null);
                parsedIterateCond = getTrueIfEmptyExpr(params.iterateCond().getLocated(), exprCtxt);
            }
            catch (ExprException e) {
                iterateCondParseException = e;
            } catch (TypecheckException e) {
                getErrors().error(e);
            }

            // Retry: in the aggregate context dynamic variables and input fields are constant, the
            // list expression is parsed again there, and the each tuple is injected into that new
            // context.
            if (iterateCondParseException != null) {
                // The iterate condition parsing failed, try to parse it as an aggregate.
                final AggregateContext aggCtxt = ctxt.newAggrExprContextForInput(0, "input"); //$NON-NLS-1$
                exprCtxt = aggCtxt;
                aggCtxt.markDynamicVariablesConstant();
                aggCtxt.markFieldReferencesConstant(ctxt.getInputTupleItem(0));
                // This reparse sits outside the inner try, so an ExprException here goes straight
                // to the outer catch and is recorded there.
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                try {
                    item = injectEachItemIntoExprContext(ctxt.getName().getValue(), 
                    		exprCtxt, 
                    		listExpr,
                    		params.iterateExpr().getLocated().toString(),
                    		null);
                    parsedIterateCond = aggCtxt.parseAggregate(params.iterateCond().getLocated());
                    // Success clears the saved plain-parse error and marks the condition as
                    // aggregate for the result.
                    iterateCondParseException = null;
                    isConditionAggregate = true;
                }
                catch (ExprException e1) {
                    // Only the aggregate failure is flagged; the error reported afterwards is the
                    // earlier plain-parse one.
                    didConditionParsingFailed = true;
                }
                 catch (TypecheckException e) {
                    getErrors().error(e);
                }
            }
            
            // If the condition parsing failed as a non-aggregate and aggregate, rethrow the original exception.
            if (didConditionParsingFailed) {
                // Rethrown to the outer catch, which records it; the rest of the try block,
                // including the where clause and target list, is skipped.
                throw iterateCondParseException;
            }
                        
            // A null condition, left behind by a reported TypecheckException, counts as a failure
            // here just like a type that cannot be coerced to bool.
            boolean isIterateCondOK = errorIfTrue(parsedIterateCond == null
                                                     ? true
                                                     : !Coercer.canCoerce(parsedIterateCond.getType(),
                                                                          CType.BOOL),
                                                  parsedIterateCond,
                                                  Messages.getString("ExpressionMustBeBoolean"), //$NON-NLS-1$
                                                  params.iterateCond().getLocated());
            
            // Parsed in exprCtxt, which is the aggregate context if the retry ran; an empty where
            // clause becomes the literal true.
            parsedIterateWhere = getTrueIfEmptyExpr(params.iterateWhere().getLocated(), exprCtxt);
            
			boolean isIterateWhereOK = errorIfTrue(!Coercer.canCoerce(parsedIterateWhere.getType(),
														 CType.BOOL),
										 parsedIterateWhere,
										 Messages.getString("ExpressionMustBeBoolean"), //$NON-NLS-1$
										 params.iterateWhere().getLocated());
            
            // A null listExpr passes this test, and the message then shows "<no type>" in place of
            // a type.
            boolean isIterateExprOK = errorIfTrue((listExpr != null) && !listExpr.getType()
                                                                                 .isList(),
                                                  params.iterateExpr().getLocated(),
                                                  Messages.getString("CannotCoerceType1ToType2"), //$NON-NLS-1$
                                                  params.iterateExpr().getLocated(),
                                                  (listExpr != null) ? listExpr.getType()
                                                                   : "<no type>", "a list"); //$NON-NLS-1$
            // The target list is built only when all three checks passed; otherwise targetList,
            // targetListExprs and targetListSchema stay null.
            if (isIterateCondOK && isIterateExprOK && isIterateWhereOK) {
                final Schema goalSchema =
                    params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
                final TargetListIr targetListIr = params.getTargetList();
                // Legacy parameters are upgraded before TargetList.parse reads the target list.
                checkUpgrade(params, ctxt.getInputSchema(0), getErrors());
                targetList = TargetList.parse(targetListIr, goalSchema, getErrors());
                // Only simple (non-aggregate) expressions are bound here.
                List<TargetedSimpleExpr> outputExprs =
                    bindSimpleTargetList(targetList, exprCtxt, getErrors());
                // A null result, from a missing target list or a binding error, yields an empty
                // expression list and leaves targetListSchema null.
                if (outputExprs != null) {
                    targetListExprs = new CExprList(outputExprs);
                    try {
                        targetListSchema = ExprUtil.schemaFor(outputExprs, false);
                    } catch (ApplicationValidationException e) {
                        getErrors().error(e);
                    }
                } else {
                    targetListExprs = new CExprList();
                }
            }
        } catch (ExprException e) {
            getErrors().error(e);
        }

        // Built whether or not errors were recorded; parts that failed above are passed as null,
        // and the slot after targetListExprs is always null.
        return new IterateOpTypecheckInfo(targetListSchema,
                                             listExpr,
                                             parsedIterateCond,
                                             isConditionAggregate,
                                             parsedIterateWhere,
                                             item,
                                             targetList,
                                             targetListExprs,
                                             null,
                                             params.getAttrStorageMethod().get(),
                                             params.multiplicity()
                                                   .parallelRegionQueueStorageMethod()
                                                   .get()
                                             );
    }
    
    /**
     * A missing or empty parameter means no restriction, so it becomes the literal true instead of
     * a parsed expression.
     */
    private CExpr getTrueIfEmptyExpr(LocatedString paramStr, ExprContext exprCtxt)
    throws ExprException
     {
		if (paramStr == null || Util.isEmpty(paramStr.getValue())) {
			return CValue.literal(true);
		} else {
			return  exprCtxt.parse(paramStr);
		}
    }
    
    /**
     * Returns null when tl is null or binding fails; binding errors go to errors instead of
     * propagating.
     */
    private static List<TargetedSimpleExpr> bindSimpleTargetList(
                                                 TargetList tl,
                                                 ExprContext ctxt,
                                                 TypecheckErrors errors)
    {
        List<TargetedSimpleExpr> outputExprs = null;
        if (tl != null) {
            try {
            	outputExprs = tl.bindSimpleExprs(ctxt, null);
            } catch (TypecheckException e) {
                errors.error(e);
            }
        }
        return outputExprs;
    }
    
    /**
     * Public form for callers without an error list: it collects into a local list and then calls
     * throwFirstError, turning recorded problems into the declared TypecheckException.
     */
    public static void checkUpgrade(IterateParamsIr params, Schema inputSchema) throws TypecheckException
    {
        TypecheckErrors errors = new TypecheckErrors();
        checkUpgrade(params, inputSchema, errors);
        errors.throwFirstError();
    }
    
    /**
     * Does nothing unless the legacy iterate-name key is present or the target list reports that
     * it needs upgrading.
     */
    private static void checkUpgrade(IterateParamsIr params, Schema inputSchema, TypecheckErrors errors)
    {
    	
        //look for legacy parameters that need to be upgraded
        final Map<String, LocatedString> legacyParams = params.getLegacyParams();
        if (legacyParams.containsKey("iterate-name") || params.getTargetList().needsUpgrade()) { //$NON-NLS-1$
            // The attribute is declared with a null default and filled from the legacy parameter
            // map by the XML visitor; a read failure is recorded in errors.
            final XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
            AttrString iterateName = new AttrString(new Desc<String>("iterate-name", null), params); //$NON-NLS-1$
            try {
            	iterateName.visit(in);
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            // Reports an error when the legacy name matches an existing input field, e.g.
            // iterate-name "x" with an input field x.
            errors.errorIfTrue(inputSchema != null && iterateName.get() != null && inputSchema.hasField(iterateName.get()), 
            				iterateName, 
            				Messages.getString("OutputSchemaInheritsField"),
            				iterateName);
            final TargetListIrBuilder builder = new TargetListIrBuilder(params.getTargetList());
            // Adds an output field with the legacy name whose value is each.element, e.g. x =
            // each.element.
            if (iterateName.get() != null) {
                //generate new TargetListIr
                builder.addAdditional(EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                		iterateName.get(),
                		EACH_ITEM_ELEMENT_COMPOSITE_NAME);
            }
            //if the strict property is set, also list every input field explicitly
            if (CompilerProperties.getInstance().OPERATOR.ITERATE_OP_TARGETLIST_UPGRADE_STRICT) {
                builder.createFieldSection("input", //$NON-NLS-1$
                        EventFlowXmlConstants.TargetListParams.Selection.ALL);
                if (inputSchema != null) {
                    for (Schema.Field f : inputSchema) {
                        builder.addAdditional(
                                EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                                f.getShortName(),
                                "input." + f.getShortName()); //$NON-NLS-1$    
                    }
                }
            } else {
                //otherwise, select all input fields with a wildcard only
                builder.createFieldSection("input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
            }
        }
    }
    
    /**
     * The app argument is not used; the call goes to the context-based overload with the inherited
     * ctxt field.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }

}
