/*
 * Mirrors queued tuples into a distributed shared-memory type so they can be read back and
 * re-queued on failover. Construction defines one managed type per queue path with a string path
 * field and a serialized-tuple field, indexed by a non-unique key over both. It then maps that
 * type onto the configured distribution policy and installs a failover notifier on the policy's
 * partitions. createManagedInstance stores one tuple, deleteManagedInstance removes one matching
 * instance, and the notifier replays the local instances into the target. The type definition is
 * removed if the enclosing transaction rolls back.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Path;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.nio.ByteOrder;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HAQueue
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(HAQueue.class);

    private static final String TYPE_KEY_NAME = "TupleKey";
    private static final String TYPE_PATH_FIELD = "m_path";
    private static final String TYPE_TUPLE_FIELD = "m_tuple";
    private static final String TYPE_STRING_SIGNATURE = "Ljava/lang/String;";
    private static final String TYPE_BYTE_ARRAY_SIGNATURE = "Lcom/melnodor/sb/ByteArrayView;";
    /**
     * Starting capacity of the serialization buffer; the bytes returned are an exact-length copy.
     */
    private static final int TYPE_BUFFER_SIZE = 1024;

    // slot index of TYPE_PATH_FIELD
    private static final long TYPE_PATH_SLOT = 0;
    // slot index of TYPE_TUPLE_FIELD
    private static final long TYPE_TUPLE_SLOT = 1;

    /**
     * The type is defined first because the distribution step maps that type name and the
     * notifiers are built for it.
     */
    HAQueue(SequencedStreamTargetTransaction target, Path path, String distributionPolicy)
    {
        m_target = target;
        m_path = path.toString();
        m_type = getTypeName(path.toString());
        m_distributionPolicy = distributionPolicy;
        createManagedType();
        configureDistribution();
        createPartitionNotifiers();
    }

    void createManagedInstance(DataClassBase dc) throws EvalException
    {
        // The object is completed only after both slots hold the path and the tuple bytes.
        byte[] objRef = NativeRuntime.createSMObject(m_type);
        byte[] tupleData = getSerializedData(dc);

        _LOGGER.debug("creating managed instance of type {} for tuple {}",
                      m_type, hexDump(tupleData));
        NativeRuntime.setReference(m_path, objRef, TYPE_PATH_SLOT);
        NativeRuntime.setReference(tupleData, objRef, TYPE_TUPLE_SLOT);

        NativeRuntime.completeSMObject(objRef);
    }

    /**
     * Looks an instance up by exact path and serialized bytes, so the tuple must serialize to the
     * bytes it had when stored. The key is not unique, so only the first match is deleted and any
     * identical copies stay.
     */
    void deleteManagedInstance(DataClassBase dc) throws EvalException
    {
        KeyManager<ManagedObject> km = new KeyManager<ManagedObject>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(m_type, TYPE_KEY_NAME);
        KeyFieldValueList fvl = new KeyFieldValueList();
        byte[] tupleData = getSerializedData(dc);

        fvl.add(TYPE_PATH_FIELD, m_path);
        fvl.add(TYPE_TUPLE_FIELD, tupleData);

        kq.defineQuery(fvl);

        // Results are write-locked because the match is about to be deleted; with no match nothing
        // happens.
        Iterator<ManagedObject> iterator = kq.getResults(LockMode.WRITELOCK).iterator();

        if (iterator.hasNext()) {
            ManagedObject obj = iterator.next();
            byte[] objRef = ManagedObject.getObjectReference(obj);

            _LOGGER.debug("deleting managed instance of type {} for tuple {}",
                          m_type, hexDump((byte[])NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT)));
            NativeRuntime.deleteSMObject(objRef);
        }
    }

    private byte[] getSerializedData(DataClassBase dc)
            throws EvalException
    {
        // Tuples are encoded in the platform's native byte order from offset 0; delete re-encodes
        // the same way to build its lookup key.
        ByteOrderedDataOutput tupleBuffer = new ByteOrderedDataOutput(TYPE_BUFFER_SIZE,
                                                                      ByteOrder.nativeOrder());
        dc.serializeToBytes(tupleBuffer, 0);
        return tupleBuffer.getExactBufferCopy();
    }

    private void createManagedType()
    {
        _LOGGER.debug("creating managed type {}", m_type);
        TypeDescriptor td = new TypeDescriptor(m_type, ManagedObject.class.getName());
        td.addField(new FieldDescriptor(TYPE_PATH_FIELD, TYPE_STRING_SIGNATURE));
        td.addField(new FieldDescriptor(TYPE_TUPLE_FIELD, TYPE_BYTE_ARRAY_SIGNATURE));
        KeyDescriptor kd = new KeyDescriptor(TYPE_KEY_NAME);
        // Non-unique, so identical tuples on the same path can be stored side by side.
        kd.m_isUnique = false;
        kd.m_isOrdered = true;
        kd.m_isMutable = false;
        kd.addField(td, TYPE_PATH_FIELD);
        kd.addField(td, TYPE_TUPLE_FIELD);
        td.addKey(kd);
        TypeDescriptor.createTypeDescriptor(td, false);

        // remove type descriptor if the transaction fails
        new Compensation(td.getName());
    }

    private void configureDistribution()
    {
        _LOGGER.debug("configuring distribution policy {} for queue {}",
                      m_distributionPolicy, m_path);
        // A policy that cannot be obtained or mapped is logged as a warning and construction
        // carries on.
        try {
            DataDistributionPolicy policy = DataDistributionPolicy.get(m_distributionPolicy);
            policy.createRoundRobinMapper(m_type);
            // The policy is registered with each of its availability zones.
            for (AvailabilityZone availabilityZone : policy.getAvailabilityZones()) {
                availabilityZone.registerDataDistributionPolicy(policy);
            }
        } catch (HighAvailabilityException ex) {
            _LOGGER.warn("Cannot generate data distribution policy {}: {}", m_path, ex.getMessage());
        }
    }

