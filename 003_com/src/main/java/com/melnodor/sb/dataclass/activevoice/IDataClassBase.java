/*
 * Defines the contract that generated data classes implement: field count, type hash, schema,
 * change notice, clearing, and a temporary object slot. Conversion to and from tuples and byte
 * buffers is done by default methods that fetch a transformer for this instance from
 * getUtilClasses() and run it. Tuple failures surface as TupleException and byte-serialization
 * failures as EvalException. Static helpers merge field transformers into a single one, a chain,
 * or a no-op.
 */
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

public interface IDataClassBase extends
        Serializable,
        Comparable<Object>,
        Cloneable,
        CloneableData,
        SBCloneable
{
    
    /**
     * SERIALIZE_TO_TUPLE, POPULATE_FROM_TUPLE, POPULATE_FROM_BYTES and SERIALIZE_TO_BYTES equal
     * the names of default methods declared below.
     */
    String SERIALIZE_TO_TUPLE = "serializeToTuple";
    String POPULATE_FROM_TUPLE = "populateFromTuple";
    String POPULATE_FROM_BYTES = "populateFromBytes";
    String SERIALIZE_TO_BYTES = "serializeToBytes";
    String TRANSLATION_UTILS = "translationUtils";
    String FIELD_MAPPER = "fieldMapper";
    
    public static final int NEEDS_RESET = -1;
    public static final int RESET_HASH_COLLISION_VALUE = -2;
    
    UtilClasses getUtilClasses();

    String getClassKey();
    void assignThis(IDataClassBase other);
    /**
     * Both defaults fall back to assignThis unless an implementation overrides them.
     */
    default void assignNonManagedThis(DataClassBase other) { assignThis(other); }
    default void assignSafe(DataClassBase other) { assignThis(other); }
    
    String getFieldTypesHash();
    int getFieldCount();

    Schema getSanitizedSchema();
    
    void changed();
    
    int hashCodeImpl();
    
    void clear();
    void delete();
    
    boolean combinedUtils();
    
    default Tuple serializeToSanitizedTuple(CaptureManager captureManager) throws TupleException {
        return serializeToTupleImpl(this, captureManager);
    }

    /**
     * With a null visibleSchema the serialized tuple is returned directly; otherwise the same
     * tuple is wrapped in a ReadOnlyTupleByIndexWrapper over visibleSchema.
     */
    default Tuple serializeToTuple(Schema visibleSchema, final CaptureManager captureManager) throws TupleException {
        if (visibleSchema == null)
            return serializeToTupleImpl(this, captureManager);

        Tuple base = serializeToTupleImpl(this, captureManager);
        return new ReadOnlyTupleByIndexWrapper(visibleSchema, base);
    }
    
    /**
     * A null or no-op side yields the other side, so two nulls give null. If f1's input data class
     * has the same class as f2's output and its schema has no capture, the pair becomes a no-op
     * over that schema. Otherwise the result is a chain of f1 and f2, in that order.
     */
    public static FieldTransformer combineTransformers(FieldTransformer f1, FieldTransformer f2) {
        if (f1 == null || f1.isNoop())
            return f2;
        if (f2 == null || f2.isNoop())
            return f1;
        if (f1.newInputDataClass().getClass().equals(f2.newOutputDataClass().getClass()) && !SchemaUtil.hasCapture(f1.newInputDataClass().getSanitizedSchema()))
            return new NoopFieldTransformer(f1.newInputDataClass().getSanitizedSchema());
        return new ChainFieldTransformer(f1, f2);
    }
    
    /**
     * An empty list gives null. A single element is returned as it is, even when it is null or a
     * no-op.
     */
    public static FieldTransformer combineTransformers(List<FieldTransformer> transformers) {
        if (transformers.isEmpty())
            return null;
        if (transformers.size() == 1)
            return transformers.get(0);
        List<FieldTransformer> toCombine = new ArrayList<FieldTransformer>();
        for (FieldTransformer trans : transformers) {
            if (trans == null || trans.isNoop())
                continue;
            toCombine.add(trans);
        }
        // If every element was null or a no-op, the first original element is returned.
        if (toCombine.isEmpty()) {
            if (transformers.isEmpty()) {
                return null;
            }
            return transformers.get(0);
        }
        // Only the first and last kept transformers are compared: the first one's input class
        // against the last one's output class.
        if (toCombine.get(0).newInputDataClass().getClass().equals(toCombine.get(toCombine.size() - 1).newOutputDataClass().getClass()) && !SchemaUtil.hasCapture(toCombine.get(0).newInputDataClass().getSanitizedSchema()))
            return new NoopFieldTransformer(toCombine.get(0).newInputDataClass().getSanitizedSchema());
        return new ChainFieldTransformer(toCombine);
    }
    
    /**
     * Shared by both tuple-serializing defaults; it asks the util classes for the serializer that
     * matches dcb.
     */
    static Tuple serializeToTupleImpl(
            IDataClassBase dcb, final CaptureManager captureManager) throws TupleException {
        UtilClasses utils = dcb.getUtilClasses();
        try {
            return utils.getSerializeToTuple(dcb).transform(dcb, captureManager);
        } catch (StreamBaseException e) {
            throw new TupleException("serialization error", e);
        }
    }

    default int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException {
        UtilClasses utils = getUtilClasses();
        try {
            // A StreamBaseException from the transformer is rethrown as EvalException.
            return utils.getSerializeToBytes(this).transform(this, buffer, tupleId);
        } catch (StreamBaseException e) {
            throw new EvalException("serialization error", e);
        }
    }
    
    default int populateFromBytes(final byte[] array, final ByteArrayUtils bau, final int position, final RuntimeEnv env) throws StreamBaseException {
        UtilClasses utils = getUtilClasses();
        // Unlike the other defaults, this one lets a StreamBaseException propagate unchanged.
        return utils.getPopulateFromBytes(this).transform(this, array, bau, position, env);
    }
    
    default void populateFromTuple(final CaptureManager captureManager, final Tuple tuple, final RuntimeEnv env) throws TupleException {
        UtilClasses utils = getUtilClasses();
        try {
            utils.getPopulateFromTuple(this).transform(this, captureManager, tuple, env);
        } catch (StreamBaseException e) {
            throw new TupleException("error populating from tuple", e);
        }
    }
    
    Object getTempObj();
    void clearTempObject();
    void setTempObject(Object tempObj);
}
