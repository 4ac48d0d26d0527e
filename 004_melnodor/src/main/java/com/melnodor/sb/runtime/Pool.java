package com.melnodor.sb.runtime;

import com.melnodor.sb.collections.HasherSet;
import com.melnodor.sb.collections.RangeTreeSet;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all pool definitions.  
 * 
 */
public abstract class Pool<T> implements StatsReporter {
	/**
	 * True when no item of this pool is the very same instance (compared by identity, not equals)
	 * as the entry the table returns for it.
	 */
	public boolean isNoOverlap(RangeTreeSet table) {
		for (T t: getIterable()) {
			@SuppressWarnings("unchecked")
			T t2 = (T)table.get(t);
			if (t == t2) return false;
		}
		return true;
	}
	/**
	 * Same identity check as the RangeTreeSet overload, against a HasherSet.
	 */
	public boolean isNoOverlap(HasherSet table) {
		for (T t: getIterable()) {
			@SuppressWarnings("unchecked")
			T t2 = (T)table.get(t);
			if (t == t2) return false;
		}
		return true;
	}
	
	public abstract void delete();
	
	//---------------------------------
	
	public enum Concurrent { ON, OFF }

    /**
     * Construct a new pool.
     * 
     * @param name	Relative path name of the pool
     * @param module	Module the pool belongs to
     * @param concurrent	Whether the pool should be "concurrent safe"
     * (the pool implementation may choose to ignore this)
     * 
     */
    public Pool(String name, Module module, Concurrent concurrent, Class<?> contains) {
        // The pool's path is the module path plus the given relative name. This path is the base
        // for the unique item paths and appears in the log and stats lines.
        m_name = module.getPath().child(name);
        // Registers this pool with the module as a stats reporter.
        module.registerStatsReporter(this);
    }

    /**
     * Get a globally unique item path.
     * 
     * @return path name
     */
    public String getUniqueItemPath() {
        return UniqueIdGenerator.getUniquePath(m_name);
    }

    /**
     * Adds an item to the pool.
     * 
     * @param item	item instance to add to the pool
     */
    public void add(T item) {
        _LOGGER.debug("Adding {} to {}", item, m_name);
        assert item != null;
        // Counts every item passed in, whether or not addItem keeps it.
        m_numAdded += 1L;
        addItem(item);
    }
    
    /**
     * Adds a collection of items to the pool.
     * 
     * @param other collection of items
     */
    public void addAll(Collection<? extends T> other) {
        assert other != null;
        // Counts the whole collection up front, so an empty collection leaves the count unchanged.
        m_numAdded += other.size();
        addAllItems(other);
    }
    
    public abstract T newItem();    

    abstract void addItem(T item);
    abstract void addAllItems(Collection<? extends T> other);
    abstract T getFreeItem();
    abstract void destroyOnDelete(T item);
    
	abstract Iterable<T> getIterable();

    
    /**
     * Gets a free item. Auto-creates a new one if necessary.
     * 
     * @return item
     */
    public T get() {
    	// Every call counts as a request. Only reuse of a free item counts as a hit. A freshly
    	// created item is not recorded in m_numAdded.
    	m_numRequests += 1L;
        T item = getFreeItem();
        if (item == null) {
            item = newItem();
            _LOGGER.debug("Creating {} in {}", item, m_name);
        } else {
        	m_numHits += 1L;
            _LOGGER.debug("Reusing {} in {}", item, m_name);
        }
        return item;
    }
    
    /**
     * Gets a free item from the pool. Auto-creates a new one if
     * necessary.  This item will automatically be destroyed at the
     * end of the current scope, so it should _not_ live beyond that
     * time!
     *
     * @return item
     */
    public T getWithAutoDelete() {
    	T item = get();
    	// Goes through getLogger() so a subclass that overrides it logs to its own logger.
    	getLogger().debug("Auto-delete {} in {}", item, getName());
    	// Registers the item for destruction at the end of the current scope before handing it
    	// out.
    	this.destroyOnDelete(item);
    	return item;
    }

    /**
     * Get the full path name of this pool.
     * 
     * @return pool name
     */
    public Path getName()
    {
        return m_name;
    }
    
    public long getNumAdded() {
   		return m_numAdded;
   	}
   	
   	public long getNumRequests() {
   		return m_numRequests;
   	}
   	
   	public long getNumHits() {
   		return m_numHits;
   	}
   	
    public double getCacheHitRate() {
    	// Percentage of requests served from free items, e.g. 3 hits of 4 requests gives 75.0.
    	// With no requests yet, 0.0/0.0 yields NaN.
    	return 100 * ((double)m_numHits / (double)m_numRequests);
    }

	// StatsReporter interface
	public String getStatsDescription() {
		return toString();
	}
	
	public String toString() {
		return Msg.format(
				"pool={0}; numRequests={1}; numHits={2}; numAdded={3}; hitRate={4}",
				getName(), getNumRequests(), getNumHits(), getNumAdded(), getCacheHitRate());
	}
	
    protected Logger getLogger() {
    	return _LOGGER;
    }
    
    //--------------------------------------
    
    private static class UniqueIdGenerator {
        /**
         * Shared by every pool, so suffixes never repeat across pools until the int counter wraps.
         */
        private static AtomicInteger m_counter = new AtomicInteger();

        private static String getUniquePath(Path path) {
            // Produces "<pool path>.pool.<n>", with n starting at 0.
            return path + ".pool." + m_counter.getAndIncrement();
        }
    }

    private final Path m_name;
    
    // Cache performance data
	private long m_numRequests = 0L;
	private long m_numHits = 0L;
	private long m_numAdded = 0L;
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(Pool.class);
}
