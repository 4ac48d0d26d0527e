/*
 * Feeds an input stream through an "unlock" operator bound to a lock set, keyed by expressions
 * supplied through addKey. Keys are read only when modifyApp runs, so every addKey call must come
 * before modifyApp. The output schema is the input stream's schema.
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
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class SSQLUnlockExpression extends SSQLExpression {
	private final SSQLStream stream;
	private final LockSet lockset;
	private final List<CExpr> keyList;
	
	public SSQLUnlockExpression(SSQLStream source, LockSet ls) 
		throws TypecheckException {
		stream = source;
		lockset = ls;
		keyList = new ArrayList<CExpr>();
	}

	@Override
	public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
		// The keys are copied into an array at this moment; if addKey was never called, the array
		// is empty.
		CExpr[] keys = keyList.toArray(new CExpr[keyList.size()]);
		TypecheckErrors errors = new TypecheckErrors();
		// Typechecks against the schema of the input stream, which getOutputSchema
		// also reports.
		UnlockTypecheckInfo mti = new UnlockTypecheckInfo(
				stream.getSchema(),
				new CExprList(keys),
				lockset,
				errors);
		errors.throwFirstError();
		createOperator(app, "unlock", mti, stream.getStream(app), outputStream);

	}

	@Override
	public Schema getOutputSchema() {
		return stream.getSchema();
	}
	
	public void addKey(CExpr expr) {
		keyList.add(expr);
	} 
	
	@Override
	public void setErrorStream(Stream s, Location l) throws SSQLException  {
		super.setErrorStream(s, l);
		// The error stream is passed down to the source stream as well as to this expression.
		stream.setErrorStream(s, l);
	}
}
