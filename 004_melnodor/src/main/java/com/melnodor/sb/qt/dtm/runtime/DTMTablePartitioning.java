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
 * Semantic analyzer for query table data partitioning. This is used to analyze
 * and validate the query table schemas and attributes configured for
 * performance partitioning.
 */
public class DTMTablePartitioning {
  /**
   * Read once at class load. When it is null, generateDataDistributionPolicy skips generation; its
   * log message calls that not running in the DTM JVM.
   */
  private static final String ENGINE_DATA_AREA = System.getProperty("com.tibco.ep.dtm.engine.data.area");

  // Error message strings
  public static final String TYPECHECK_DATAMAPPER_REQUIRED = "Data distribution requires a mapper type.";
  public static final String TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED = "Data distribution requires a data distribution policy name.";
  public static final String TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED = "A distributed hash mapper type requires a partition key on a primary "
      + "or secondary index, or a partition field on field in the query table.";
  public static final String TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED =
      "Too many partitioning keys or fields are specified for the distributed hash mapper type.  Only a single "
          + "partitioning key or field is supported.";

  private final String m_tableName;
  private final String m_dataDistributionPolicyName;
  private final DataMapperType m_dataMapperType;
  private final TableSchemaIr m_tableSchemaIr;
  private final SchemaIr m_partitioningFieldsIr;
  /**
   * Set only for DISTRIBUTED_HASH, by setDistributedHashData. At most one of m_keyName and
   * m_fieldName ends up non-null.
   */
  private String m_keyName = null;
  private String m_fieldName = null;
  
  /**
   * Registry keyed by table name and shared by all instances. A later registration under the same
   * name replaces the earlier one. isPartitioned and generateDataDistributionPolicy both read it.
   */
  private static final HashMap<String, DTMTablePartitioning> _TABLES = new HashMap<>();
  
  /**
   * Builds partitioning data for a transactional-memory table. With no partitioning configured, or
   * when doTypecheck throws, the table is never registered, so isPartitioned reports false for it.
   */
  public DTMTablePartitioning(final String tableName, TableSchemaIr tableSchemaIr, SchemaIr partitioningFieldsIr,
      final QueryDataParamsIr queryDataParamsIr) throws TypecheckException {
    
    m_tableName = tableName;
    assert queryDataParamsIr.storageMethod().get() == StorageMethod.TRANSACTIONAL_MEMORY : queryDataParamsIr.storageMethod().get();
    TablePartitioningIr tablePartitioningIr = queryDataParamsIr.tablePartitioning();
    
    if (tablePartitioningIr.isEmpty()) {
      m_dataDistributionPolicyName = null;
      m_dataMapperType = null;
      m_tableSchemaIr = null;
      m_partitioningFieldsIr = null;
      return;
    } else {
      assert partitioningFieldsIr != null : tablePartitioningIr;
      assert tableSchemaIr != null : tablePartitioningIr;
      // These must be assigned before doTypecheck, whose key and field scans dereference them.
      m_tableSchemaIr = tableSchemaIr;
      m_partitioningFieldsIr = partitioningFieldsIr;
      m_dataDistributionPolicyName = tablePartitioningIr.dataDistributionPolicyName().get();
      // doTypecheck tests m_dataMapperType, so it has to be set first.
      m_dataMapperType = tablePartitioningIr.dataMapperType().get();
      doTypecheck(tablePartitioningIr);
      if (m_dataMapperType == DataMapperType.DISTRIBUTED_HASH) {
        setDistributedHashData();
      }
    }

    // Reached only after the typecheck passed.
    _TABLES.put(tableName, this);
  }

  /**
   * Unlike the other constructor, this always registers, with no schema, key or field. Generation
   * later creates a round-robin mapper for it.
   */
  public DTMTablePartitioning(String tableName, String dataDistributionPolicyName) {
    
    // Registers a table with a round-robin mapper for the given data distribution policy.
    
    m_tableName = tableName;
    m_dataDistributionPolicyName = dataDistributionPolicyName;
    m_dataMapperType = DataMapperType.ROUND_ROBIN;
    m_partitioningFieldsIr = null;
    m_tableSchemaIr = null;
    
    _TABLES.put(tableName, this);
  }

  public String getDataDistributionPolicyName() {
    return m_dataDistributionPolicyName;
  }

