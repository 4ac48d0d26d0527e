/*
 * Maps one index of a table onto a named key of the shared-memory store and answers lookups
 * through that key. The constructor flattens the key schema into an ordered list of key fields,
 * each resolved through the owning table. Every lookup follows the same steps: create a KeyQuery
 * on the table path and key name, set the query scope, fill in values read by reflection from a
 * DataClassBase row, then return one object or an iterator under a read lock. The cursor factories
 * that take a query scope hand this index to the DTM cursors, which call back into
 * equalityIterator, rangeIterator and the ordered or extent iterators. getObjects pages through
 * rows either by scanning the type's extent or by walking the BTREE key from its lowest entry.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyOrderedBy;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.RuntimeIndexImpl;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DTMIndex extends RuntimeIndexImpl
{
    private static final Logger logger = LoggerFactory.getLogger(DTMIndex.class);
    /**
     * Pairs the field name used by the store's key with the data class field and type used to read
     * that field's value from a row.
     */
    private static class KeyField {
        @Override
        public String toString() {
            return "KeyField [dtm_field=" + dtm_field + ", dcb_field=" + dcb_field
                    + ", dcb_type=" + dcb_type + "]";
        }
        String      dtm_field;
        String      dcb_field;
        DataType    dcb_type;
    }

    /**
     * Key fields in key-schema order, with tuple fields flattened. The order matters because range
     * prefixes count from the front of this list.
     */
    private final List<KeyField>    m_keyFields;
    /**
     * Name of the store key that every KeyQuery is built on. For example, index 0 gives "Primary"
     * and index 2 gives "Secondary_2".
     */
    private final String            m_keyName;
    /**
     * Only the primary index is treated as unique. For it, equalityIterator does a single-result
     * lookup instead of a result scan.
     */
    private final boolean           m_keyUnique;

    private final DTMTable          m_table;

    static final String PRIMARY_KEY_NAME = "Primary";

    /**
     * Construct a runtime index.
     * @param table The table this index is declared on.
     * @param keySchema The key schema.
     * @param keyType The key type (probably BTREE).
     * @param indexNumber The index number (0 == primary).
     */
    public DTMIndex(DTMTable table,
                    Schema keySchema,
                    IndexType keyType,
                    int indexNumber,
                    @SuppressWarnings("unchecked") Comparator<DataClassBase>[] comparators,
                    List<String> indexFields)
    {
        super(table, keyType, keySchema, indexNumber, indexFields);

        m_keyFields = new ArrayList<>(keySchema.getFieldCount());
        m_table = table;
        m_keyName   = (indexNumber == 0 ? PRIMARY_KEY_NAME
                                        : "Secondary_" + indexNumber);
        m_keyUnique = (indexNumber == 0);
        logger.debug("creating index [{}]: name = {}, type = {}, unique = {}",
                indexNumber, m_keyName, keyType, m_keyUnique);

        for (Schema.Field field : keySchema) {
            // Tuple fields are expanded one level into dotted names. A tuple field "a" with inner
            // fields x and y adds the keys "a.x" and "a.y". The assert rules out nested tuples.
            if (field.getCompleteDataType().getDataType().equals(DataType.TUPLE)) {
                logger.debug("skipping tuple field = {}", field.getName());
                Schema tupleSchema = field.getCompleteDataType().getSchema();
                for (Schema.Field tupleField : tupleSchema.getFields()) {
                    assert !tupleField.getCompleteDataType().getDataType().equals(DataType.TUPLE)
                            : field + ":" + tupleField;
                    addKeyField(field.getName() + "." + tupleField.getName());
                }
            } else {
                addKeyField(field.getName());
            }
        }
    }

    /**
     * The DTM field name is always set. The data class field name is null when the table has none,
     * and getValueFromRow asserts it is non-null before reading.
     */
    private void addKeyField(String name)
    {
        DtmField          df = m_table.getDTMField(name);
        KeyField          kf  = new KeyField();

        kf.dtm_field = df.getDtmFieldName();
        kf.dcb_field = df.getDcbFieldName().orElse(null);
        kf.dcb_type = df.getDcbDataType();
        m_keyFields.add(kf);
        logger.debug("index {} key field: dtm_field = {}, dcb_field = {}, data type = {}",
                m_keyName, kf.dtm_field, kf.dcb_field, kf.dcb_type);
    }

    @Override
    public DTMTable getTable()
    {
        return (DTMTable)super.getTable();
    }

    @Override
    public DTMEqualityCursor createEqualityCursor()
    {
        // this method should never be called as it does not specify the queryscope
        assert false : this;
        return null;
    }

    @Override
    public DTMRangeCursor createRangeCursor(Direction dir)
    {
        // this method should never be called as it does not specify the queryscope
        assert false : this;
        return null;
    }

    @Override
    public RuntimeCursor createInCursor()
    {
        // this method should never be called as it does not specify the queryscope
        assert false : this;
        return null;
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir)
    {
        // this method should never be called as it does not specify the queryscope
        assert false : this;
        return null;
    }

    /**
     * Each scope-qualified factory converts the typecheck query scope with DtmUtils.mapQueryScope,
     * so the cursor always carries a platform QueryScope.
     */
    @Override
    public RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope qs)
    {
        return new DTMEqualityCursor(getTable(), this, DtmUtils.mapQueryScope(qs));
    }

    @Override
    public RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope qs)
    {
        return new DTMInRuntimeCursor(this, DtmUtils.mapQueryScope(qs));
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope qs)
    {
        return new DTMRangeCursor(getTable(), this, dir, DtmUtils.mapQueryScope(qs));
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope qs) {
        return new DTMAllRowsCursor(getTable(), this, dir, DtmUtils.mapQueryScope(qs));
    }

    private void addKeyFieldValue(DataClassBase row,
                                  KeyField kf,
                                  KeyFieldValueList fvl)
    {
        assert kf.dtm_field != null : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row));
    }

    /**
     * Reads the key value by reflection with getDeclaredField, which searches only the row's own
     * class. The boxed result matches the declared type: TIMESTAMP is read as a long and BOOL as a
     * byte. Reflection and serialization failures are wrapped in StreamBaseRuntimeException. An
     * unsupported type returns null when assertions are off.
     */
    private Object getValueFromRow(KeyField kf, DataClassBase row) {
        Object      value = null;
        try {
            assert kf.dcb_field != null : kf;
            Field field = row.getClass().getDeclaredField(kf.dcb_field);
            Class<?> fieldType = field.getType();

            switch (kf.dcb_type) {
                case INT:
                    assert fieldType.isAssignableFrom(int.class) : field;
                    value = field.getInt(row);
                    break;
                case LONG:
                    assert fieldType.isAssignableFrom(long.class) : field;
                    value = field.getLong(row);
                    break;
                case DOUBLE:
                    assert fieldType.isAssignableFrom(double.class) : field;
                    value = field.getDouble(row);
                    break;
                case STRING:
                    assert fieldType.isAssignableFrom(String.class) : field;
                    value = field.get(row);
                    break;
                case TIMESTAMP:
                    assert fieldType.isAssignableFrom(long.class) : field;
                    value = field.getLong(row);
                    break;
                case BOOL:
                    assert fieldType.isAssignableFrom(byte.class) : field;
                    value = field.getByte(row);
                    break;
                // If the field value is not Serializable, ObjectOutputStream throws an
                // IOException, which is rethrown wrapped by the catch below.
                case BLOB:
                case LIST:
                case TUPLE:
                case CAPTURE:
                case FUNCTION:
                    // complex values are keyed by their serialized form
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(field.get(row));
                    value = bos.toByteArray();
                    break;
                default:
                    assert false : "unsupported type " + kf.dcb_type;
                    break;
            }

            return value;
        }
        catch (NoSuchFieldException | IllegalAccessException | IOException ex) {
            throw new StreamBaseRuntimeException(ex);
        }
    }

    /**
     * Builds an equality query from every key field of the row and asks for one result under the
     * caller's lock mode. Every key field must have a readable data class field.
     */
    ManagedObject findObject(DataClassBase rowData, LockMode lockMode, QueryScope qs)
    {
        final KeyManager<ManagedObject> km = new KeyManager<>();
        final KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        final KeyFieldValueList fvl = new KeyFieldValueList();

        // The scope is set before defineQuery, matching the order used by every other query
        // builder here.
        kq.setQueryScope(qs);

        // build up the query argument
        for (KeyField kf : m_keyFields) {
            logger.trace("key {}: dtm_field = {}, dcb_field = {}",
                    m_keyName, kf.dtm_field, kf.dcb_field);
            addKeyFieldValue(rowData, kf, fvl);
        }

        kq.defineQuery(fvl);
        logger.trace("find query: {}", kq);
        return kq.getSingleResult(lockMode);
    }

    /**
     * Yields the given row exactly once. A null row gives an empty iterator, which is how a
     * missing unique match appears to cursors. remove does nothing.
     */
    private static class SingleRowIterator implements Iterator<ManagedObject> {
        private ManagedObject m_row;
        private boolean m_hasNext;
        public SingleRowIterator(ManagedObject row) {
            m_row = row;
            m_hasNext = (m_row != null);
        }
        @Override
        public boolean hasNext() {
            return m_hasNext;
        }
        @Override
        public ManagedObject next() {
            if (m_hasNext) {
                m_hasNext = false;
                return m_row;
            }
            throw new NoSuchElementException("Called next when hasNext() was false.");
        }
        @Override
        public void remove() {}
    }

    /**
     * With a unique key, a single read-locked lookup is wrapped in an iterator. Otherwise the same
     * equality query returns all matching objects.
     */
    Iterator<ManagedObject> equalityIterator(DataClassBase key, QueryScope qs)
    {
        Iterator<ManagedObject> iter;
        if (m_keyUnique) {
            iter = new SingleRowIterator(findObject(key, LockMode.READLOCK, qs));
        } else {
            final KeyManager<ManagedObject> km = new KeyManager<>();
            final KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
            final KeyFieldValueList fvl = new KeyFieldValueList();

            kq.setQueryScope(qs);

            logger.trace("key: table = {}, key = {}", getTable().getPath().toString(), m_keyName);
            // build up the query argument
            for (KeyField kf : m_keyFields) {
                logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
                addKeyFieldValue(key, kf, fvl);
            }

            kq.defineQuery(fvl);
            logger.trace("equality query: {}", kq);
            iter = kq.getResults(LockMode.READLOCK).iterator();
        }
        return iter;
    }

    private void addRangeField(DataClassBase row,
                               KeyField kf,
                               KeyFieldValueRangeList fvl,
                               KeyComparisonOperator op)
    {
        assert kf.dtm_field != null : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row), op);
    }

    /**
     * Builds per-field bounds. Key field i gets a GTE bound from start when i < startPrefix, and
     * an LTE bound from end when i < endPrefix. For example, with three key fields, startPrefix 2
     * and endPrefix 1, field 0 gets both bounds, field 1 gets only GTE, and field 2 is unbounded.
     */
    private Iterator<ManagedObject> _rangeIterator(DataClassBase start,
                                                   int startPrefix,
                                                   DataClassBase end,
                                                   int endPrefix,
                                                   KeyOrderedBy orderBy,
                                                   QueryScope qs)
    {
        final KeyManager<ManagedObject> km = new KeyManager<>();
        final KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        final KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();

        kq.setQueryScope(qs);

        // At least one side must be bounded. rangeIterator sends the fully unbounded case to
        // _positionIterator instead.
        assert ( startPrefix > 0 || endPrefix > 0 );

        int startkeyIdx = 0;
        int endkeyIdx = 0;
        for (KeyField kf : m_keyFields) {
            logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
            // The post-increment compares the current position before advancing, so the first key
            // field is position 0.
            if (startkeyIdx++ < startPrefix) {
                addRangeField(start, kf, fvl, KeyComparisonOperator.GTE);
            }
            if (endkeyIdx++ < endPrefix) {
                addRangeField(end, kf, fvl, KeyComparisonOperator.LTE);
            }
        }

        kq.defineQuery(fvl);
        logger.trace("range query: {}", kq);
        return kq.getResults(orderBy,
                             LockMode.READLOCK).iterator();
    }

    /**
     * Direction NONE is treated as ascending. Only DESCENDING, or any other non-ascending value,
     * reverses the order.
     */
    Iterator<ManagedObject> rangeIterator(DataClassBase start,
                                          int startPrefix,
                                          DataClassBase end,
                                          int endPrefix,
                                          Direction dir,
                                          QueryScope qs)
    {
        KeyOrderedBy orderBy = (dir == Direction.NONE ||
                                dir == Direction.ASCENDING)
                                         ? KeyOrderedBy.ASCENDING
                                         : KeyOrderedBy.DESCENDING;

        // Both prefixes are zero here, so _positionIterator is used, and it returns null rather
        // than an empty iterator when the index has no entries.
        if (startPrefix == 0 && endPrefix == 0) {
            // no key bounds: walk the whole index in the requested order
            return _positionIterator(orderBy, qs);
        } else {
            return _rangeIterator(start, startPrefix, end, endPrefix, orderBy, qs);
        }
    }

    /**
     * Iterates every instance of the named type under a read lock, in store order rather than key
     * order.
     */
    Iterator<ManagedObject> extentIterator(String typeName, QueryScope qs)
    {
        return NativeRuntime.extent(typeName, qs, LockMode.READLOCK).iterator();
    }

    /**
     * Finds the lowest or highest entry, then uses that entry's own key values as GTE or LTE
     * bounds on every key field. The resulting range covers the whole index from that end. Returns
     * null when the index is empty.
     */
    private Iterator<ManagedObject> _positionIterator(KeyOrderedBy orderBy,
                                                      QueryScope qs)
    {
        final KeyManager<ManagedObject> km = new KeyManager<>();
        final KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        final KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();

        kq.setQueryScope(qs);

        final ManagedObject obj = (orderBy == KeyOrderedBy.ASCENDING
                                            ? kq.getMinimumResult(LockMode.READLOCK)
                                            : kq.getMaximumResult(LockMode.READLOCK));

        if (obj == null) {
            return null;
        }

        final DataClassBase dbc = m_table.createDataClass();

        // The row is copied into a data class because getValueFromRow reads values from
        // DataClassBase fields, not from the managed object.
        m_table.copyFromSharedMemory(ManagedObject.getObjectReference(obj),
                                     dbc,
                                     com.melnodor.sb.qt.dtm.runtime.DTMCursor.ALL_INDICES);

        final KeyComparisonOperator kop = (
                orderBy == KeyOrderedBy.ASCENDING ? KeyComparisonOperator.GTE : KeyComparisonOperator.LTE
        );

        logger.trace("ordered query: found {}: {}", orderBy, obj);

        for (KeyField kf : m_keyFields) {
            addRangeField(dbc, kf, fvl, kop);
        }

        kq.defineQuery(fvl);
        logger.trace("ordered iterator query: {}", kq);
        return kq.getResults(orderBy,
                             LockMode.READLOCK).iterator();
    }

    /**
     * Accepts only ASCENDING or DESCENDING, as the assert enforces, and walks the whole index in
     * that order.
     */
    Iterator<ManagedObject> orderedExtentIterator(Direction dir, QueryScope qs)
    {
        assert (dir == Direction.DESCENDING ||
                dir == Direction.ASCENDING);
        final KeyOrderedBy orderBy = (dir == Direction.ASCENDING)
                                         ? KeyOrderedBy.ASCENDING
                                         : KeyOrderedBy.DESCENDING;

        return _positionIterator(orderBy, qs);
    }

    /**
     * Returns the rows at walk positions startIndex up to startIndex + totalCount - 1. For
     * example, startIndex 10 and totalCount 5 copy positions 10 to 14. Rows before startIndex are
     * visited and counted but not copied.
     */
    Tuple[] getObjects(int startIndex, int totalCount, QueryScope qs) {

        final int endIndex = startIndex + totalCount;
        final List<CompiledTuple> tuples = new ArrayList<>(totalCount);

        // if we're not a BTREE, we just walk the table and count
        int count = 0;

        // For a non-BTREE index, the type's extent is scanned with local query scope and does not
        // use the qs argument.
        if (getType() != IndexType.BTREE) {
            for (ManagedObject obj : NativeRuntime.extent(m_table.getTypeName(),
                                                          QueryScope.QUERY_LOCAL,
                                                          LockMode.READLOCK)) {
                if (count >= endIndex) {
                    break;
                }
                if (count >= startIndex) {
                    byte[] objRef = ManagedObject.getObjectReference(obj);
                    DataClassBase dc = m_table.createDataClass();
                    // Each selected object is copied into a fresh data class and wrapped in the
                    // table's tuple adapter before being collected.
                    NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                    DataClassTupleBase t = m_table.createTupleAdapter();
                    t.setDataClass(dc);
                    tuples.add(t);
                }
                count++;
            }
        }
        else {
            final KeyManager<ManagedObject> km = new KeyManager<>();
            final KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(),
                                                                 m_keyName);
            final KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();

            kq.setQueryScope(qs);

            // The minimum entry is used as the lower bound so that the ascending range query
            // covers every entry of the key.
            ManagedObject mobj = kq.getMinimumResult(LockMode.READLOCK);

            // An empty index leaves the list empty, so an empty array is returned.
            if (mobj == null) {
                // no objects in table
            } else {

                DataClassBase dbc = m_table.createDataClass();

                byte[] objRef = ManagedObject.getObjectReference(mobj);
                NativeRuntime.copyFromSharedMemory(objRef,
                                                   dbc,
                                                   com.melnodor.sb.qt.dtm.runtime.DTMCursor.ALL_INDICES);

                for (KeyField kf : m_keyFields) {
                    addRangeField(dbc, kf, fvl, KeyComparisonOperator.GTE);
                }

                kq.defineQuery(fvl);

                logger.trace("ordered extent query: {}", kq);

                // walk the index
                for (ManagedObject obj : kq.getResults(KeyOrderedBy.ASCENDING,
                                                       LockMode.READLOCK)) {
                    if (count >= endIndex) {
                        break;
                    }
                    if (count >= startIndex) {
                        objRef = ManagedObject.getObjectReference(obj);
                        DataClassBase dc = m_table.createDataClass();
                        NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                        DataClassTupleBase t = m_table.createTupleAdapter();
                        t.setDataClass(dc);
                        tuples.add(t);
                    }
                    count++;
                }
            }
        }
        // Logs the number of rows visited, which stops at endIndex; this can exceed the number
        // returned.
        logger.trace("found {} instances", count);
        return tuples.toArray(new Tuple[tuples.size()]);
    }

    @Override
    public String toString() {
        return "DTMIndex [m_keyFields=" + m_keyFields + ", m_keyName=" + m_keyName
                + ", m_keyUnique=" + m_keyUnique + ", m_table=" + m_table + "]";
    }

}
