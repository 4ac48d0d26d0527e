/*
 * Typechecks an iterate operator. It parses the list expression and exposes a tuple named "each"
 * to later expressions; that tuple holds the list, the current element, its index and optionally
 * an extra alias. It then parses the condition, the where clause and the target list against that
 * same expression context. The condition is first parsed as a plain expression. If any parse in
 * that first stage throws, a fresh aggregate context is built, the list expression and "each" are
 * parsed again into it, and the condition is retried as an aggregate. Target-list binding runs
 * only once the condition, the where clause and the list expression have all passed their checks.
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
public class IterateOpTypechecker extends OpTypechecker
{
    public static final String TYPE_NAME = "iterate";

    
    /**
     * Names of the "each" tuple and its fields. The composite "each.element" is the source path
     * that checkUpgrade gives to the legacy iterate-name output field.
     */
    public static final String EACH_ITEM_NAME             = "each";
    public static final String EACH_ITEM_INDEX_NAME       = "index";
    public static final String EACH_ITEM_ELEMENT_NAME     = "element";
    public static final String EACH_ITEM_LIST_NAME        = "sourcelist";

    public static final String EACH_ITEM_ELEMENT_COMPOSITE_NAME
        = EACH_ITEM_NAME + "." + EACH_ITEM_ELEMENT_NAME;

    /**
     * Returns the handle of the "each" tuple bound in exprCtxt, creating and registering it if
     * absent. Throws TypecheckException when listExpr is not a list. When "each" already resolves,
     * the handle is taken from the variable's first child (a CTupleExpr) and then that tuple's
     * first child (a TupleFieldRef), so the casts rely on that exact expression shape.
     */
    public static TupleHandle injectEachItemIntoExprContext(String tupleHandleDebug, ExprContext exprCtxt, CExpr listExpr,
            String iterateExpr, String instanceVariableName) throws TypecheckException {

        TupleHandle tupleHandle;

        if (!listExpr.getType().isList()) {
            throw new TypecheckException(listExpr.getLocation(),
                    Messages.getString("App.Operator.Iterator.IterateExpressionList", iterateExpr));
        }

        CListType listType = (CListType)listExpr.getType();

        CExpr eachItemExpr = null;
        // A lookup failure is the normal case when no enclosing iterate has defined "each", and it
        // leaves eachItemExpr null.
        try {
            eachItemExpr = exprCtxt.getVariable(LocatedString.wrap(EACH_ITEM_NAME));
        } catch (ExprContext.MissingVariableException ignored) {
            // "each" is not yet defined in this context
        }
        
        if (eachItemExpr != null) {
            // In this case, each has already been added as a previous iterate operator is in scope
            CTupleExpr eachItemTuple = (CTupleExpr)eachItemExpr.getChildrenArray()[0]; 
            TupleFieldRef eachItemRef = (TupleFieldRef)eachItemTuple.getChildrenArray()[0]; 
            tupleHandle =  eachItemRef.getTupleHandle();
        } else {
            Schema eachSchema;
            // A usable alias such as "x" gives four fields: sourcelist, element, x and index. A
            // null alias, an empty alias or the name "element" gives three fields, so no duplicate
            // element field is created. Both calls in doTypecheck pass null.
            if (instanceVariableName != null && !instanceVariableName.equals("") && !instanceVariableName.equals(EACH_ITEM_ELEMENT_NAME)) {
                eachSchema = new Schema(null,
                    new Schema.Field[] {
                        listType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        listType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                        listType.getElementType().toField(Util.forceValidIdentifier(instanceVariableName)),
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)),
                    });
            } else {
                eachSchema = new Schema(null,
                    new Schema.Field[] {
                        listType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        listType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)),
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)),
                    });
            }
            // tupleHandleDebug labels the created item. After registration the fields can be
            // reached as each.sourcelist, each.element, each.index and so on.
            TupleItem eachItem = TupleItemFactory.create(eachSchema, tupleHandleDebug);
            exprCtxt.addFieldReferences(EACH_ITEM_NAME, eachItem);
            tupleHandle = eachItem.getTupleHandle();
        }
        return tupleHandle;
    }

    /**
     * Returns an IterateOpTypecheckInfo even when errors were recorded; stages that did not run
     * leave their values null.
     */
    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor mon) {
        requireInputs(1);
        requireOutputs(1);
        IterateParamsIr params = (IterateParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        TupleHandle eachItem = null;
        CExpr listExpr = null;
        AggregateExpr parsedIterateCond = null;
        boolean isConditionAggregate = false;
        CExpr parsedIterateWhere = null;
        TargetList targetList = null;
        CExprList targetListExprs = null;
        Schema targetListSchema = null;

        // Keeps the first-stage exception so that, if the aggregate retry also fails, the error
        // rethrown comes from the plain parse.
        ExprException iterateCondParseException;
        ExprContext exprCtxt = null;
        try {
            exprCtxt = ctxt.newExprContextForInput(0, "input");
            iterateCondParseException = null;
            boolean didConditionParsingFailed = false;

            try {
                //There are three stages to the typecheck phase in an iterate operator:
                
                //1. Parse the iterate-expr, then inject "each" into the expr context    
                //The each item keeps a reference to the TupleHandle of the element
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                eachItem = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr,
                          params.iterateExpr().getLocated().toString(), null);

                //2. Try parsing the iterate-cond expression as a normal boolean Expr
                parsedIterateCond = getTrueIfEmptyExpr(params.iterateCond().getLocated(), exprCtxt);

            } catch (ExprException rugglesPlainExprException) {
                //
                // If an expression contains an aggregate function, then we handle that scenario by
                // parsing the expression with an AggregateExprContext

                //If there is a ruggles parsing error, save the exception. This will ensure that the original
                //parsing exception is what is returned to the editor.
                iterateCondParseException = rugglesPlainExprException;
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
            
            if (iterateCondParseException != null) {

                //3. Try to parse the iterate-cond expression as an aggregate expression
                //Note that we only try this if the plain expression context fails to parse on any of the grammar tags
                AggregateContext aggrCtxt = ctxt.newAggrExprContextForInput(0, "input");
                exprCtxt = aggrCtxt;
    
                // Input fields and dynamic variables are marked constant in the aggregate context
                // before any parsing into it.
                aggrCtxt.markDynamicVariablesConstant();
                aggrCtxt.markFieldReferencesConstant(ctxt.getInputTupleItem(0));
    
                //need to reparse the iterate-expr because we need to re-link the each item with the aggregate expr context 
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                try {
                    eachItem = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr,
                              params.iterateExpr().getLocated().toString(), null);
                    parsedIterateCond = aggrCtxt.parseAggregate(params.iterateCond().getLocated());
                    iterateCondParseException = null;
                    isConditionAggregate = true;
                } catch (ExprException aggrExprException){
                    // The aggregate-stage exception is dropped; the flag makes the first-stage
                    // exception be rethrown instead.
                    didConditionParsingFailed = true;
                } catch (TypecheckException e) {
                    getErrors().error(e);
                }
            }
            // The rethrow is caught by the outer catch, recorded, and the info is still built from
            // whatever was set so far.
            if (didConditionParsingFailed) {
                //For now, we are using the Exception from the first phase. But this still does not work since it does not contain all the tags which are present in both
                //the regular and aggregate expression contexts.
                throw iterateCondParseException;
            }

            // A null condition counts as failing, and so does one whose type cannot be coerced to
            // BOOL.
            boolean isIterateCondOK =
                errorIfTrue(
                        (parsedIterateCond == null) ? true : !Coercer.canCoerce(parsedIterateCond.getType(), CType.BOOL)
                    , parsedIterateCond  
                    , Messages.getString("ExpressionMustBeBoolean")            
                    , params.iterateCond().getLocated()
                    );
            
            //the iterate-where and iterate-expr cannot contain aggregate expressions. 
            parsedIterateWhere = getTrueIfEmptyExpr(params.iterateWhere().getLocated(), exprCtxt);

            boolean isIterateWhereOK = errorIfTrue(
                !Coercer.canCoerce(parsedIterateWhere.getType(), CType.BOOL)
                , parsedIterateWhere  
                , Messages.getString("ExpressionMustBeBoolean")            
                , params.iterateWhere().getLocated()
                );

            // A null listExpr makes this condition false; the "<no type>" argument covers that
            // case in the message.
            boolean isIterateExprOK = errorIfTrue(
                    ((listExpr != null) && !listExpr.getType().isList())
                    , params.iterateExpr().getLocated()
                    , Messages.getString("CannotCoerceType1ToType2")            
                    , params.iterateExpr().getLocated()
                    , (listExpr!=null)? listExpr.getType():"<no type>", "a list"
            );

            // On any failure, targetList, targetListExprs and targetListSchema stay null.
            if (!isIterateCondOK || !isIterateExprOK || !isIterateWhereOK) {
                //
                // halt typechecking since we have errors parsing in the above stages
                // as each of the following stages may depend on code parsed above.
                //
            } else {
                Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
                TargetListIr targetListIr = params.getTargetList();

                // Upgrading before TargetList.parse puts the legacy iterate-name include and the
                // input section into the target-list IR that gets parsed.
                checkUpgrade(params, ctxt.getInputSchema(0), getErrors());
                targetList = TargetList.parse(targetListIr, goalSchema, getErrors());
                List<TargetedSimpleExpr> outputExprs = bindSimpleTargetList(targetList, exprCtxt, getErrors());
                // outputExprs is null when the target list is null or binding failed. The result
                // is then an empty expression list and targetListSchema stays null.
                if (outputExprs != null) {
                    targetListExprs = new CExprList(outputExprs);
                    try {
                        targetListSchema = ExprUtil.schemaFor(outputExprs, false);
                    } catch (ApplicationValidationException ave) {
                        getErrors().error(ave);
                    }
                } else {
                    targetListExprs = new CExprList();
                }
            }
        } catch(ExprException e) {
            getErrors().error(e);
        }
        
        
        return new IterateOpTypecheckInfo(targetListSchema,
                                       listExpr, parsedIterateCond, isConditionAggregate, parsedIterateWhere,
                                       eachItem, targetList, targetListExprs, null,
                                       params.getAttrStorageMethod().get(),
                                       params.multiplicity().parallelRegionQueueStorageMethod().get());
    }

    /**
     * A null or empty parameter yields the literal true, so an omitted condition or where clause
     * accepts every element; otherwise the text is parsed in exprCtxt.
     */
    private CExpr getTrueIfEmptyExpr(LocatedString paramStr, ExprContext exprCtxt)
            throws ExprException {
        if (paramStr == null || Util.isEmpty(paramStr.getValue()))
            return CValue.literal(true);
        else {
            return exprCtxt.parse(paramStr);
        }
    }

    /**
     * Returns null when tl is null or binding throws; in the second case the error is recorded in
     * errors.
     */
    private static List<TargetedSimpleExpr> bindSimpleTargetList(TargetList tl, ExprContext ctxt, TypecheckErrors errors) {
        List<TargetedSimpleExpr> outputExprs = null;
        if (tl != null) {
            try {
                outputExprs = tl.bindSimpleExprs(ctxt, null);
            } catch (TypecheckException iae) {
                errors.error(iae);
            }
        }
        return outputExprs;
    }
    
    /**
     * Entry point for callers outside doTypecheck: collects into a fresh TypecheckErrors and
     * throws the first one found.
     */
    public static void checkUpgrade(IterateParamsIr params,
                                    Schema inputSchema) throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        checkUpgrade(params, inputSchema, errors);
        errors.throwFirstError();
    }

    /**
     * Upgrading mutates the <code>params</code>
     */
    private static void checkUpgrade(IterateParamsIr params,
                                     Schema inputSchema,
                                     TypecheckErrors errors) {
        Map<String, LocatedString> legacyParams = params.getLegacyParams();
        // Does nothing unless the legacy map has iterate-name or the target list reports that it
        // needs an upgrade.
        if (legacyParams.containsKey("iterate-name") || params.getTargetList().needsUpgrade()) {
            // The XML visitor reads iterate-name from the legacy map into a detached attribute
            // bound to params.
            XmlVisitorIr.In xmlIn = new XmlVisitorIr.In(legacyParams, params);
            AttrString iterateName = new AttrString(new Desc<String>("iterate-name", null), params);
            try {
                iterateName.visit(xmlIn);
            } catch (StreamBaseException e) {
                errors.error(e);
            }

            // Reports an error when the input schema already has a field named like iterate-name,
            // because the output would inherit that field too.
            errors.errorIfTrue(inputSchema != null && iterateName.get() != null && inputSchema.hasField(iterateName.get()),
                               iterateName,
                               Messages.getString("OutputSchemaInheritsField"),iterateName);

            TargetListIrBuilder tlBuilder = new TargetListIrBuilder(params.getTargetList());
            // For iterate-name "item", an include is added that outputs each.element as field
            // item.
            if (iterateName.get() != null) {
                tlBuilder.addAdditional(EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                                        iterateName.get(), EACH_ITEM_ELEMENT_COMPOSITE_NAME);
            }
            // fix up the input fields.
            // Note, this should not be done if the input fields will conflict
            // with the output fields. It would generate an error in that case,
            // but no point in doing it more than once.
            if (CompilerProperties.getInstance().OPERATOR.ITERATE_OP_TARGETLIST_UPGRADE_STRICT) {
                tlBuilder.createFieldSection("input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
                if (inputSchema != null) {
                    for (Schema.Field f : inputSchema) {
                        tlBuilder.addAdditional(EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                                                f.getShortName(),
                                                "input" + "." + f.getShortName());
                    }
                }
            } else {
                // use "input: *" rather than "in" if not in strict mode
                tlBuilder.createFieldSection("input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
            }
        }
    }

    /**
     * Delegates to the context-based overload using the inherited ctxt field.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor mon) {
        return doTypecheck(ctxt, mon);
    }
}
