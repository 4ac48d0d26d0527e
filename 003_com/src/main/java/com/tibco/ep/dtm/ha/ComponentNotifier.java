/*
 * Ties the high-availability layer to component lifecycle callbacks. Before configuration it
 * clears out partition dispatchers left from an earlier run, registers the partition, availability
 * zone and router admin targets, and sets up notifier and per-engine dispatcher state. After
 * configuration, and only on the administration engine, it creates the default dynamic data
 * distribution policy and the cluster-wide availability zone, then registers the policy with the
 * zone. Registration happens after configuration only when the deploy tool property is true, and
 * after application configuration whenever the engine is the administration engine. Termination
 * undoes the admin target and per-engine setup, and the administration engine also deletes every
 * node notifier.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.CacheManager;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.admin.AvailabilityZoneTarget;
import com.tibco.ep.dtm.ha.admin.PartitionTarget;
import com.tibco.ep.dtm.ha.admin.RouterTarget;
import com.tibco.ep.dtm.ha.mappers.ConsistentHashBalancer;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.notifiers.ClusterNodeNotifier;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentNotifier extends Notifier
{

    private static final Logger m_logger = LoggerFactory.getLogger(ComponentNotifier.class);
    @Override
    protected void preConfigurationInitialize()
        throws ComponentException
    {
        m_logger.debug("preConfigurationInitialize");
        PartitionManager.clearMapper(PartitionDispatcher.class);

        // Dispatchers whose partition is active on this node are deleted; those active elsewhere
        // are only flushed from the local cache. A node that cannot be reached is logged and
        // skipped, so the loop still visits the remaining dispatchers.
        for (PartitionDispatcher partitionDispatcher : ManagedObject.extent(PartitionDispatcher.class))

        {
            Partition p = PartitionManager.getObjectPartition(partitionDispatcher);
            try
            {
                if ( p.getActiveNode().equals(System.getProperty("com.kabira.platform.node.name")))
                    ManagedObject.delete(partitionDispatcher);
                else
                    CacheManager.CacheFlusher.flush(partitionDispatcher);
            }
            catch(ResourceUnavailableException e)
            {
                // remote node not accessible
                m_logger.debug("Unable to clear out old PartitionManager");
            }
        }

        m_logger.debug("registering admin targets");
        Target.register(PartitionTarget.class);
        Target.register(AvailabilityZoneTarget.class);
        Target.register(RouterTarget.class);

        ConsistentHashBalancer.initializeNotifier();
        // Makes sure an OnEngine object exists for this engine's name; postConfigurationTerminate
        // deletes the same object by looking it up with getOrCreate.
        PartitionDispatcher.OnEngine.getOrCreate(System.getProperty("com.kabira.platform.engine.name"));
        AvailabilityZoneNodeNotifier.initialize();
    }

    @Override
    protected void postConfigurationInitialize()
    {
        if (isAdministrationEngine())
        {
            createDefaultPolicy();
            createDefaultZone();
            // Boolean.parseBoolean yields false when the property is unset, so without the deploy
            // tool registration waits for postApplicationConfigurationInitialize.
            if (Boolean.parseBoolean(System.getProperty("com.tibco.ep.dtm.deploy.tool.used")))
            {
                registerDefaultZone();
            }
        }
    }

    @Override
    protected void postApplicationConfigurationInitialize()
     {

         if (isAdministrationEngine())
         {
             registerDefaultZone();
         }
     }

    @Override
    protected void postConfigurationTerminate()
    {
        m_logger.debug("postConfigurationTerminate");

        m_logger.debug("unregistering admin targets");
        Target.unregister("partition");
        Target.unregister("availabilityzone");
        Target.unregister("router");

        // getOrCreate means there is always an object to delete, even if none was created for this
        // engine.
        ManagedObject.delete(PartitionDispatcher.OnEngine.getOrCreate(System.getProperty("com.kabira.platform.engine.name")));
        if (isAdministrationEngine())
        {
            // Only the administration engine removes the cluster and zone node notifiers, taking a
            // write lock on each one before deleting it.
            for (ClusterNodeNotifier clusterNodeNotifier :
                    ManagedObject.extent(ClusterNodeNotifier.class, LockMode.WRITELOCK))
            {
                ManagedObject.delete(clusterNodeNotifier);
            }

            for (AvailabilityZoneNodeNotifier availabilityZoneNodeNotifier :
                    ManagedObject.extent(AvailabilityZoneNodeNotifier.class, LockMode.WRITELOCK))
            {
                ManagedObject.delete(availabilityZoneNodeNotifier);
            }
        }
    }

    private boolean isAdministrationEngine()
    {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        return engineName.equals("System::administration");
    }

    private void createDefaultPolicy()
    {
        // The policy is built only once; an existing policy keeps its current settings. The
        // default makes this node primary, matches every node name to the primary region with the
        // pattern ".*", and asks for two primary replicas.
        if (!DataDistributionPolicy.exists(AvailabilityZone.DEFAULT_DATA_DISTRIBUTION_POLICY))
        {
            DynamicDataDistributionPolicy defaultPolicy = DynamicDataDistributionPolicy.getOrCreate("default-dynamic-data-distribution-policy");
            defaultPolicy.setNodeType(System.getProperty("com.kabira.platform.node.name"),RegionType.PRIMARY);
            defaultPolicy.setNodePattern(RegionType.PRIMARY, ".*");
            PartitionProperties pp = new PartitionProperties();
            pp.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
            pp.setForeignAudit(Partition.Properties.ForeignAudit.VERIFY_NODE_LIST);
            defaultPolicy.setPartitionProperties(pp);
            try
            {
                defaultPolicy.setNumberOfReplicas(RegionType.PRIMARY, 2L);
            }
            catch (HighAvailabilityException e)
            {
                // ignored
            }
         }

    }

    private void createDefaultZone()
    {
        if (!AvailabilityZone.exists(AvailabilityZone.DEFAULT_AVAILABILITY_ZONE))
        {
            AvailabilityZone.getOrCreate(AvailabilityZone.DEFAULT_AVAILABILITY_ZONE);
         }
    }

    private void registerDefaultZone()
    {
        AvailabilityZone defaultZone = AvailabilityZone.getOrCreate(AvailabilityZone.DEFAULT_AVAILABILITY_ZONE);
        DynamicDataDistributionPolicy defaultPolicy = DynamicDataDistributionPolicy.getOrCreate("default-dynamic-data-distribution-policy");

        try
        {
            // Set when any partition of the default policy exists and is UNAVAILABLE; partitions
            // not yet created are skipped. For example, with partitions A and B, if A is not found
            // and B is UNAVAILABLE, activate ends up true.
            boolean activate = false;
            for (String partitionName : defaultPolicy.getPartitions())
            {
                try
                {
                     Partition p = PartitionManager.getPartition(partitionName);
                    if ( p.getCurrentState() == Partition.State.UNAVAILABLE)
                        activate = true;
                }
                catch (PartitionNotFound partitionNotFound)
                {
                }
            }
            // When a policy is already registered, activation is requested only if the scan found
            // an unavailable partition; otherwise the exception falls through to the catch below.
            defaultZone.getDataDistributionPolicy(); // throws if no data distribution policy is registered
            if (activate)
                defaultPolicy.activateAsync(defaultZone);

        }
        catch (HighAvailabilityException e)
        {
            // no policy registered or activation failed - register the default policy
            try
            {
                // Registering activates the policy, rebuilds the partitioned routers, starts
                // quorum monitoring if votes are configured, and tells the zone's nodes to join.
                // Any failure here is ignored, so the lifecycle callback still completes.
                defaultZone.registerDataDistributionPolicy(defaultPolicy);
            }
            catch (HighAvailabilityException e2)
            {
                // swallow exceptions
            }

        }
    }

}
