package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.tibco.ep.dtm.ha.mappers.HashMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data distribution policy defines the partitions that the data of the
 * mapped classes is distributed over, and how those partitions are enabled.
 * The policy is registered to one or more availability zones, which activate
 * it; the partitions are then created on the nodes of the zone.
 * <p>
 * Policies are found by name. The concrete kinds of policy (for example
 * {@link DynamicDataDistributionPolicy}) define how partitions are created and
 * which mappers apply.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByName", fields = {"dataDistributionPolicyName"}, unique=true)
})
public abstract class DataDistributionPolicy
{
    private final static Logger logger = LoggerFactory.getLogger(DataDistributionPolicy.class);

    static final String POLICY_DOESNT_EXIST = "Data distribution policy ''{0}'' does not exist";
    static final String MAPPER_CLASS_NOT_FOUND = "Mapper class ''{0}'' of data distribution policy ''{1}'' could not be loaded";

    protected final String dataDistributionPolicyName;
    private PartitionProperties partitionProperties = new PartitionProperties();
    // A new policy has never created its partitions, so its first activation does.
    private boolean propertiesUpdated = true;
    // Classes or dynamic types whose mappers are validated in the current activation.
    private List<String> validatingMappers = new ArrayList<String>();

    protected DataDistributionPolicy(String dataDistributionPolicyName)
    {
        this.dataDistributionPolicyName = dataDistributionPolicyName;
    }

    /**
     * Gets a data distribution policy.
     *
     * @param dataDistributionPolicyName name of the policy.
     * @return the policy.
     * @throws HighAvailabilityException if no policy has this name.
     */
    public static DataDistributionPolicy get(String dataDistributionPolicyName)
        throws HighAvailabilityException
    {
        DataDistributionPolicy policy = find(dataDistributionPolicyName, LockMode.WRITELOCK);
        if (policy == null)
            throw new HighAvailabilityException(MessageFormat.format(POLICY_DOESNT_EXIST, dataDistributionPolicyName));
        return policy;
    }

    /**
     * Determines if a data distribution policy exists.
     *
     * @param dataDistributionPolicyName name of the policy.
     * @return true if the policy exists.
     */
    public static boolean exists(String dataDistributionPolicyName)
    {
        return find(dataDistributionPolicyName, LockMode.READLOCK) != null;
    }

    private static DataDistributionPolicy find(String dataDistributionPolicyName, LockMode lockMode)
    {
        assert (dataDistributionPolicyName != null);

        KeyManager<DataDistributionPolicy> keyManager = new KeyManager<DataDistributionPolicy>();
        KeyQuery<DataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(lockMode);
    }

    /**
     * Finds the partition that an object of a class distributed by a hash
     * mapper by field is assigned to when its hashed field has the given value.
     *
     * @param mappedClass class with an installed hash mapper.
     * @param value value of the hashed field.
     * @return the partition.
     * @throws PartitionNotFound if the class has no hash mapper installed.
     */
    public static Partition findPartition(Class<?> mappedClass, Object value)
    {
        PartitionMapper mapper = PartitionManager.getMapper(mappedClass);
        if (!(mapper instanceof HashMapper))
            throw new PartitionNotFound("No hash mapper is installed for class " + mappedClass.getName());
        return PartitionManager.getPartition(((HashMapper)mapper).partitionOf(value));
    }

    /**
     * Return the name of the data distribution policy.
     *
     * @return policy name.
     */
    public String getName()
    {
        return dataDistributionPolicyName;
    }

    /**
     * Gets the availability zones this policy is registered to.
     *
     * @return the availability zones.
     */
    public List<AvailabilityZone> getAvailabilityZones()
    {
        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByPolicy");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("policy", this);
        keyQuery.defineQuery(keyFieldValueList);
        List<AvailabilityZone> zones = new ArrayList<AvailabilityZone>();
        for (AvailabilityZone zone : keyQuery.getResults(LockMode.READLOCK))
        {
            zones.add(zone);
        }
        return zones;
    }

