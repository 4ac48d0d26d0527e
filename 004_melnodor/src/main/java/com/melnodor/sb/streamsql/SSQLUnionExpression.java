/*
 * Combines two SSQL streams with a "union" operator. The output schema is computed once, in the
 * constructor, from a loose union of both stream schemas. modifyApp resolves both streams and
 * typechecks the union over their schemas. It throws the first error found, then wires the left
 * and right streams into the operator and the operator into the caller's output stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;
import com.melnodor.sb.util.Location;

/**
 * 
 * SSQL wrapper for a $Union operator.
 * */
public class SSQLUnionExpression extends SSQLExpression {
	
	// Output Schema calculated using a loose union field map
	private Schema outputSchema = null;
	
	private final SSQLStream left;
	private final SSQLStream right;
	
	public SSQLUnionExpression(SSQLStream  left, SSQLStream right)
			throws StreamBaseException {
		super();
		this.left = left;
		this.right = right;
		
		// The combined location of both inputs is passed to the loose union, so any field-mapping
		// error points at the whole union expression.
		outputSchema = FieldMapUtil.looseUnion(Location.superSet(left,right), left.getSchema(), right.getSchema()).getOutputSchema();
	}
	
	@Override
	public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
		
		Stream leftStream = left.getStream(app);
		Stream rightStream = right.getStream(app);
		
		Schema[] fromSchemas = new Schema[] {
				leftStream.getSchema(), 
				rightStream.getSchema()
		};
			
		TypecheckErrors errors = new TypecheckErrors();
		
		UnionTypecheckInfo uti = new UnionTypecheckInfo(
				getLocation(),
				fromSchemas, 
				true,
				StorageMethod.HEAP,
				errors);
		
		errors.throwFirstError();
		
				
		createOperator(app,
				"union",
				uti,
				toStreamArray(leftStream,rightStream),
				toStreamArray(outputStream));
	}
	
	
	@Override
	public Schema getOutputSchema() {
		return outputSchema;
	}

	/**
	 * The error stream is passed down to both input streams as well as to this expression.
	 */
	@Override
	public void setErrorStream(Stream s, Location l) throws SSQLException {
		super.setErrorStream(s, l);
		left.setErrorStream(s, l);
		right.setErrorStream(s, l);
	}
}
