/*
 * Serves a dequeue result from an in-memory tuple list, answering index, count and iteration
 * straight from that list.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

/**
 * A simple implementation of DequeueResult. 
 */
public class SimpleDequeueResult extends DequeueResult
{
    private final List<Tuple> tuples;
    
    public SimpleDequeueResult(List<Tuple> tuples,
                               StreamProperties properties,
                               StreamBaseURI clientURI,
                               Constants.LeadershipStatus leadershipStatus)
    {
        super(properties, clientURI, null, leadershipStatus);
        // The list is stored as given, not copied, so later changes to it show through getTuple,
        // getTupleCount and iterator.
        this.tuples = tuples;
    }

    @Override
    public Tuple getTuple(int index)
    {
        // An index outside 0 to getTupleCount()-1 throws IndexOutOfBoundsException, as List.get
        // specifies.
        return tuples.get(index);
    }

    @Override
    public int getTupleCount()
    {
        return tuples.size();
    }

    @Override
    public Iterator<Tuple> iterator()
    {
        return tuples.iterator();
    }
    
}
