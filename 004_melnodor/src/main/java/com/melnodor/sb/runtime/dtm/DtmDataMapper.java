/*
 * Partition mapper for TransactionalMemory objects that reads each object's partition straight
 * from its own partition field. install registers a fresh mapper with partition auditing set to
 * ignore and deletes any mapper it replaces.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;

public class DtmDataMapper extends PartitionMapper
{
    /**
     * Instances are created only by {@link #install()}.
     */
    private DtmDataMapper()
    {
    }

    public String getPartition(Object object)
    {
        assert object instanceof TransactionalMemory : object;
        TransactionalMemory tm = (TransactionalMemory) object;
        // Every object must carry a non-empty partition, but these assertions catch a violation
        // only when assertions are enabled.
        assert (tm.partition != null) && !tm.partition.isEmpty() : tm;
        return tm.partition;
    }

    public static void install()
    {
        PartitionMapper.Properties properties = new PartitionMapper.Properties();
        properties.setAudit(PartitionMapper.Properties.Audit.IGNORE_PARTITIONING);
        PartitionMapper old = PartitionManager.setMapper(TransactionalMemory.class,
                                                         new DtmDataMapper(),
                                                         properties);
        // If no earlier mapper was installed, there is nothing to delete.
        if (null == old)
        {
            return;
        }

        assert old instanceof DtmDataMapper : old;
        // Delete the previously installed mapper that was replaced.
        ManagedObject.delete(old);
    }
}
