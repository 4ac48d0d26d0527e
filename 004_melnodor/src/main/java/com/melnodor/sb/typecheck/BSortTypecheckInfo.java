/*
 * Holds the typecheck results for a bounded sort: the order expression, group-by list, range,
 * by-value flag and storage method, all fixed at construction. generate renders them as one
 * StreamSQL statement, BSORT input ON expr SIZE range, an optional TUPLES and GROUP BY, then INTO
 * output.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.operators.BSortGenerator;
import com.melnodor.sb.runtime.Operator;

public class BSortTypecheckInfo extends TypecheckInfo {
    public static final String SORT_BY_VALUE = "value";
    public static final String SORT_BY_TUPLES = "tuple";

    private final boolean byValue;
    private final CExpr orderOn;
    private final CExprList groupBy;
    private final Interval range;
    private final StorageMethod storageMethod;

    public BSortTypecheckInfo(Schema schema,
                              boolean byValue,
                              CExpr orderOn,
                              CExprList groupBy,
                              Interval range,
                              StorageMethod storgeMethod)
    {
        super(schema);
        this.byValue = byValue;
        this.orderOn = orderOn;
        this.groupBy = groupBy;
        this.range = range;
        this.storageMethod = storgeMethod;
    }

    public boolean isByValue() {
        return byValue;
    }

    /**
     * Requires groupBy to be non-null; generate, by contrast, checks for null before using it.
     */
    public boolean doGroupBy() {
        return groupBy.size() > 0;
    }

    public CExprList getGroupBy() {
        return groupBy;
    }

    public CExpr getOrderOn() {
        return orderOn;
    }

    public Interval getRange() {
        return range;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep,
                                      Operator operator) throws NoSQLRepException
    {
        printStreamSQLHonorKeywords(new BSortGenerateSSQL(rep, operator, this));
    }

    private class BSortGenerateSSQL extends TypecheckInfo.GenerateSSQL<BSortTypecheckInfo> {
        public BSortGenerateSSQL(SQLRep rep, Operator op,
                BSortTypecheckInfo typecheckInfo) {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException {
            // Reads the stream of the first input and, at the end, the stream of the first output.
            rep.print("BSORT ").printStreamName(operator.getInput(0).getStream());
            rep.print(" ON ").print(orderOn, operator);
            // The range is rendered through its own toSQLRep rather than as an interval
            // expression.
            rep.print(" SIZE ").print(range.toSQLRep());
            // A sort by tuples appends TUPLES; for example, a tuple sort with range 10 prints SIZE
            // 10 TUPLES, and a value sort prints just SIZE 10.
            if (!byValue) {
                rep.print(" TUPLES");
            }
            // A null or empty group-by list omits the GROUP BY clause.
            if ((groupBy != null) && (groupBy.getExprCount() != 0)) {
                rep.print(" GROUP BY ").print(groupBy, operator);
            }
            rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
        }
    }

    @Override
    public OpGenerator createGenerator() {
        return new BSortGenerator();
    }
}
