/*
 * Typechecks a Lock operator by pairing key expressions with a lock set and renders it as a LOCK
 * statement. The constructor checks the key expressions against the lock set's key schema, but
 * only when both the lock set and its schema exist. Data storage is always reported as HEAP.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.LockGenerator;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Operator;

/** A typechecked form of a Lock operator */
public class LockTypecheckInfo extends TypecheckInfo {

    public final CExprList keyExprs;
    public final LockSet lockSet;

    public LockTypecheckInfo(Schema outputSchema, CExprList es, LockSet ls, TypecheckErrors errors) {
        super(outputSchema);
        this.keyExprs = es;
        this.lockSet = ls;
        // Errors from the key schema check go to errors instead of being thrown.
        if (lockSet != null && lockSet.getKeySchema() != null) {
        	lockSet.typecheckAgainstKeySchema(keyExprs, errors);
        }
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator orig) throws NoSQLRepException {
        // Prints LOCK name ON keys FROM input INTO output. The lock set must be non-null here,
        // since getName is called on it directly.
        rep.print("LOCK ").print(lockSet.getName()).print(" ON "); //$NON-NLS-1$ //$NON-NLS-2$
        rep.print(keyExprs, orig); 
        rep.println();
        rep.print("FROM ").printStreamName(orig.getInput(0).getStream()).println(); //$NON-NLS-1$
        rep.print("INTO ").printStreamName(orig.getOutput(0).getStream()).println(); //$NON-NLS-1$
    }

    @Override
    public OpGenerator createGenerator() {
        return new LockGenerator();
    }

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}
}
