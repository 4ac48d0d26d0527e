/*
 * Places a lock operator on a StreamSQL stream using a given lock set. Key expressions are
 * collected through addKey after construction and must all be added before modifyApp builds the
 * typecheck info from them. Tuples pass through unchanged, so the output schema is the input
 * stream's schema.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class SSQLLockExpression extends SSQLExpression {

    private final SSQLStream stream;
    private final LockSet lockset;
    /**
     * Starts empty and grows only through addKey, in call order.
     */
    private final List<CExpr> keyList;

    public SSQLLockExpression(SSQLStream source, LockSet ls) throws TypecheckException {
        stream = source;
        lockset = ls;
        keyList = new ArrayList<CExpr>();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        TypecheckErrors errors = new TypecheckErrors();
        // The typecheck info is built against the input stream's schema. Errors are collected,
        // and the first one is thrown before any operator is created.
        LockTypecheckInfo mti = new LockTypecheckInfo(stream.getSchema(), new CExprList(
                keyList), this.lockset, errors);
        errors.throwFirstError();
        createOperator(app, "lock", mti, stream.getStream(app), outputStream);
    }

    @Override
    public Schema getOutputSchema() {
        return stream.getSchema();
    }

    /**
     * Keys added after modifyApp has run have no effect on the operator already created.
     */
    public void addKey(CExpr expr) {
        keyList.add(expr);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The error stream is passed to the source only when a source was given.
        if (stream != null) {
            stream.setErrorStream(s, l);
        }
    }
}
