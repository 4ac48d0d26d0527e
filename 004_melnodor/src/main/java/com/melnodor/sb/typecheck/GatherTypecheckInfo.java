package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.operators.GatherGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.List;

/**
 * The typechecked form of a Gather: tuples of the inputs with the same key are gathered, and one
 * output tuple (the output expressions over the inputs' fields, fields of inputs not received
 * being null) is emitted when every input has had the key (emit on completion), when the
 * predicate holds, when the order-by value has moved on by the timeout, or when the wall-clock
 * timeout has passed.
 */
public class GatherTypecheckInfo extends TypecheckInfo {

    private final List<TargetedExpr> exprs;
    private final CType keyType;
    private final LocatedString keyField;
    private final GatherParamsIr.ReplacementType replacement;
    private final CExpr[] orderBy;
    private final Interval timeout;
    private final boolean emitOnCompletion;
    private final CExpr predicate;
    private final TupleHandle predicateHandle;
    private final boolean outputLastTime;
    private final Interval wallTimeout;
    private final StorageMethod storageMethod;

    /**
     * @param exprs the output fields, over the fields of the inputs
     * @param orderBy per input, the order-by value (null without a timeout)
     * @param timeout how far the order-by value moves on before an incomplete tuple is emitted
     * @param predicate over fields input1, input2, ... of predicateHandle (each input's tuple); null for none
     * @param wallTimeout how long (wall clock) a key waits at most; null for no limit
     */
    public GatherTypecheckInfo(Schema outputSchema, List<TargetedExpr> exprs, CType keyType, LocatedString keyField,
            GatherParamsIr.ReplacementType replacement, CExpr[] orderBy, Interval timeout, boolean emitOnCompletion,
            CExpr predicate, TupleHandle predicateHandle, boolean outputLastTime, Interval wallTimeout,
            StorageMethod storageMethod) {
        super(outputSchema);
        this.exprs = exprs == null ? Collections.<TargetedExpr>emptyList() : exprs;
        this.keyType = keyType;
        this.keyField = keyField;
        this.replacement = replacement == null ? GatherParamsIr.ReplacementType.KEEP_LAST : replacement;
        this.orderBy = orderBy;
        this.timeout = timeout;
        this.emitOnCompletion = emitOnCompletion;
        this.predicate = predicate;
        this.predicateHandle = predicateHandle;
        this.outputLastTime = outputLastTime;
        this.wallTimeout = wallTimeout;
        this.storageMethod = storageMethod;
    }

    public List<TargetedExpr> getExprs() {
        return exprs;
    }

    public CType getKeyType() {
        return keyType;
    }

    public String getKeyField() {
        return keyField.getString();
    }

    public GatherParamsIr.ReplacementType getReplacementType() {
        return replacement;
    }

    /** The order-by value of each input; null without a timeout. */
    public CExpr[] getOrderBy() {
        return timeout == null ? null : orderBy;
    }

    public Interval getTimeout() {
        return timeout;
    }

    public boolean emitOnCompletion() {
        return emitOnCompletion;
    }

    public CExpr getPredicate() {
        return predicate;
    }

    public TupleHandle getPredicateHandle() {
        return predicateHandle;
    }

    public boolean outputLastTime() {
        return outputLastTime;
    }

    public Interval getWallTimeout() {
        return wallTimeout;
    }

    /**
     * GATHER exprs FROM inputs USING key [TIMEOUT value ON field]; other options have no StreamSQL
     * form.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        if (predicate != null || wallTimeout != null || outputLastTime
                || (timeout == null) != emitOnCompletion) {
            throw new NoSQLRepException(operator);
        }
        rep.print("GATHER ").print(exprs, operator, getOutputSchema(0));
        rep.print(" FROM ");
        for (int i = 0; i < operator.getInputCount(); i++) {
            if (i > 0) {
                rep.print(", ");
            }
            rep.printStreamName(operator.getInput(i).getStream());
        }
        rep.print(" USING ").printIdentifier(keyField.getString());
        if (timeout != null) {
            rep.print(" TIMEOUT ").print(timeout.toSQLRep()).print(" ON ").print(orderBy[0], operator);
        }
        rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
    }

    @Override
    public OpGenerator createGenerator() {
        return new GatherGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }
}
