package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.UnlockGenerator;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Operator;

/**
 * TypecheckInfo for unlock operator
 * 
 */
public class UnlockTypecheckInfo extends TypecheckInfo
{
    /**
     * Construct based on a single output schema, without key expressions or lock.
     */
    public UnlockTypecheckInfo(final Schema outputSchema)
    {
        // keyExprs and lockSet stay null until typecheckAgainstKeySchema sets them.
        super(outputSchema);
    }
    
    /**
     * Construct based on a single output schema, and type check the key
     * expressions against the lock's key schema.
     * 
     * @param outputSchema Output schema
     */
    public UnlockTypecheckInfo(final Schema outputSchema, final CExprList exprList, 
            final LockSet ls, final TypecheckErrors errors)
    {
        super(outputSchema);
        // Unlike typecheckAgainstKeySchema, this constructor typechecks unconditionally, so ls
        // must be non-null.
        keyExprs = exprList;
        this.lockSet = ls;
        lockSet.typecheckAgainstKeySchema(keyExprs, errors);       
    }

    /**
     * Set the reference to the lock to be unlocked and type check the ON expr against
     * its key schema.
     *
     * @param lockSet Set the reference to the lock from which to unlock tuples.
     * @param keyExprs the expressions to unlock on.
     * @param errors used to send a {@link com.melnodor.sb.eventflow.EventflowError} when type
     * check error is detected.
     */
    public void typecheckAgainstKeySchema(final LockSet lockSet, final CExprList keyExprs, final TypecheckErrors errors)
    {
        this.lockSet = lockSet;
        this.keyExprs = keyExprs;
        // With no lock or no key schema, typechecking is skipped, but both fields are still
        // replaced, including with null.
        if(this.lockSet != null && this.lockSet.getKeySchema() != null){
            this.lockSet.typecheckAgainstKeySchema(keyExprs, errors);
        }
    }

    /**
     * the expressions to unlock on
     */
    public CExprList keyExprs;
    
    /**
     * reference to the lock to unlock
     */
    public LockSet lockSet;

	@Override
	protected void printStreamSQLImpl(final SQLRep rep, final Operator operator)
			throws NoSQLRepException
	{
		 // Prints, for example, "UNLOCK L ON k", "FROM in", "INTO out", each on its own line. Uses
		 // input 0 and output 0 only.
		 rep.print("UNLOCK ").print(lockSet.getName()).print(" ON ");
		 rep.print(keyExprs, operator);
		 rep.println();
		 rep.print("FROM ").printStreamName(operator.getInput(0).getStream()).println();
		 rep.print("INTO ").printStreamName(operator.getOutput(0).getStream()).println();
	}
	
    @Override
    public OpGenerator createGenerator()
    {
        return new UnlockGenerator();
    }
    
	@Override
	public StorageMethod getDataStorageMethod() {
		// Always heap storage, whatever lock is set.
		return StorageMethod.HEAP;
	}
}
