package com.melnodor.sb.runtime;

import com.kabira.platform.ManagedObject;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;
import com.melnodor.sb.runtime.dtm.DtmLinkedList;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.util.Path;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of a pool that uses a linked list to hold the items, and each item provides its
 * own link.
 */
public abstract class ManagedObjectPool extends Pool<TransactionalMemory>
{
    /**
     * List of currently free items
     */
    private final DtmLinkedList m_freeList;
    
    /**
     * List of items that should be destroyed when they are returned
     * to the pool
     */
    private final DtmLinkedList m_autoDestroyList;
    
    /**
     * 
     * @param name
     *             The name of the pool
     *             
     * @param module
     *             The module the pool is owned by
     *             
     * @param concurrent
     *             The concurrency mode of the pool
     *             
     * @param contains
     *             The class of items being stored in the pool.  Must be a TransactionalMemory
     *             class
     */
    public ManagedObjectPool(String name, final Module module, Concurrent concurrent, Class<?> contains)
    {
        super(name, module, concurrent, contains);
        // Both list keys are built from the module name, the pool name and a suffix, so "m" and
        // "p" give "m.p.free-list" and "m.p.auto-destroy-list". When the module has no partition,
        // "__none_" is used.
        m_freeList = DtmLinkedList.getOrCreate(contains, module.getName() + "." + name + ".free-list", 
                                               module.getPartition().orElse("__none_"));
        m_autoDestroyList = DtmLinkedList.getOrCreate(contains, module.getName() + "." + name + ".auto-destroy-list",
                                                      module.getPartition().orElse("__none_"));
    }

    @Override
    public void delete()
    {
        getLogger().debug("Deleting pool {}", getName());
        
        getLogger().debug("Deleting free list {}", m_freeList);
        DtmLinkedList.delete(m_freeList);
        
        getLogger().debug("Deleting auto-destroy list {}", m_autoDestroyList);
        DtmLinkedList.delete(m_autoDestroyList);
        
        getLogger().debug("Deleted pool {}", getName());
    }
    
    @Override
    protected void addItem(TransactionalMemory item)
    {
        m_freeList.addLast(item);
        // Returning an item takes it out of destroy-on-delete tracking, so a returned item is only
        // on the free list.
        m_autoDestroyList.remove(item); // Any items in here are already destroyed
    }
    

    @Override
    protected void addAllItems(Collection<? extends TransactionalMemory> items)
    {
        for(TransactionalMemory item : items)
        {
            addItem(item);
        }
    }

    @Override
    protected TransactionalMemory getFreeItem()
    {
        // An empty pool returns null rather than throwing, so callers must check for it.
        if(m_freeList.isEmpty())
        {
            return null;
        }
        
        // Items are taken from the head here and returned at the tail in addItem, so the item that
        // has waited longest is reused first.
        return m_freeList.removeFirst();
    }
    
    @Override
    Iterable<TransactionalMemory> getIterable()
    {
        // Only the free items are visible here. Items that are currently handed out are not
        // included.
        return m_freeList;
    }
    
    @Override
    void destroyOnDelete(TransactionalMemory item)
    {
        // An item may be registered only once. The assert only runs when assertions are enabled.
        assert !m_autoDestroyList.contains(item) : item;
        m_autoDestroyList.addFirst(item);
    }
    
    @Override
    public String getUniqueItemPath()
    {
        return UniqueIdGenerator.getUniquePath(getName());
    }
    
    private static class UniqueIdGenerator
    {
        /**
         * The counter is seeded lazily, the first time getUniqueItemPath loads this holder class.
         * It starts at the ManagedDataClassBase cardinality at that moment.
         */
        private static AtomicInteger m_counter;
        private static final String m_jvmId = UUID.randomUUID().toString();
        
        static
        {
            int cardinality = ManagedObject.cardinality(ManagedDataClassBase.class);
            m_counter = new AtomicInteger(cardinality);
        }
        
        private static String getUniquePath(Path path)
        {
            // With a pool named "p" and the counter at 5, the path is "p.pool.<id>.5", the id random
            // per JVM load. getAndIncrement keeps numbers distinct across threads.
            return path + ".pool." + m_jvmId + "." + m_counter.getAndIncrement();
        }
    }
}
