/*
 * Typecheck info for a sequence-number operator. It stores a sequence expression, an update
 * expression, a setter stream and a removed index, and builds a SeqNumGenerator. It can print
 * itself as two StreamSQL statements.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.operators.SeqNumGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;

public class SeqNumTypecheckInfo extends TypecheckInfo {

	public SeqNumTypecheckInfo(Schema outputSchema, CExpr sequenceExpr, CExpr updateExpr, Stream setterStream) {
		// removedIndex defaults to -1.
		this(outputSchema, sequenceExpr, updateExpr, setterStream, -1);
	}
	
	public SeqNumTypecheckInfo(Schema outputSchema, CExpr sequenceExpr, CExpr updateExpr, Stream setterStream, int removedIndex) {
		super(outputSchema);
		this.sequenceExpr = sequenceExpr;
		this.updateExpr = updateExpr;
		this.setterStream = setterStream;
		this.removedIndex = removedIndex;
	}

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
    	// The statement text is built by the inner SeqNumGenerateSSQL class, passed through
    	// printStreamSQLHonorKeywords.
    	printStreamSQLHonorKeywords(new SeqNumGenerateSSQL(rep, operator, this));
    }

	@Override
	public OpGenerator createGenerator() {
		return new SeqNumGenerator();
	}
	
	private class SeqNumGenerateSSQL extends GenerateSSQL<SeqNumTypecheckInfo> {
		public SeqNumGenerateSSQL(SQLRep rep, Operator op, SeqNumTypecheckInfo typecheckInfo) {
			super(rep, op, typecheckInfo);
		}

		@Override
		public void generate() throws NoSQLRepException {
			final Schema outSchema = SeqNumTypecheckInfo.this.getOutputSchema(0);
			// The last field of output schema 0 supplies the name for the update value, so that
			// schema needs at least one field.
			final Schema.Field seqField = outSchema.getField(outSchema.getFieldCount()-1);
			// The first statement sends updateExpr, named after that field, from input 0 into
			// setterStream and gets the error clause. The second copies every input field plus
			// sequenceExpr into output 0.
			rep.print("SELECT ");  // 2 into clauses
			rep.print(updateExpr, operator).print(" AS ").printIdentifier(seqField.getName());
			rep.print(" FROM ").printStreamName(operator.getInput(0).getStream());
			rep.print(" INTO ").printStreamName(setterStream);
			typecheckInfo.printStreamSQLErrorClause(rep, operator);
			rep.print("SELECT *, ");
			rep.print(sequenceExpr, operator);
			rep.print(" FROM ").printStreamName(operator.getInput(0).getStream());
			rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
		}
	}

	public final CExpr sequenceExpr;
	public final CExpr updateExpr;
	public final Stream setterStream;
	public final int removedIndex;
	
	public int getRemovedIndex() {
		return removedIndex;
	}

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}

}
