package com.melnodor.sb.operator.router;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Entity used to hold all data associated with a tuple that needs to be queued.
 */
@Managed
@Key(name   = QueuedTuple._KEY_NAME,
     fields = { "m_routerName", "m_engineName", "m_targetName", "m_sequenceId", },
     unique = true,
     ordered = true)
public class QueuedTuple
{
    private final String m_routerName;
    private final String m_engineName;
    // Slots are filled at m_addIndex and consumed at m_removeIndex. Removed slots are never
    // reused, so the pending tuples are always those from m_removeIndex up to m_addIndex.
    private byte[][] m_tupleData;
    private int m_addIndex; //Add index for tuple data
    private int m_removeIndex; //Remove index for tuple data
    private final int m_maxTuples; //Maximum number of tuples we will hold
    final String m_targetName;
    final long m_sequenceId;

    //Name of key used to get a queued tuple by router/sequence id
    static final String _KEY_NAME = "ByRouterSequence";

    //Hard code max tuple data at 128 bytes
    private static final int _MAX_TUPLE_BYTES = 128;

    // Capacity is fixed by the size of the first tuple. A 40-byte tuple gives 128/40 = 3 slots,
    // and a 200-byte tuple gives 0, which is raised to 1. An empty tupleData throws
    // ArithmeticException from the division.
    QueuedTuple(@KeyField(fieldName="m_routerName")
                String routerName,
                @KeyField(fieldName="m_targetName")
                String targetName,
                @KeyField(fieldName="m_sequenceId")
                long sequenceId,
                byte[] tupleData)
    {
        m_routerName = routerName;
        m_engineName = System.getProperty("com.kabira.platform.engine.name");
        m_targetName = targetName;
        m_sequenceId = sequenceId;
        //Calculate max number of tuples we can hold with what we got
        m_maxTuples = Math.max((_MAX_TUPLE_BYTES/tupleData.length), 1);
        //Allocate space for the correct number of tuples
        byte[][] tarr = new byte[m_maxTuples][];
        //Set the first byte[] to the tuple data passed in
        tarr[0] = tupleData;
        m_tupleData = tarr;
        m_addIndex = 1; //Move the add index to point at the next empty slot
        m_removeIndex = 0; //Point at the first element
    }

    /**
     * Gets the number of queued tuples for a queued tuple
     *
     * @return The number of tuples left to process for this tuple
     */
    int getTupleCount()
    {
        assert m_addIndex >= m_removeIndex;
        return m_addIndex-m_removeIndex;
    }

    /**
     * Adds a tuple to a an entity.  Returns false if no extra tuples will fit.
     *
     * @param tupleData The serialized tuple to add to the entity
     * @return True if the tuple data was added and false otherwise
     */
    boolean addTuple(byte[] tupleData)
    {
        assert(m_addIndex > 0);
        // The limit is checked against m_addIndex alone, so removals never free room. A full
        // entity stays full until it is drained.
        if(m_addIndex < m_maxTuples)
        {
            byte[][] tarr = m_tupleData;
            tarr[m_addIndex++] = tupleData;
            m_tupleData = tarr;
            return true;
        }
        return false;
    }

    /**
     * Get the serialized tuple data to process.  Does not remove anything from the set
     *
     * @return The tuple at the current remove index
     */
    byte[] getTuple()
    {
        assert(m_removeIndex >= 0);
        assert(m_removeIndex < m_maxTuples);
        return m_tupleData[m_removeIndex];
    }

    /**
     * Gets all the tuples this entity knows about.  Note it is the callers responsibility
     * to only access tuples between the removeIndex and addIndex (exclusive on the
     * top end)
     *
     * @return The full tuple array
     */
    byte[][] getAllTuples()
    {
        return m_tupleData;
    }

    /**
     * Remove a tuple from the set.
     *
     * @return True if this set is done, and false otherwise
     */
    boolean removeTuple()
    {
        assert m_removeIndex < m_addIndex;
        //Increment the counter and check to see whether we're done
        m_removeIndex++;
        // True once every tuple that was added has also been removed, leaving nothing pending in
        // this entity.
        if(m_removeIndex == m_addIndex)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
