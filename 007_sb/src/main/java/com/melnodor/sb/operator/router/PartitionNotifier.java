/*
 * Keeps one persistent notifier for each engine, router, partition and distribution policy, and
 * uses it to drain queued tuples once that partition becomes active. createNotifier looks the
 * entity up by its unique key and creates it if none exists. The constructor registers the new
 * entity with the policy and marks it for deletion on shutdown. When stateChange sees the
 * partition go ACTIVE, it passes the partition name as the target to the asynchronous
 * TupleProcessor.processTuples for this router.
 */
package com.melnodor.sb.operator.router;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;

/**
 * Unique over all four fields, so each engine gets its own notifier for the same router, partition
 * and policy.
 */
@Key(
     name="ByEngineRouterPartition",
     fields={ "m_engineName", "m_routerName", "m_partitionName", "m_policy" },
     unique=true,
     ordered=false)
class PartitionNotifier extends com.kabira.platform.highavailability.PartitionNotifier
{
    private final String m_engineName;
    private final String m_routerName;
    private final String m_partitionName;
    private final DataDistributionPolicy m_policy;
    private static final String _KEY_NAME = "ByEngineRouterPartition";

    private PartitionNotifier(@KeyField(fieldName="m_engineName")
                              String engineName,
                              @KeyField(fieldName="m_routerName")
                              String routerName,
                              @KeyField(fieldName="m_partitionName")
                              String partitionName,
                              @KeyField(fieldName="m_policy")
                              DataDistributionPolicy policy)
    {
        m_engineName = engineName;
        m_routerName = routerName;
        m_partitionName = partitionName;
        m_policy = policy;
        // Registration runs only when getOrCreateSingleResult actually constructs the entity; if
        // an existing notifier matches the key, nothing is registered again.
        policy.setPartitionNotifier(this, partitionName);

        //Ask the platform to delete this entity on shutdown
        Shutdown.deleteOnExit(this);
    }

    @Override
    public void stateChange(Partition oldPartition, Partition newPartition)
    {
        // The notifier is registered for one partition name, so every callback should concern that
        // partition.
        assert m_partitionName.equals(newPartition.getName());
        // Any other state is ignored; only a partition that is now ACTIVE starts a drain.
        if(newPartition.getCurrentState() == Partition.State.ACTIVE)
        {
            //Get the tuple processor
            TupleProcessor tp = TupleProcessor.getTupleProcessor(m_routerName);
            //Call process tuples
            tp.processTuples(m_routerName, m_partitionName);
        }
    }

    static void createNotifier(String routerName,
                               String partitionName, DataDistributionPolicy policy)
    {
        // Get a key manager for this type of class
        KeyManager<PartitionNotifier> km = new KeyManager<PartitionNotifier>();
        // Create a query for this index, looking up by engine, router, partition and policy
        KeyQuery<PartitionNotifier> kq = km.createKeyQuery(PartitionNotifier.class, _KEY_NAME);
        //Create fields for key equality
        KeyFieldValueList fvl = new KeyFieldValueList();
        // The engine name comes from the local system property, which scopes the lookup to the
        // running engine.
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_routerName", routerName);
        fvl.add("m_partitionName", partitionName);
        fvl.add("m_policy", policy);
        kq.defineQuery(fvl);

        //Get or create
        PartitionNotifier notif = kq.getOrCreateSingleResult(LockMode.NOLOCK, null);
        // The result is never null: either an existing match or a newly constructed notifier.
        assert notif != null;
    }
}
