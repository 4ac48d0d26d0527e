package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.ReadOnlyTupleByIndexWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.SBCloneable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface IDataClassBase extends Serializable, Comparable<Object>, 
Cloneable, CloneableData, SBCloneable
{
	/**
	 * String names for the four translation operations.
	 */
	public static final String
	// Names of the translation methods.
		SERIALIZE_TO_TUPLE = "serializeToTuple",
		POPULATE_FROM_TUPLE = "populateFromTuple",
		POPULATE_FROM_BYTES = "populateFromBytes",
		SERIALIZE_TO_BYTES = "serializeToBytes";
	
	public static final String TRANSLATION_UTILS = 
		"translationUtils", FIELD_MAPPER = "fieldMapper";

	/**
	 * Sentinel in the cached hash meaning recompute. A real hash equal to it is stored as
	 * RESET_HASH_COLLISION_VALUE instead.
	 */
	public static final int NEEDS_RESET = -1;
	public static final int RESET_HASH_COLLISION_VALUE = -2;
	
	public UtilClasses getUtilClasses();

	/** Key uniquely identifying the schema associated with the class.
	 * @return class key
	 */
	public String getClassKey();

    public void assignThis(IDataClassBase other);

	/**
	 * Defaults just delegate to assignThis; implementors may override them.
	 */
	public default void assignNonManagedThis(DataClassBase other) {
		assignThis(other);
	}

	public default void assignSafe(DataClassBase other) {
		assignThis(other);
	}

    public String getFieldTypesHash();

    public int getFieldCount();
    public Schema getSanitizedSchema();
    
    /** Serialize {@code this} instance to a new tuple. If {@code visibleSchema}
     * is not null, the tuple is exposed as a read-only view with that schema.
     * 
     * @param visibleSchema  schema of the resulting tuple, may be null
     * @param captureManager capture support, may be null
     */
    public default Tuple serializeToTuple(Schema visibleSchema, CaptureManager captureManager)
    throws TupleException {
    	// Without a visible schema the raw tuple is returned; with one, it is wrapped read-only
    	// under that schema.
    	if (visibleSchema == null) {
    		return serializeToTupleImpl(this, captureManager);
    	}
    	Tuple base = serializeToTupleImpl(this, captureManager);
    	return new ReadOnlyTupleByIndexWrapper(visibleSchema, base);
    }


    /** Serialize {@code this} instance to a new sanitized tuple.
     * 
     * @param captureManager capture support, may be null
     */
    public default Tuple serializeToSanitizedTuple(CaptureManager captureManager)
    throws TupleException {
    	return serializeToTupleImpl(this, captureManager);
    }


    /**
     * Must be called after any field change so that the cached hash is recomputed.
     */
    public void changed();
    
    /** Set {@code this} data class instance state from given
     * tuple data.
     */
    public default void populateFromTuple(CaptureManager captureManager,
            Tuple tuple, RuntimeEnv env) throws TupleException {
    	// A checked StreamBaseException from the translator is rethrown as TupleException with
    	// that cause.
    	UtilClasses utils = getUtilClasses();
    	try {
    		utils.getPopulateFromTuple(this).transform(this, captureManager, tuple, env);
    	} catch (StreamBaseException e) {
    		throw new TupleException("error populating from tuple", e);
    	}
    }

    public int hashCodeImpl();
    
	public void clear();

	public void delete();

	/**
	 * tupleId is passed as the translator's opCode argument, and the translator's int result is
	 * returned.
	 */
	public default int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException {
		UtilClasses utils = getUtilClasses();
		try {
			return utils.getSerializeToBytes(this).transform(this, buffer, tupleId);
		} catch (StreamBaseException e) {
			throw new EvalException("serialization error", e);
		}
	}
    
	/**
	 * position is passed as opCode. Unlike the other translations, StreamBaseException propagates
	 * unwrapped.
	 */
	public default int populateFromBytes(byte[] array,
		ByteArrayUtils bau, int position, RuntimeEnv env) throws StreamBaseException {
		UtilClasses utils = getUtilClasses();
		return utils.getPopulateFromBytes(this).transform(this, array, bau, position, env);
	}


	/** true if the class heritor is a composite of utility classes that are used by all field translators */
    boolean combinedUtils();
	/** Get the temporary object set by {@link #setTempObject(Object)}.
	 * {@link #clearTempObject()}
	 */
	public Object getTempObj();
	/** Clears any object held by {@link #getTempObj()} */
	public void clearTempObject();
	/** Sets the temporary object for retrieval by {@link #getTempObj()} */
	public void setTempObject(Object o);
	
	/**
	 * A null or noop side drops out, and two nulls give null. If f1 maps A to B and f2 maps B to
	 * A, f1's input class equals f2's output class, so the pair collapses to a noop on A unless
	 * that schema has captures.
	 */
	public static FieldTransformer combineTransformers(
			FieldTransformer f1,
			FieldTransformer f2) {
		
		if (f1 == null || f1.isNoop()) {
			return f2;
		}
		else if (f2 == null || f2.isNoop()) {
			return f1;
		}
		if (f1.newInputDataClass().getClass().equals(f2.newOutputDataClass().getClass()) && 
				!SchemaUtil.hasCapture(f1.newInputDataClass().getSanitizedSchema())) {
			return new NoopFieldTransformer(f1.newInputDataClass().getSanitizedSchema());
		}
		else {
			return new ChainFieldTransformer(f1, f2);
		}
	}

	/**
	 * An empty list gives null. A single element is returned as is, even if it is null or a noop.
	 */
	public static FieldTransformer combineTransformers(List<FieldTransformer> transformers)
	{
		if (transformers.isEmpty()) {
			return null;
		}
		if (transformers.size() == 1) {
			return transformers.get(0);
		}
		List<FieldTransformer> toCombine = new ArrayList<>();
		for (FieldTransformer trans : transformers) {
			if (trans == null || trans.isNoop()) {
				continue;
			}
			toCombine.add(trans);
		}
		// When every entry is null or a noop, the first entry is returned unchanged, which may be
		// null.
		if (toCombine.isEmpty()) {
			if (transformers.isEmpty()) {
				return null;
			}
			else {
				return transformers.get(0);
			}
		}
		// Applies the same collapse rule, but only to the two ends of the whole list.
		if (toCombine.get(0).newInputDataClass().getClass().equals(toCombine.get(toCombine.size() - 1).newOutputDataClass().getClass()) && 
					!SchemaUtil.hasCapture(toCombine.get(0).newInputDataClass().getSanitizedSchema())) {
			return new NoopFieldTransformer(toCombine.get(0).newInputDataClass().getSanitizedSchema());
		}
		else {
			return new ChainFieldTransformer(toCombine);
		}
	}

	/**
	 * A checked StreamBaseException becomes a TupleException.
	 */
	public static Tuple serializeToTupleImpl(IDataClassBase dcb, CaptureManager captureManager) throws TupleException
	{
		UtilClasses utils = dcb.getUtilClasses();
		try {
			return utils.getSerializeToTuple(dcb).transform(dcb, captureManager);
		} catch (StreamBaseException e) {
			throw new TupleException("serialization error", e);
		}
	}

}
