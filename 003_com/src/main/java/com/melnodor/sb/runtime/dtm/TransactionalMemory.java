/*
 * Base for platform-managed objects that hold state under a path, keyed uniquely by node name,
 * engine name and path, with a partition name stored alongside. Lookup and get-or-create share one
 * key query filled from this JVM's node and engine system properties. As a result, a node and
 * engine only find objects whose primaryNode and engine match their own. getOrCreateMemory returns
 * its object write-locked, while getMemory locks with the mode the caller passes. Deletion goes
 * through shouldDelete, which decides from the stored partition name whether this node may remove
 * the object.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Managed
@Key(name = "ByPath", fields = {"primaryNode", "engine", "path"}, mutable = false, ordered = false, unique = true)
public class TransactionalMemory {

    // Together with engine and path this forms the unique, immutable ByPath key; partition is
    // stored but is not part of the key.
    public final String primaryNode;
    public final String engine;
    public final String path;
    public final String partition;

    // Node and engine always come from the running JVM's platform properties, so the key matches
    // what getKeyQuery searches for on this node and engine.
    protected TransactionalMemory(String path, String partition) {
        assert partition != null;
        assert path != null;

        this.primaryNode = System.getProperty("com.kabira.platform.node.name");
        this.engine = System.getProperty("com.kabira.platform.engine.name");
        this.path = path;
        // An empty partition is stored as "__none_", the marker shouldDelete tests for; a null
        // partition fails the assertion, or throws on isEmpty when assertions are disabled.
        this.partition = partition.isEmpty() ? "__none_" : partition;
    }

    // The @KeyField names match the three key fields of the query plus the partition field that
    // getOrCreateMemory supplies; a null node or engine falls back to this node's properties.
    protected TransactionalMemory(
            @KeyField(fieldName = "primaryNode") String primaryNode,
            @KeyField(fieldName = "engine") String engine,
            @KeyField(fieldName = "path") String path,
            @KeyField(fieldName = "partition") String partition) {
        assert partition != null;
        assert path != null;

        this.primaryNode = primaryNode != null ? primaryNode : System.getProperty("com.kabira.platform.node.name");
        this.engine = engine != null ? engine : System.getProperty("com.kabira.platform.engine.name");
        this.path = path;
        this.partition = partition.isEmpty() ? "__none_" : partition;
    }

    // Empty when no object with this node, engine and path exists; otherwise the single match,
    // locked with the given mode.
    public static <T extends TransactionalMemory> Optional<T> getMemory(Class<T> klass, String path, LockMode lockMode) {
        KeyQuery<T> kq = getKeyQuery(klass, path);

        return Optional.ofNullable(kq.getSingleResult(lockMode));
    }

    // Same key as getMemory, but a missing object is created with partition as the extra non-key
    // field, and the result is returned write-locked.
    public static <T extends TransactionalMemory> T getOrCreateMemory(Class<T> klass, String path, String partition) {
        KeyQuery<T> kq = getKeyQuery(klass, path);

        KeyFieldValueList additionalFields = new KeyFieldValueList();

        additionalFields.add("partition", partition);

        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    }

    public void delete() {
        delete(this);
    }

    // Does nothing when shouldDelete is false, so a call from a node that is not the partition's
    // active node leaves the object in place.
    public static void delete(TransactionalMemory transactionalMemory) {
        if (shouldDelete(transactionalMemory)) {
            _LOGGER.debug("Deleting {} {}", transactionalMemory.getClass().getCanonicalName(),
                          ManagedObject.objectToReference(transactionalMemory));

            ManagedObject.delete(transactionalMemory);
        }
    }

    public static boolean shouldDelete(TransactionalMemory transactionalMemory) {
        assert (!(ManagedObject.isEmpty(transactionalMemory))) : transactionalMemory.getClass().getSimpleName() +
                                                                 ' ' +
                                                                 transactionalMemory;

        // State without a partition has local affinity and is always deleted; otherwise only the
        // active node of the partition deletes it.
        if (transactionalMemory.partition.equals("__none_")) {
            return true;
        }

        String thisNode = System.getProperty("com.kabira.platform.node.name");

        // The partition is looked up by its stored name and its active node compared with this
        // node's name.
        Partition partition = PartitionManager.getPartition(transactionalMemory.partition);

        if (partition.getActiveNode().equals(thisNode)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return ManagedObject.objectToReference(this);
    }

    protected String getPath() {
        return this.path;
    }

    protected String getPartition() {
        return this.partition;
    }

    // Each query is bound to this node's and engine's names, so objects keyed under another node
    // or engine are never matched. Example: an object created on node A under path "x" is not
    // found by a query for "x" issued on node B.
    private static <T> KeyQuery<T> getKeyQuery(Class<T> klass, String path) {
        KeyManager<T> km = new KeyManager<>();
        KeyQuery<T> kq = km.createKeyQuery(klass, "ByPath");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("primaryNode", System.getProperty("com.kabira.platform.node.name"));
        fvl.add("engine", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("path", path);
        kq.defineQuery(fvl);
        return kq;
    }

    private static final Logger _LOGGER = LoggerFactory.getLogger(TransactionalMemory.class);
}
