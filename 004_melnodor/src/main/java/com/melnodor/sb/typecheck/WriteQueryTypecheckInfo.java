/*
 * Holds the typechecked form of a primary-key write to a query table: key bindings, optional
 * output expressions, insert, update and fallback value bindings, and an optional predicate. The
 * nested enum maps each kind of write to the PrimaryKeyUpdater cases that trigger the insert,
 * update and fallback bindings, and records whether the output carries old row values.
 * printStreamSQLImpl renders the write as SQL-like text in three parts: an INSERT or REPLACE ...
 * SELECT when the insert case is not NEVER, then any update text the enum constant adds, then the
 * returning clause. Code generation goes through WriteQueryGen, since getPlan yields no plan.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.operators.WriteQueryGen;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WriteQueryTypecheckInfo extends QueryTypecheckInfo {

    /**
     * Each constant stores its insert, update and fallback cases and the old-values flag. Only
     * UPDATE_INSERT and UPDATE_NO_MATCH override printUpdatePartOfStreamSQL; every other constant
     * inherits the empty default.
     */
    public enum WriteOperation {
        /**
         * Inserts when the key is not found and updates when it is. The SET list is appended to
         * the INSERT text as an ON DUPLICATE KEY UPDATE clause.
         */
        UPDATE_INSERT(PrimaryKeyUpdater.Case.NOT_FOUND, PrimaryKeyUpdater.Case.FOUND, PrimaryKeyUpdater.Case.NEVER, true) {
            @Override
            public void printUpdatePartOfStreamSQL(WriteQueryTypecheckInfo node, SQLRep rep, Operator pop) throws NoSQLRepException {
                rep.println();
                rep.println("ON DUPLICATE KEY UPDATE");
                printSetList(node, rep, pop);
            }
        },
        
        /**
         * The insert case is NEVER, so no INSERT text is printed. The update is emitted as a
         * standalone UPDATE ... USING input stream ... SET ... WHERE key match, and the fallback
         * bindings apply when the key is not found.
         */
        UPDATE_NO_MATCH(PrimaryKeyUpdater.Case.NEVER, PrimaryKeyUpdater.Case.FOUND, PrimaryKeyUpdater.Case.NOT_FOUND, true) {
            @Override
            public void printUpdatePartOfStreamSQL(WriteQueryTypecheckInfo node, SQLRep rep, Operator pop) throws NoSQLRepException {
                rep.print("UPDATE ").printTableName(node.getQueryTable()).println();
                printUsing(rep, pop);
                rep.print("SET ");
                printSetList(node, rep, pop);
                printWhere(rep, pop, node.getQueryTable(), node.getKeyExprs().getExprs());
            }
        },
        
        /**
         * The fallback bindings apply when the key already exists. The output excludes old values,
         * so no OUTER JOIN is printed.
         */
        INSERT(PrimaryKeyUpdater.Case.NOT_FOUND, PrimaryKeyUpdater.Case.NEVER, PrimaryKeyUpdater.Case.FOUND, false),
        
        /**
         * Inserts unconditionally and is printed as REPLACE. Because the output includes old
         * values, the current row is outer-joined in by key.
         */
        INSERT_FORCE(PrimaryKeyUpdater.Case.UNCONDITIONAL, PrimaryKeyUpdater.Case.NEVER, PrimaryKeyUpdater.Case.NEVER, true),
        
        SSQL_UPDATE(PrimaryKeyUpdater.Case.NEVER, PrimaryKeyUpdater.Case.FOUND, PrimaryKeyUpdater.Case.NEVER, true),
        
        SSQL_INSERT(PrimaryKeyUpdater.Case.NOT_FOUND, PrimaryKeyUpdater.Case.NEVER, PrimaryKeyUpdater.Case.NEVER, false);
        
        private final PrimaryKeyUpdater.Case insertCase;
        private final PrimaryKeyUpdater.Case updateCase;
        private final PrimaryKeyUpdater.Case fallbackCase;
        private final boolean outputIncludesOld;
        
        WriteOperation(PrimaryKeyUpdater.Case insert, PrimaryKeyUpdater.Case update, PrimaryKeyUpdater.Case fallback, boolean includesOld) {
            insertCase = insert;
            updateCase = update;
            fallbackCase = fallback;
            outputIncludesOld = includesOld;
        }
        
        public PrimaryKeyUpdater.Case getInsertCase() {
            return insertCase;
        }
        
        public PrimaryKeyUpdater.Case getUpdateCase() {
            return updateCase;
        }
        
        public PrimaryKeyUpdater.Case getFallbackCase() {
            return fallbackCase;
        }
        
        public boolean outputIncludesOld() {
            return outputIncludesOld;
        }
        
        /**
         * The default adds no update text.
         */
        public void printUpdatePartOfStreamSQL(WriteQueryTypecheckInfo node, SQLRep rep, Operator pop) throws NoSQLRepException {}
    }

    private final NamedSimpleExprBindings key;

    /**
     * Not final because rewriteThis replaces it. It is null when the constructor received no
     * output expressions.
     */
    private CExprList outputExprs;

    private final NamedSimpleExprBindings insert;
    private final NamedSimpleExprBindings update;
    private final NamedSimpleExprBindings fallback;

    private final CExpr predicate;

    /**
     * Warned against in printStreamSQLImpl for writes that can update. Writes whose update case is
     * NEVER use INSERT_WARN_QUALIFIERS instead.
     */
    private static final List<String> UPDATE_WARN_QUALIFIERS = Arrays.asList("old");
    private static final List<String> INSERT_WARN_QUALIFIERS = Arrays.asList("out", "current");

    private final WriteOperation operation;


    public WriteQueryTypecheckInfo(WriteOperation op, AppQueryTable qt, NamedSimpleExprBindings key, List<? extends TargetedExpr> outputExprs, NamedSimpleExprBindings insert,
            NamedSimpleExprBindings update, NamedSimpleExprBindings onNoMatch) {
        // Delegates with a null predicate.
        this(op, qt, key, outputExprs, insert, update, onNoMatch, null);
    }

    public WriteQueryTypecheckInfo(WriteOperation op, AppQueryTable qt, NamedSimpleExprBindings key,
            List<? extends TargetedExpr> outputExprs, NamedSimpleExprBindings in, NamedSimpleExprBindings up,
            NamedSimpleExprBindings fallback, CExpr predicate) {
        // The output schema array holds one schema derived from the output expressions, or is
        // empty when there are none.
        super(outputExprs != null ? new Schema[]{CUtil.getSchema(outputExprs, null)} : new Schema[0], qt);
        this.key = key;
        this.outputExprs = (outputExprs == null ? null : new CExprList(outputExprs));
        this.insert = in;
        this.update = up;
        this.fallback = fallback;
        this.operation = op;
        this.predicate = predicate;
    }

    public NamedSimpleExprBindings getKeyExprs() {
        return key;
    }

    @Override
    public CExprList getOutputExprs() {
        return outputExprs;
    }

    public NamedSimpleExprBindings getInsertValues() {
        return insert;
    }

    public NamedSimpleExprBindings getUpdateValues() {
        return update;
    }

    @Override
    public NamedSimpleExprBindings getFallbackValues() {
        return fallback;
    }
    
    @Override
    public NamedSimpleExprBindings getOperationExceptionValues(QueryOperatorParamsIr params) {
        // An insert whose failure mode is UPDATE falls back to the update bindings, and an update
        // whose failure mode is INSERT falls back to the insert bindings. Every other combination
        // is handled by the superclass.
        if (params.getWriteType().getValue() == WriteType.INSERT && params.getWriteFailAction().getValue() == WriteFailMode.UPDATE) {
            return getUpdateValues();
        }
        if (params.getWriteType().getValue() == WriteType.UPDATE && params.getWriteFailAction().getValue() == WriteFailMode.INSERT) {
            return getInsertValues();
        }
        return super.getOperationExceptionValues(params);
    }

    @Override
    public void rewriteThis(TupleHandle src, TupleHandle target, Map<String, String> schemaMap) throws ExprException {
        // The output list is rebuilt and reassigned, while the binding sets are passed to
        // rewriteNamedCExprs.
        super.rewriteThis(src, target, schemaMap);
        rewriteNamedCExprs(key, src, target, schemaMap);
        if (outputExprs != null)
            outputExprs = outputExprs.rewrite(src, target, schemaMap);
        rewriteNamedCExprs(update, src, target, schemaMap);
        rewriteNamedCExprs(insert, src, target, schemaMap);
        rewriteNamedCExprs(fallback, src, target, schemaMap);
    }

    @Override
    public final QueryPlan getPlan() {
        // Final, so no subclass can supply a plan.
        return null;
    }

    public WriteOperation getOperation() {
        return operation;
    }

    public CExpr getPredicate() {
        return predicate;
    }

    @Override
    public OpGenerator createGenerator() {
        return new WriteQueryGen(this);
    }

    @Override
    public String getExplanation() {
        return "primary key write";
    }
    
    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    /** The value expression of a binding (the binding itself if its value is not a simple expression). */
    private static CExpr valueOf(TargetedSimpleExpr ne) {
        // Unwraps the binding to its single child when that child is a CExpr, and otherwise prints
        // the binding as a whole.
        return ne.getOnlyChild() instanceof CExpr ? (CExpr) ne.getOnlyChild() : ne;
    }

    /** Helper method for preparing a full query gen. */
    private static void printUsing(SQLRep queryStrBuf, Operator pop) {
        // Names the stream of the operator's first input as the USING source.
        queryStrBuf.print("USING ").printStreamName(pop.getInput(0).getStream()).println();
    }

    /** Helper method for preparing a full query gen. */
    private static void printWhere(SQLRep queryStrBuf, Operator pop, AppQueryTable qt, Iterable<TargetedSimpleExpr> keyList) {
        // The first key gets "WHERE " and each later key gets "&& ". For keys id and region this
        // yields "WHERE t.id == v1" then "&& t.region == v2", one per line. An empty key list
        // prints nothing.
        boolean first = true;
        for (TargetedSimpleExpr ne : keyList) {
            queryStrBuf.print(first ? "WHERE " : "&& ");
            first = false;

            // Qualifies names in the value expression against the operator's input, so parameters
            // resolve to the incoming stream.
            SQLRep.StringProcessor qualifier = new FieldQualifier(pop);
            queryStrBuf.printTableName(qt).print(".").printIdentifier(ne.getNameString()).print(" == ").print(valueOf(ne), pop, null, qualifier);
            queryStrBuf.println();
        }
    }

    /** Helper method for preparing a full query gen. */
    private static void printSetList(WriteQueryTypecheckInfo node, SQLRep queryStrBuf, Operator pop) throws NoSQLRepException {
        // Gather the names of all the key fields, since the key fields won't be included in the 'SET' clause
        HashSet<String> keyFields = new HashSet<String>();
        for (TargetedSimpleExpr ne : node.getKeyExprs().getExprs()) {
            keyFields.add(ne.getNameString());
        }

        AppQueryTable qt = node.getQueryTable();

        // The qualifier used for fields of the table (Params on the incoming stream are qualified appropriately)
        SQLRep.CompoundStringProcessor compoundProc = new SQLRep.CompoundStringProcessor(
                new FieldQualifier(qt.getSchema(), qt.getName()),
                // Used to qualify params.
                new FieldQualifier(pop),
                new SQLRep.WordSubstitutor(new String[] {"old", SQLRep.getTableName(qt)}));

        List<String> setters = new ArrayList<String>();
        for (TargetedSimpleExpr ne : node.getUpdateValues().getExprs()) {
            // Bindings that name a key field, or a name that is not a column of the table, are
            // left out of the SET list.
            if (keyFields.contains(ne.getNameString()) || !qt.getSchema().hasField(ne.getNameString())) {
                continue;
            }
            // Each setter is rendered into its own SQLRep and captured as a string, so the pieces
            // can be comma-joined afterwards.
            setters.add(new SQLRep().printIdentifier(ne.getNameString()).print(" = ").print(valueOf(ne), pop, null, compoundProc).toString());
        }
        // For update bindings id, a and b with key id, this prints "a = ..., b = ...". If every
        // binding is filtered out, an empty line is printed.
        queryStrBuf.println(Util.join(", ", setters));
    }

    private void printReplaceOrInsert(SQLRep queryStrBuf, WriteOperation operation, Operator pop, NamedSimpleExprBindings exprs) throws NoSQLRepException {
        final AppQueryTable qt = getQueryTable();
        final String nameInQuery = SQLRep.getTableName(qt);

        // Replaces the "old" qualifier with the table name when the output includes old values
        final SQLRep.StringProcessor oldProcessor = operation.outputIncludesOld()
                ? new SQLRep.WordSubstitutor(new String[]{"old", nameInQuery})
                : null;

        final List<String> exprnames = new ArrayList<String>();
        final List<String> exprs2 = new ArrayList<String>();
        // Column names and value strings are added in pairs, so the column list and the SELECT
        // list stay aligned by position. Bindings that are not table columns are dropped from both
        // lists.
        for (TargetedSimpleExpr ne : exprs.getExprs()) {
            if (qt.getSchema().hasField(ne.getNameString())) {
                exprnames.add(ne.getNameString());
                // Prints the whole binding rather than valueOf(ne).
                exprs2.add(new SQLRep().print(ne, pop, null, oldProcessor).toString());
            }
        }

        // Only INSERT_FORCE prints REPLACE. UPDATE_INSERT, INSERT and SSQL_INSERT all print
        // INSERT.
        queryStrBuf.print(operation == WriteOperation.INSERT_FORCE ? "REPLACE" : "INSERT");
        queryStrBuf.print(" INTO ").printTableName(qt);
        queryStrBuf.print(" (").print(Util.join(", ", exprnames)).println(")");

        queryStrBuf.print("SELECT ").println(Util.join(", ", exprs2));
        queryStrBuf.printFrom(pop);

        // Outer-joins the current row, matched on the key fields, so that "old" references,
        // already rewritten to the table name, can read the existing values.
        if (operation.outputIncludesOld()) {
            queryStrBuf.println();
            queryStrBuf.print("OUTER JOIN ").printTableName(qt).println();
            printWhere(queryStrBuf, pop, qt, getKeyExprs().getExprs());
        }
    }

    @Override
    public void printStreamSQLImpl(SQLRep qsb, Operator op) throws NoSQLRepException {
        // Warnings are raised before any text is emitted.
        warnIfNoMatch(qsb, op);
        // Writes that never update are warned about "out" and "current" qualifiers. Writes that
        // can update are warned about "old".
        warnIfVerbotenQualifiers(qsb, operation.getUpdateCase() == PrimaryKeyUpdater.Case.NEVER ? INSERT_WARN_QUALIFIERS : UPDATE_WARN_QUALIFIERS);

        qsb.startLine();
        qsb.increaseIndent();

        // UPDATE_NO_MATCH and SSQL_UPDATE have an insert case of NEVER and skip this step.
        if (operation.getInsertCase() != PrimaryKeyUpdater.Case.NEVER) {
            printReplaceOrInsert(qsb, operation, op, getInsertValues());
        }

        // Runs after the insert text, so UPDATE_INSERT's ON DUPLICATE KEY UPDATE clause follows
        // the SELECT ... FROM it modifies.
        operation.printUpdatePartOfStreamSQL(this, qsb, op);

        qsb.println();
        // The returning clause closes the statement inside the same indentation level.
        printReturning(qsb, op);
        qsb.decreaseIndent();
    }

}
