package com.tibco.ep.dtm.ha;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.routing.NodeDispatcher;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;
import com.tibco.ep.dtm.ha.routing.PartitionedGroupRouter;
import com.tibco.ep.dtm.ha.routing.Router;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AvailabilityZone class defines a logical grouping of nodes. Partition
 * and routers are configured for an availability zone through a
 * DataDistributionPolicy. The availability zone is registered to a data
 * policy to activate the configuration. Data for the partitions can be
 * automatically be restored from nodes within the availability zone.
 * <p>
 * Nodes are added to an availability zone and given a number of votes. This
 * information is used by the group evaluator to determine whether the group
 * has quorum or not. If a quorum has been established then the group is
 * considered to be operating in a healthy state. If the group only has a
 * minority of votes then the group is said to be in a minority state.
 * <p>
 * The user can change the percentage of votes or minimum number of votes
 * required for a majority at any time but the actual votes used to determine
 * majority cannot be changed.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByName", fields = {"availabilityZoneName"}, unique=true),
    @Key(name = "ByPolicy", fields = {"policy"}, unique=false, mutable=true)
})
public final class AvailabilityZone implements DeleteTrigger
{
    private final static Logger logger = LoggerFactory.getLogger(AvailabilityZone.class);
    // Unique key ByName is the only way zones are looked up. ByPolicy is mutable because policy is
    // assigned after creation.
    private final String availabilityZoneName;
    private DataDistributionPolicy policy;
    // ManagedMap category that maps router name to router class name.
    private final static String PARTITIONEDROUTERS = "partitionedRouters";
    // ManagedMap category that maps node name to its vote count, stored as a decimal string.
    private final static String NODES = "nodes";
    // Zero means not set. At most one of the two quorum settings may be non-zero. Quorum
    // monitoring starts only when one of them is non-zero.
    private final static long DEFAULT_VOTES = 0;
    private long percentageOfVotes = DEFAULT_VOTES;
    private long minimumNumberOfVotes = DEFAULT_VOTES;

    static final String AVAILABILITY_ZONE_DOESNT_EXIST = "Availability zone ''{0}'' does not exist";
    static final String POLICY_NOT_REGISTERED = "Availability zone ''{0}'' has not had a data distribution policy registered";
    static final String VOTES_OUT_OF_RANGE = "Node ''{0}'' votes must be greater than zero";
    static final String PERCENT_OUT_OF_RANGE = "Availability zone ''{0}'' percentage of votes most be between 0 and 100";
    static final String MINIMUM_OUT_OF_RANGE = "Availability zone ''{0}'' minimum number of votes most be greater than 0";
    static final String MULTIPLE_VOTES = "Only one of percentage of votes or minimum votes can be set";
    static final String ROUTER_CONNOT_BE_CREATED = "Partitioned router ''{0}'' could not be created - ''{1}''";
    public static final String NODE_NOT_PART_OF_ZONE = "Node ''{0}'' is not part of availability zone ''{1}''";
    public static final String DEFAULT_DATA_DISTRIBUTION_POLICY = "default-dynamic-data-distribution-policy";
    public static final String DEFAULT_AVAILABILITY_ZONE = "default-cluster-wide-availability-zone";

    // Instances are created only by getOrCreate through the ByName key.
    private AvailabilityZone(
        @KeyField(fieldName = "availabilityZoneName") String availabilityZoneName)
    {

        this.availabilityZoneName = availabilityZoneName;
    }

    /**
     * Gets or creates an availability zone.
     *
     * @see AvailabilityZone.get
     *
     * @param availabilityZoneName name of the availability zone.
     * @return an availability zone.
     */
    public static AvailabilityZone getOrCreate (String availabilityZoneName)
    {

        assert (availabilityZoneName!=null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);
        KeyFieldValueList args = new KeyFieldValueList();
        // Returns the existing zone or creates one under a write lock. args is empty because the
        // name key field is the only constructor argument.
        AvailabilityZone zone = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, args);

