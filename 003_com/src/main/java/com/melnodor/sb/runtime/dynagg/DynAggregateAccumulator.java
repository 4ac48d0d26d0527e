/*
 * Holds aggregate state, either as one value or as one value per group-by key, and counts the
 * values in each group. Subclasses do the real arithmetic in doAdd and doRemove. add and remove
 * route each tuple through a four-state cache machine (INITIAL, COMPLETE, OVERFLOW, UNDERFLOW).
 * performAdd and performRemove clear the current key and saved value, call the hook, and pass any
 * UnderflowException to processUnderflowException, which restores the saved value, records the
 * group as underflowing, undoes the size change and rethrows. Dirty and new-group flags record
 * what changed since the last flush. Values travel as blob tuples of BLOB_SERIALISATION_SCHEMA
 * that carry size, identifier, new-group flag and cache state.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.DataClassWrapperBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.google.common.base.Function;
import com.melnodor.sb.google.common.collect.Iterables;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DynAggregateAccumulator
{
    /**
     * Each constant's ordinal is written to the _accumulatorStateOrdinal blob field and read back
     * by index, so reordering the constants changes how stored blobs are read.
     */
    public static enum CacheState
    {
        INITIAL,
        COMPLETE,
        OVERFLOW,
        UNDERFLOW
    }

    /**
     * One static set shared by every instance. getUnderflowingKeys returns it for an accumulator
     * without group-by that is in UNDERFLOW.
     */
    public static final Set<DataClassBase> UNDERFLOWING = new HashSet<DataClassBase>();

    public final static String KEY_SIZE_FIELD_NAME = "_refCount";
    public final static String ID_FIELD_NAME = "_id";
    final static String VALUE_FIELD_NAME = "_state";
    public final static String IS_NEW_GROUP_FIELD_NAME = "_isNewGroup";
    protected final static String GROUPBY_KEY_FIELD_NAME = "_groupBykey";
    private final static String _GROUPBY_SIZE_FIELD_NAME = "_groupBykeySize";
    private final static String _VALUE_SIZE_FIELD_NAME = "_stateSize";
    private final static String _ACCUMULATOR_STATE_ORDINAL = "_accumulatorStateOrdinal";
    private final static String _SERIALIZED_SCHEMA_NAME = "_serialised_schema";
    /**
     * The first identifier setKeyIdentifier hands out, and the fixed identifier of the single
     * implicit group when there is no group-by; toSerialisedBlobTuple asserts every identifier is
     * at least this.
     */
    private final static long _INITIAL_IDENTIFIER = 1L;

    /**
     * Layout written by toSerialisedBlobTuple. setValueFromSerialisedBlob and
     * mergeSerialisedBlobTuple assert their input has exactly this schema. Without group-by, the
     * key blob is null and its size is 0.
     */
    public static final Schema BLOB_SERIALISATION_SCHEMA = new Schema(_SERIALIZED_SCHEMA_NAME,
                                                                      Arrays.asList(new Schema.Field(GROUPBY_KEY_FIELD_NAME, CompleteDataType.forBlob()),
                                                                                    new Schema.Field(_GROUPBY_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                                                                                    new Schema.Field(_ACCUMULATOR_STATE_ORDINAL, CompleteDataType.forInt()),
                                                                                    new Schema.Field(VALUE_FIELD_NAME, CompleteDataType.forBlob()),
                                                                                    new Schema.Field(_VALUE_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                                                                                    new Schema.Field(KEY_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                                                                                    new Schema.Field(ID_FIELD_NAME, CompleteDataType.forLong()),
                                                                                    new Schema.Field(IS_NEW_GROUP_FIELD_NAME, CompleteDataType.forBoolean())));


    //duplicates the above schema except for the value fields
    public static final Schema KEY_BLOB_SERIALISATION_SCHEMA = new Schema("_serialised_key_schema",
                                                                      Arrays.asList(new Schema.Field(GROUPBY_KEY_FIELD_NAME, CompleteDataType.forBlob()),
                                                                                    new Schema.Field(_GROUPBY_SIZE_FIELD_NAME, CompleteDataType.forInt())));

    

    /**
     * Reusable holder that getElement fills when the incoming tuple does not already wrap a data
     * class, so each call overwrites what the previous call returned.
     */
    private final DataClassBase m_cachedValue;
    /**
     * Reusable holder for keys, filled by getKeyElement in the same way; it is null when
     * getKeySchema returns null.
     */
    private final DataClassBase m_cachedKey;
    /**
     * Set by the subclass through setCurrentKey during doAdd or doRemove, and cleared before each
     * of them. adjustCacheSize, checkForUnderflow, checkForTransitionToInitialState and
     * processUnderflowException read it afterwards.
     */
    private DataClassBase m_currentKey;

    /**
     * Last known good value of the group being changed. The subclass sets it through
     * setSavedValue, and processUnderflowException writes it back when an underflow occurs.
     */
    private DataClassWrapperBase m_savedValue;

    /**
     * Per-group state, used only with group-by. A key may stay here with a size of 0, and getValue
     * then returns the initial value for it.
     */
    private final Map<DataClassBase, DataClassWrapperBase> m_valueByKey = new HashMap<DataClassBase, DataClassWrapperBase>();
    /**
     * The single state used when there is no group-by.
     */
    private DataClassWrapperBase m_value;


    /**
     * Stable identifier per key, taken from m_nextIdentifier. reset does not clear it, so a key
     * seen again keeps the identifier it had before.
     */
    private final Map<DataClassBase, Long> m_idByKey = new HashMap<DataClassBase, Long>();
    private long m_nextIdentifier = _INITIAL_IDENTIFIER;
    /**
     * Keys that have received an identifier since the last resetDirty or clearAllDirtyFlags;
     * serialised as the _isNewGroup field.
     */
    private final Set<DataClassBase> m_newGroups = new HashSet<DataClassBase>();
    /**
     * Dirty flag used only without group-by; the group-by form is m_dirtyKeys.
     */
    private boolean m_dirty = false;
    private final Set<DataClassBase> m_dirtyKeys = new HashSet<DataClassBase>();
    /**
     * Group-by keys whose add or remove underflowed. Later adds and removes for them are ignored
     * while in UNDERFLOW, and only reset empties this set.
     */
    private final Set<DataClassBase> m_underFlowingGroups = new HashSet<DataClassBase>();
    private CacheState m_cacheState = CacheState.INITIAL;

    /**
     * Count of values without group-by, or the sum of all entries in m_groupSize with group-by.
     * incrementSize, decrementSize and setSize(key, size) keep the two in step.
     */
    private int m_totalNumberOfValues = 0;
    private final Map<DataClassBase, Integer> m_groupSize = new HashMap<DataClassBase, Integer>();

    private static final Logger _LOGGER = LoggerFactory.getLogger(DynAggregateAccumulator.class);

    /**
     * Most public mutators and readers assert that the current thread holds this lock, which
     * callers take through lock or tryLock.
     */
    private final ReentrantLock m_lock = new ReentrantLock();

    /**
     * Presents the single non-group-by value as a map entry, so getEntries can return one iterable
     * shape for both modes. The entry is read only: setValue throws.
     */
    private static class SingleBucketEntry
        implements Map.Entry<DataClassBase, DataClassWrapperBase>
    {
        private final DataClassWrapperBase bucket;

        public SingleBucketEntry(DataClassWrapperBase bucket)
        {
            this.bucket = bucket;
        }

        @Override
        public DataClassBase getKey()
        {
            // The implicit group has no key. Callers use hasGroupBy to pick the keyless overloads,
            // and toSerialisedBlobTuple asserts that the key is null in this mode.
            return null;
        }

        @Override
        public DataClassWrapperBase getValue()
        {
            return bucket;
        }

        @Override
        public DataClassWrapperBase setValue(DataClassWrapperBase value)
        {
            throw new UnsupportedOperationException("read only entry!");
        }
    }

    /**
     * Calls the abstract getValueTupleSchema, getInitialValue and getKeySchema while still in the
     * base constructor. Subclass field initialisers and constructors have not run at that point,
     * so these overrides must not rely on subclass instance fields.
     */
    protected DynAggregateAccumulator()
    {
        super();
        m_cachedValue = DataClassFactories.getDataClass(getValueTupleSchema());
        m_value = getInitialValue(null);
        Schema schema = getKeySchema();
        m_cachedKey = schema == null ? null : DataClassFactories.getDataClass(schema);

        // reset asserts that the lock is held, so the constructor takes the lock just for that
        // call.
        lock();
        reset();
        unlock();
    }

    /**
     * Returns to INITIAL with no groups, no sizes, no dirty flags and no underflowing keys, and a
     * fresh initial value for the single group. Key identifiers and m_nextIdentifier are kept.
     */
    public final void reset()
    {
        assert m_lock.isHeldByCurrentThread() : this;

        setCurrentCacheState("reset", CacheState.INITIAL);
        clearAllDirtyFlags();
        resetSize();
        m_underFlowingGroups.clear();
        m_valueByKey.clear();
        m_value = getInitialValue(null);
    }

    protected final CacheState getCurrentCacheState()
    {
        return m_cacheState;
    }

    /**
     * Logs only real transitions; setting the same state again is silent.
     */
    private void setCurrentCacheState(String name, CacheState state)
    {
        if (state != m_cacheState) {
            _LOGGER.debug("Cache transition in {} from {} -> {}", name, getCurrentCacheState(), state);
        }
        m_cacheState = state;
    }

    public final void add(Tuple value)
        throws UnderflowException, EvalException
    {
        assert m_lock.isHeldByCurrentThread() : this;
        // When the tuple is not a DataClassTupleBase this is the shared m_cachedValue, so it is
        // only valid until the next getElement call.
        final DataClassBase element = getElement(value);
        final String name = "add";

        _LOGGER.debug("Adding {} in {}", value, getCurrentCacheState());

        switch(getCurrentCacheState()) {
        // The first value after a reset or after emptying always moves the cache to COMPLETE.
        case INITIAL:
            //initial state never overflows
            boolean overflow = performAdd(element);
            assert !overflow : "Invalid overflow in initial state "+this;
            setCurrentCacheState(name, CacheState.COMPLETE);
            break;
        case COMPLETE:
            // An overflowing add in COMPLETE moves to OVERFLOW, and adjustCacheSize takes back the
            // count for the value that was not kept.
            if (performAdd(element)) {
                setCurrentCacheState(name, CacheState.OVERFLOW);
                adjustCacheSize();
            }
            break;
        case OVERFLOW:
            // In OVERFLOW, processUnderflowException has already moved the state to UNDERFLOW
            // before rethrowing, so this catch sees UNDERFLOW and only passes the exception on.
            try {
                overflow = performAdd(element);
                assert overflow : "Overflow not reported for "+this;
                adjustCacheSize();
            } catch (UnderflowException e) {
                //failed to perform immediate add
                setCurrentCacheState(name, CacheState.UNDERFLOW);
                throw e;
            }
            break;
        case UNDERFLOW:
            performAddInUnderflow(element);
            break;
        default:
            assert false : "Invalid cache state "+getCurrentCacheState();
        }
    }

    //underflow mode only allows new groups if they have not underflowed previously
    //therefore any aggregate that is being affected has not been seen in the underflow,
    //so the normal add call is fine
    private void performAddInUnderflow(DataClassBase value)
        throws EvalException
    {
        // Used only in UNDERFLOW, where a whole accumulator without group-by ignores changes and a
        // group-by accumulator ignores only the groups already marked.
        assert getCurrentCacheState() == CacheState.UNDERFLOW : this;
        if (!hasGroupBy()) {
            //there is only a single implicit group
            _LOGGER.debug("Ignoring non-group-by add of {} in UNDERFLOW", value);
            return;
        }
        DataClassBase key = getKeyFromValue(value);
        if (isUnderflowing(key)) {
            //already underflowing, so the add can be ignored
            _LOGGER.debug("Ignoring group-by add of {} in UNDERFLOW", value);
            return;
        }
        // processUnderflowException returns early in UNDERFLOW, so a failing doAdd here neither
        // marks the key as underflowing nor restores its saved value.
        try {
            //the event does not underflow, so can be added
            boolean overflow = performAdd(value);
            if (overflow) {
                adjustCacheSize();
            }
        } catch (UnderflowException e) {
            //failed to perform immediate add
        }
    }

    public final void remove(Tuple value)
        throws UnderflowException, EvalException
    {
        assert m_lock.isHeldByCurrentThread() : this;
        final DataClassBase element = getElement(value);

        _LOGGER.debug("Removing {} in {}", value, getCurrentCacheState());

        // INITIAL holds no values, so a remove there is rejected. COMPLETE may fall back to
        // INITIAL once emptied. OVERFLOW treats the emptying of a group as an underflow.
        switch(getCurrentCacheState()) {
        case INITIAL:
            throw new IllegalStateException("Remove not allowed in Initial state: "+value);
        case COMPLETE:
            performRemove(element);
            checkForTransitionToInitialState(element);
            break;
        case OVERFLOW:
            performRemove(element);
            checkForUnderflow();
            break;
        case UNDERFLOW:
            performRemoveInUnderflow(element);
            break;
        default:
            assert false : "Invalid cache state "+getCurrentCacheState();
        }
    }

    /**
     * Adds made while overflowing are not counted. With group-by, a group of size 3 drops to 2,
     * but a group of size 1 or 0 is left as it is. Without group-by, the total always drops by
     * one.
     */
    private void adjustCacheSize()
    {
        assert getCurrentCacheState() == CacheState.OVERFLOW || getCurrentCacheState() == CacheState.UNDERFLOW : this;

        if (hasGroupBy()) {
            if (getSize(getCurrentKey()) > 1) {
                //the add overflowed, so the value is not counted in this group
                decrementSize(getCurrentKey());
            }
        } else {
            decrementSize();
        }
    }

    //checks for underflow when removing the last value from the cache
    private void checkForUnderflow()
        throws UnderflowException
    {
        assert getCurrentCacheState() == CacheState.OVERFLOW : this;
        final String name = "remove-last-value-in-overflow";
        final String message = "Cache transitioned to empty in overflow";

        if (hasGroupBy()) {
            // This relies on the subclass having called setCurrentKey in doRemove, because
            // getCurrentKey asserts that a key was set.
            if (isEmpty(getCurrentKey())) {
                //attempt to remove last value for this key
                processUnderflowException(name, false, new UnderflowException(message));
            }
        } else if (isEmpty()) {
            processUnderflowException(name, false, new UnderflowException(message));
        }
    }

    //checks for a transition to the INITIAL state to set initial values for the aggregate calulation
    private void checkForTransitionToInitialState(DataClassBase value)
    {
        // Once nothing at all remains, the next add is treated as a first add again.
        if (isEmpty()) {
            setCurrentCacheState("remove", CacheState.INITIAL);
        }
        if (hasGroupBy()) {
            // An emptied group keeps its map entry but gets a fresh initial value, so later reads
            // do not see stale state.
            if (isEmpty(getCurrentKey())) {
                //the group has no values left, so reset it to the initial value
                setValue(getCurrentKey(), getInitialValue(getCurrentKey()));
            }
        } else if (isEmpty()) {
            m_value = getInitialValue(null);
        }
    }

    private void performRemove(DataClassBase element)
        throws EvalException
    {
        // Both are cleared first because setCurrentKey and setSavedValue assert they are unset, so
        // the subclass can set each once per operation.
        clearCurrentKey();
        clearSavedValue();
        try {
            doRemove(element);
        } catch (UnderflowException e) {
            processUnderflowException("remove", false, e);
        } catch (CloneNotSupportedException e) {
            throw new EvalException("Error removing value", e);
        }
    }

    private void performRemoveInUnderflow(DataClassBase value)
        throws EvalException
    {
        assert getCurrentCacheState() == CacheState.UNDERFLOW : this;
        // Same rules as performAddInUnderflow, but for removals.
        if (!hasGroupBy()) {
            //there is only a single implicit group
            _LOGGER.debug("Ignoring non-group-by remove of {} in UNDERFLOW", value);
            return;
        }

        DataClassBase key = getKeyFromValue(value);
        if (isUnderflowing(key)) {
            //already underflowing, so the remove can be ignored
            _LOGGER.debug("Ignoring group-by remove of {} in UNDERFLOW", value);
            return;
        }
        try {
            performRemove (value);
        } catch (UnderflowException e) {
            //failed to perform immediate remove
        }
    }

    /**
     * In COMPLETE the underflow is swallowed and the operation stands. In UNDERFLOW it is also
     * swallowed, and only group-by accumulators can reach that case. From any other state the
     * cache moves to UNDERFLOW, the saved value is written back, the dirty and new flags are
     * cleared, and the size is decremented after an add or incremented after a remove. The
     * exception is then rethrown.
     */
    private void processUnderflowException(String name, boolean add, UnderflowException e)
        throws UnderflowException
    {
        if (getCurrentCacheState() == CacheState.COMPLETE) {
            return;
        }
        if (getCurrentCacheState() == CacheState.UNDERFLOW) {
            assert hasGroupBy() : this;
            return;
        }

        UnderflowException exception = e;
        setCurrentCacheState(name, CacheState.UNDERFLOW);
        if (hasGroupBy()) {
            // With group-by, the rethrown exception carries the current key, a message that
            // includes the key's tuple text, and getApproximateKeySize.
            exception = updateUnderflowException(exception);
            if (hasSavedValue()) {
                //reset the group back to the last known good value, and record that
                //it is has underflowed (and return to the caller that indicates this)
                setValue(getCurrentKey(), getSavedValue());
            }
            resetDirty(getCurrentKey());
            addUnderFlowKey(getCurrentKey());
            if (add) {
                decrementSize(getCurrentKey());
            } else {
                incrementSize(getCurrentKey());
            }
        } else {
            if (hasSavedValue()) {
                setValue(getSavedValue());
            }
            resetDirty();
            if (add) {
                decrementSize();
            } else {
                incrementSize();
            }
        }
        throw exception;
    }

    /**
     * Returns doAdd's overflow flag, or false when an underflow was swallowed by
     * processUnderflowException.
     */
    private boolean performAdd(DataClassBase element)
        throws EvalException
    {
        boolean overflow = false;
        clearCurrentKey();
        clearSavedValue();
        try {
            overflow = doAdd(element);
        } catch (UnderflowException e) {
            processUnderflowException("add", true, e);
        } catch (CloneNotSupportedException e) {
            throw new EvalException("Error adding value", e);
        }
        return overflow;
    }

    private UnderflowException updateUnderflowException(UnderflowException exception)
    {
        assert hasGroupBy() : this;
        final String message = exception.getMessage()+
            " for group-by key value "+getKeyTuple(getCurrentKey());

        return new UnderflowException(getCurrentKey(), message, getApproximateKeySize());
    }

    private DataClassBase getElement(Tuple value)
        throws EvalException
    {
        assert value != null : this;
        final DataClassBase element;

        // A tuple that already wraps a data class is used directly without copying; any other
        // tuple is copied into the shared holder and marked changed.
        if (value instanceof DataClassTupleBase) {
            element = ((DataClassTupleBase)value).getDataClass();
        } else {
            try {
                m_cachedValue.populateFromTuple(null, value, getEnv());
            } catch (TupleException e) {
                throw new EvalException("Error populating tuple", e);
            }
            m_cachedValue.changed();
            element = m_cachedValue;
        }
        return element;
    }

    /**
     * Key counterpart of getElement; it requires a key schema, because m_cachedKey is asserted
     * non-null.
     */
    private DataClassBase getKeyElement(Tuple key)
        throws TupleException
    {
        assert key != null : this;
        assert m_cachedKey != null : this;

        DataClassBase element;
        if (key instanceof DataClassTupleBase) {
            element = ((DataClassTupleBase)key).getDataClass();
        } else {
            m_cachedKey.populateFromTuple(null, key, getEnv());
            m_cachedKey.changed();
            element = m_cachedKey;
        }
        return element;
    }

    /**
     * Drops the group's value and size, then its dirty and new flags, then its identifier.
     * clearGroup may mark the key dirty, but resetDirty then unmarks it, so the removed group is
     * not reported by getDirtyValues. clearKeyIdentifier asserts the key had an identifier.
     */
    public final void removeGroup(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert m_lock.isHeldByCurrentThread() : this;

        clearGroup(key);
        resetDirty(key);
        clearKeyIdentifier(key);
    }

    final DataClassTupleBase createValueTuple()
    {
        return getValueFactory().newDataClassTuple();
    }

    /**
     * Returns the live map, not a copy.
     */
    protected final Map<DataClassBase,DataClassWrapperBase> getGroupByBuckets()
    {
        assert hasGroupBy() : this;
        return m_valueByKey;
    }
    
    /**
     * Only valid after the subclass has called setCurrentKey in the current doAdd or doRemove.
     */
    protected final DataClassBase getCurrentKey()
    {
        assert hasGroupBy() : this;
        assert m_currentKey != null : this;
        return m_currentKey;
    }

    protected final void setCurrentKey(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key !=  null : this;
        assert m_currentKey == null : this;

        m_currentKey = key;
    }

    /**
     * Delegates to the subclass. A CloneNotSupportedException only trips the assertion, so with
     * assertions disabled the result is null.
     */
    private DataClassBase getKeyFromValue(DataClassBase value)
        throws EvalException
    {
        assert hasGroupBy() : this;
        DataClassBase key = null;
        try {
            key = doGetKeyFromValue(value);
        }
        catch (CloneNotSupportedException e) {
            assert false : (e);
        }
        return key;
    }

    protected abstract DataClassBase doGetKeyFromValue(DataClassBase value)
        throws EvalException, CloneNotSupportedException;

    private void clearCurrentKey()
    {
        m_currentKey = null;
    }

    protected final DataClassWrapperBase getSavedValue()
    {
        assert m_savedValue != null : this;
        return m_savedValue;
    }

    /**
     * At most once per operation; performAdd and performRemove clear it beforehand.
     */
    protected final void setSavedValue(DataClassWrapperBase value)
    {
        assert value != null : this;
        assert m_savedValue == null : this;
        m_savedValue = value;
    }

    private boolean hasSavedValue() {
        return m_savedValue != null;
    }

    private void clearSavedValue()
    {
        m_savedValue = null;
    }

    protected abstract DataClassTupleFactory getValueFactory();

    protected abstract Schema getKeySchema();

    public abstract Schema getValueSchema();
    
    protected abstract Schema getValueTupleSchema();

    /**
     * Returns true when the value overflowed the cache. For group-by, the post-processing reads
     * getCurrentKey, so the subclass is expected to set it here.
     */
    protected abstract boolean doAdd(DataClassBase value)
        throws EvalException, UnderflowException, CloneNotSupportedException;

    protected abstract void doRemove(DataClassBase value)
        throws EvalException, UnderflowException, CloneNotSupportedException;

    protected abstract DataClassWrapperBase copyUnmanaged(DataClassWrapperBase value)
        throws EvalException;

    protected abstract int getApproximateKeySize();

    protected abstract int getApproximateValueSize();

    protected abstract DataClassTupleFactory getGroupByKeyTupleFactory();

    //merges values with this state
    public final void merge(DataClassBase key, DynAggregateAccumulator source)
        throws EvalException
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert source != null : this;
        assert hasGroupBy() == source.hasGroupBy() : this+":"+source;
        assert describe().equals(source.describe()) : this+":"+source;
        assert m_lock.isHeldByCurrentThread() : this;
        assert source.m_lock.isHeldByCurrentThread() : this;

        setCurrentCacheState("merge", source.getCurrentCacheState());
        try {
            doMergeValue(key, source.getValue(key), source.getSize(key));
        } catch (CloneNotSupportedException e) {
            throw new EvalException(e);
        }
    }

    protected abstract void doMergeValue(DataClassBase key,
                                         DataClassWrapperBase value, int refCount)
        throws EvalException, CloneNotSupportedException;

    /**
     * The subclass merges the blob's contents first, and then the cache state stored in the blob
     * replaces the current one.
     */
    void mergeSerialisedBlobTuple(Tuple blob)
        throws StreamBaseException
    {
        assert blob != null : this;
        assert blob.getSchema().equals(BLOB_SERIALISATION_SCHEMA);

        doMergeSerializedBlobTuple(blob);
        assert CacheState.values().length >= blob.getInt(_ACCUMULATOR_STATE_ORDINAL);
        CacheState state = CacheState.values()[blob.getInt(_ACCUMULATOR_STATE_ORDINAL)];
        setCurrentCacheState("merge-blob", state);
    }

    protected abstract void doMergeSerializedBlobTuple(Tuple blob)
        throws StreamBaseException;

    protected abstract DataClassBase calculate(DataClassWrapperBase value)
        throws EvalException;

    protected abstract List<String> getGroupByExprs();

    /* ------------ tuple methods --------------- */

    public final Tuple getKeyTuple(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        DataClassTupleBase tuple =
            getGroupByKeyTupleFactory().newDataClassTuple();
        tuple.setDataClass(key);
        return tuple;
    }

    /**
     * Accepts either a wrapping tuple or a plain tuple, which is copied into m_cachedKey.
     */
    Tuple getValue(Tuple key)
        throws EvalException, TupleException
    {
        assert key != null : this;
        assert hasGroupBy() : this;
        DataClassBase element = getKeyElement(key);
        return getValueAsTuple(element);
    }

    /**
     * Returns null for a key that was never stored, the initial value for a stored key whose size
     * is 0, and the stored value otherwise.
     */
    public final DataClassWrapperBase getValue(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert m_lock.isHeldByCurrentThread() : this;
        DataClassWrapperBase value = getValueByKey(key);
        if (value == null) {
            return value;
        }
        if (isEmpty(key)) {
            return getInitialValue(key);
        }
        return value;
    }

    protected final DataClassWrapperBase getValueByKey(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        return m_valueByKey.get(key);
    }

    protected final void setValue(DataClassBase key, DataClassWrapperBase value)
    {
        assert hasGroupBy() : this;
        assert key != null;
        assert value != null;

        m_valueByKey.put(key, value);
    }

    protected final void setValue(DataClassWrapperBase value)
    {
        assert !hasGroupBy() : this;
        assert value != null;
        m_value = value;
    }

    protected final DataClassWrapperBase getValue()
    {
        assert !hasGroupBy() : this;
        return m_value;
    }

    //gets zero (initialized) or null if not supported
    protected abstract DataClassWrapperBase getInitialValue(DataClassBase key);

    protected abstract String describe();

    /**
     * Only the first call for a key assigns an identifier and flags the key as new. For example,
     * three distinct keys receive 1, 2 and 3, and repeat calls for them change nothing.
     */
    protected void setKeyIdentifier(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        if (!m_idByKey.containsKey(key)) {
            m_idByKey.put(key, m_nextIdentifier);
            ++m_nextIdentifier;
            boolean added = m_newGroups.add(key);
            assert added : key;
        }
    }

    /**
     * Used when restoring from a blob, and overwrites any existing identifier. The key is flagged
     * new only if it had no identifier before, and m_nextIdentifier is not advanced.
     */
    private void setKeyIdentifier(DataClassBase key, long identifier)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        Long value = m_idByKey.put(key, new Long(identifier));
        if (value == null) {
            m_newGroups.add(key);
        }
    }

    private void clearKeyIdentifier(DataClassBase key)
    {
        Long identifier = m_idByKey.remove(key);
        assert identifier != null : key;
    }

    /**
     * A group that still held values is marked dirty so its change is reported. markDirty finds
     * the value still present and does not replace it, then the size is set to 0, which also
     * lowers the total, and the value is dropped.
     */
    public final void clearGroup(DataClassBase key)
    {
        assert m_lock.isHeldByCurrentThread() : this;
        assert hasGroupBy() : this;
        assert key != null : this;

        if (getSize(key) != 0) {
            markDirty(key);
        }
        resetSize(key);
        m_valueByKey.remove(key);
    }

    public final void markDirty(Tuple blob)
        throws StreamBaseException
    {
        assert hasGroupBy() : this;
        assert blob != null : this;
        assert m_lock.isHeldByCurrentThread() : this;

        doMarkDirty(blob);
    }

    protected abstract void doMarkDirty(Tuple blob)
        throws StreamBaseException;

    /**
     * If the key has no stored value, an initial value with size 0 is created so that
     * getDirtyValues and the serialisers have something to emit for it.
     */
    public final void markDirty(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert m_lock.isHeldByCurrentThread() : this;

        setDirty(key);
        if (m_valueByKey.get(key) == null) {
            m_valueByKey.put(key, getInitialValue(key));
            resetSize(key);
        }
    }

    public final void markDirty() {
        assert !hasGroupBy() : this;
        assert m_lock.isHeldByCurrentThread() : this;
        setDirty();
    }

    /**
     * For group-by this returns the live internal set; without group-by it returns the shared
     * UNDERFLOWING set in UNDERFLOW and an empty set otherwise.
     */
    public final Set<DataClassBase>
        getUnderflowingKeys()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        if (hasGroupBy()) {
            return m_underFlowingGroups;
        }
        if (getCurrentCacheState() == CacheState.UNDERFLOW) {
            return UNDERFLOWING;
        }
        return Collections.emptySet();
    }

    public final Set<DataClassBase>
        getDirtyKeys()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        if (hasGroupBy()) {
            // Returns a copy, so callers may iterate it and then call clearAllDirtyFlags without
            // disturbing the iteration.
            return new HashSet<DataClassBase>(m_dirtyKeys);
        }
        return Collections.emptySet();
    }

    public final void clearAllDirtyFlags()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        if (hasGroupBy()) {
            m_dirtyKeys.clear();
            m_newGroups.clear();
        }
        else
        {
            m_dirty = false;
        }
    }

    /**
     * The key must already have an identifier; the assertion guards this, and with assertions off
     * a missing one fails on unboxing.
     */
    private long getKeyIdentifier(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        Long identifier = m_idByKey.get(key);
        assert identifier != null : this;
        return identifier;
    }

    private long getKeyIdentifier()
    {
        assert !hasGroupBy() : this;
        return _INITIAL_IDENTIFIER;
    }

    //check if the given key has been added to or removed from
    private boolean isNewGroup(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        // True from the moment the key gets an identifier until resetDirty or clearAllDirtyFlags.
        return m_newGroups.contains(key);
    }

    //check if any group has been added to or removed from
    final boolean hasNewGroup()
    {
        return !m_newGroups.isEmpty();
    }

    public final boolean isUnderflowing()
    {
        assert !hasGroupBy() : this;
        return getCurrentCacheState().equals(CacheState.UNDERFLOW);
    }

    /**
     * The assertion ties membership to the UNDERFLOW state: a key in the set while the cache is in
     * another state trips it.
     */
    public final boolean isUnderflowing(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        final boolean underflow = m_underFlowingGroups.contains(key);
        assert
            !underflow ||
            getCurrentCacheState().equals(CacheState.UNDERFLOW) : this;
        return underflow;
    }

    protected final boolean isOverflowing()
    {
        return getCurrentCacheState() == CacheState.OVERFLOW;
    }

    protected final boolean isDirty(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        return m_dirtyKeys.contains(key);
    }

    public final boolean isDirty()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        if (hasGroupBy()) {
            return !m_dirtyKeys.isEmpty();
        }
        return m_dirty;
    }

    /**
     * Chooses between the two storage modes, per-key maps or a single value, and most accessors
     * assert which mode they expect.
     */
    public abstract boolean hasGroupBy();

    protected abstract boolean canOverflow();
    protected abstract boolean canUnderflow();

    protected abstract int getCacheSize();

    /**
     * The subclass restores the value first, typically through setNewValue, and the cache state
     * stored in the blob is then adopted.
     */
    public final void setValueFromSerialisedBlob(Tuple blob)
        throws StreamBaseException
    {
        assert blob != null : this;
        assert blob.getSchema().equals(BLOB_SERIALISATION_SCHEMA);
        assert m_lock.isHeldByCurrentThread() : this;

        doSetSerializedBlobValue(blob);

        assert CacheState.values().length >= blob.getInt(_ACCUMULATOR_STATE_ORDINAL);
        CacheState state = CacheState.values()[blob.getInt(_ACCUMULATOR_STATE_ORDINAL)];
        setCurrentCacheState("set-blob", state);
    }

    protected abstract void doSetSerializedBlobValue(Tuple blob)
        throws StreamBaseException;

    /**
     * Restores one group in one step: value, count, identifier and dirty flag. Without group-by
     * the identifier must be the fixed initial one. With group-by, setSize adjusts the total by
     * the difference from the previous count.
     */
    protected final void setNewValue(DataClassBase key, DataClassWrapperBase value,
                               int groupSize, long identifier)
        throws StreamBaseException
    {
        if (!hasGroupBy())  {
            assert identifier == _INITIAL_IDENTIFIER : this;
            setValue(value);
            setSize(groupSize);
            setDirty();
        } else {
            setValue(key, value);
            setSize(key, groupSize);
            setKeyIdentifier(key, identifier);
            setDirty(key);
        }
     }


    public int getSize()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        return m_totalNumberOfValues;
    }

    int getSize(Tuple tuple)
        throws TupleException
    {
        assert tuple != null : this;
        assert hasGroupBy() : this;
        return getSize(getKeyElement(tuple));
    }

    /**
     * Keys with no size entry count as empty.
     */
    public final boolean isEmpty(DataClassBase key) {
        assert m_lock.isHeldByCurrentThread() : this;
        return getSize(key) <= 0;
    }

    private boolean isEmpty() {
        return m_totalNumberOfValues == 0;
    }

    /**
     * A key with no entry has size 0.
     */
    protected int getSize(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        Integer groupSize = m_groupSize.get(key);
        int size = groupSize == null ? 0 : groupSize;
        assert size >= 0 : key+":"+this;
        return size;
    }

    protected final void incrementSize()
    {
        assert !hasGroupBy() : this;
        m_totalNumberOfValues++;
    }

    protected final void decrementSize()
    {
        assert !hasGroupBy() : this;
        m_totalNumberOfValues--;
        assert m_totalNumberOfValues >= 0 : this;
    }

    protected final void incrementSize(DataClassBase key)
    {
        incrementSize(key, 1);
    }

    /**
     * Keeps the total in step. For example, with no entry for the key and an increment of 2, the
     * group becomes 2 and the total rises by 2.
     */
    protected final void incrementSize(DataClassBase key, int increment)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        m_totalNumberOfValues += increment;
        Integer groupSize = m_groupSize.get(key);
        if (groupSize != null) {
            groupSize += increment;
            m_groupSize.put(key, groupSize);
        } else {
            m_groupSize.put(key, new Integer(increment));
        }
    }

    /**
     * Never goes below zero: a group at 0 stays at 0 and the total is unchanged, and a key with no
     * entry gets an entry of 0.
     */
    protected final void decrementSize(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        Integer groupSize = m_groupSize.get(key);
        if (groupSize != null) {
            assert groupSize >= 0 : groupSize+":"+this;
            if (groupSize != 0) {
                m_totalNumberOfValues--;
                groupSize--;
            }
            m_groupSize.put(key, groupSize);
        } else {
            m_groupSize.put(key, new Integer(0));
        }
    }

    protected final void setSize(int size) {
        assert size >= 0 : size;
        assert !hasGroupBy() : this;

        m_totalNumberOfValues = size;
    }

    /**
     * Replaces the count and moves the total by the difference. For example, with a previous count
     * of 3, a total of 10 and a new size of 5, the total becomes 12.
     */
    protected final void setSize(DataClassBase key, int size)
    {
        assert hasGroupBy() : this;
        assert key != null : this;

        Integer previous = m_groupSize.put(key, new Integer(size));
        if (previous != null) {
            m_totalNumberOfValues -= previous;
        }
        m_totalNumberOfValues += size;
    }

    private void resetSize()
    {
        m_groupSize.clear();
        m_totalNumberOfValues = 0;
    }

    private void addUnderFlowKey(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert getCurrentCacheState().equals(CacheState.UNDERFLOW) : this;
        m_underFlowingGroups.add(key);
    }

    protected final void setDirty()
    {
        assert !hasGroupBy() : this;
        m_dirty = true;
    }

    protected final void setDirty(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        m_dirtyKeys.add(key);
    }

    /**
     * Clears both the dirty flag and the new-group flag, so the key is neither re-emitted nor
     * reported as new.
     */
    public final void resetDirty(DataClassBase key)
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert m_lock.isHeldByCurrentThread() : this;

        m_dirtyKeys.remove(key);
        m_newGroups.remove(key);
    }

    protected final void resetDirty() {
        assert !hasGroupBy() : this;
        m_dirty = false;
    }

    /**
     * Keeps a size entry of 0 rather than removing the key from m_groupSize.
     */
    protected final void resetSize(DataClassBase key)
    {
        setSize(key, 0);
    }

    /**
     * Used in nearly every assertion message, and it calls the abstract canOverflow, canUnderflow,
     * hasGroupBy and getCacheSize.
     */
    @Override
    public String toString()
    {
        return "DynAggregateAccumulator ["
            + "m_cacheState=" + m_cacheState
            + ", m_totalNumberOfValues=" + m_totalNumberOfValues
            + ", canOverflow=" + canOverflow()
            + ", canUnderflow=" + canUnderflow()
            + ", hasGroupBy=" + hasGroupBy()
            + ", cacheSize=" + getCacheSize()
            + ", m_currentKey=" + m_currentKey
            + ", m_lock=" + m_lock
            + "]";
    }
    
    /**
     * With group-by this is the live entry set of m_valueByKey, so changing the map while
     * iterating will fail. Without group-by it is a one-entry list with a null key.
     */
    private Iterable<Map.Entry<DataClassBase, DataClassWrapperBase>> getEntries() {
        if (hasGroupBy()) {
            return m_valueByKey.entrySet();
        }
        return singleEntry(m_value);
    }
    
    //gets the default static run time environment
    protected final RuntimeEnv getEnv() {
        return RuntimeEnv.DEFAULT_STATIC;
    }

    /**
     * Merges every entry of source, passing each group's count, or source's total when there is no
     * group-by, and only then adopts source's cache state. It returns this so calls can be
     * chained.
     */
    public final DynAggregateAccumulator merge(DynAggregateAccumulator source) throws EvalException {
        assert hasGroupBy() == source.hasGroupBy() : this+":"+source;
        assert describe().equals(source.describe()) : this+":"+source;
        assert m_lock.isHeldByCurrentThread() : this;
        assert source.m_lock.isHeldByCurrentThread() : this;
        
        try {
            for (Map.Entry<DataClassBase,DataClassWrapperBase> e : source.getEntries()) {
                final int size = source.hasGroupBy() ? source.getSize(e.getKey()) : source.getSize();
                doMergeValue(e.getKey(), e.getValue(), size);
            }
            setCurrentCacheState("merge", source.getCurrentCacheState());
            return this;
        } catch (CloneNotSupportedException ex) {
            throw new EvalException(ex);
        }
    }
    
    /**
     * The transform is lazy: values are computed as the result is iterated, so the lock must still
     * be held then, because getValue(key) asserts it. EvalException is wrapped in a
     * RuntimeException because Function.apply cannot throw it.
     */
    final Iterable<Tuple> getResultsAsTuples()
        throws EvalException {
        return Iterables.transform(getEntries(),
            new Function<Map.Entry<DataClassBase,DataClassWrapperBase>, Tuple>() {
                @Override
                public Tuple apply(Map.Entry<DataClassBase, DataClassWrapperBase> entry) {
                    try {
                        final DataClassTupleBase tuple = createValueTuple();
                        tuple.setDataClass(calculate(hasGroupBy() ? getValue(entry.getKey()) : getValue()));
                        return tuple;
                    } catch (EvalException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
    }

    //returns an empty list if there are no dirty values
    public final Iterable<Tuple> getDirtyValues()
        throws EvalException
    {
        assert m_lock.isHeldByCurrentThread() : this;
        if (!isDirty()) {
            return Collections.emptyList();
        }
        // The list is filled eagerly so that the dirty flags can be cleared before returning.
        final List<Tuple> values = new LinkedList<Tuple>();
        if (hasGroupBy()) {
            for (DataClassBase key : getDirtyKeys()) {
                values.add(getValueAsTuple(key));
            }
        } else {
            values.add(getValueAsTuple());
        }
        // After this call only later changes count as dirty.
        clearAllDirtyFlags();
        return values;
    }

    public final Tuple getValueAsTuple(DataClassBase key)
        throws EvalException
    {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert m_lock.isHeldByCurrentThread() : this;
        final DataClassTupleBase tuple = createValueTuple();

        //always return an initial value if no keys or no accumulated value
        final DataClassWrapperBase valueWrapper = getValue(key);
        // calculate turns the stored state into the output data class; a key with no stored value
        // is computed from its initial value.
        final DataClassBase value = valueWrapper == null ?
            calculate(getInitialValue(key)) : calculate(valueWrapper);
        assert value != null : key;
        tuple.setDataClass(value);
        return tuple;
    }

    final Tuple getValueAsTuple()
        throws EvalException
    {
        assert !hasGroupBy() : this;
        final DataClassTupleBase tuple = createValueTuple();
        final DataClassWrapperBase valueWrapper = getValue();
        assert valueWrapper != null : this;
        final DataClassBase value = calculate(valueWrapper);
        assert value != null : this;
        tuple.setDataClass(value);
        return tuple;
    }

    /**
     * Lazy in the same way as getResultsAsTuples, and it yields calculated data classes instead of
     * tuples.
     */
    final Iterable<DataClassBase> getValues()
        throws EvalException {
        return
            Iterables.transform(getEntries(),
                new Function<Map.Entry<DataClassBase,DataClassWrapperBase>, DataClassBase>() {
                    @Override
                    public DataClassBase apply(Map.Entry<DataClassBase, DataClassWrapperBase> entry) {
                        try {
                            return calculate(hasGroupBy() ? getValue(entry.getKey()) : getValue());
                        } catch (EvalException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
        });
    }

    final DataClassTupleBase getCalculatedValue()
        throws EvalException {
        assert !hasGroupBy() : this;
        final DataClassTupleBase value = createValueTuple();
        value.setDataClass(calculate(getValue()));
        return value;
    }

    public final void lock()
    {
        // The assertion forbids re-entrant locking through this method.
        assert !m_lock.isHeldByCurrentThread() : this;
        m_lock.lock();
    }

    public final void unlock()
    {
        assert m_lock.isHeldByCurrentThread() : this;
        m_lock.unlock();
    }

    public final boolean isLocked()
    {
        return m_lock.isHeldByCurrentThread();
    }

    public final boolean tryLock()
    {
        // Unlike lock, nothing is asserted here. If the current thread already holds the lock,
        // ReentrantLock.tryLock succeeds and raises the hold count, and one unlock call then
        // releases only one hold.
        return m_lock.tryLock();
    }

    /**
     * With group-by, emits one blob per dirty key, using a copy made by copyUnmanaged. Without
     * group-by, it always emits one blob, even when nothing is dirty, with identifier 1, new flag
     * false and key size 0. All dirty and new flags are cleared afterwards.
     */
    public final Iterable<Tuple> serialiseAllDirtyValuesToBlobTuples()
        throws EvalException
    {
        assert m_lock.isHeldByCurrentThread() : this;

        final List<Tuple> tuples = new LinkedList<Tuple>();
        if (hasGroupBy()) {
            for (DataClassBase key : getDirtyKeys()) {
                tuples.add(toSerialisedBlobTuple
                                   (BLOB_SERIALISATION_SCHEMA, key, copyUnmanaged(getValue(key)),
                                    getSize(key), getKeyIdentifier(key), isNewGroup(key),
                                    getApproximateKeySize(), getApproximateValueSize()));
            }
        } else {
            tuples.add(toSerialisedBlobTuple
                               (BLOB_SERIALISATION_SCHEMA, null, copyUnmanaged(getValue()),
                                getSize(), getKeyIdentifier(), false, 0, getApproximateValueSize()));
        }
        clearAllDirtyFlags();
        return tuples;
    }

    /**
     * Emits every tracked entry and leaves the dirty flags untouched, and this method does not
     * assert the lock.
     */
    final Iterable<Tuple> serialiseAllValuesToBlobTuples()
        throws EvalException
    {
        final List<Tuple> tuples = new LinkedList<Tuple>();
        
        for (Map.Entry<DataClassBase, DataClassWrapperBase> entry :
                 getEntries()) {
            //a key can have no items while it is still being tracked
            final int groupSize = hasGroupBy() ? getSize(entry.getKey()) : m_totalNumberOfValues;
            tuples.add
                (toSerialisedBlobTuple
                     (BLOB_SERIALISATION_SCHEMA, entry.getKey(), groupSize == 0 ? getInitialValue(entry.getKey()) : entry.getValue(),
                      groupSize, hasGroupBy() ? getKeyIdentifier(entry.getKey()) : getKeyIdentifier(),
                      hasGroupBy() && isNewGroup(entry.getKey()), getApproximateKeySize(),
                      getApproximateValueSize()));
        }
        return tuples;
    }

    
    private Iterable<Map.Entry<DataClassBase, DataClassWrapperBase>>
                singleEntry(DataClassWrapperBase bucket) {
        // The raw Map.Entry array lets a SingleBucketEntry fit the generic entry iterable.
        return Arrays.asList(new Map.Entry[] { new SingleBucketEntry(bucket) });
    }

    /**
     * Writes only the key, passing 0 where toSerialisedBlobTuple passes the group identifier.
     * approxSize is handed to the buffer as its starting size, and the size field records the
     * number of bytes written.
     */
    public static Tuple serialiseKeyToBlobTuple(final DataClassBase key, int approxSize) {
        final Tuple tuple = KEY_BLOB_SERIALISATION_SCHEMA.createTuple();
        final ByteOrderedDataOutput buffer = new ByteOrderedDataOutput(approxSize, ByteOrder.nativeOrder());
        try {
            final int size = key.serializeToBytes(buffer, 0);
            tuple.setBlobBuffer(GROUPBY_KEY_FIELD_NAME, ByteArrayView.makeView(buffer.getBuffer(), 0, size));
            tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, size);
            return tuple;
        } catch (StreamBaseException e) {
            throw new RuntimeException("Error serialising group-by key", e);
        }
    }
    
    /**
     * The identifier is narrowed to int before being passed to serializeToBytes for both key and
     * value. Both buffers use the platform's native byte order, so the stored bytes follow that
     * order. The current cache state's ordinal is stored as well, and serialisation errors are
     * rethrown unchecked.
     */
    private Tuple toSerialisedBlobTuple(Schema schema,
                                        DataClassBase key,
                                        DataClassWrapperBase value,
                                        int size,
                                        long id,
                                        boolean isNewGroup,
                                        int approxKeySizeBytes,
                                        int approxValueSizeBytes)
    {
        assert size >= 0 : size+":"+this;
        assert id >= _INITIAL_IDENTIFIER : id+":"+this;
        final Tuple tuple = schema.createTuple();
        try {
            if (hasGroupBy()) {
                assert key != null : this;
                final ByteOrderedDataOutput keyBuffer = new ByteOrderedDataOutput(approxKeySizeBytes, ByteOrder.nativeOrder());
                final int keyBufferSize = key.serializeToBytes(keyBuffer, (int)id);
                tuple.setBlobBuffer(GROUPBY_KEY_FIELD_NAME,
                                    ByteArrayView.makeView(keyBuffer.getBuffer(),
                                                           0,
                                                           keyBufferSize));
                tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, keyBufferSize);
            } else {
                assert key == null : this;
                tuple.setNull(GROUPBY_KEY_FIELD_NAME);
                tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, 0);
            }
            final ByteOrderedDataOutput valueBuffer = new ByteOrderedDataOutput(approxValueSizeBytes, ByteOrder.nativeOrder());
            final int valueBufferSize = value.serializeToBytes(valueBuffer, (int)id);
            tuple.setBlobBuffer(VALUE_FIELD_NAME,
                                ByteArrayView.makeView(valueBuffer.getBuffer(),
                                                       0,
                                                       valueBufferSize));
            tuple.setInt(_VALUE_SIZE_FIELD_NAME, valueBufferSize);

            tuple.setInt(KEY_SIZE_FIELD_NAME, size);
            tuple.setLong(ID_FIELD_NAME, id);
            tuple.setBoolean(IS_NEW_GROUP_FIELD_NAME, isNewGroup);
            tuple.setInt(_ACCUMULATOR_STATE_ORDINAL, getCurrentCacheState().ordinal());
        } catch (StreamBaseException e) {
            throw new RuntimeException("Error serialising blob tuple", e);
        }
        return tuple;
    }
}
