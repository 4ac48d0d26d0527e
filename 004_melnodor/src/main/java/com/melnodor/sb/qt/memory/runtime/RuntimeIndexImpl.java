/*
 * Stores the fixed description of one index: its owning table, key schema, index kind, position
 * number and field names. All of these are set once in the constructor and returned unchanged by
 * the getters.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;

import java.util.List;

/** Implementation of the RuntimeIndex interface for
 * in-memory indexes.
 */
public abstract class RuntimeIndexImpl implements RuntimeIndex {

    private final RuntimeTableImpl<?> table;
    private final Schema keySchema;
    private final IndexType type;
    private final int indexNum;
    private final List<String> indexFields;

    public RuntimeIndexImpl(RuntimeTableImpl<?> table, IndexType type, Schema keySchema,
            int indexNum, List<String> indexFields) {
        // The assertions require a table and a key schema with at least one field; with assertions
        // disabled, null or empty values are stored as given.
        assert table != null;
        assert keySchema != null;
        assert !keySchema.fields().isEmpty();

        this.table = table;
        this.type = type;
        this.keySchema = keySchema;
        this.indexNum = indexNum;
        this.indexFields = indexFields;
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public IndexType getType() {
        return type;
    }

    @Override
    public RuntimeTableImpl<?> getTable() {
        return table;
    }

    @Override
    public int getIndexNum() {
        return indexNum;
    }

    @Override
    public List<String> getIndexFields() {
        return indexFields;
    }

    @Override
    public String toString() {
        // The text lists all five fields, including the table's own string form.
        return "RuntimeIndexImpl [table=" + table + ", keySchema=" + keySchema + ", type=" + type
                + ", indexNum=" + indexNum + ", indexFields=" + indexFields + "]";
    }

}
