package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.FilterGenerator;
import com.melnodor.sb.runtime.Operator;

import java.util.Arrays;

/**
 * The type check information of a filter: one predicate per output, each output taking the input
 * tuples for which its predicate is the first to hold.
 */
public class FilterTypecheckInfo extends TypecheckInfo {

    private final CExprList exprs;
    private final StorageMethod dataStorageMethod;
    private final StorageMethod queueStorageMethod;

    public FilterTypecheckInfo(Schema inputSchema, CExprList exprs, StorageMethod dataStorageMethod,
            StorageMethod queueStorageMethod) {
        super(outputSchemas(inputSchema, exprs.size()));
        this.exprs = exprs;
        this.dataStorageMethod = dataStorageMethod;
        this.queueStorageMethod = queueStorageMethod;
    }

    private static Schema[] outputSchemas(Schema inputSchema, int count) {
        Schema[] ret = new Schema[count];
        Arrays.fill(ret, inputSchema);
        return ret;
    }

    /** The predicates, one per output. */
    public CExprList getExprs() {
        return exprs;
    }

    /**
     * One SELECT per output; the predicates of the outputs before it are excluded, as the
     * operator sends a tuple to the first output whose predicate holds.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0) {
                rep.println(";");
            }
            rep.print("SELECT * FROM ").printStreamName(operator.getInput(0).getStream());
            rep.print(" WHERE ");
            for (int j = 0; j < i; j++) {
                rep.print("NOT (").print(exprs.get(j), operator).print(") AND ");
            }
            rep.print("(").print(exprs.get(i), operator).print(")");
            rep.print(" INTO ").printStreamName(operator.getOutput(i).getStream());
        }
    }

    @Override
    public OpGenerator createGenerator() {
        return new FilterGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorageMethod;
    }

    public StorageMethod getQueueStorageMethod() {
        return queueStorageMethod;
    }
}