        return zone;
    }

    /**
     * Gets an availability zone.
     * If it does not exist then null is returned
     * @param availabilityZoneName name of the availability zone.
     * @return an availability zone.
     */
    public static AvailabilityZone get(String availabilityZoneName)
    {

        assert (availabilityZoneName!=null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // Returns null when no zone has this name. A write lock is taken even though the zone is
        // only read here.
        return keyQuery.getSingleResult(LockMode.WRITELOCK);
    }

    /**
     * Determines if an availability zone exists.
     *
     * @param availabilityZoneName name of the availability zone.
     * @return true if the availability zone exists.
     */
    public static boolean exists(String availabilityZoneName)
    {

        assert (availabilityZoneName!=null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);
        // A read lock is enough because the result is only tested for null.
        AvailabilityZone zone = keyQuery.getSingleResult(LockMode.READLOCK);
        if (zone != null)
            return true;
        return false;
    }

    /**
     * Return the name of the availability zone.
     *
     * @return availability zone name.
     */
    public String getName ()
    {
        return availabilityZoneName;
    }

    /**
     * Add a node to the availability zone. Only nodes in the availability
     * zone will be considered when restoring. Nodes which have been
     * gracefully disabled or have not been added to the availability zone
     * will not be considered for restoring.
     * <p>
     * Nodes must be associated with a number of votes greater than zero.
     *
     * @param nodeName node name.
     * @param votes number of votes assigned to node.
     * @throws HighAvailabilityException
     */
    public void addNode(String nodeName, long votes)
        throws HighAvailabilityException
    {

        assert (nodeName!=null);

        logger.debug("zone:"+availabilityZoneName+" addNode nodeName:"+nodeName+" votes:"+votes);

        // Zero and negative votes are rejected. The range is 1 to Long.MAX_VALUE.
        if (votes < 1)
            throw new HighAvailabilityException(MessageFormat.format(VOTES_OUT_OF_RANGE, nodeName));

        // Votes are kept as text, for example 3 becomes "3"; getNodeVotes parses it back with
        // Long.parseLong.
        ManagedMap.getOrCreate(this, NODES, nodeName, ""+votes);

        // With no notifier for this zone, only the stored node entry changes.
        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(availabilityZoneName);

        if (notifier != null)
        {
            notifier.join(nodeName);
        }
    }

    /**
     * Set the percentage of votes. This is used to calculate a majority
     * for the availability zone. Activating a partition on a node will only
     * be considered if a majority of nodes have joined the group.
     * The group can be declared as operating in a healthy state or if the
     * quorum is lost the group moves to a minority state. Partitions
     * will not be activated until the group is in a healthy state.
     *
     * @param votes percentage of votes needed for majority.
     * @throws HighAvailabilityException
     */
    public void setPercentageOfVotes(long votes)
        throws HighAvailabilityException
    {
        logger.debug("zone:"+availabilityZoneName+" setPercentageOfVotes votes:"+votes);
        // Both 0 and 100 are accepted. Setting 0 leaves the percentage unset.
        if (votes < 0 || votes > 100)
            throw new HighAvailabilityException(MessageFormat.format(PERCENT_OUT_OF_RANGE, availabilityZoneName));

        // A percentage can only be set while no minimum is set.
        if (minimumNumberOfVotes !=0)
            throw new HighAvailabilityException(MULTIPLE_VOTES);

        this.percentageOfVotes = votes;
    }

    /**
     * Set the minimum number of votes. This is used to calculate a majority
     * for the availability zone. Activating a partition on a node will only
     * be considered if a majority of nodes have joined the group.
     * The group can be declared as operating in a healthy state or if the
     * quorum is lost the group moves to a minority state. Partitions
     * will not be activated until the group is in a healthy state.
     *
     * @param votes minimum number of votes needed for majority.
     * @throws HighAvailabilityException
     */
    public void setMinimumNumberOfVotes(long votes)
        throws HighAvailabilityException
    {
        logger.debug("zone:"+availabilityZoneName+" setMinimumNumberOfVotes votes:"+votes);
        // The minimum must be at least 1. Once set, it cannot be cleared through this setter, so
        // setPercentageOfVotes will always throw after that.
        if (votes <= 0)
            throw new HighAvailabilityException(MessageFormat.format(MINIMUM_OUT_OF_RANGE, availabilityZoneName));

        // A non-zero percentage blocks the minimum. Set the percentage back to 0 first to switch
        // to a minimum.
        if (percentageOfVotes != 0)
            throw new HighAvailabilityException(MULTIPLE_VOTES);
        this.minimumNumberOfVotes = votes;
    }

    /**
     * Activate a data distribution policy for an availability zone. The
     * policy will create the partitions on the active node and activate
     * the distributed router.
     * <p>
     * Partitions belonging to a data distribution policy will always activate
     * and deactivate at the same time.
     *
     * @param policy data distribution policy for the availability zone.
     * @throws HighAvailabilityException
     */
    public void registerDataDistributionPolicy(DataDistributionPolicy policy)
            throws HighAvailabilityException
    {

        assert (policy != null);

        // Assigning the policy changes the mutable ByPolicy key, so the index must be updated
        // before queries by policy will find this zone.
        this.policy = policy;

        logger.info("Registering availability zone '{}' to data distribution policy '{}'.  ", getName(), policy.getName());
        logger.info("Availability zone '{}' is configured with '{}'", getName(), this);
        logger.info("Data distribution policy '{}' is configured with '{}'", policy.getName(), policy);

        KeyManager.updateIndexes(this);

        // The policy is activated before the dispatchers are initialized and the routers rebuilt.
        policy.activate(this);

        NodeDispatcher.initialize();
        PartitionDispatcher.initialize();

        // Now rebuild the routers
        Router oldRouter;
        String routerName;
        String className;
        Constructor<?> dc;
        // Routers that already exist in this JVM are only reconfigured with the current partition
        // list. Missing ones are built by reflection from the recorded class name.
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONEDROUTERS))
        {
            routerName = m.getKey();
            className = m.getValue();
            oldRouter = Router.getRouter(routerName);
            if (oldRouter != null)
            {
                ((PartitionedGroupRouter)oldRouter).configure(
                        availabilityZoneName,
                        policy.getPartitions().toArray(new String[]{}));
            }
            else
            {
                try
                {
                    // The array is passed only for its String[] type. Its contents do not affect
                    // which constructor matches.
                    dc = findPartitionConstructor(className, policy.getPartitions()
                                                                        .toArray(new String[]{}));
                }
                catch (ClassNotFoundException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            ROUTER_CONNOT_BE_CREATED,
                                 routerName,
                                 "class "+className+" not found on "+
                                         System.getProperty("com.kabira.platform.engine.name")));
                }
                // createPartitionedRouter refuses to record a class that has no matching
                // constructor.
                assert(dc != null);
                // Allows non-public constructors to be called.
                dc.setAccessible(true);

                try
                {
                    // The partition array is passed as null; the partitions are supplied by
                    // configure immediately after.
                    PartitionedGroupRouter obj =(PartitionedGroupRouter)dc.newInstance(routerName, null);

                    obj.configure(
                            availabilityZoneName,
                            policy.getPartitions().toArray(new String[]{}));
                }
                catch (InstantiationException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            ROUTER_CONNOT_BE_CREATED, routerName, e.getMessage()));
                }
                catch (IllegalAccessException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            ROUTER_CONNOT_BE_CREATED, routerName, e.getMessage()));
                }
                catch (IllegalArgumentException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            ROUTER_CONNOT_BE_CREATED, routerName, e.getMessage()));
                }
                catch (InvocationTargetException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            ROUTER_CONNOT_BE_CREATED, routerName, e.getMessage()));
                }
            }
        }

        // Activate the quorum monitor
        if (minimumNumberOfVotes != 0 || percentageOfVotes !=0)
            QuorumManager.activate(this);

        // Tell the remote zone nodes that we are now active.
        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(availabilityZoneName);
        // Each node in the zone is rejoined through the notifier. Without a notifier no nodes are
        // told.
        if (notifier != null)
        {
            for(String nodeName : getNodes())
            {
                notifier.join(nodeName);
            }
        }
    }

    /**
     * Gets the data distribution policy for this availability zone.
     *
     * @return data distribution policy assigned to the availability zone.
     * @throws HighAvailabilityException if no policy has been assigned to
     * the availability zone.
     */
    public DataDistributionPolicy getDataDistributionPolicy()
            throws HighAvailabilityException
    {
        // policy stays null until registerDataDistributionPolicy runs.
        if (policy == null)
            throw new HighAvailabilityException(MessageFormat.format(POLICY_NOT_REGISTERED, getName()));
        return policy;
    }

    /**
     * Create  a partition group router. The class name
     * passed as the second parameter must be a class reference which extends PartitionedGroupRouter.
     * <p><b>Note:</b> creating the router does not activate the routers.
     * <p>
     * <code>
     * final String routerName = "TotalOrderRouter";
     * dispatchExec("SomePath", new Callable() {
     *    public Object call()
     *    {
     *      Transaction.run( new Callable() {
     *          public Object call() {
     *              // setup the availability zone in a transaction
     *              AvailabilityZone zone = AvailabilityZone.getOrCreate("default-cluster-wide-availability-zone");
     *
     *              // create a router
     *              zone.createPartitionedRouter(routerName, TotalOrderRouter.class.getName());
     *}},null,false);
     *return routerName;
     *}}, new String[]{},"System::administration");
     * </code>
     * @param routerName router name to be used as the dispatcher path to the router.
     * @param className PartitionedGroupRouter class reference
     * @throws HighAvailabilityException
     */
    public void createPartitionedRouter(String routerName, String className) throws HighAvailabilityException
    {

        Constructor<?> dc;

        try
        {
            // The class and constructor are checked here so that registerDataDistributionPolicy
            // can rely on them. Only the array type matters for the match.
            dc = findPartitionConstructor(className, new String[]{});
        }
        catch (ClassNotFoundException e)
        {
            throw new HighAvailabilityException(MessageFormat.format(
                    ROUTER_CONNOT_BE_CREATED,
                    routerName,
                    "class "+className+" not found on "+
                     System.getProperty("com.kabira.platform.engine.name")));
       }

        if (dc == null)
            throw new HighAvailabilityException(MessageFormat.format(
                    ROUTER_CONNOT_BE_CREATED, routerName, "constructor not found"));

        // Only the name-to-class mapping is stored; the router is instantiated when a policy is
        // registered.
        ManagedMap.getOrCreate(this, PARTITIONEDROUTERS, routerName, className);
    }

    // Removes the stored mapping only. Unknown names are ignored. A router that was already built
    // is not touched.
    public void deletePartitionedRouter(String routerName)
    {
        ManagedMap m = ManagedMap.get(this, PARTITIONEDROUTERS, routerName);
        if (m != null)
            ManagedObject.delete(m);
    }


    /**
     * Gets the number of vote for node in the zone.
     *
     * @param nodeName name of node.
     * @return number of votes assigned to the node.
     */
    public long getNodeVotes(String nodeName)
    {
        // For a node not in the zone, get returns null and this throws NullPointerException.
        return Long.parseLong(ManagedMap.get(this, NODES, nodeName).getValue());
    }

    /**
     * Delete the node from the availability zone. The node will no longer
     * be considered to be in the availability zone when considering what
     * partition data can be restored from.
     *<p>
     * <b>Note</b> this may impact the quorum votes and data distribution policy.
     *
     * @param nodeName Node to delete.
     */
    public void deleteNode(
        String nodeName)
    {

        // Deleting an unknown node is allowed. The notifier is still told that the node left.
        logger.debug("zone:"+availabilityZoneName+" deleteNode nodeName:"+nodeName);

        ManagedMap m = ManagedMap.get(this, NODES, nodeName);
        if (m != null)
            ManagedObject.delete(m);

        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(availabilityZoneName);
        if (notifier != null)
        {
            notifier.leave(nodeName);
        }
    }

    /**
     * Get the percentage of votes required to have a majority so the
     * partitions can be activated and routed using the distributed routers.
     *
     * @return percentage needed to have a majority vote.
     */
    public long getPercentageOfVotes()
    {
        return percentageOfVotes;
    }

    /**
     * Gets the minimum number of votes required to have a majority so the
     * partitions can be activated and routed using the distributed routers.
     *
     * @return minimum number of votes needed to have a quorum.
     */
    public long getMinimumNumberOfVotes()
    {
        return minimumNumberOfVotes;
    }

    /**
     * Gets the set of nodes in the availability zone. The nodes will be active
     * members of the group used to determine the quorum for the availability
     * zone.
     *
     * @return nodes in the availability zone.
     */
    public String[] getNodes()
    {
        // Returns an empty array when no nodes have been added.
        ArrayList<String> nodes = new ArrayList<String>();
        for (ManagedMap m : ManagedMap.getAll(this, NODES))
        {
            nodes.add(m.getKey());
        }
        return nodes.toArray(new String[]{});
    }

    /**
     * Re-balance a group by loading partition data from another node. When
     * the active node restores the active partition from another node if
     * possible.
     *
     * @param partitionProperties which indicate the number of threads to use
     * on the restoring node.
     * @throws HighAvailabilityException
     */
    public void reBalance (
        Partition.Properties partitionProperties)
        throws HighAvailabilityException
    {
        // An empty restore node name is passed through unchanged. The other overload also skips
        // the membership check for it.
        getDataDistributionPolicy()
            .rebalance(
                this,
                partitionProperties.getNumberOfThreads(),
                partitionProperties.getObjectsLockedPerTransaction(),
                "",
                PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE);

    }

    /**
     * Re-balance a group by loading partition data from another node. When
     * the active node restores the active partition from the node name provided.
     *
     * @param numberofthreads number of threads used to restore the partition
     * data.
     * @param objectspertransaction number of objects to be restored in a
     * transaction.
     * @param restorefromnode name of node to restore from.
     * @param enableAction partition enable action.
     * @throws HighAvailabilityException
     */
    public void reBalance (
        Long numberofthreads,
        Long objectspertransaction,
        String restorefromnode,
        PartitionManager.EnableAction enableAction)
        throws HighAvailabilityException
    {
        // Only a non-empty node name is checked against the zone's nodes. A null or empty name
        // goes straight to the policy.
        if (restorefromnode != null && restorefromnode.length() > 0 && ManagedMap.get(this, NODES, restorefromnode)==null)
            throw new HighAvailabilityException(MessageFormat.format(NODE_NOT_PART_OF_ZONE,
                    restorefromnode,
                    availabilityZoneName));
        getDataDistributionPolicy().rebalance(
                this,
                numberofthreads,
                objectspertransaction,
                restorefromnode,enableAction);

    }

    public boolean isRebalancing()
    {
        try
        {
            // Returns false instead of throwing when no policy is registered.
            return getDataDistributionPolicy().isRebalancing(getName());
        }
        catch (HighAvailabilityException e)
        {
            // May not have a DDP
        }
        return false;
    }

    /**
     * Gets real time information about the group votes and quorum.
     *
     * @return group quorum status.
     */
    public String getQuorumStatus ()
    {
        return QuorumManager.getStatus(this);
    }

    /**
     * Finds a constructor of the named class which takes a String and a
     * String array.
     *
     * @param className
     * @param partitions
     * @return a Constructor object, or null if none matches.
     * @throws ClassNotFoundException
     */
    private static Constructor<?> findPartitionConstructor(
            String className,
            String[] partitions) throws ClassNotFoundException
    {
        // Throws ClassNotFoundException when the class is not visible to this JVM. Callers report
        // the engine name in that case.
        Class<?> cls = Class.forName(className);
        logger.debug("searching for constructor in class {}", cls.getName());

        Constructor<?> [] clist = cls.getDeclaredConstructors();
        Class<?> [] params;
        for (Constructor<?> c : clist)
        {
            logger.debug("examining constructor {} for class {}", c.toGenericString(), cls.getName());
            params = c.getParameterTypes();
            // Exactly two parameters, String and the array's class (String[]).
            // getDeclaredConstructors includes non-public ones. The first match is returned.
            if (     params.length == 2
                  && params[0].equals(String.class)
                  && params[1].equals(partitions.getClass()))
            {
                return c;
            }
        }

        return null;
    }

    public void deactivatePartitions()
        throws HighAvailabilityException
    {

        logger.debug("deactivating all partitions");
        getDataDistributionPolicy().deactivatePartitions();
    }

    public void deactivateQuorum()
    {
        QuorumManager.deactivate(this);
    }

    @Override
    public void uponDelete()
    {
        // Deletes every router and node entry owned by this zone so that none outlive it.
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONEDROUTERS))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, NODES))
        {
            ManagedObject.delete(m);
        }
    }

    @Override
    public String toString()
    {

        // Empty sections are left out. Two nodes and no routers give, for example,
        // "[nodes=[name=A,votes=2] [name=B,votes=1], percentageOfVotes=0,
        // minimumNumberOfVotes=0]".
        String nodes = "";
        for (ManagedMap m : ManagedMap.getAll(this, NODES))
        {
            if (nodes.length() > 0)
                nodes += " ";
            nodes += "[name="+m.getKey()+",votes="+m.getValue()+"]";
        }
        return "[" +
                (ManagedMap.getAllAsString(this, PARTITIONEDROUTERS).length() > 0 ? "partitionedRouters=" + ManagedMap.getAllAsString(this, PARTITIONEDROUTERS) + ", " : "") +
                (ManagedMap.getAllAsString(this, NODES).length() > 0 ? "nodes=" + nodes + ", " : "") +
                "percentageOfVotes="+percentageOfVotes+", minimumNumberOfVotes="+minimumNumberOfVotes+"]";
       }
}
