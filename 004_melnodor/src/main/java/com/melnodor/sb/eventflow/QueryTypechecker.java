/*
 * Typechecks a query operator. It resolves the query table from the operator's data parameter and
 * builds an expression context in which the input fields and the table row are visible. It then
 * dispatches on the operation to write, truncate or readOrDelete, and each of these builds the
 * typecheck info the caller gets back. Problems are recorded in getErrors() rather than thrown;
 * when the table or an expression fails, a truncate info with no output schemas is returned so a
 * result still exists. A limit expression, if given, is parsed last and attached to whichever info
 * was built.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.RangeBoundOp;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.ReadDeleteQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for query operators, which read, write, delete or truncate rows of the query
 * table they refer to, once for each input tuple. The rows are those whose key fields equal the
 * key values and lie within their range bounds, or those the where expression selects, or all rows.
 */
@TypeChecker("query")
public class QueryTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        QueryOperatorParamsIr params = (QueryOperatorParamsIr) ctxt.getParams();
        // Missing required parameters are only recorded, so checking goes on and can report
        // further errors in the same pass.
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        requireInputs(1);

        AppQueryTable table;
        try {
            // a materialized window is read through its table, as App.getTable does
            table = ((Relation) ctxt.getRequiredData(QueryDataParamsIr.TYPE)).getDelegateAppQueryTable();
        } catch (TypecheckException e) {
            // Without a table nothing else can be bound, so an empty truncate info with a null
            // table is returned at once.
            getErrors().error(e);
            return new TruncateQueryTypecheckInfo(new Schema[0], null, null);
        }

        // input fields as "input", table row as the table name and "current"
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        // The same row fields are reachable under two names: for a table T, both T.f and current.f
        // refer to field f.
        exprCtxt.addFieldReferences(table, table.getSchema(), table.getName());
        exprCtxt.addFieldReferences(table, table.getSchema(), "current");

        // Any operation other than WRITE or TRUNCATE falls to readOrDelete, with DELETE passed as
        // a flag.
        QueryTypecheckInfo.QueryOperation op = Loc.unwrap(params.getOperation());
        QueryTypecheckInfo ret;
        try {
            if (op == QueryTypecheckInfo.QueryOperation.WRITE) {
                ret = write(ctxt, params, table, exprCtxt);
            } else if (op == QueryTypecheckInfo.QueryOperation.TRUNCATE) {
                // outputs returns null when the operator has no output port, which gives zero
                // schemas; otherwise one schema is built from the bound output expressions.
                List<TargetedExpr> out = outputs(params.getTargetList(), exprCtxt);
                ret = out == null ? new TruncateQueryTypecheckInfo(new Schema[0], table, null)
                        : new TruncateQueryTypecheckInfo(new Schema[] { ExprUtil.schemaFor(out, false) }, table, new CExprList(out));
            } else {
                ret = readOrDelete(params, table, exprCtxt, op == QueryTypecheckInfo.QueryOperation.DELETE);
            }
        } catch (ExprException e) {
            // An expression or validation failure discards any partial info, but the resolved
            // table is kept in the returned result.
            getErrors().error(e);
            return new TruncateQueryTypecheckInfo(new Schema[0], table, null);
        } catch (ApplicationValidationException e) {
            getErrors().error(e);
            return new TruncateQueryTypecheckInfo(new Schema[0], table, null);
        }
        // The limit is parsed in the shared context, so it may use input and row fields; a parse
        // error is recorded and ret is still returned without a limit.
        if (!Util.isEmpty(params.getLimit())) {
            try {
                ret.setLimit(exprCtxt.parse(params.getLimit()));
            } catch (ExprException e) {
                getErrors().error(e);
            }
        }
        return ret;
    }

    /**
     * Builds the row predicate, asks QueryPlanner for a plan using that predicate and the
     * order-by, then binds the outputs and sets delete or no-match behavior on the result.
     */
    private QueryTypecheckInfo readOrDelete(QueryOperatorParamsIr params, AppQueryTable table, ExprContext exprCtxt, boolean delete)
            throws ExprException, ApplicationValidationException {
        CExpr where = whereClause(params, table, exprCtxt);
        QueryPlan plan;
        try {
            // If no plan exists, the error is recorded and plan stays null; the info is still
            // built so that outputs and no-match rows are typechecked too.
            plan = QueryPlanner.plan(table, where, orderBy(params), QueryPlanner.Flag.NONE, Loc.unwrap(params.getQueryScope()));
        } catch (QueryPlanner.NoQueryPlanException e) {
            getErrors().error(new TypecheckException(params, e.getMessage(), e));
            plan = null;
        }
        List<TargetedExpr> out = outputs(params.getTargetList(), exprCtxt);
        Schema schema = out == null ? null : ExprUtil.schemaFor(out, false);
        ReadDeleteQueryTypecheckInfo ret = new ReadDeleteQueryTypecheckInfo(table, plan, null, null,
                out == null ? null : new CExprList(out), schema);
        // Delete and no-match are exclusive: a delete never gets no-match rows, and fallback modes
        // other than NULL and EXPLICIT add none.
        if (delete)
            ret.setDelete();
        // a read that finds no row sends one tuple, its row fields null or the no-match values
        else if (params.getFallbackMode().getValue() == QueryTypecheckInfo.NoMatchMode.NULL)
            ret.addNoMatch(new NamedSimpleExprBindings(QueryTypecheckInfo.createNoMatchNulls(table)));
        else if (params.getFallbackMode().getValue() == QueryTypecheckInfo.NoMatchMode.EXPLICIT)
            ret.addNoMatch(bindings(table, params.getFallbackTargetList(), exprCtxt));
        return ret;
    }

    /**
     * The order the rows are read in: the order-by fields, all in the order-by direction.
     */
    private static OrderDefinition orderBy(QueryOperatorParamsIr params) {
        String[] fields = params.getOrderByFields();
        QueryTypecheckInfo.OrderByDirection dir = Loc.unwrap(params.getOrderByDirection());
        if (fields.length == 0 || dir == QueryTypecheckInfo.OrderByDirection.NONE)
            return OrderDefinition.NONE;
        // Every field gets the same direction; for example, fields {a, b} with DESCENDING yield a
        // DESC, b DESC.
        OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[fields.length];
        for (int i = 0; i < fields.length; i++)
            elements[i] = new OrderDefinition.OrderElement(fields[i],
                    dir == QueryTypecheckInfo.OrderByDirection.ASCENDING ? Direction.ASCENDING : Direction.DESCENDING);
        return new OrderDefinition(elements);
    }

    /**
     * Writes insert rows for keys not in the table and update rows that are: the insert and
     * update target lists give the new row from the input (and, for updates, the old row).
     */
    private QueryTypecheckInfo write(TypecheckingContext ctxt, QueryOperatorParamsIr params, AppQueryTable table, ExprContext exprCtxt)
            throws ExprException, ApplicationValidationException {
        // Insert expressions see only the input, because a key not yet in the table has no old
        // row; update expressions also see the old row as "old" and under the table name.
        ExprContext inputCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        ExprContext updateCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        updateCtxt.addFieldReferences(table.getOldTupleItem(), table.getSchema(), "old");
        updateCtxt.addFieldReferences(table.getOldTupleItem(), table.getSchema(), table.getName());

        List<TargetedSimpleExpr> keys = new ArrayList<TargetedSimpleExpr>();
        // Each field-map entry maps a table key field to an input expression; the value is parsed
        // in the input-only context and named after its key field.
        for (Map.Entry<LocatedString, LocatedString> e : params.getFieldMap(false).entrySet())
            keys.add(inputCtxt.parse(e.getValue()).createNamedSimpleExpr(e.getKey()));

        NamedSimpleExprBindings insert = bindings(table, params.getInsertTargetList(), inputCtxt);
        NamedSimpleExprBindings update = bindings(table, params.getUpdateTargetList(), updateCtxt);
        // Fallback values are bound only in EXPLICIT mode; otherwise the info receives null.
        NamedSimpleExprBindings fallback = params.getFallbackMode().getValue() == QueryTypecheckInfo.NoMatchMode.EXPLICIT
                ? bindings(table, params.getFallbackTargetList(), inputCtxt) : null;

        // Outputs can read the input, the row before the write as "old", and the written row as
        // both "new" and "current".
        ExprContext outCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        outCtxt.addFieldReferences(table.getOldTupleItem(), table.getSchema(), "old");
        outCtxt.addFieldReferences(table, table.getSchema(), "new");
        outCtxt.addFieldReferences(table, table.getSchema(), "current");
        List<TargetedExpr> out = outputs(params.getTargetList(), outCtxt);

        return new WriteQueryTypecheckInfo(writeOperation(params), table, new NamedSimpleExprBindings(table, keys), out,
                insert, update, fallback);
    }

    /**
     * Maps write type and fail action to one operation: UPDATE with fail INSERT becomes
     * UPDATE_INSERT and any other update becomes UPDATE_NO_MATCH; a non-update becomes
     * UPDATE_INSERT on fail UPDATE, INSERT_FORCE on FORCE, and INSERT otherwise.
     */
    private static WriteQueryTypecheckInfo.WriteOperation writeOperation(QueryOperatorParamsIr params) {
        QueryTypecheckInfo.WriteFailMode fail = Loc.unwrap(params.getWriteFailAction());
        if (Loc.unwrap(params.getWriteType()) == QueryTypecheckInfo.WriteType.UPDATE)
            return fail == QueryTypecheckInfo.WriteFailMode.INSERT ? WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT
                    : WriteQueryTypecheckInfo.WriteOperation.UPDATE_NO_MATCH;
        if (fail == QueryTypecheckInfo.WriteFailMode.UPDATE)
            return WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT;
        if (fail == QueryTypecheckInfo.WriteFailMode.FORCE)
            return WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE;
        return WriteQueryTypecheckInfo.WriteOperation.INSERT;
    }

    /**
     * The row values a target list gives, bound to the table's fields.
     */
    private NamedSimpleExprBindings bindings(AppQueryTable table, TargetListIr ir, ExprContext ctxt) {
        // The list is parsed against the table's schema and errors go to getErrors(); a failed
        // parse or bind yields empty bindings instead of null, so callers always get a bindings
        // object.
        TargetList tl = TargetList.parse(ir, table.getSchema(), getErrors());
        List<TargetedSimpleExpr> exprs = tl == null ? null : tl.bindSimpleExprs(ctxt, null, getErrors());
        return new NamedSimpleExprBindings(table, exprs == null ? new ArrayList<TargetedSimpleExpr>() : exprs);
    }

    /**
     * The output expressions, or null when the operator has no output.
     */
    private List<TargetedExpr> outputs(TargetListIr ir, ExprContext ctxt) throws ExprException {
        // Returning null for no output port keeps "no output" distinct from an empty list, which
        // is what an unparsable target list gives.
        if (getContext().getOutputCount() == 0)
            return null;
        // No schema is passed because output fields are new names, not table fields.
        TargetList tl = TargetList.parse(ir, null, getErrors());
        return tl == null ? new ArrayList<TargetedExpr>() : tl.bindExprs(ctxt, null);
    }

    /**
     * The rows the query touches: all rows (null), the rows whose key fields equal the key
     * values and lie within their range bounds, or those the where expression selects.
     */
    private CExpr whereClause(QueryOperatorParamsIr params, AppQueryTable table, ExprContext ctxt) throws ExprException {
        QueryTypecheckInfo.WhereMode mode = Loc.unwrap(params.getWhere());
        if (mode == QueryTypecheckInfo.WhereMode.EXPRESSION) {
            CExpr where = ctxt.parse(params.getWhereExpression());
            // as a filter's predicate, it need only be coercible to bool
            if (!Coercer.canCoerce(where.getType(), CType.BOOL))
                getErrors().error(where, Messages.getString("ExpressionMustBeBoolean", params.getWhereExpression()));
            return where;
        }
        // Key mode builds predicate text. With table T and map {id -> input.x, k -> 3} it yields
        // T.id == (input.x) && T.k == (3); the parentheses keep the value's own operators from
        // binding into the ==.
        if (mode == QueryTypecheckInfo.WhereMode.PRIMARY_KEY || mode == QueryTypecheckInfo.WhereMode.SECONDARY_KEY) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<LocatedString, LocatedString> e : params.getFieldMap(false).entrySet()) {
                if (sb.length() > 0)
                    sb.append(" && ");
                sb.append(SSQLUtil.maybeQuoteIdentifier(table.getName())).append('.').append(SSQLUtil.maybeQuoteIdentifier(e.getKey().getString())).append(" == (").append(e.getValue()).append(')');
            }
            List<CExpr> where = new ArrayList<CExpr>();
            // With an empty field map no equality term is added, and only the range bounds below
            // contribute.
            if (sb.length() > 0)
                where.add(ctxt.parse(LocatedString.wrap(sb.toString(), params)));
            // Each field spec adds one entry for its lower side and one for its upper side; bound
            // returns null for a side that sets no bound.
            for (QueryOperatorParamsIr.Field f : params.getFieldSpec()) {
                where.add(bound(table, f, f.getRange().getLowerBound(), f.getRange().getLowerOperation(), ctxt));
                where.add(bound(table, f, f.getRange().getUpperBound(), f.getRange().getUpperOperation(), ctxt));
            }
            return PredicateInspector.andTogether(where);
        }
        // Any other where mode means all rows, expressed as a null predicate.
        return null;
    }

    /**
     * The condition a range bound puts on its key field, or null for none: begin, end and a bound
     * without a value bound nothing; none (also an empty operation) compares for equality.
     */
    private static CExpr bound(AppQueryTable table, QueryOperatorParamsIr.Field f, LocatedString value, LocatedString operation,
            ExprContext ctxt) throws ExprException {
        // The operation is checked before the value, so an unknown operation is reported even when
        // no value is given; the exception reaches doTypecheck, which records it.
        RangeBoundOp op = RangeBoundOp.fromParamValue(operation);
        if (op == null)
            throw new ExprException(operation, "Unknown comparison operation " + Util.quote(operation));
        if (Util.isEmpty(value) || op.isBeginEnd())
            return null;
        // The field is parsed as the qualified T.f in the same context as the value, and its inner
        // field reference becomes the left side of the comparison.
        CExpr field = ctxt.parse(LocatedString.wrap(SSQLUtil.maybeQuoteIdentifier(table.getName()) + '.' + SSQLUtil.maybeQuoteIdentifier(f.getFieldName().getString()), f));
        return op.createComparison(field.getInnerFieldReference(), ctxt.parse(value));
    }
}
