/*
 * Typechecks a JDBC query operator and records what is needed to generate it or print it as
 * StreamSQL. The constructor registers the result-set schema as a "table" field reference in the
 * caller's expression context, binds the target list against that context, and derives the output
 * schema from the bound expressions. Binding and schema errors go into TypecheckErrors instead of
 * being thrown, so a failed bind leaves an empty expression list and a failed validation leaves
 * the output schema null. createGenerator then picks a Vertica-specific or generic generator from
 * the data source.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.jdbc.activevoice.JdbcGenerator;
import com.melnodor.sb.jdbc.activevoice.VerticaGenerator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

public class JDBCTypecheckInfo extends TypecheckInfo {
    public final Evaluator evaluator;
    private final List<TargetedExpr> outputExprs;
    /**
     * Public flag, false by default; in the shown code it only adds a warning when printing
     * StreamSQL.
     */
    public boolean hasDeltaInputPrefix = false;
    private final boolean sendNullOutput;
    /**
     * Tuple item for the result-set schema; null when no result-set schema was given.
     */
    private TupleItem resultSetSchemaReference;
    private final TargetList targetList;  //only needed for StreamSQL creation

    private JDBCTypecheckInfo(Evaluator eval,
                              Schema resultSetSchema,
                              TargetList targetList,
                              ExprContext exprCtxt,
                              boolean sendNullOutput,
                              TypecheckErrors errors)
    {
        super((Schema)null); // the output schema is set once the target list has been bound
        this.evaluator = eval;
        this.targetList = targetList;
        this.sendNullOutput = sendNullOutput;
        final TupleHandle tableTupleHandle = new TupleHandle("JDBC");
        TupleItem tableTupleItemRef = null;
        // Without a result-set schema nothing is added to the context, so target expressions
        // cannot refer to "table" fields. Note that exprCtxt is changed in place.
        if (resultSetSchema != null) {
            tableTupleItemRef = TupleItemFactory.create(tableTupleHandle, resultSetSchema);
            exprCtxt.addFieldReferences("table", tableTupleItemRef);
        }

        List<TargetedExpr> exprs;
        try {
            // On a bind failure the error is recorded and an empty list stands in, so
            // getOutputExprs never returns null.
            exprs = targetList.bindExprs(exprCtxt, null);
        } catch (TypecheckException e) {
            errors.error(e);
            exprs = Collections.emptyList();
        }
        this.outputExprs = exprs;

        // subsequent actions can reuse values created above
        setResultSetSchemaReference(tableTupleItemRef);
        try {
            Schema outputSchema = createValidatedSchema(targetList.getLocation(), outputExprs, false);
            Msg.debug("jdbc operator: output schema: {0}", outputSchema.toHumanString());
            setOutputSchema(outputSchema);
        } catch (TypecheckException e) {
            // If validation fails, setOutputSchema is not reached and the schema stays null, as
            // passed to the superclass.
            errors.error(e);
        }
    }

    @Override
    protected void printStreamSQLImpl(final SQLRep rep, final Operator operator) throws NoSQLRepException { /* print JDBC */
        // A field-name prefix has no StreamSQL form, so only a warning is added and printing
        // continues.
        if (this.hasDeltaInputPrefix) {
            rep.addLineWarning("StreamSQL does not support a prefix for input schema field names");
        }
        rep.print("APPLY ");
        if (operator.isParallel()) {
            rep.print("PARALLEL ");
        }
        rep.print("JDBC ").print(evaluator.getDataSourceName());
        rep.print(" ").printStringLiteral(evaluator.getOriginalSQLText());
        // The result-set schema is printed only when the user specified it.
        if (evaluator.hasUserSpecifiedSchema()) {
            rep.printSchema(evaluator.getResultSetSchema());
        }
        rep.print(" SELECT ").printTargetList(targetList, operator);
        rep.print(" FROM ").printStreamName(operator.getInput(0).getStream());
        // An operator with no outputs gets no INTO clause, only a warning.
        if (operator.getOutputCount() > 0) {
            rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
        } else {
            rep.addLineWarning("StreamSQL does not support no output JDBC operators");
        }

    }

    /**
     * Public entry point; construction happens entirely here, with all errors reported through
     * errors.
     */
    public static JDBCTypecheckInfo createTypecheckInfo(Evaluator eval,
                                                        Schema resultSetSchema,
                                                        TargetList targetList,
                                                        ExprContext exprCtxt,
                                                        boolean sendNullOutput,
                                                        TypecheckErrors errors)
    {
        return new JDBCTypecheckInfo(eval, resultSetSchema, targetList, exprCtxt, sendNullOutput, errors);
    }

    public boolean getSendNullOutput() {
        return sendNullOutput;
    }

    @Override
    public OpGenerator createGenerator() {
        // Vertica data sources get their own generator; every other source uses the generic JDBC
        // generator.
        if (evaluator.getDataSourceInfo().isVertica()) {
            return new VerticaGenerator(this);
        } else {
            return new JdbcGenerator(this);
        }
    }

    public void setResultSetSchemaReference(TupleItem tupleItem) {
        this.resultSetSchemaReference = tupleItem;
    }

    public TupleItem getResultSetSchemaReference() {
        return resultSetSchemaReference;
    }

    public List<TargetedExpr> getOutputExprs() {
        return outputExprs;
    }

    /**
     * The data storage method is fixed to HEAP for every JDBC operator.
     */
    @Override
    public StorageMethod getDataStorageMethod() { return StorageMethod.HEAP; }
}
