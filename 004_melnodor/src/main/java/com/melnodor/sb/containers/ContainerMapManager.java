package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Copy-on-write holder. Readers take the current unmodifiable snapshot from a volatile field
 * without locking, and writers build a new map under the instance lock and then publish it.
 */
class ContainerMapManager implements Serializable {
    private static class ByteArrayComparator implements Comparator<byte[]>
    {
        public int compare(byte[] one, byte[] two) {
            return Util.compare(one, two);
        }
    }

    /**
     * A LinkedHashMap keeps containers in insertion order, which is also the order
     * getStreamInfoForHash scans them.
     */
    private volatile Map<String, Container> immutableContainers = setNewContainers(new LinkedHashMap<String, Container>());
    /**
     * Byte-array keys need the comparator, because arrays use identity for equals and hashCode, so
     * a hash map would miss an equal hash.
     */
    private volatile Map<byte[], StreamInfo> immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());   //byte[] stream hash to <streamInfo>

    private static Map<byte[], StreamInfo> newUUIDMap() {
        return new TreeMap<byte[], StreamInfo>(new ByteArrayComparator());
    }

    Map<String, Container> get() {
        return immutableContainers;
    }

    /**
     * This is the key set of one snapshot, so containers added or removed later do not show up in
     * it.
     */
    Set<String> containerNames() {
        return immutableContainers.keySet();
    }

    void clear() {
        synchronized (this) {
            setNewContainers(new LinkedHashMap<String, Container>());
            immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
        }
    }

    /**
     * Creates a shallow clone of immutableContainers before the new container is added.
     * 
     * @param c
     */
    void addContainerToMap(Container c) {
        synchronized (this) {
            LinkedHashMap<String, Container> newContainers = new LinkedHashMap<String, Container>(immutableContainers);
            Container old = newContainers.put(c.getName(), c);
            synchronized (this) {
                setNewContainers(newContainers);
                
                // Replacing a container drops the whole stream-hash cache, since entries may refer
                // to the old module.
                if (old != null) {
                    //if we replaced an existing container, properties2ModuleMap may have broken links where the module UUID used to reside
                    immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap()); //clear the map.
                }
            }
        }
    }
    
    /**
     * Creates a shallow clone of immutableContainers before the container is removed.
     * 
     * @param name
     */
    void removeContainerFromMap(String name) {
        synchronized (this) {
            LinkedHashMap<String, Container> newContainers = new LinkedHashMap<String, Container>(immutableContainers);
            newContainers.remove(name);
            synchronized (this) {
                setNewContainers(newContainers);
                
                //clear the map.  This will allow for re-evaluation of properties -> module mapping.
                immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
            }
        }
    }
    
    private Map<String, Container> setNewContainers(LinkedHashMap<String, Container> containers) {
        // touch the map's views before it is published
        containers.values().iterator();
        containers.keySet().iterator();
        containers.entrySet().iterator();
        immutableContainers = Collections.unmodifiableMap(containers);
        return immutableContainers;
    }
    
    /**
     * Checks the cache first, then scans containers in insertion order and skips those not
     * started; the first hit wins. If nothing is found, the hash is reported in hex.
     */
    public StreamInfo getStreamInfoForHash(byte[] streamUUID) throws NoSuchComponentException {
        StreamInfo info = immutableProps2ModuleMap.get(streamUUID);    //look up hash in cache
        if (info != null)  //if found it, return.
            return info;
        // Didn't get it, look in the containers.
        Map<String, Container> snapshot = get();
        Collection<Container> containers = snapshot.values();
        for (Container c : containers) {
            try {
                info = c.getModule().getMetaData().getStreamByHash(streamUUID);
                if (info != null)
                    break;
            }
            catch (ContainerNotStartedException e) {
                continue;
            }
        }
        
        if (info == null) {            
            throw new NoSuchComponentException(NoSuchComponentException.STREAM, "hash: " + Util.toHexString(streamUUID));
        }
        synchronized (this) {
            if (immutableContainers == snapshot) {
                Map<byte[], StreamInfo> newUUIDMap = newUUIDMap();
                newUUIDMap.putAll(immutableProps2ModuleMap);
                // The key is cloned, so changes the caller later makes to its array cannot alter a key
                // inside the sorted map.
                newUUIDMap.put(streamUUID.clone(), info);
                immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap);
            }
        }
        
        return info;
    }
}
