/*
 * Converts between data class instances and tuples for one schema and creates new data classes and
 * data class tuples; DataClassFactories.getTupleFactory instantiates generated implementations
 * with a runtime environment and capture manager.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

public interface DataClassTupleFactory {

	Schema getSchema();
	
	Tuple toTuple(DataClassBase dc, DataClassTupleBase targetTuple) throws EvalException;
	
	DataClassBase fromTuple(Tuple t) throws EvalException;
	
	boolean isEfficientRepresentation(Tuple t) throws EvalException;
	
	DataClassBase newDataClass();
	
	DataClassTupleBase newDataClassTuple();
	
	DataClassTupleBase newDataClassTupleSchema(Schema fineSchema);

}
