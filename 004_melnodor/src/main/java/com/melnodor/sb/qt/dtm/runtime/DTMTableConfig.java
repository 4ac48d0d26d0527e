/*
 * Holds the settings used to build a DTM table: its name, value schema, primary key schema and
 * index type, an ordered list of secondary index settings, and a truncate flag. The primary key
 * settings are kept apart from the secondary list, so getIndexCount counts only secondaries.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;

import java.util.ArrayList;
import java.util.List;

public class DTMTableConfig
{
    /**
     * Pairs a key schema with its index type; it is immutable once built.
     */
    static class IndexConfig
    {
        private final Schema    m_keySchema;
        private final IndexType m_type;

        IndexConfig(Schema keySchema, IndexType type)
        {
            m_keySchema = keySchema;
            m_type = type;
        }

        Schema getSchema()
        {
            return m_keySchema;
        }

        IndexType getType()
        {
            return m_type;
        }

    }

    private final String            m_name;
    private final Schema            m_valueSchema;
    private final IndexConfig       m_keyConfig;
    /**
     * Secondary indexes in the order addIndex was called. getIndex looks them up by that position.
     */
    private final List<IndexConfig> m_indexes;
    private final IndexType         m_type;
    /**
     * Defaults to false until setTruncate is called.
     */
    private boolean                 m_truncate;

    public DTMTableConfig(String name, Schema valueSchema, Schema keySchema, IndexType type) {
        m_name = name;
        m_valueSchema = valueSchema;
        // The primary key uses the same index type as the table itself.
        m_keyConfig = new IndexConfig(keySchema, type);
        m_indexes = new ArrayList<>(2);
        m_type = type;
    }

    public String getName()
    {
        return m_name;
    }

    public Schema getValueSchema()
    {
        return m_valueSchema;
    }

    public IndexConfig getKeyConfig()
    {
        return m_keyConfig;
    }

    public Schema getKeySchema()
    {
        return m_keyConfig.getSchema();
    }

    public IndexType getType() {
        return m_type;
    }

    public void setTruncate(boolean truncate) {
        m_truncate = truncate;
    }

    public boolean getTruncate() {
        return m_truncate;
    }

    /**
     * Add a secondary index on this table.
     *
     * @param keySchema The schema of the index.
     * @param keyRanges The key ranges (not used).
     * @param keyType The index type (probably BTREE).
     */
    public void addIndex(Schema keySchema,
                         int[] keyRanges,
                         IndexType keyType)
    {
        // The keyRanges argument is ignored. Only the schema and type are recorded, and duplicate
        // schemas are appended as separate entries.
        m_indexes.add(new IndexConfig(keySchema, keyType));
    }

    public IndexConfig getIndex(int i)
    {
        // ArrayList.get throws IndexOutOfBoundsException when i is outside 0 to getIndexCount() -
        // 1.
        return m_indexes.get(i);
    }

    public int getIndexCount()
    {
        return m_indexes.size();
    }

    @Override
    public String toString() {
        return "DTMTableConfig [m_name=" + m_name + ", m_valueSchema=" + m_valueSchema
                + ", m_keyConfig=" + m_keyConfig + ", m_indexes=" + m_indexes
                + ", m_type=" + m_type + ", m_truncate=" + m_truncate + "]";
    }
}
