/*
 * Validates a transactional-memory query table's partitioning settings at compile time and records
 * each accepted table in a static map keyed by table name. Later, generateDataDistributionPolicy
 * uses the recorded settings to build a mapper on the named data distribution policy and registers
 * that policy with each of its availability zones. The first constructor checks that the settings
 * are complete; for distributed hash it also chooses the index key or field name before it adds
 * the instance to the map. The second constructor adds a round-robin entry directly. isPartitioned
 * and generateDataDistributionPolicy see only tables whose constructors have already run in the
 * same JVM.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TablePartitioningIr.DataMapperType;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains compile-time and runtime processing of a DTM distributed querytable
 * specification.  Provides access to the partitioning data distribution policy
 * name.
 */
public class DTMTablePartitioning
{
    // Will be null unless we are running inside a DTM JVM.
    private static final String ENGINE_DATA_AREA = System.getProperty("com.tibco.ep.dtm.engine.data.area");

    /**
     * throwTypecheckException adds "Table <name>: " before each of these messages.
     */
    public static final String TYPECHECK_DATAMAPPER_REQUIRED =
        "Data distribution requires a mapper type.";
    public static final String TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED =
        "Data distribution requires a data distribution policy name.";
    public static final String TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED =
        "A distributed hash mapper type requires a partition key on a primary " +
        "or secondary index, or a partition field on field in the query table.";
    public static final String TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED =
        "Too many partitioning keys or fields are specified for the distributed hash mapper type.  " +
        "Only a single partitioning key or field is supported.";

    private final String m_tableName;
    private final String m_dataDistributionPolicyName;
    private final DataMapperType m_dataMapperType;
    /**
     * Both schema fields are null when the parameters carry no partitioning or when the
     * round-robin constructor is used.
     */
    private final TableSchemaIr m_tableSchemaIr;
    private final SchemaIr m_partitioningFieldsIr;
    /**
     * Set only for distributed hash: the key name is "Primary" or "Secondary_<n>", and m_fieldName
     * is set only when no index is marked as a partitioning key.
     */
    private String m_keyName = null;
    private String m_fieldName = null;

    // As query tables are getting typechecked / compiled, this object gets added.
    private static final HashMap<String, DTMTablePartitioning> _TABLES = new HashMap<String, DTMTablePartitioning>();

    /**
     * When the parameters hold no partitioning, every partitioning field stays null and the table
     * is not added to the map, so isPartitioned returns false for it. A failed typecheck throws
     * before the map is updated, so a rejected table is never registered.
     */
    public DTMTablePartitioning(String tableName,
            TableSchemaIr tableSchemaIr,
            SchemaIr partitioningFieldsIr,
            QueryDataParamsIr queryDataParamsIr)
        throws TypecheckException
    {
        m_tableName = tableName;
        assert queryDataParamsIr.storageMethod().get() == StorageMethod.TRANSACTIONAL_MEMORY : queryDataParamsIr.storageMethod().get();
        TablePartitioningIr tablePartitioningIr = queryDataParamsIr.tablePartitioning();

        if (tablePartitioningIr.isEmpty()) {
            m_dataDistributionPolicyName = null;
            m_dataMapperType = null;

            m_tableSchemaIr = null;
            m_partitioningFieldsIr = null;
        } else {

            // both to use together; and must be nonnull
            assert partitioningFieldsIr != null : tablePartitioningIr;
            assert tableSchemaIr != null : tablePartitioningIr;
            m_tableSchemaIr = tableSchemaIr;
            m_partitioningFieldsIr = partitioningFieldsIr;

            // These are assigned before doTypecheck because doTypecheck reads m_dataMapperType to
            // decide whether the distributed-hash rules apply.
            m_dataDistributionPolicyName = tablePartitioningIr.dataDistributionPolicyName().isEmpty()
                ? null : tablePartitioningIr.dataDistributionPolicyName().get();
            m_dataMapperType = tablePartitioningIr.dataMapperType().isEmpty()
                ? null : (DataMapperType) tablePartitioningIr.dataMapperType().get();
            doTypecheck(tablePartitioningIr);

            // Typecheck has already required exactly one partitioning element for this mapper
            // type, so at most one of m_keyName and m_fieldName ends up non-null.
            if( m_dataMapperType == DataMapperType.DISTRIBUTED_HASH )
            {
                // Set the key and/or field names used when creating the hash mapper
                setDistributedHashData();
            }

            // Make this available for lookups, now that its been successfully typechecked:
            _TABLES.put(tableName, this);
        }
    }