//-------------------------------------------------------------------------------------------------
// failover

    static class QueuePartitionNotifier extends PartitionNotifier
    {
        /**
         * Read once when the class loads, then compared with a partition's new active node.
         */
        private static final String LOCAL_NODE = System.getProperty("com.kabira.platform.node.name");

        QueuePartitionNotifier(String type, SequencedStreamTargetTransaction target)
        {
            m_type = type;
            m_target = target;
        }

        @Override
        public void stateChange(Partition oldPartition, Partition newPartition)
        {
            // Acts only when a partition goes from migrating to active with this node as its
            // active node; other transitions are ignored.
            if ((oldPartition.getCurrentState() == Partition.State.MIGRATING) &&
                (newPartition.getCurrentState() == Partition.State.ACTIVE) &&
                LOCAL_NODE.equals(newPartition.getActiveNode())) {
                _LOGGER.info("Processing failover for partition {}", newPartition.getName());
                // Each local instance, read-locked, is decoded into a fresh data object from the
                // target and enqueued transactionally. A tuple that fails to decode is logged and
                // skipped, so the rest still replay.
                for (ManagedObject obj :
                    NativeRuntime.extent(m_type, QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
                    byte[] objRef = ManagedObject.getObjectReference(obj);
                    byte[] tupleData = (byte[])NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT);
                    _LOGGER.debug("extracted tuple {}", hexDump(tupleData));
                    DataClassBase dc = m_target.newDataClass();
                    try {
                        dc.populateFromBytes(tupleData, RuntimeEnv.getByteArrayUtils(), 0,
                                             RuntimeEnv.DEFAULT_STATIC);
                        m_target.transactionalEnqueue(dc);
                    } catch (StreamBaseException e) {
                        _LOGGER.warn("Could not deserialize tuple", e);
                    }
                }
            }
        }

        private final String m_type;
        @SuppressWarnings("ucd")
        @ByReference
        private final SequencedStreamTargetTransaction m_target;
    }

    /**
     * One notifier object is made lazily and shared by all the policy's partitions. A
     * HighAvailabilityException stops installation at that point, and if no notifier was made by
     * then the warning below is logged.
     */
    private void createPartitionNotifiers()
    {
        QueuePartitionNotifier notifier = null;
        try {
            for (String partName :
                DataDistributionPolicy.get(m_distributionPolicy).getPartitions()) {
                if (notifier == null) {
                    notifier = new QueuePartitionNotifier(m_type, m_target);
                }
                _LOGGER.debug("installing notifier for partition {}", partName);
                Partition partition = PartitionManager.getPartition(partName);
                partition.setNotifier(notifier);
            }
        } catch (HighAvailabilityException e) {
            // ignored
        }
        if (notifier == null) {
            _LOGGER.warn("No partitions found for {}", m_distributionPolicy);
        }
    }

    private String getTypeName(String pathName)
    {
        // Only colons are replaced: "a:b.c" becomes "queue_type_a_b.c".
        return "queue_type_" + pathName.replace(':', '_');
    }

//-------------------------------------------------------------------------------------------------
// misc

    private static String hexDump(byte[] array)
    {
        // Writes each byte as two hex digits, then as text where bytes outside space to tilde show
        // as dots. A negative byte prints as its unsigned hex, so -1 gives 0xff. For example 0x41
        // 0x0a gives [length=2: 0x41 0x0a: "A."].
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("length=");
        sb.append(String.valueOf(array.length));
        sb.append(":");
        for (int i = 0; i < array.length; i++) {
            sb.append(String.format(" 0x%02x", Byte.valueOf(array[i])));
        }
        sb.append(": \"");
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= ' ' && array[i] < 127) {
                sb.append((char)(array[i] & 0xff));
            } else {
                sb.append('.');
            }
        }
        sb.append("\"]");

        return sb.toString();
    }

    /**
     * Created inside the transaction that defined the type; on rollback it looks the type up by
     * name and removes it.
     */
    private static final class Compensation extends TransactionNotifier
    {
        @Override
        public void onRollback()
        {
            TypeDescriptor td = TypeDescriptor.getType(m_name);
            assert (td != null) : m_name;
            _LOGGER.debug("Removing type descriptor for {}", td.getName());
            TypeDescriptor.removeType(td);
        }

        public Compensation(String type)
        {
            m_name = type;
        }

        private final String m_name;
    }

//-------------------------------------------------------------------------------------------------

    private final SequencedStreamTargetTransaction m_target;
    /**
     * The path string is both the stored field value and part of the key used to find instances.
     */
    private final String m_path;
    private final String m_type;
    private final String m_distributionPolicy;
}
