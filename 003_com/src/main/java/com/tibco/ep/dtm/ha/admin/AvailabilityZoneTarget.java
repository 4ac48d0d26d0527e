/*
 * Provides the availabilityzone administration commands that display, re-balance and restore
 * availability zones, each acting on one named zone or, when the name is null or empty, on every
 * zone in the AvailabilityZone extent. display declares five result columns and adds one row per
 * zone through displayOneZone. rebalance and restore parse optional thread and chunk-size strings,
 * treating the default description text as "not given", then call reBalance on each selected zone.
 * A rebalance that must wait hands its completion to two asynchronous methods that call each
 * other, checking every 500 ms until no selected zone is re-balancing.
 */
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;

/**
 * Commands for control of availability zones.
 */
@ManagementTarget
(
    name = AvailabilityZoneTarget.TARGET_NAME,
    description = "Manage availability zones."
) 
public class AvailabilityZoneTarget extends Target
{
    /** The admin target name. */
    public static final String TARGET_NAME = "availabilityzone";
    
    // Values accepted by restore's action parameter; restore maps combine to JOIN_CLUSTER, replace
    // to JOIN_CLUSTER_PURGE, and every other value, including the default merge, to
    // JOIN_CLUSTER_RESTORE.
    enum EnableAction {
        combine,
        replace,
        merge
    }
    
    // Formatted with the zone name first and the local node name second.
    static final String ERROR_ZONE_NOT_FOUND = "Availability zone %s does not exist on node %s";
    static final String INVALID_THREADS = "Invalid value for threads %s";
    static final String INVALID_CHUNK = "Invalid value for chunksize %s";
    // Read once when the class loads; if the property is unset this is null and String.format
    // prints it as "null" in the error text.
    private static final String localNode = 
            System.getProperty("com.kabira.platform.node.name");
    // Also works as a marker: rebalance and restore compare the threads and chunksize strings to
    // this text with equals, and a match means no value was given, so the data distribution policy
    // value is kept.
    private static final String DEFAULT_VALUE = "Value set in the data distribution policy.";
    // restore turns an argument equal to this text into a null source node.
    private static final String DEFAULT_FROM_VALUE = "A cluster wide broadcast is used to find the current active node, "
            + "and that node is used restore the availabilty zone.  If multiple active nodes are found, "
            + "the first responder is chosen.";

    /** Create an instance of this target. */
    public AvailabilityZoneTarget()
    {
        super();
    }