    /**
     * Skips typecheck and leaves the schemas and key and field names unset; round robin needs none
     * of them in generateDataDistributionPolicy.
     */
    public DTMTablePartitioning(String tableName, String dataDistributionPolicyName)
    {
        m_tableName = tableName;
        m_dataDistributionPolicyName = dataDistributionPolicyName;
        m_dataMapperType = DataMapperType.ROUND_ROBIN;

        m_partitioningFieldsIr = null;
        m_tableSchemaIr = null;

        _TABLES.put(tableName, this);
    }

    public String getDataDistributionPolicyName()
    {
        return m_dataDistributionPolicyName;
    }

    public DataMapperType getDataMapperType()
    {
        return m_dataMapperType;
    }

    /**
     * Returns after logging when the table is not registered, its policy name is null or empty,
     * the policy is not configured in the cluster, or the JVM is not a DTM engine. Otherwise it
     * creates one mapper for tableClassName according to the mapper type and then registers the
     * policy with every availability zone the policy reports.
     */
    public static void generateDataDistributionPolicy(String tableName, String tableClassName)
        throws HighAvailabilityException
    {
        DTMTablePartitioning tablePartitioning = _TABLES.get(tableName);

        if( tablePartitioning == null || tablePartitioning.getDataDistributionPolicyName() == null
                || tablePartitioning.getDataDistributionPolicyName().isEmpty() )
        {
            Msg.debug("No HA data distribution policy to generate for DTM querytable {0}", tableName);
            return;
        }

        if( !DataDistributionPolicy.exists(tablePartitioning.getDataDistributionPolicyName()) )
        {   // No policy exists for it in this cluster:
            Msg.warn("Not enabling partitioning on table {0} - data distribution policy {1} not configured",
                     tableName, tablePartitioning.getDataDistributionPolicyName());
            return;
        }
        if( ENGINE_DATA_AREA == null )
        {   // outside of a DTM engine instance
            Msg.debug("Not running in DTM JVM, skipping HA data distribution policy to generate for DTM querytable {0}", tableName);
            return;
        }

        String dataDistributionPolicyName = tablePartitioning.getDataDistributionPolicyName();
        DataMapperType dataMapperType = tablePartitioning.getDataMapperType();
        String keyName = tablePartitioning.m_keyName;
        String fieldName = tablePartitioning.m_fieldName;

        Msg.debug("generating querytable {0} data distribution policy", dataMapperType);

        // Look up the data distribution policy by name
        DataDistributionPolicy policy = DataDistributionPolicy.get(dataDistributionPolicyName);

        // Create the mapper based on data mapper type - figured out at type check time.
        if (dataMapperType == DataMapperType.ROUND_ROBIN) {
            // For CUSTOM no mapper is created here, but the policy is still registered with its
            // zones below.
            policy.createRoundRobinMapper(tableClassName);
        } else if (dataMapperType == DataMapperType.DISTRIBUTED_HASH) {
            // The key is checked first, matching setDistributedHashData, which sets a field name
            // only when no key was found.
            if( keyName != null ) {
                policy.createHashMapperByKey(tableClassName, keyName);
            } else {
                assert fieldName != null : tablePartitioning;
                policy.createHashMapperByField(tableClassName, fieldName);
            }
        } else {
            assert dataMapperType == DataMapperType.CUSTOM : "unknown DataMapperType " + dataMapperType;
        }

        //Get availability zones used in the data distribution policy
        for (AvailabilityZone az : policy.getAvailabilityZones())
        {
            //Register the DDP with each availability zone
            az.registerDataDistributionPolicy(policy);
        }
    }

    /**
     * True for any table registered by either constructor; tables without partitioning, and tables
     * that failed typecheck, are absent.
     */
    public static boolean isPartitioned(String tableName)
    {
        return _TABLES.containsKey(tableName);
    }

