/*
 * Typecheck info for a split operator, which copies its single input unchanged to every output. It
 * builds a SplitGenerator and reports heap storage.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.operators.SplitGenerator;
import com.melnodor.sb.runtime.Operator;

/**
 * The type check information needed to generate code for a split
 * operator.
 */
public class SplitTypecheckInfo extends TypecheckInfo
{
    
    public SplitTypecheckInfo(Schema[] outputSchemas) {
        super(outputSchemas);
    }
    
    public SplitTypecheckInfo() {
        super();
    }
    
    /**
     * Overrides printStreamSQL itself: the dynamic variables are printed first, then one SELECT *
     * per output, each reading input 0 and followed by the error clause. With three outputs this
     * prints three statements.
     */
    @Override
    public void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        printDynamicVariablesSQL(rep, operator);
        for (int i=0; i < operator.getOutputCount(); i++) {
            rep.print("SELECT * FROM ").printStreamName(operator.getInput(0).getStream());
            rep.print(" INTO ").printStreamName(operator.getOutput(i).getStream());
            printStreamSQLErrorClause(rep, operator);
        }
    }
    
    @Override
    public OpGenerator createGenerator() {
    	return new SplitGenerator();
    }

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}
}
