/*
 * Holds the output schema and timeout expression for a delay operator and supplies a
 * DelayGenerator to generate its code, with data stored on the heap.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.operators.DelayGenerator;

public class DelayTypecheckInfo extends TypecheckInfo {
    private final CExpr timeout;
    
    public DelayTypecheckInfo(Schema schema, CExpr timeout) {
        super(schema);
        this.timeout = timeout;
    }

    /**
     * Returned as given; the constructor does not check it for null.
     */
    public CExpr getTimeout() {
        return this.timeout;
    }

    @Override public OpGenerator createGenerator() {
        return new DelayGenerator();
    }
    
	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}
}
