package com.melnodor.sb.functions.activevoice;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * <p>The base class of active voice expression functions.</p>
 * 
 * <p>A function consists of a name, a captured environment held in a
 * data class, and a body. Its durable form is a JSON representation
 * built from these parts.</p>
 */
public abstract class FunctionBase
	implements Serializable, Comparable<Object>, Cloneable, CloneableData {
	private static final long serialVersionUID = -5038539715638924463L;
	private final DataClassBase environment;
	/**
	 * Transient, so it is null after deserialization and getEnv then throws.
	 */
	protected final transient RuntimeEnv runtimeEnv;
	private final String name;
	/**
	 * Lazy caches filled on first use and never cleared. Nothing synchronizes them, so concurrent
	 * first calls may each build one.
	 */
	private Object jsonRep;
	private String jsonString;

	/**
	 * @param runtimeEnv runtime info for environment -- null if not available
	 * @param env captured variables as data class
	 */
	public FunctionBase(RuntimeEnv runtimeEnv, DataClassBase env, String name) {
		this.runtimeEnv = runtimeEnv;
		this.environment = env;
		this.name = name;
		this.jsonRep = null;
	}

	public abstract DataClassBase apply(DataClassBase in, DataClassBase out, int argc) throws EvalException;

	public abstract String getBodyText(); // THE function body text without environment
	public abstract String getStringRep(); // string rep including environment

	public RuntimeEnv getEnv() throws EvalException {
		if (this.runtimeEnv != null)
			return this.runtimeEnv;
		throw new EvalException("Expression evaluated in a context without full runtime information");
	}
	
	public DataClassBase getEnvironment() { return this.environment; }

	/**
	 * Returns true if the implementation of this function is known to be cacheable.
	 * In that case, evaluations can be cached by the data class.
	 */
	public boolean isCacheable() { return false; }

	/**
	 * The schema of the data class holding the captured environment.
	 */
	public abstract Schema getEnvironmentSchema();

	/**
	 * <p>Generated functions have special semantics in the presence of errors. If a function can throw
	 * an exception in one case, then it must be prepared to throw an exception in all cases. This can
	 * significantly limit optimization.</p>
	 * 
	 * <p>In at least some cases, the error behavior of a gen function is known at creation time.</p>
	 * 
	 * @return false if the gen function is guaranteed not to throw an error after wrapping
	 */
	public abstract boolean isError();

	/**
	 * <p>Orders functions by name, then environment, then body text, without regard
	 * to the actual semantics of the functions. Coerced functions sort after all
	 * other functions.</p>
	 */
	@Override
	public int compareTo(Object o) {
		if (! (o instanceof FunctionBase))
			throw new UnsupportedOperationException("Cannot compare a function and a non-function");
		// Coercions sort after all other functions. This mirrors CoercedFunctionBase.compareTo,
		// which returns 1 for a plain function.
		if (o instanceof CoercedFunctionBase)
			return -1;

		final FunctionBase fb = (FunctionBase) o;
		// A null name is compared as "", so a null name and an empty name are equal here.
		int ret = Util.coalesce(this.getName(), "").compareTo(Util.coalesce(fb.getName(), ""));
		if (ret != 0) return ret;
		ret = this.getEnvironment().compareTo(fb.getEnvironment());
		if (ret != 0) return ret;
		return this.getBodyText().compareTo(fb.getBodyText());
	}

	@Override
	public boolean equals(Object o) { return (o instanceof FunctionBase) && compareTo(o) == 0; }

	@Override
	public int hashCode() {
		// Hashes the three parts that compareTo compares.
		return Objects.hashCode(this.environment, this.getName(), this.getBodyText());
	}

	@Override
	public FunctionBase clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the clone shares the environment and the cached JSON forms.
		return (FunctionBase) super.clone();
	}

	@Override
	public CloneableData clone_3() throws CloneNotSupportedException {
		return clone();
	}

	public String getName() { return this.name; }
	
	/**
	 * If an automatic coercion is needed, then this function will wrap itself
	 * in an object that uses the coercion.
	 * @param in how to transform the input tuple
	 * @param out how to transform the output tuple
	 * @return this function if no coercion is needed, otherwise a wrapper that operates with a coerced DataClass
	 */
	public FunctionBase coerce(FieldTransformer in, FieldTransformer out, Schema outScm, CompleteDataType innerType) {
		final boolean inIsNull = in == null;
		final boolean outIsNull = out == null;
		// A null or no-op transformer on both sides needs no wrapper, so this function is returned
		// unchanged.
		if ((inIsNull || in.isNoop()) && (outIsNull || out.isNoop()))
			return this;

		final DataClassBase inScratch, outScratch;
		// Only the output side is transformed, so the input scratch comes straight from the inner
		// argument schema.
		if (inIsNull) {
			inScratch = DataClassFactories.getDataClass(innerType.getArgumentSchema());
			outScratch = out.newInputDataClass();
		}
		else if (outIsNull) {
			if (outScm == null)
				outScm = new Schema("dummy", new Schema.Field("f0", innerType.getReturnType()));
			outScratch = DataClassFactories.getDataClass(outScm);
			inScratch = in.newOutputDataClass();
		}
		else {
			outScratch = out.newInputDataClass();
			inScratch = in.newOutputDataClass();
		}

		// innerType must be a FunctionType; any other CompleteDataType fails this cast.
		return new CoercedFunctionBase(this, in, out, inScratch, outScratch, (CompleteDataType.FunctionType)innerType);
	}

	/**
	 * Convert this function to JSON form. The result is cached.
	 */
	public Object getJSONRep() {
		if (this.jsonRep != null)
			return this.jsonRep;
		
		try {
			Tuple envTuple = null;
			if (this.environment != null) {
				// Each call uses a fresh CaptureManager, but the result is cached after the first
				// success.
				envTuple = this.environment.serializeToTuple(
						this.getEnvironmentSchema(),
						new CaptureManager(new CapturedSchemas(), null));
			}

			this.jsonRep = SerializationUtil.makeFunctionJSONObject(this.getName(), envTuple, this.getStringRep(), EnumSet.noneOf(TupleJSONUtil.Options.class));
			return this.jsonRep;
		}
		catch (TupleException ex) {
			// Wrapped unchecked so that getJSONRep, toString and hashCode need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String toString() {
		final String rep = getStringRep();
		// Uses the string representation when one exists and falls back to JSON only when it is
		// null.
		if (rep != null)
			return rep;
		return getJSONString();
	}

	public String getJSONString() {
		if (this.jsonString == null)
			this.jsonString = JSON.toJSONString(getJSONRep());
			
		return this.jsonString;
	}

	/**
	 * Convenience method to get the TimeService from the runtime 
	 * environment. Falls back to the wall-clock time service when
	 * no server is available.
	 *
	 * @throws EvalException if runtime context has no environment
	 */
	public TimeServiceInternal getTimeService() throws EvalException {
		StreamBaseServer sv = getEnv().getStreamBaseServer();
		// Without a server, for example outside a running container, wall-clock time is used.
		return sv == null ? WallClockTimeService.SERVICE : sv.getTimeService();
	}

	/**
	 * Returns the target time of the TimeService.
	 *
	 * @throws EvalException if runtime context has no environment
	 */
	public final long getTimeServiceTargetTime() throws EvalException {
		return getTimeService().getTargetTime();
	}

	/**
	 * Returns the target time of the TimeService as a Timestamp.
	 *
	 * @throws EvalException if runtime context has no environment
	 */
	public final Timestamp getTimeServiceTargetTimeAsTimestamp() throws EvalException {
		return Timestamp.msecs(0, getTimeServiceTargetTime());
	}

	/**
	 * Returns the target time of the TimeService as a timestamp long.
	 *
	 * @throws EvalException if runtime context has no environment
	 */
	public final long getTimeServiceTargetTimeAsTimestampLong() throws EvalException {
		return TimestampOps.Timestamp_msecs(0, getTimeServiceTargetTime());
	}

}
