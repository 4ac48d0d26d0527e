/*
 * Wraps a function so each call first converts its argument data class through an input
 * transformer and afterwards converts the result through an output transformer. The converted
 * argument and the raw result are built in two scratch data classes that are created once per
 * wrapper and reused on every call, with a private lock serializing calls. Re-coercing merges the
 * new transformers with the existing ones around the same wrapped function. Ordering, hashing and
 * the cached JSON form all come from the wrapped function's JSON plus the inner type and both
 * transformers.
 */
package com.melnodor.sb.functions.activevoice;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Internal class for the result of a coercion.
 * 
 * User code should invoke coerce and never instantiate this class.
 */

public class CoercedFunctionBase extends FunctionBase {
	
	private final FunctionBase wrapped;
	private final FieldTransformer inFT, outFT;
	/**
	 * Scratch holders reused on every call: inScratch receives the transformed argument and
	 * outScratch receives the wrapped function's raw result.
	 */
	private final DataClassBase inScratch, outScratch;
	private final CompleteDataType.FunctionType innerType;
	private Object jsonRep;
	private final Object lock = new Object();


	public CoercedFunctionBase(FunctionBase wrapped, FieldTransformer in,
							   FieldTransformer out, DataClassBase inScratch,
							   DataClassBase outScratch, CompleteDataType.FunctionType innerType) {
		super(wrapped.runtimeEnv, wrapped.getEnvironment(), wrapped.getName());
		this.wrapped = wrapped;
		this.inFT = in;
		this.outFT = out;
		this.inScratch = inScratch;
		this.outScratch = outScratch;
		this.innerType = innerType;
	}

	@Override
	public DataClassBase apply(DataClassBase in, DataClassBase out, int argc) throws EvalException {
		// The scratch objects are shared per instance, so two unsynchronized callers would
		// overwrite each other's intermediate values.
		synchronized (this.lock) {
			final DataClassBase transformedIn = inFT == null ? in : inFT.transform(in, this.inScratch);
			wrapped.apply(transformedIn, outScratch, argc);
			// With no output transformer the caller gets outScratch itself rather than the out it
			// passed in.
			out = outFT == null ? outScratch : outFT.transform(outScratch, out);
			return out;
		}
	}
	
	/**
	 * If o is also a Coercion then the ordering will be based on the JSON representation.
	 * Any other function sorts before a coercion.
	 */
	@Override
	public int compareTo(Object o) {
		if (! (o instanceof FunctionBase))
			throw new UnsupportedOperationException("Cannot compare a function and a non-function");
		// Returning 1 here matches FunctionBase.compareTo returning -1 for a coercion, so the two
		// orders agree in both directions.
		if (! (o instanceof CoercedFunctionBase)) return 1;
		return this.getJSONString().compareTo(((CoercedFunctionBase) o).getJSONString());
	}

	@Override public String getBodyText() { return wrapped.getBodyText(); }
	@Override public boolean isCacheable() { return wrapped.isCacheable(); }
	@Override public String getStringRep() { return wrapped.getStringRep(); }
	@Override public Schema getEnvironmentSchema() { return wrapped.getEnvironmentSchema(); }
	@Override public boolean isError() { return wrapped.isError(); }

	/**
	 * Creates a new coercion of the wrapped function by composing in and out with the old coercion.
	 */
	@Override
	public FunctionBase coerce(FieldTransformer in, FieldTransformer out, Schema outScm, CompleteDataType innerType) {
		// The transformers are combined with the existing ones and the wrapped function is coerced
		// directly, rather than wrapping this wrapper in another layer.
		final FieldTransformer newInFT = IDataClassBase.combineTransformers(in, this.inFT);
		final FieldTransformer newOutFT = IDataClassBase.combineTransformers(this.outFT, out);

		return wrapped.coerce(newInFT, newOutFT, this.outScratch.getSanitizedSchema(), this.innerType);
	}

	@Override
	public Object getJSONRep() {
		// Cached after the first build; the inner type and transformers are final, so only the
		// wrapped function's own JSON could change it.
		if (this.jsonRep != null)
			return this.jsonRep;

		final JSONObject json = new JSONObject();
		json.put("inner", wrapped.getJSONRep());
		json.put("innerType", innerType.toHumanString());
		json.put("inTransformer", toJSON(this.inFT));
		json.put("outTransformer", toJSON(this.outFT));

		this.jsonRep = json;
		return this.jsonRep;
	}

	private Object toJSON(FieldTransformer ft) {
		return ft == null ? null : ft.toJSON();
	}

	public FieldTransformer getInputTransform() {return this.inFT;}
	public FieldTransformer getOutputTransform() {return this.outFT;}
	public CompleteDataType.FunctionType getInnerType() {return this.innerType;}

	/**
	 * Hashing the JSON string keeps hashCode consistent with compareTo, which also orders
	 * coercions by that string.
	 */
	@Override public int hashCode() { return getJSONString().hashCode(); }

}