    /**
     * The mapper type is checked first, then the policy name. After that the method counts
     * partitioning elements: one for a marked primary index, plus each marked secondary index,
     * plus each marked field. For example, a marked primary key plus one marked field gives 2,
     * which fails for distributed hash. Round robin and custom accept any count, including zero.
     */
    private void doTypecheck(TablePartitioningIr tablePartitioningIr) throws TypecheckException
    {
        if (tablePartitioningIr.dataMapperType().isEmpty()) {
            throwTypecheckException(tablePartitioningIr, TYPECHECK_DATAMAPPER_REQUIRED);
        }

        if (tablePartitioningIr.dataDistributionPolicyName().isEmpty()) {
            throwTypecheckException(tablePartitioningIr, TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED);
        }

        IndexIr primaryIndex = primaryPartitioningKey();
        ArrayList<IndexIr> secondaryPartitioningKeys = secondaryPartitioningKeys();
        ArrayList<SchemaFieldIr> partitioningFields = getPartitioningFields();

        int numPartitioningElements = 0;
        if (primaryIndex != null) {
            ++numPartitioningElements;
        }
        numPartitioningElements += secondaryPartitioningKeys.size();
        numPartitioningElements += partitioningFields.size();

        if(m_dataMapperType == DataMapperType.DISTRIBUTED_HASH)
        {
            // Only distributed hash has requirements beyond "define a data distribution policy":
            if (numPartitioningElements == 0) {
                throwTypecheckException(tablePartitioningIr, TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED);
            } else if (numPartitioningElements > 1) {
                throwTypecheckException(tablePartitioningIr, TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED);
            }
        }
    }

    /**
     * Returns the fields whose partitioning flag is set, in schema order; the list is empty if
     * none are marked.
     */
    private ArrayList<SchemaFieldIr> getPartitioningFields()
    {
        ArrayList<SchemaFieldIr> partitioningFields = new ArrayList<SchemaFieldIr>();
        for(SchemaFieldIr fieldIr : m_partitioningFieldsIr.fields())
        {
            if( fieldIr.getPartitioningField().get() )
                partitioningFields.add(fieldIr);
        }
        return partitioningFields;
    }

    /**
     * Returns the primary index only if it is marked as a partitioning key, otherwise null.
     */
    private IndexIr primaryPartitioningKey()
    {
        IndexIr index = m_tableSchemaIr.primaryIndex();
        if( index.getPartitioningKey().get() )
            return index;
        return null;
    }

    private ArrayList<IndexIr> secondaryPartitioningKeys()
    {
        ArrayList<IndexIr> indexIrs = new ArrayList<IndexIr>();

        for(IndexIr indexIr : m_tableSchemaIr.secondaryIndexes() )
        {
            if( indexIr.getPartitioningKey().get() )
                indexIrs.add(indexIr);
        }
        return indexIrs;
    }
    /**
     * Always throws, so the checks in doTypecheck stop at the first failure.
     */
    private void throwTypecheckException(TablePartitioningIr tablePartitioningIr, String error) throws TypecheckException
    {
        throw new TypecheckException(tablePartitioningIr, "Table " + m_tableName + ": " + error);
    }

    // Prefer the primary key, then a secondary key, then a partitioning field.
    private void setDistributedHashData()
    {
        m_keyName = primaryIndexKeyName();
        if( m_keyName == null )
            m_keyName = secondaryIndexKeyName();
        if( m_keyName == null )
            m_fieldName = partitionFieldName();
    }

    /**
     * "Primary" is the key name that generateDataDistributionPolicy passes to
     * createHashMapperByKey.
     */
    private String primaryIndexKeyName() {
        String keyName = null;
        IndexIr indexIr = m_tableSchemaIr.primaryIndex();
        if( indexIr.getPartitioningKey().get())
            keyName = "Primary";
        return keyName;
    }

    /**
     * The first marked secondary index wins; for example, if only the third secondary index is
     * marked, the result is "Secondary_3".
     */
    private String secondaryIndexKeyName()
    {
        String keyName = null;
        int indexNumber = 0;
        for(IndexIr indexIr : m_tableSchemaIr.secondaryIndexes() )
        {
            indexNumber++; // No, secondary keys are not zero-based...
            if( indexIr.getPartitioningKey().get() ) {
                keyName = "Secondary_" + indexNumber;
                break;
            }
        }
        return keyName;
    }

    /**
     * Returns null when no field is marked; typecheck allows at most one marked field for
     * distributed hash.
     */
    private String partitionFieldName()
    {
        ArrayList<SchemaFieldIr> fieldIrs = getPartitioningFields();
        if( fieldIrs.size() == 0 )
            return null;
        assert fieldIrs.size() == 1 : "typecheck let too many partitioning fields through: " + fieldIrs.size();
        return fieldIrs.get(0).getName();
    }

    @Override
    public String toString()
    {
        return "DTMTablePartitioning [m_tableName=" + m_tableName + ", m_dataDistributionPolicyName=" + m_dataDistributionPolicyName + ", m_dataMapperType=" + m_dataMapperType + ", m_tableSchemaIr=" + m_tableSchemaIr + ", m_partitioningFieldsIr=" + m_partitioningFieldsIr + ", m_keyName=" + m_keyName + ", m_fieldName=" + m_fieldName + "]";
    }
}