    /**
     * Gets the names of the partitions created for this policy.
     *
     * @return partition names, empty until the policy has been activated.
     */
    public abstract List<String> getPartitions();

    public abstract void createHashMapperByField(String className, String fieldName)
        throws HighAvailabilityException;

    public abstract void createHashMapperByKey(String className, String keyName)
        throws HighAvailabilityException;

    public abstract void createRoundRobinMapper(String className)
        throws HighAvailabilityException;

    public abstract void createCustomMapper(String className, String factoryClassName, String value)
        throws HighAvailabilityException;

    /**
     * Sets a notifier told of the state changes of a partition of this policy.
     *
     * @param partitionNotifier the notifier.
     * @param partitionName the partition name.
     */
    public abstract void setPartitionNotifier(PartitionNotifier partitionNotifier, String partitionName);

    /**
     * Set the properties used when the partitions of this policy are
     * enabled, disabled and re-balanced.
     *
     * @param partitionProperties the partition properties.
     */
    public void setPartitionProperties(PartitionProperties partitionProperties)
    {
        assert (partitionProperties != null);
        this.partitionProperties = partitionProperties;
    }

    public PartitionProperties getpartitionProperties()
    {
        return partitionProperties;
    }

    /**
     * Marks whether the partitions must be created again at the next activation.
     *
     * @param propertiesUpdated true after a change to the partition settings.
     */
    protected void setPropertiesUpdated(boolean propertiesUpdated)
    {
        this.propertiesUpdated = propertiesUpdated;
    }

    protected boolean getPropertiesUpdated()
    {
        return propertiesUpdated;
    }

    /**
     * Starts the validation of the mappers of an activation.
     */
    void startValidatMapper()
    {
        validatingMappers = new ArrayList<String>();
    }

    /**
     * Validates that a mapped class, or dynamic type, is known on this node.
     *
     * @param className mapped class or type name.
     * @throws HighAvailabilityException if it is not known.
     */
    void validateMapper(String className) throws HighAvailabilityException
    {
        if (TypeDescriptor.getType(className) == null)
        {
            try
            {
                Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new HighAvailabilityException(MessageFormat.format(MAPPER_CLASS_NOT_FOUND, className, getName()));
            }
        }
        validatingMappers.add(className);
    }

    /**
     * Ends the validation of the mappers of an activation: the objects that
     * already exist of the validated classes are audited against the
     * partitions their mappers now assign.
     */
    void endValidatMapper()
    {
        for (String className : validatingMappers)
        {
            Iterable<?> objects;
            if (TypeDescriptor.getType(className) != null)
            {
                objects = NativeRuntime.extent(className, QueryScope.QUERY_LOCAL, LockMode.READLOCK);
            }
            else
            {
                try
                {
                    objects = ManagedObject.extent(Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
                }
                catch (ClassNotFoundException e)
                {
                    // validateMapper has loaded it
                    throw new IllegalStateException(e);
                }
            }
            for (Object object : objects)
            {
                try
                {
                    PartitionManager.getObjectPartition(object);
                }
                catch (PartitionNotFound | IllegalStateException e)
                {
                    logger.warn("policy:{} object {} of {} is in no partition: {}", getName(),
                            ManagedObject.objectToReference(object), className, e.getMessage());
                }
            }
        }
        validatingMappers = new ArrayList<String>();
    }

    /**
     * Activates the policy for an availability zone: its partitions are
     * created and its mappers installed.
     */
    abstract void activate(AvailabilityZone availabilityZone) throws HighAvailabilityException;

    /**
     * Re-balances the partitions of an availability zone.
     */
    abstract void rebalance(
        AvailabilityZone availabilityZone,
        Long numberofthreads,
        Long objectspertransaction,
        String restorefromnode,
        PartitionManager.EnableAction enableAction);

    abstract boolean isRebalancing(String availabilityZoneName);

    /**
     * Disables the partitions of this policy.
     */
    abstract void deactivatePartitions();
}
