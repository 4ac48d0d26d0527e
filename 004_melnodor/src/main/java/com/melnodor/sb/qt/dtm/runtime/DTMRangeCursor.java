/*
 * Cursor over a key range of one DTM index, with its direction fixed at construction. setup stores
 * the start and end rows and how many leading key fields each one bounds.
 * createManagedObjectIterator passes these, together with the direction and query scope, to
 * DTMIndex.rangeIterator. If setup has not been called, both prefixes are zero and the whole index
 * is walked.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.Iterator;

final class DTMRangeCursor extends DTMCursor
{
    private final Direction     m_direction;
    private DataClassBase       m_start;
    private int                 m_startPrefix;
    private DataClassBase       m_end;
    private int                 m_endPrefix;

    public DTMRangeCursor(DTMTable table, DTMIndex index, Direction dir, QueryScope qs)
    {
        super(table, index, qs);
        m_direction     = dir;
    }

    /**
     * Each prefix counts leading key fields bounded by its row: start gives lower bounds and end
     * gives upper bounds. Zero on both sides means no bounds.
     */
    @Override
    public void setup(
            DataClassBase   start,
            int             startPrefix,
            DataClassBase   end,
            int             endPrefix)
    {
        m_start = start;
        m_startPrefix = startPrefix;
        m_end = end;
        m_endPrefix = endPrefix;
    }

    @Override
    public Iterator<ManagedObject> createManagedObjectIterator()
    {
        // This can return null when both prefixes are zero and the index is empty.
        return getIndex().rangeIterator(m_start, m_startPrefix,
                                        m_end, m_endPrefix,
                                        m_direction, getQueryScope());
    }

    @Override
    public String toString() {
        return "DTMRangeCursor [m_direction=" + m_direction + ", m_start=" + m_start
                + ", m_startPrefix=" + m_startPrefix + ", m_end=" + m_end
                + ", m_endPrefix=" + m_endPrefix + "] ->" + super.toString();
    }
}
