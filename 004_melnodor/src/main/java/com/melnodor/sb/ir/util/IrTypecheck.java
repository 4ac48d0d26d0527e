/*
 * Typechecks a single operator described by application XML text and pulls typing details out of
 * the result. The public typecheck methods route through typecheckOp. It expands module parameter
 * references, builds the application, reads the first box element into an OperatorIr and
 * typechecks it. Each caller then casts the returned TypecheckInfo to the subtype it needs. The
 * write and fallback methods reduce expression bindings to a field map through exprBindingsToMap,
 * while getTypesForExprs works on its own, parsing expressions against a schema to find their
 * types.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParameterSubstitution;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Routines to help generate and typecheck an operator, get a named type to compare or
 * set against a Schema
 */
public class IrTypecheck {

    /**
     * Typechecks the operator and casts its info to JDBCTypecheckInfo, so a ClassCastException
     * follows if the operator yields another kind of info. A null result passes through when no
     * EventFlowApplication was built.
     */
    public static JDBCTypecheckInfo typecheckJdbc(CharSequence sbapp, AppParseContext ctxt, IProgressMonitor monitor) throws StreamBaseException {
        if (monitor != null)
            monitor.beginTask("Typechecking JDBC query", 100);
        return (JDBCTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
    }

    /**
     * Returns the field map of the first binding used by the configured write operation, or null
     * when typechecking yields no info.
     */
    public static Map<String, LocatedItem> getTargetListWriteFieldMap(
        final CharSequence sbapp, AppParseContext ctxt, IProgressMonitor monitor, QueryOperatorParamsIr params
    ) throws StreamBaseException {
        WriteQueryTypecheckInfo info = (WriteQueryTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
        if (info == null)
            return null;
        QueryTypecheckInfo.WriteType writeType = Loc.unwrap(params.getWriteType());
        QueryTypecheckInfo.WriteFailMode writeFailAction = Loc.unwrap(params.getWriteFailAction());

        final NamedSimpleExprBindings exprBindings;
        // INSERT always uses the insert values, while UPDATE uses them only when the fail action
        // is FORCE. For example, UPDATE with FORCE maps the insert bindings, and UPDATE with any
        // other mode maps the update bindings.
        switch (writeType) {
        case INSERT:
            exprBindings = info.getInsertValues();
            break;
        case UPDATE:
            exprBindings = (writeFailAction == QueryTypecheckInfo.WriteFailMode.FORCE) ? info.getInsertValues() : info.getUpdateValues();
            break;
        // Any other write type is rejected with a TypecheckException.
        default:
            throw new TypecheckException("Unrecognized type " + writeType);
        }
        return exprBindingsToMap(exprBindings);
    }

    public static Map<String, LocatedItem> getTargetListFallbackFieldMap(
        final CharSequence sbapp, AppParseContext ctxt, IProgressMonitor monitor, QueryOperatorParamsIr params
    ) throws StreamBaseException {
        QueryTypecheckInfo info = (QueryTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
        if (info == null)
            return null;

        // The params decide which fallback bindings apply, and a null result means there are none,
        // so null is returned.
        NamedSimpleExprBindings exprBindings = info.getOperationExceptionValues(params);
        if (exprBindings != null) {
            return exprBindingsToMap(exprBindings);
        } else {
            return null;
        }
    }

    /**
     * Only the first binding's bind context is consulted. The result is null for null or empty
     * bindings, or when that binding has no bind context.
     */
    private static  Map<String, LocatedItem> exprBindingsToMap(NamedSimpleExprBindings exprBindings) throws ApplicationValidationException {
        NamedSimpleExprBinding namedSimpleExprBinding;

        Map<String, LocatedItem> fieldMap = null;

        if (exprBindings != null && exprBindings.exprCount() > 0) {
            namedSimpleExprBinding = exprBindings.getBindings().get(0);

            TargetList.BindContext bindContext = namedSimpleExprBinding.getBindContext();
            if (bindContext != null) {
                fieldMap = bindContext.getFieldMap();
            }
        }

        return fieldMap;
    }

    /**
     * Parses each expression with the schema's fields reachable through the qualifier and maps it
     * to its type. Expressions that fail to parse are wrapped into errors and left out of the
     * returned map, so callers must check both.
     */
    public static  Map<LocatedString, CType> getTypesForExprs(
        TypecheckEnv env, Schema schema, String qualifier, Collection<LocatedString> exprs, List<TypecheckException> errors
    ) {
        Map<LocatedString, CType> ret = new HashMap<LocatedString, CType>(exprs.size());
        ExprContext ctxt = new ExprContext(env);
        TupleItem tupleItem = TupleItemFactory.create(schema, "IrTypecheck");
        ctxt.addFieldReferences(qualifier, tupleItem);

        for (LocatedString exprString : exprs) {
            try {
                CExpr expr = ctxt.parse(exprString);
                ret.put(exprString, expr.getType());
            } catch (ExprException e) {
                errors.add(new TypecheckException(e));
            }
        }
        return ret;
    }

    /**
     * Returns null when the built app is not an EventFlowApplication, or when the monitor is
     * canceled after the XML is parsed.
     */
    private static TypecheckInfo typecheckOp(CharSequence sbapp, AppParseContext ctxt, IProgressMonitor monitor) throws StreamBaseException {
        if (monitor == null)
            monitor = new NullProgressMonitor();
        ModuleParseContext moduleCtxt = new ModuleParseContext(6);
        // Parameter references are expanded before the app is built and the XML is parsed, so both
        // steps see the same text.
        sbapp = new ModuleParameterSubstitution(
            new RunnableText(sbapp, null),
            moduleCtxt.getContainerScopeParameterValues(),
            moduleCtxt.getModuleScopeParameterValues(),
            ctxt
        ).expandModuleParameterReferences(monitor).getText();
        App app = EventFlowApplication.create(sbapp, null, ctxt, moduleCtxt, new SubProgressMonitor(monitor, 20));
        if (!(app instanceof EventFlowApplication))
            return null;

        Document document = Xml.parseString(sbapp.toString());
        Iterator<Element> boxes = Xml.elements(Xml.onlyTag(document.getDocumentElement()), "box");
        if (monitor.isCanceled())
            return null;

        // Only the first box element is read, and any later boxes are ignored.
        Element elt = boxes.next();
        OperatorIr opIr = XmlVisitorIr.In.readFromElement(elt, OperatorIr.class);

        Operator op = EventFlowApplication.createAndTypecheckOperator(
            (EventFlowApplication)app, opIr, new SubProgressMonitor(monitor, 80)
        );
        return op.getTypecheckInfo();
    }
}