  public DataMapperType getDataMapperType() {
    return m_dataMapperType;
  }

  
  // Generate a data distribution policy for the table.
  public static void generateDataDistributionPolicy(final String tableName, final String tableClassName) throws HighAvailabilityException {
    // Grab the partitioning information for the (partitioned) DTM table
    final DTMTablePartitioning tablePartitioning = _TABLES.get(tableName);

    // If there is no data distribution policy configured, then we are done
    if (tablePartitioning == null || tablePartitioning.getDataDistributionPolicyName() == null || tablePartitioning.getDataDistributionPolicyName().isEmpty()) {
      // An absent entry, or a null or empty policy name, means there is nothing to generate.
      Msg.debug("No HA data distribution policy to generate for DTM querytable {0}", tableName);
      return;
    }

    // The named policy must already be configured. Otherwise partitioning is skipped with a
    // warning rather than an error.
    if (!DataDistributionPolicy.exists(tablePartitioning.getDataDistributionPolicyName())) {
      Msg.warn("Not enabling partitioning on table {0} - data distribution policy {1} not configured",
          tableName, tablePartitioning.getDataDistributionPolicyName());
      return;
    }

    if (ENGINE_DATA_AREA == null) {
      Msg.debug("Not running in DTM JVM, skipping HA data distribution policy to generate for DTM querytable {0}", tableName);
      return;
    }
    
    final String dataDistributionPolicyName = tablePartitioning.getDataDistributionPolicyName();
    final DataMapperType dataMapperType = tablePartitioning.getDataMapperType();
    final String keyName = tablePartitioning.m_keyName;
    final String fieldName = tablePartitioning.m_fieldName;

    Msg.debug("generating querytable {0} data distribution policy", dataMapperType);

    final DataDistributionPolicy policy = DataDistributionPolicy.get(dataDistributionPolicyName);
    if (dataMapperType == DataMapperType.ROUND_ROBIN) {
      // Just create the round robin mapper if it is the mapper type
      policy.createRoundRobinMapper(tableClassName);
    } else if (dataMapperType == DataMapperType.DISTRIBUTED_HASH) {
      // For a distributed hash, we try to bind to an index or field
      if (keyName != null) {
        // A key found by setDistributedHashData wins over a field. For a distributed hash, the
        // typecheck leaves exactly one of the two.
        policy.createHashMapperByKey(tableClassName, keyName);
      } else {
        assert fieldName != null : tablePartitioning;
        policy.createHashMapperByField(tableClassName, fieldName);
      }
    } else {
      // No mapper is created here for custom mappers
      assert dataMapperType == DataMapperType.CUSTOM : "unknown DataMapperType " + dataMapperType;
    }

    // Register the policy with each of its availability zones
    for (AvailabilityZone availabilityZone : policy.getAvailabilityZones()) {
      // This also runs for custom mappers, even though no mapper was created above.
      availabilityZone.registerDataDistributionPolicy(policy);
    }
  }
  
  
  /**
   * Tells the caller if this application considers the table as "partitioned"
   * (ie, its data can reside on more than 1 node at once)
   */
  public static boolean isPartitioned(String tableName) {
    // True for any registered table, including round-robin and custom ones, whether or not a
    // policy is ever generated for it.
    return _TABLES.containsKey(tableName);
  }
  
