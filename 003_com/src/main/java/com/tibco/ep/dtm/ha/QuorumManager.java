package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the quorum of an availability zone: the votes of the nodes of the
 * zone that are running against the percentage or minimum number of votes the
 * zone requires. A zone without quorum is in a minority state and its
 * partitions are disabled on this node.
 * <p>
 * This node is the only running node, so only its own votes are present.
 */
@Managed
@Key(name = "ByAvailabilityZone", fields = {"availabilityZoneName"}, unique = true)
final class QuorumManager
{
    private final static Logger logger = LoggerFactory.getLogger(QuorumManager.class);

    static final String DISABLED = "Disabled";
    static final String ACTIVE = "Active";
    static final String MINORITY = "Minority";

    private final String availabilityZoneName;

    private QuorumManager(@KeyField(fieldName = "availabilityZoneName") String availabilityZoneName)
    {
        this.availabilityZoneName = availabilityZoneName;
    }

    /**
     * Starts monitoring the quorum of a zone. A zone without quorum has its
     * partitions disabled.
     *
     * @param zone the availability zone.
     */
    static void activate(AvailabilityZone zone)
    {
        query(zone).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        if (!hasQuorum(zone))
        {
            logger.warn("Availability zone '{}' has no quorum: {}", zone.getName(), getStatus(zone));
            try
            {
                zone.deactivatePartitions();
            }
            catch (HighAvailabilityException e)
            {
                logger.warn(e.getMessage());
            }
        }
    }

    /**
     * Stops monitoring the quorum of a zone.
     *
     * @param zone the availability zone.
     */
    static void deactivate(AvailabilityZone zone)
    {
        QuorumManager manager = query(zone).getSingleResult(LockMode.WRITELOCK);
        if (manager != null)
            ManagedObject.delete(manager);
    }

    /**
     * Gets the quorum state of a zone with its votes, for example
     * "Active (votes 2 of 3, 51% required)".
     *
     * @param zone the availability zone.
     * @return the quorum status.
     */
    static String getStatus(AvailabilityZone zone)
    {
        if (query(zone).getSingleResult(LockMode.READLOCK) == null)
            return DISABLED;
        String required = zone.getPercentageOfVotes() != 0
            ? zone.getPercentageOfVotes() + "% required"
            : zone.getMinimumNumberOfVotes() + " required";
        return (hasQuorum(zone) ? ACTIVE : MINORITY)
            + " (votes " + presentVotes(zone) + " of " + totalVotes(zone) + ", " + required + ")";
    }

    private static boolean hasQuorum(AvailabilityZone zone)
    {
        long present = presentVotes(zone);
        if (zone.getPercentageOfVotes() != 0)
            return present * 100 >= zone.getPercentageOfVotes() * totalVotes(zone);
        return present >= zone.getMinimumNumberOfVotes();
    }

    private static long presentVotes(AvailabilityZone zone)
    {
        String localNode = System.getProperty("com.kabira.platform.node.name");
        for (String node : zone.getNodes())
        {
            if (node.equals(localNode))
                return zone.getNodeVotes(node);
        }
        return 0;
    }

    private static long totalVotes(AvailabilityZone zone)
    {
        long total = 0;
        for (String node : zone.getNodes())
        {
            total += zone.getNodeVotes(node);
        }
        return total;
    }

    private static KeyQuery<QuorumManager> query(AvailabilityZone zone)
    {
        KeyManager<QuorumManager> keyManager = new KeyManager<QuorumManager>();
        KeyQuery<QuorumManager> keyQuery = keyManager.createKeyQuery(QuorumManager.class, "ByAvailabilityZone");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", zone.getName());
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }
}