    /**
     * Display availability zones
     * @param name     Availability zone name - if not set, all availability zones are displayed
     */
    @Command(description = "Display availability zone.")
    public void display(
            @Parameter(name = "name", description = "Availability zone name - if not set, all availability zones are displayed.", required = false)
            String name)
    {
        // The column order here must match the order of values that displayOneZone passes to
        // addRow.
        String[] columnNames = new String[] { "Availability Zone", "Data Distribution Policy", "Nodes",
                                                "Quorum State", "Re-balancing"};
        ColumnType[] columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING,
                                                        ColumnType.STRING, ColumnType.STRING,
                                                        ColumnType.BOOLEAN};
        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));

        // A null or empty name selects all zones.
        if ((name != null) && (name.length() > 0))
        {
            // Checking exists first means getOrCreate below is only reached for a name that
            // already exists.
            if (!AvailabilityZone.exists(name))
            {
                commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
                return;
            }
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
            displayOneZone(availabilityZone);
        }
        else
        {
            // With no zones in the extent the result holds only the column headers and the command
            // still completes.
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class))
            {
                displayOneZone(availabilityZone);
            }
        }

        commandComplete();
    }
    
    /**
     * Re-balance the availability zone to ensure it meets it's data location policy.
     * @param name     Availability zone name - if not set, all zones are re-balanced
     * @param threads  Number of threads to use when sending data to remote nodes
     * @param chunksize  Number of objects locked per transaction when sending 
     *                   data to remote nodes 
     * @param wait     If true wait for re-balance to complete before returning
     */
    @Command(description = "Re-balance data in an availability zone.")
    public void rebalance(
            @Parameter(name = "name", description = "Availability zone name - if not set, all availability zones are re-balanced.", required = false)
            String name,
            @Parameter(name = "threads", description = "Number of threads to use when sending data to remote nodes.", required = false,
            defaultValue = @Default(DEFAULT_VALUE))
            String threads,
            @Parameter(name = "chunksize", description = "Number of objects locked per transaction when sending data to "
                    + " remote nodes.",     required = false,
                    defaultValue = @Default(DEFAULT_VALUE))
            String chunksize,
            @Parameter(name = "wait", description = "If true wait for re-balance to complete before returning.", required = false,
            defaultValue = @Default("false"))
            Boolean wait)
     {
        // Properties not set below keep whatever this new object starts with; only a parsed
        // argument overrides it.
        Partition.Properties partitionProperties = new Partition.Properties();
        if (!threads.equals(DEFAULT_VALUE))
        {
            try
            {
                // Long.parseLong accepts a sign, so "+4" gives 4 and "-4" is passed through
                // unchanged, while "4.0" or " 4" throw and fail the command before any zone is
                // touched.
                partitionProperties.setNumberOfThreads(Long.parseLong(threads));
            }
            catch (NumberFormatException e)
            {
                commandFailed(String.format(INVALID_THREADS, threads));
                return;
            }
        }
        
        // Parsed only after threads succeeded, so a bad threads value is reported even when
        // chunksize is also bad.
        if (!chunksize.equals(DEFAULT_VALUE))
        {
            try
            {
                partitionProperties.setObjectsLockedPerTransaction(Long.parseLong(chunksize));
            }
            catch (NumberFormatException e)
            {
                commandFailed(String.format(INVALID_CHUNK, chunksize));
                return;
            }
        }
        
        if ((name != null) && (name.length() > 0))
        {
            if (!AvailabilityZone.exists(name))
            {
                commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
                return;
            }
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
            try
            {
                // Starts the re-balance; the wait flag below only decides whether this call
                // reports completion or the poller does.
                availabilityZone.reBalance(partitionProperties);
            }
            catch (HighAvailabilityException e)
            {
                commandFailed(e.getMessage());
                return;
            }
            if (wait)
            {
                // commandComplete is not called here; the asynchronous poller calls
                // commandComplete or commandFailed later.
                waitrebalanceAsync(name);
            }
            else
            {
                commandComplete();
            }
        }
        else
        {
            // The first zone that throws stops the loop and fails the command; zones earlier in
            // the extent have already had reBalance called.
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class))
            {
                try
                {
                    availabilityZone.reBalance(partitionProperties);
                }
                catch (HighAvailabilityException e)
                {
                    commandFailed(e.getMessage());
                    return;
                }
            }
            if (wait)
            {
                // An empty name tells the poller to check every zone.
                waitrebalanceAsync("");
            }
            else
            {
                commandComplete();
            }
        }
    }
    
    @Asynchronous
    private void waitrebalanceAsync(String name)
    {
        boolean complete = false;
        // An empty name means all zones, matching the value rebalance passes when no name was
        // given.
        if (name.length() > 0)
        {
            // get is used instead of getOrCreate, so a zone removed after rebalance started yields
            // null and the wait ends with a failure.
            AvailabilityZone availabilityZone = AvailabilityZone.get(name);
            if (availabilityZone == null)
            {
                commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
                return;
            }
            if (!availabilityZone.isRebalancing())
            {
                complete = true;
            }
        }
        else
        {
            // Starts as true and is cleared by any zone still re-balancing, so an empty extent
            // completes on the first check.
            complete = true;
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class))
            {
                if (availabilityZone.isRebalancing())
                {
                    complete = false;
                }
            }
        }
        if (complete)
        {
            commandComplete();
        }
        else
        {
            // Not finished yet: the sleep method calls back into this method, and this repeats
            // with no limit until every selected zone stops re-balancing.
            waitrebalanceAsyncSleep(name);
        }
    }
    
    @Asynchronous
    private void waitrebalanceAsyncSleep(String name)
    {
        try
        {
            // Waits 500 ms between checks; an interrupt only shortens this wait and the next check
            // still runs.
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            // Don't care
        }
        waitrebalanceAsync(name);
    }
    
    /**
     * Restore the availability zone following a multi-master event.
     * @param name     Availability zone name - if not set, all availability zones are restored
     * @param threads  Number of threads to use when sending data to remote nodes
     * @param chunksize  Number of objects locked per transaction when sending 
     *                   data to remote nodes 
     * @param from     Restore data from this node.  If not set a cluster wide broadcast 
     *                 is used to find the current active node, and that node is used
     *                 restore the availabilty zone.  If multiple active nodes are 
     *                 found, the first responder is chosen.
     * @param action   Restore action
     */
    @Command(description = "Restore an availability zone following a multi-master event")
    public void restore(
            @Parameter(name = "name", description = "Availability zone name - if not set, all availability zones are restored.", required = false)
            String name,
            @Parameter(name = "threads", description = "Number of threads to use when sending data to remote nodes.", required = false,
            defaultValue = @Default(DEFAULT_VALUE))
            String threads,
            @Parameter(name = "chunksize", description = "Number of objects locked per transaction when sending data to "
                    + " remote nodes.",     required = false,
                    defaultValue = @Default(DEFAULT_VALUE))
            String chunksize,
            @Parameter(name = "from", description = 
                    "Restore data from this node.  If not set a cluster wide broadcast "
                            + "is used to find the current active node, and that node is used "
                            + "restore the availabilty zone.  If multiple active nodes are "
                            + "found, the first responder is chosen.",
            required = false,
            defaultValue = @Default(DEFAULT_FROM_VALUE))
            String from,
            @Parameter(name = "action", description = "Restore action.", required = false,
            defaultValue = @Default("merge"))
            EnableAction action)
    {
        // Translates the command's action into the PartitionManager value passed to each reBalance
        // call.
        PartitionManager.EnableAction pmEnableAction;
        if (action == EnableAction.combine)
        {
            pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
        }
        else if (action == EnableAction.replace)
        {
            pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER_PURGE;
        }
        else
        {
            pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE;
        }
        // Unlike rebalance, restore keeps these as nullable Longs; null tells reBalance that no
        // value was given for that setting.
        Long threadsLong = null;
        Long chunksizeLong = null;

        if (!threads.equals(DEFAULT_VALUE))
        {
            try
            {
                threadsLong = Long.parseLong(threads);
            }
            catch (NumberFormatException e)
            {
                commandFailed(String.format(INVALID_THREADS, threads));
                return;
            }
        }
        
        if (!chunksize.equals(DEFAULT_VALUE))
        {
            try
            {
                chunksizeLong = Long.parseLong(chunksize);
            }
            catch (NumberFormatException e)
            {
                commandFailed(String.format(INVALID_CHUNK, chunksize));
                return;
            }
        }
        String realFrom = null;
        // A null from or one equal to the default description both leave realFrom null, meaning no
        // source node is named.
        if ((from != null) && (!from.equals(DEFAULT_FROM_VALUE)))
        {
            realFrom = from;
        }
        if ((name != null) && (name.length() > 0))
        {
            if (!AvailabilityZone.exists(name))
            {
                commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
                return;
            }
            AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
            try
            {
                // The same thread, chunk-size, source node and action values are used for every
                // zone restored by this command.
                availabilityZone.reBalance(threadsLong, chunksizeLong, realFrom, pmEnableAction);
            }
            catch (HighAvailabilityException e)
            {
                commandFailed(e.getMessage());
                return;
            }
        }
        else
        {
            // As in rebalance, the first failing zone ends the loop and the command; zones already
            // handled are not undone.
            for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class))
            {
                try
                {
                    availabilityZone.reBalance(threadsLong, chunksizeLong, realFrom, pmEnableAction);
                }
                catch (HighAvailabilityException e)
                {
                    commandFailed(e.getMessage());
                    return;
                }
            }
        }
        
        // restore does not wait for the work to finish; it reports completion as soon as each
        // reBalance call has returned.
        commandComplete();
    }

    // Adds one display row for the zone, in the same column order that display declared.
    private void displayOneZone(AvailabilityZone availabilityZone)
    {
        String availabilityZoneName = availabilityZone.getName();
        String policyName = "";
        try
        {
            // A failure to read the policy leaves its name empty rather than failing the whole
            // display.
            policyName = availabilityZone.getDataDistributionPolicy().getName();
        }
        catch (HighAvailabilityException e)
        {
            // Policy name stays empty
        }
        String nodes = "";
        PartitionBalancer balancer = PartitionBalancer.find(availabilityZone);
        // When the zone itself lists no nodes but a balancer exists, the balancer's known nodes
        // are shown instead; for example, zone nodes [] and balancer nodes [A, B] give "A,B".
        if ((balancer != null) && (availabilityZone.getNodes().length <= 0))
        {
            nodes = String.join(",", balancer.getKnownNodes());
        }
        else
        {
            nodes = String.join(",", availabilityZone.getNodes());
        }
        String quorum = availabilityZone.getQuorumStatus();
        boolean reBalancing = availabilityZone.isRebalancing();
        // The re-balancing flag becomes the text "true" or "false" for the BOOLEAN column.
        addRow(new String[] { availabilityZoneName, policyName, nodes, quorum, "" + reBalancing} );
    }
}