  /**
   * Verify that the table has the required properties to be partitioned.
   */
  private void doTypecheck(final TablePartitioningIr tablePartitioningIr) throws TypecheckException {
    // Counts the primary key, each secondary key and each partitioning field. For example, a
    // primary key plus one field gives 2, which a distributed hash rejects. Other mapper types
    // accept any count.
    int partitionFieldCount = 0;

    if (tablePartitioningIr.dataMapperType().isEmpty()) {
      throwTypecheckException(tablePartitioningIr, TYPECHECK_DATAMAPPER_REQUIRED);
    }

    if (tablePartitioningIr.dataDistributionPolicyName().isEmpty()) {
      throwTypecheckException(tablePartitioningIr, TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED);
    }

    IndexIr primaryIndex = primaryPartitioningKey();
    ArrayList<IndexIr> secondaryPartitioningKeys = secondaryPartitioningKeys();
    ArrayList<SchemaFieldIr> partitioningFields = getPartitioningFields();
    
    if (primaryIndex != null) {
      partitionFieldCount++;
    }
    
    partitionFieldCount += secondaryPartitioningKeys.size();
    partitionFieldCount += partitioningFields.size();
    
    if (m_dataMapperType == DataMapperType.DISTRIBUTED_HASH) {
      if (partitionFieldCount == 0) {
        throwTypecheckException(tablePartitioningIr, 
            TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED);
      } 
      else if (partitionFieldCount > 1) {
        throwTypecheckException(tablePartitioningIr, 
            TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED);
      }     
    }
  }
  
  
  /**
   * @return The SchemaFieldIr objects for fields marked as partitioning fields in the partitioning fields schema.
   */
  private ArrayList<SchemaFieldIr> getPartitioningFields() {
    ArrayList<SchemaFieldIr> partitioningFields = new ArrayList<SchemaFieldIr>();
    for (final SchemaFieldIr f : m_partitioningFieldsIr.fields()) {
      if (f.getPartitioningField().get()) {
        partitioningFields.add(f);
      }
    }
    return partitioningFields;
  }
  
  
  /**
   * @return The IndexIr object for the primary index, if it exists and is a partitioning key.
   */
  private IndexIr primaryPartitioningKey() {
    final IndexIr primary = m_tableSchemaIr.primaryIndex();
    // primaryIndex() is used without a null check, so the table schema must supply a primary
    // index.
    if (primary.getPartitioningKey().get()) {
      return primary;
    }
    return null;
  }
  
  /**
   * @return The IndexIr objects for the secondary indexes marked with the partitioning key tag.
   */
  private ArrayList<IndexIr> secondaryPartitioningKeys() {
    final ArrayList<IndexIr> partitioningKeys = new ArrayList<IndexIr>();
    for (final IndexIr secondary : m_tableSchemaIr.secondaryIndexes()) {
      if (secondary.getPartitioningKey().get()) {
        partitioningKeys.add(secondary);
      }
    }
    return partitioningKeys;
  }
  
  private void throwTypecheckException(TablePartitioningIr tablePartitioningIr, String error) throws TypecheckException {
    // Prefixes the table name, e.g. "Table T: Data distribution requires a mapper type."
    throw new TypecheckException(tablePartitioningIr, "Table "+m_tableName + ": "+error);
  }

  // Scan for partitioning keys, prefer primary to secondary
  private void setDistributedHashData() {
    // This order sets precedence: primary index first, then the first tagged secondary index, then
    // a partitioning field.
    m_keyName = primaryIndexKeyName();
    if (m_keyName == null) {
      m_keyName = secondaryIndexKeyName();
    }

    if (m_keyName == null) {
      m_fieldName = partitionFieldName();
    }
  }

  // Get the primary index name if it's a partition key
  private String primaryIndexKeyName() {
    String keyName = null;
    final IndexIr indexIr = m_tableSchemaIr.primaryIndex();
    if (indexIr.getPartitioningKey().get()) {
      // Fixed name for the primary index; this is the name passed to createHashMapperByKey.
      keyName = "Primary";
    }

    return keyName;
  }

  // Find the first secondary index name that is a partition key
  private String secondaryIndexKeyName() {
    String keyName = null;
    int indexNumber = 0;

    for (final IndexIr indexIr : m_tableSchemaIr.secondaryIndexes()) {
      // Counted before the test, so numbering is 1-based over all secondary indexes, tagged or
      // not. A tag on the third index yields "Secondary_3".
      ++indexNumber;
      if (indexIr.getPartitioningKey().get()) {
        keyName = "Secondary_" + indexNumber;
        break;
      }
    }
    return keyName;
  }

  private String partitionFieldName() {
    final ArrayList<SchemaFieldIr> fieldIrs = getPartitioningFields();
    if (fieldIrs.size() == 0) {
      return null;
    }

    // doTypecheck admits only one partitioning field for a distributed hash, which is the only
    // path that calls this.
    assert fieldIrs.size() == 1 : "typecheck let too many partitioning fields through: " + fieldIrs.size();

    return fieldIrs.get(0).getName();
  }

  @Override
  public String toString() {
    return "DTMTablePartitioning [m_tableName=" + m_tableName + ", m_dataDistributionPolicyName=" + m_dataDistributionPolicyName + ", m_dataMapperType=" + m_dataMapperType
        + ", m_tableSchemaIr=" + m_tableSchemaIr + ", m_partitioningFieldsIr=" + m_partitioningFieldsIr + ", m_keyName=" + m_keyName + ", m_fieldName=" + m_fieldName + "]";
  }
}
