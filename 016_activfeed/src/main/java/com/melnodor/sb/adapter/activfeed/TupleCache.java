/*
 * Pools tuples of one schema so callers can check out a cleared tuple and hand it back instead of
 * building new ones. Two sets hold the state: checkout moves a tuple from the available set to the
 * in-use set, and returning moves it back, one at a time or all at once. When nothing is available
 * the pool grows by twenty tuples, and growth is refused once the created count exceeds 200. Each
 * cache takes a sequential id from a static counter, which appears in its error message.
 */
package com.melnodor.sb.adapter.activfeed;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class TupleCache
{
    private Collection<Tuple> tuplesAvailable           = null;
    private Collection<Tuple> tuplesInUse               = null;
    Iterator<Tuple>           iterator                  = null;
    private int id                 = 0;
    private static AtomicInteger lastID = new AtomicInteger();
    /**
     * Counts every tuple created so far; checkouts and returns do not change it.
     */
    private int listLength         = 0;

    private static final int  INITIAL_LIST_LENGTH       = 20;
    private static final int  MAX_CACHE_SIZE            = 200;
    private static final int  INCREMENT_CACHE_SIZE      = 20;

    private Schema savedSchema = null;
    private ActivFeed adapter = null;

    public TupleCache(ActivFeed adapter, Schema theSchema, int initSize)
    {
        this.adapter = adapter;
        tupleCacheCreate(theSchema, initSize);
    }

    public TupleCache(ActivFeed adapter, Schema theSchema)
    {
        this.adapter = adapter;
        tupleCacheCreate(theSchema, INITIAL_LIST_LENGTH);
    }

    private void tupleCacheCreate(Schema theSchema, int initSize)
    {
        // The shared atomic counter gives each cache a distinct id even when caches are built on
        // different threads.
        id = lastID.incrementAndGet();
        savedSchema = theSchema;
        initMoreCache(initSize, theSchema);

        if (theSchema == null)
        {
            System.err.println(adapter.getAdapterPrefix() + "bad init schema in tuple cache " + id);
        }

        try
        {
            // Right after creation the in-use set is empty, so this returns without moving
            // anything.
            makeAllTuplesAvailable();
        }
        catch (TupleException e)
        {
            e.printStackTrace();
        }
    }

    // adds initSize fresh tuples; refuses once the cache has grown past MAX_CACHE_SIZE
    private synchronized boolean initMoreCache(int initSize, Schema theSchema)
    {
        if (tuplesAvailable == null)
        {
            tuplesAvailable = new HashSet<Tuple>(initSize);
            tuplesInUse = new HashSet<Tuple>(initSize);
        }

        // With the default sizes the count goes 20, 40, up to 200; 200 is not greater than 200, so
        // one more step to 220 is allowed, and only then does growth stop.
        if (listLength > MAX_CACHE_SIZE)
        {
            return false;
        }

        for (int i = 0; i < initSize; i++)
        {
            tuplesAvailable.add(theSchema.createTuple());
        }

        listLength += initSize;
        return true;
    }

    private synchronized void makeAllTuplesAvailable() throws TupleException
    {
        if (tuplesInUse.size() == 0)
        {
            return;
        }
        tuplesAvailable.addAll(tuplesInUse);
        tuplesInUse.clear();
    }

    // return all tuples in use to the available state.
    public synchronized void returnAllTuples() throws TupleException
    {
        makeAllTuplesAvailable();
    }

    // checkout a tuple that is clear of all data.
    public synchronized Tuple checkOutClearedTuple() throws TupleException
    {
        // An empty pool grows before iterating, because next() on an empty set's iterator would
        // throw.
        if (tuplesAvailable.size() == 0)
        {
            if (!initMoreCache(INCREMENT_CACHE_SIZE, savedSchema))
            {
                throw new TupleException("no tuples available in cache");
            }
        }
        // A fresh iterator on the hash set yields an arbitrary available tuple, since no order is
        // kept.
        iterator = tuplesAvailable.iterator();

        if (iterator == null)
        {
            if (!initMoreCache(INCREMENT_CACHE_SIZE, savedSchema))
            {
                throw new TupleException("no tuples available in cache");
            }
            return checkOutClearedTuple();
        }
        Tuple found = iterator.next();
        if (found == null)
        {
            // we got a bad list.
            if (!initMoreCache(INCREMENT_CACHE_SIZE, savedSchema))
            {
                throw new TupleException("no tuples available in cache");
            }
            else
            {
                if (tuplesAvailable.size() == 0)
                {
                    throw new TupleException("no tuples available in cache");
                }

                found = iterator.next();
                if (found == null)
                {
                    throw new TupleException("no tuples available in cache");
                }
            }
        }

        tuplesInUse.add(found);
        tuplesAvailable.remove(found);
        // Tuples are cleared on the way out as well, because returnAllTuples moves them back
        // without clearing.
        found.clear(); // for tuples coming in clear them
        return found;
    }

    // put one tuple back in the cache.
    public synchronized void returnOneTupleToCache(Tuple returning) throws TupleException
    {
        // The tuple is cleared before the ownership check, so even one that triggers the exception
        // has already lost its data.
        returning.clear();
        if (tuplesInUse.contains(returning))
        {
            tuplesInUse.remove(returning);
            tuplesAvailable.add(returning);
        }
        else
        {
            throw new TupleException("tuple not of this cache");
        }
    }
}
