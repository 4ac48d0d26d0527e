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

/**
 * Objects are keyed by node, engine and path, so the same path on another node or engine is a
 * different object. Partition is not part of the key.
 */
@Managed
@Key(name = "ByPath", fields = {"primaryNode", "engine", "path"}, mutable = false, ordered = false, unique = true)
public class TransactionalMemory {
    /** The StreamBase node this DTM object is linked to */
    public final String primaryNode;

    /** The StreamBase engine this DTM object belongs to */
    public final String engine;

    /** The path attached to the DTM object */
    public final String path;

    public final String partition;

    protected TransactionalMemory(String path, String partition) {
        assert partition != null;
        assert path != null;

        // Node and engine come from the platform's system properties at construction and become
        // part of the key.
        primaryNode = System.getProperty( "com.kabira.platform.node.name" );
        engine = System.getProperty( "com.kabira.platform.engine.name" );
        this.path = path;
        // An empty partition is stored as "__none_", which shouldDelete treats as always
        // deletable.
        this.partition = partition.isEmpty() ? "__none_" : partition;
    }

    /*
     * Key field constructor. A null node or engine defaults to the current one; an empty
     * partition is stored as "__none_".
     */
    protected TransactionalMemory(@KeyField(fieldName="primaryNode") String primaryNode,
            @KeyField(fieldName="engine") String engine, @KeyField(fieldName="path") String path,
            @KeyField(fieldName="partition") String partition) {
        assert partition != null;
        assert path != null;

        this.primaryNode = primaryNode == null ?
            System.getProperty("com.kabira.platform.node.name") : primaryNode;
        this.engine = engine == null ?
            System.getProperty("com.kabira.platform.engine.name") : engine;
        this.path = path;
        this.partition = partition.isEmpty() ? "__none_" : partition;

    }

    public static <T extends TransactionalMemory> Optional<T> getMemory(Class<T> klass, String path,
            LockMode lockMode) {
        // The query fills in this node and engine, so only objects keyed to them are found.
        final KeyQuery<T> kq = getKeyQuery(klass, path);

        return Optional.ofNullable(kq.getSingleResult(lockMode));
    }

    public static <T extends TransactionalMemory> T getOrCreateMemory(Class<T> klass, String path, String partition) {
        final KeyQuery<T> kq = getKeyQuery(klass, path);

        KeyFieldValueList additionalFields = new KeyFieldValueList();
        // Partition is not a key field, so it is passed separately for use when the object has to
        // be created.
        additionalFields.add("partition", partition);

        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    }

    public void delete() {
        TransactionalMemory.delete(this);
    }

    /**
     *  Delete the object if {@link #shouldDelete(TransactionalMemory)} allows it.
     *
     *  @param transactionalMemory The TransactionalMemory object to be deleted.
     */
    public static void delete(TransactionalMemory transactionalMemory) {
        if(shouldDelete(transactionalMemory)) {
            _LOGGER.debug("Deleting {} {}", transactionalMemory.getClass().getCanonicalName(),
                ManagedObject.objectToReference(transactionalMemory));

            ManagedObject.delete(transactionalMemory);
        }
    }

    /**
     * A DTM object without a partition, or whose partition is active on the current node, should be deleted.
     *
     * @param transactionalMemory
     *
     * @return true if the dtm should be deleted, false otherwise.
     */
    public static boolean shouldDelete(TransactionalMemory transactionalMemory) {
        assert !ManagedObject.isEmpty(transactionalMemory) : transactionalMemory.getClass().getSimpleName()
            + " " + transactionalMemory;

        /* No partition implies it can always be removed. */
        if(transactionalMemory.partition.equals("__none_")) {
            return true;
        }

        String thisNode = System.getProperty("com.kabira.platform.node.name");
        Partition partition = PartitionManager.getPartition(transactionalMemory.partition);
        // For a partitioned object only the partition's active node deletes it; on any other node
        // delete() leaves it in place.
        if(partition.getActiveNode().equals(thisNode)) {
            return true;
        }

        return false;
    }


    /*
     * Return the object reference, overriding the generated toString()
     */
    @Override
    public String toString() {
        return ManagedObject.objectToReference(this);
    }

    /*
     * Return the path
     */
    protected String getPath() {
        return path;
    }

    protected String getPartition() {
        return partition;
    }

    private static <T> KeyQuery<T> getKeyQuery(Class<T> klass, String path) {
        final KeyManager<T> km = new KeyManager<>();
        final KeyQuery<T> kq = km.createKeyQuery(klass, "ByPath");

        final KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("primaryNode", System.getProperty("com.kabira.platform.node.name"));
        fvl.add("engine", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("path", path);
        kq.defineQuery(fvl);

        return kq;
    }

    private static final Logger _LOGGER = LoggerFactory.getLogger(TransactionalMemory.class);
}
