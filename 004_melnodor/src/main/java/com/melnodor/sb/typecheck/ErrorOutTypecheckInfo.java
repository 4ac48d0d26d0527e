/*
 * Typechecks an error-output operator by mapping the given schema onto the system error schema
 * through a strict union, which sets the operator's output schema. It also prints the operator as
 * a StreamSQL error-output stream fed from input 0 and supplies an ErrorOutGenerator, with data
 * stored on the heap.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.ErrorOutGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.SystemApp;

public class ErrorOutTypecheckInfo extends TypecheckInfo {
    private FieldMapStrategy mapper;
    
    public ErrorOutTypecheckInfo(Schema schema, TypecheckErrors errors) {
        // If building the mapping fails, the error is reported and the mapper and output schema
        // are left unset.
        try {
            FieldMapBuilder builder = FieldMapUtil.strictUnion(
                    getLocation(), SystemApp.getErrorSchema());
            // Only the first strategy returned by build is kept.
            this.mapper = builder.build(schema)[0];
            this.setOutputSchema(builder.getOutputSchema());
        } catch (TypecheckException e) {
            errors.error(e);
        }
    }
    
    public FieldMapStrategy getMapper() {
        return this.mapper;
    }
    
    @Override protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Declares a stream named after the operator, then selects every field of the stream on
        // input port 0 into it.
        rep.print("CREATE ERROR OUTPUT STREAM ").print(operator.getName()).println(";");
        rep.print("SELECT * FROM ").printStreamName(operator.getInput(0).getStream());
        rep.print(" INTO ").print(operator.getName());
    }
    
    @Override public OpGenerator createGenerator() {
        return new ErrorOutGenerator();
    }

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}

}
