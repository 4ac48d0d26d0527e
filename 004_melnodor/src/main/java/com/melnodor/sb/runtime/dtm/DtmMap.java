/*
 * Maps transactional-memory keys to transactional-memory values, storing each entry as its own
 * Node object whose path is built from the map path, the key's hashCode and a collision slot.
 * Lookups rebuild that path and fetch the node directly; findSlot walks slots 0, 1, 2, ... of one
 * hash code, comparing keys with equals, until it finds the key or an empty slot. Values are kept
 * as reference strings and decoded with the map's value class. Size, keySet, values and deletion
 * find all of a map's nodes through a non-unique key on the node's map path field.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Map interface that has a backing store in DTM.
 * 
 * This implementation wraps a DTM Key <br>
 * <br>
 * <b>Note:</b> the partitioning for this Key is left unspecified for now.
 * */
public class DtmMap extends TransactionalMemory implements Map<TransactionalMemory, TransactionalMemory> {

    /**
     * Used to decode every node's value reference; getOrCreate overwrites it on each lookup.
     */
    @ByReference private Class<?> m_valueClass;
    
    /**
     * The key must be a TransactionalMemory, otherwise IllegalArgumentException is thrown; a null
     * key fails with NullPointerException while that message is built. Reads take no locks and
     * return null when no node matches.
     */
    public TransactionalMemory get(Object key) {
        if (!(key instanceof TransactionalMemory)) throw new IllegalArgumentException("Key not a transactional memory object " + key.getClass().getName());
        
        // Keys with equal hashCode() have a node each, told apart by equals().
        int slot = findSlot((TransactionalMemory)key, LockMode.NOLOCK);
        Optional<Node> node =  getNode((TransactionalMemory)key, slot, LockMode.NOLOCK);
        _LOGGER.debug("Get value {} at key {} from map {}", node.isPresent() ? node.get().getValue(m_valueClass) : "<no-value>",
                key, this);
        if (node.isPresent()) return node.get().getValue(m_valueClass);
        else return null;
    }

    /**
     * Deletes only the node; the value object stays alive and is returned. For example, with keys
     * at slots 0, 1 and 2 of hash 17, removing slot 0 finds last = 2 and moves that entry into
     * "m.node.17".
     */
    public TransactionalMemory remove(Object key) {
        if (!(key instanceof TransactionalMemory)) throw new IllegalArgumentException("Key not a transactional memory object " + key.getClass().getName());
        
        int slot = findSlot((TransactionalMemory)key, LockMode.NOLOCK);
        Optional<Node> node =  getNode((TransactionalMemory)key, slot, LockMode.NOLOCK);
        _LOGGER.debug("Removing value {} at key {} from map {}", node.isPresent() ? node.get().getValue(m_valueClass) : "<no-value>",
                key, this);
        if (node.isPresent()) {
            TransactionalMemory value = node.get().getValue(m_valueClass);
            TransactionalMemory.delete(node.get());
            // The last node of the same hash code moves into the freed slot, so the slots stay
            // without gaps.
            int last = slot;
            while (getNode((TransactionalMemory)key, last + 1, LockMode.NOLOCK).isPresent()) last++;
            // A node's path is fixed when it is built, so the moved entry is recreated at the
            // freed slot's path with the same key and value, and the old node is deleted.
            if (last > slot) {
                Node moved = getNode((TransactionalMemory)key, last, LockMode.WRITELOCK).get();
                new Node(getPath(), moved.m_key, slot).setValue(moved.getValue(m_valueClass));
                TransactionalMemory.delete(moved);
            }
            return value;
        } else return null;
    }

    /**
     * Probes and fetches under write locks. An existing key has its value reference replaced and
     * its previous value returned; a new key gets a node at the first free slot, and null is
     * returned.
     */
    public TransactionalMemory put(TransactionalMemory key, TransactionalMemory value) {
        int slot = findSlot(key, LockMode.WRITELOCK);
        Optional<Node> node = getNode(key, slot, LockMode.WRITELOCK);
        TransactionalMemory previous = node.isPresent() ? node.get().getValue(m_valueClass) : null;
        _LOGGER.debug("Putting value {} at key {} from map {}, previous value is {}", value, key, this, previous);
        
        if (!node.isPresent()) {
            // Key, value and map are expected to share one partition, since the new node takes its
            // partition from the key.
            assert (key.partition.equals(value.partition)) : key + ":" + value;
            assert (getPartition().equals(key.partition)) : this + ":" + key;
            node = Optional.of(new Node(getPath(), key, slot));
        }
        node.get().setValue(value);
        return previous;
    }

    /**
     * Counts nodes through the key query rather than a stored counter, so it always reflects the
     * nodes present.
     */
    public int size() {
        return Node.getSize(this);
    }

    public boolean isEmpty() {
        return Node.getSize(this) == 0;
    }
    
    /**
     * containsKey, containsValue, putAll, clear and entrySet all throw; only get, put, remove,
     * keySet and values give access to entries.
     */
    public boolean containsKey(Object key) {
        throw new UnsupportedOperationException("containsKey not supported");
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("containsValue not supported");
    }

    public void putAll(Map<? extends TransactionalMemory, ? extends TransactionalMemory> m) {
        throw new UnsupportedOperationException("putAll not supported");
    }

    public void clear() {
        throw new UnsupportedOperationException("clear not supported");
    }

    public Set<Entry<TransactionalMemory, TransactionalMemory>> entrySet() {
        throw new UnsupportedOperationException("entrySet not supported");
    }

    /**
     * Returns a new set built from the nodes, so changing it does not change the map; duplicates
     * collapse by the keys' own equals and hashCode.
     */
    public Set<TransactionalMemory> keySet() {
        Set<TransactionalMemory> keys = new HashSet<TransactionalMemory>();
        for (Node n : Node.getNodes(this)) {
            keys.add(n.m_key);
        }
        return keys;
    }

    public Collection<TransactionalMemory> values() {
        Collection<TransactionalMemory> values = new ArrayList<TransactionalMemory>();
        for (Node n : Node.getNodes(this)) {
            values.add(n.getValue(m_valueClass));
        }
        return values;
    }
    
    /**
     * Keys with equal hash codes take the slots 0, 1, 2, ... of that hash code, without gaps.
     * Returns the slot of the node whose key equals key, or the first free slot if there is none.
     */
    private int findSlot(TransactionalMemory key, LockMode lockMode) {
        int slot = 0;
        Optional<Node> n;
        // The walk stops at the first absent slot, so a gap would hide later entries of the same
        // hash; remove compacts slots for this reason.
        while ((n = getNode(key, slot, lockMode)).isPresent() && !n.get().m_key.equals(key)) {
            slot++;
        }
        return slot;
    }

    private Optional<Node> getNode(TransactionalMemory key, int slot, LockMode lockMode) {
        return getMemory(Node.class, Node.getNodeKey(getPath(), key, slot), lockMode);
    }

    public static DtmMap getOrCreate(Class<?> valueClass, String path, String partition) {
        assert(valueClass != null) : path;
        Optional<DtmMap> map = getMemory(DtmMap.class, path, LockMode.WRITELOCK);
        if (map.isPresent()) {
            map.get().m_valueClass = valueClass;
            return map.get();
        } else return new DtmMap(valueClass, path, partition);
    }

    /**
     * Removes the map and its nodes but leaves the key and value objects alive; deleteAll also
     * deletes every key and value.
     */
    public static void delete(DtmMap map) {
        Node.removeAllNodesForMap(map, false);
        TransactionalMemory.delete(map);
    }
    
    public static void deleteAll(DtmMap map) {
        Node.removeAllNodesForMap(map, true);
        TransactionalMemory.delete(map);
    }
    
    private DtmMap(Class<?> valueClass, String path, String partition) {
        super(path, partition);
        m_valueClass = valueClass;
    }
    
    /**
     * Non-unique, immutable, unordered index on m_mapPath, letting all nodes of one map be found
     * by the map's path.
     */
    @Key(name=_KEY_NAME, unique=false, mutable=false, ordered=false, 
            fields={_KEY_FIELD_NAME})
    private static class Node extends TransactionalMemory {
        
        private static String getNodeKey(String mapPath, TransactionalMemory key, int slot) {
            // For example, map "m" and a key hash of 17 give "m.node.17" for slot 0 and
            // "m.node.17.1" for slot 1.
            return mapPath + ".node." + key.hashCode() + (slot == 0 ? "" : "." + slot);
        }
        
        private String m_value;
        private final TransactionalMemory m_key;
        private final String m_mapPath; 

        private Node(String mapPath, TransactionalMemory key, int slot) {
            super(Node.getNodeKey(mapPath, key, slot) , key.getPartition());
            m_mapPath = mapPath;
            m_key = key;
        }
        
        // Fetches under write locks because every result may be deleted; with deleteContents, the
        // key and value objects are deleted before the node itself.
        private static void removeAllNodesForMap(DtmMap map, boolean deleteContents) {
            KeyManager<Node> km = new KeyManager<Node>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);
            for (Node n : kq.getResults(LockMode.WRITELOCK)) {
                if (deleteContents) {
                    TransactionalMemory.delete(n.m_key);
                    TransactionalMemory.delete(n.getValue(map.m_valueClass));
                }
                TransactionalMemory.delete(n);
            }
        }
        
        private static Iterable<Node> getNodes(DtmMap map) {
            KeyManager<Node> km = new KeyManager<Node>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);
            return kq.getResults(LockMode.READLOCK);
        }

        private static int getSize(DtmMap map) {
            KeyManager<Node> km = new KeyManager<Node>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);
            return kq.cardinality();
        }
        
        private TransactionalMemory getValue(Class<?> valueClass) {
            assert valueClass != null : m_value;
            return (TransactionalMemory)ManagedObject.referenceToObject(valueClass, m_value);
        }
        
        private void setValue(TransactionalMemory value) {
            m_value = ManagedObject.objectToReference(value);
        }
    }
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(DtmMap.class);
    private static final String _KEY_NAME = "ByMapPath";
    private static final String _KEY_FIELD_NAME = "m_mapPath";
}
