package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.ObjectNotUniqueError;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.store.file.querytable.QueryTableConfigHelper;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DTMTable extends RuntimeTableImpl<DTMIndex> {

    /**
     * Logger.
     */
    private static final Logger _LOGGER = LoggerFactory.getLogger(DTMTable.class);

    /**
     * Copy-on-write, so the remove inside the loop in unregisterTableDeltaListener does not
     * disturb that loop's snapshot iterator.
     */
    private final List<HADeltaNotifier> deltaNotifiers = new CopyOnWriteArrayList<HADeltaNotifier>();

    @Override
    public void registerTableDeltaListener(final TableDeltaListener listener) {
        super.registerTableDeltaListener(listener);

        final String tableName = this.getPath().toString();

        // remove the module from the fully qualified table path. module.table
        // --> table
        final String unscopedTableName = m_typeName.substring(this.getContainingModule().getName().length() + 1,
                                                              m_typeName.length());

        // The substring strips the module name and its dot. For module "m" and type "m.orders" it
        // yields "orders", which assumes the type name begins with the module name. Only
        // partitioned tables get an HA notifier.
        if (DTMTablePartitioning.isPartitioned(unscopedTableName)) {
            _LOGGER.debug("registerTableDeltaListener adding listener to table {}", tableName);

            this.deltaNotifiers.add(new HADeltaNotifier(tableName, this, listener));
        }
    }

    @Override
    public void unregisterTableDeltaListener(final TableDeltaListener listener) {
        super.unregisterTableDeltaListener(listener);

        // There is no collection.remove that takes an equals,
        // so I have to loop through to find the match and
        // then remove it.
        for (final HADeltaNotifier dn : deltaNotifiers) {
            // Only the first notifier for the listener is removed and then deleted as a managed
            // object; a listener registered twice leaves one behind.
            if (dn.getTableDeltaListener().equals(listener)) {
                _LOGGER.debug("unregisterTableDeltaListener removing listener {}", this);

                final boolean found = deltaNotifiers.remove(dn);
                assert(found) : this;

                ManagedObject.delete(dn);
                break;
            }
        }
    }

    /**
     * Contains all scalar fields in the table. All accesses to the fields should go though this list.
     */
    private final List<DtmField> m_valueFields = new LinkedList<DtmField>();

    /**
     * Storage method for the table.
     */
    private final StorageMethod m_storageMethod;

    /**
     * Table name.
     */
    private final String m_typeName;

    /**
     * Map of DCB field name to field object.
     */
    private final Map<String, DtmField> m_namesToFields = new HashMap<String, DtmField>();

    /**
     * Maximum number of times an insert will retry after a duplicate key error.
     */
    private static final int MaxSelectRetries = 10;

    /**
     * Returns if we need extra storage to store the null indicator for the field.
     * It is true for nested types and for fixed-width field types (also as list elements)
     * that cannot represent java null values internally.
     * @param completeType field type
     * @return true if we need to null value
     */
    private static boolean hasNull(CompleteDataType completeType) {
    	
    	// Top-level INT, LONG and DOUBLE fields keep their null DCB name on the value field
    	// itself, so cacheFields puts it in the null half of the cache. Lists and fields inside
    	// lists get a separate indicator field from checkForNullIndicators. Adding a type to the
    	// switch adds an "f..._null" name that the data class must declare.
    	if(isNested(completeType))
    		return true;
    	
    	DataType dataType = completeType.getDataType();
        // A list is judged by its innermost element, so list<list<long>> needs an indicator and
        // list<string> does not.
        if(completeType.getDataType().equals(DataType.LIST))
    	{
    		CompleteDataType elementType = getBaseElementInList(completeType);
    		dataType = elementType.getDataType();
    	}
        
    	switch (dataType) {
        case INT:
        case LONG:
        case DOUBLE:
        	//add new types for which you need null indicator storage.
        	return Boolean.TRUE;
        default:
        	return Boolean.FALSE;
        }
    }


    /**
     * Returns the DTMField descriptor for given DTM field name.
     *
     * @param fieldName DTM field name
     *
     * @return the corresponding field descriptor, or <code>null</code> if not found
     */
    DtmField getDTMField(final String fieldName) {
        for (final DtmField df : m_valueFields) {
            if (fieldName.equals(df.getDtmFieldName())) {
                return df;
            }
        }

        return null;
    }

    /**
     * @return the DTM fields in the table
     */
    List<DtmField> getFields() {
        return m_valueFields;
    }

    /**
     * DTM use its own names for certain tuple fields.
     *
     * @param aliasName the "user" name of a field
     *
     * @return the DTM version of the field name
     */
    private String mapAlias(final String aliasName) {
        if (aliasName.equals("sequenceId")) {
            return "__sequence:id";
        }
        if (aliasName.equals("partition")) {
            return "__partition";
        }
        if (aliasName.equals("valueId")) {
            return "__value:id";
        }
        if (aliasName.equals("rowModificationCount")) {
            return "_SB_rowModificationCount";
        }
        if (aliasName.equals("timestamp")) {
            return "__internal_time_id__";
        }
        return aliasName;
    }

    /**
     * Constructor
     * @throws StreamBaseException
     */
    public DTMTable(final DTMTableConfig config,
                    final StorageMethod storageMethod,
                    final Module containingModule,
                    final Path path,
                    final Schema hiddenSchema,
                    final Schema visibleSchema,
                    final String description,
                    final boolean isShared,
                    final String dataLocation,
                    final boolean isDataDistributed,
                    final String dataDistributionPolicy,
                    final String dataMapperType,
                    final boolean readOnly)
                    throws StreamBaseException {
        super(containingModule, path, storageMethod, hiddenSchema, visibleSchema,
              config.getTruncate(), description, isShared, dataLocation, isDataDistributed, dataDistributionPolicy,
              dataMapperType, readOnly);

        assert storageMethod.isTransactionalMemory() || storageMethod == StorageMethod.DISK : storageMethod;

        m_typeName = path.toString();
        m_storageMethod = storageMethod;

        _LOGGER.debug("creating type: {}", path.toString());

        // Check to see if the type already exists in the MDR
        TypeDescriptor td = TypeDescriptor.getType(path.toString());
        // Any type already registered under this name is dropped, so the new descriptor reflects
        // the current schema.
        if (td != null) {
            // Get rid of it
            TypeDescriptor.removeType(td);
        }

        td = new TypeDescriptor(path.toString(), ManagedObject.class.getName());

        // Fields must exist before keys, since key.addField looks them up by DTM name in the
        // descriptor.
        createFields(hiddenSchema, config.getKeySchema(), td);
        createKeys(config, td);

        // The type must be registered before the field cache is attached to it and before rows are
        // deleted on truncate.
        TypeDescriptor.createTypeDescriptor(td, true);

        // Cache the TypeDescriptor fields and DCB fields
        cacheFields(td);

        if (config.getTruncate()) {
            _LOGGER.debug("truncate enabled for type {}", path.toString());
            this.deleteAllImpl(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
        }

        // Runs last, after the type exists and any truncate has finished.
        generateDataDistributionPolicy();
    }

    /**
     * Maps the tuple type to the table. this method is called recursively if the schema contains nested tuples or lists
     * that contain tuples.
     */
    public static final void mapSchemaToFields(final String typeName,
                                               final Schema schema,
                                               final Schema keySchema,
                                               final String prefix,
                                               final String parentName,
                                               final int listDepth,
                                               final List<DtmField> fields,
                                               final Map<String, DtmField> nameToField) {
        assert typeName != null;
        assert schema != null : typeName;
        assert keySchema != null : typeName;
        assert prefix != null : typeName;
        assert fields != null : typeName;
        assert nameToField != null : typeName;

        // Keep track of what level of nesting the schema is at
        final boolean isTopLevel = (parentName == null);

        int index = 0;
        // DCB names are "f" + prefix + position + "_" + suffix. For example, a top-level int at
        // position 1 gives "f1_value" and "f1_null". Inner field 0 of a tuple at position 2 gives
        // "f2_0_value", and its DTM name is "outer.inner".
        for (final Schema.Field field : schema) {
            // User field names can be quoted
            final String name = Util.unwrapExoticIdentifier(field.getName());

            // Add DOT between nested names
            final String dtmFieldName = isTopLevel ? name : parentName + '.' + name;

            // Does the field have nested schema
            final boolean isNested = isNested(field.getCompleteDataType());

            // Suffix of the DCB value field name
            String nameSuffix = "value";

            if (isCaptureField(field)) {
                nameSuffix = getCaptureFieldNameSuffix(field);
            }

            // Capture and function types never occur together, so at most one of these overrides
            // the "value" suffix.
            if (isFunctionField(field)) {
                nameSuffix = "function";
            }

            // DCB field name for value
            final Optional<String> dcbFieldName = isNested ? Optional.<String>empty()
                                                           : Optional.<String>of("f" + prefix + index + "_" + nameSuffix);

            // Does the field require storage for the DCB NULL indicator
            final Optional<String> nullDcbFieldName = hasNull(field.getCompleteDataType()) ? Optional.<String>of("f" + prefix + index + "_null")
                                                                                           : Optional.<String>empty();
            // The slot number is the list size at creation time, and a field only enters the list
            // right after its slot is taken, so a field's slot always equals its position in the
            // list. cacheFields and computeIndices rely on this.
            final DtmField df = new DtmField(dtmFieldName,
                                             fields.size(),
                                             isTopLevel ? keySchema.hasField(dtmFieldName) : keySchema.hasField(CGUtil.generateMangledName(dtmFieldName,
                                                                                                                                            0,
                                                                                                                                            field.getIndex())),
                                             dcbFieldName,
                                             nullDcbFieldName,
                                             getFieldType(field, listDepth));

            // We don't create value field for nested tuple fields (the field that wraps a schema). So, dcbFieldName can be
            // empty
            if (df.getDcbFieldName().isPresent()) {
                _LOGGER.debug("{} adding value field {} for data type = {}",
                              new Object[] { typeName, df, field.getDataType().getName() });

                // Put the DTM field in the list
                final boolean added = fields.add(df);
                assert(added) : df;

                // DCB names must be unique across the whole table, which the position-based prefix
                // ensures for nested schemas.
                final DtmField previous = nameToField.put(df.getDcbFieldName().get(), df);
                assert(previous == null) : df;
            }

            // This runs for nested fields as well, so a tuple gets its indicator even though its
            // wrapper field was never added.
            checkForNullIndicators(typeName, field, df, listDepth, fields, nameToField);

            // For nested field add null indicator field to access null field for nested tuples and value fields for
            // inner tuple fields.
            if (isNested) {
                Schema nestedSchema = null;
                int depth = 0;
                switch (field.getDataType()) {
                    case TUPLE:
                        nestedSchema = field.getCompleteDataType().getSchema();
                        depth = listDepth;
                        break;
                    case LIST: {
                        final CompleteDataType elementType = getBaseElementInList(field.getCompleteDataType());
                        nestedSchema = elementType.getSchema();
                        depth = getListDepth(field);
                        break;
                    }
                    default:
                        assert false : "unsupported nested type " + field;
                }

                assert nestedSchema != null : field;

                // The nested prefix carries this field's position, and depth is passed down.
                // Fields inside a list of tuples are stored as lists, one per inner field.
                mapSchemaToFields(typeName, nestedSchema, keySchema, prefix + index + "_", dtmFieldName, depth, fields, nameToField);
            }

            ++index;
        }
    }

    private static String getCaptureFieldNameSuffix(final Schema.Field field) {

        assert isCaptureField(field) : field;

        String captureName = field.getCompleteDataType().getCaptureName();

        if (field.getCompleteDataType().getDataType() == DataType.LIST) {
            captureName = field.getCompleteDataType().getElementType().getCaptureName();
        }

        final CCaptureType capture = new CCaptureType(captureName);

        final String nameSuffix = capture.getClassName(0);

        return nameSuffix;
    }

    private static boolean isCaptureField(final Schema.Field field) {
        if (field.getCompleteDataType().getDataType() == DataType.CAPTURE) {
            return true;
        }

        if (field.getCompleteDataType().getDataType() != DataType.LIST) {
            return false;
        }

        if (field.getCompleteDataType().getElementType().getDataType() == DataType.CAPTURE) {
            return true;
        }

        return false;
    }

    private static boolean isFunctionField(final Schema.Field field) {
        if (field.getCompleteDataType().getDataType() == DataType.FUNCTION) {
            return true;
        }

        if (field.getCompleteDataType().getDataType() != DataType.LIST) {
            return false;
        }

        if (field.getCompleteDataType().getElementType().getDataType() == DataType.FUNCTION) {
            return true;
        }

        return false;
    }

    /**
     * Checks if the {@code field} requires a NULL indicator field in {@code dtmField}. If needed, the method allocate an
     * additional field within {@code fields} and {@code nameToField}.
     *
     * @param typeName  type name
     * @param field     tuple field
     * @param dtmField  DTM field associated with {@code field}
     * @param listDepth list depth
     * @param fields    field list
     * @param nameToField DTM fields map
     */
    private static void checkForNullIndicators(final String typeName,
                                               final Schema.Field field,
                                               final DtmField dtmField,
                                               final int listDepth,
                                               final List<DtmField> fields,
                                               final Map<String, DtmField> nameToField) {
        boolean needsNullIndicator = false;
        boolean needsArray = false;

        // For a tuple field, we always allocate a NULL indicator field.
        if (field.getDataType().equals(DataType.TUPLE)) {
            needsNullIndicator = true;
        }

        // For list field, we check if the base type needs a NULL indicator
        if (field.getDataType().equals(DataType.LIST) && hasNull(getBaseElementInList(field.getCompleteDataType()))) {
            needsNullIndicator = true;
            needsArray = true;
        }

        // If this field is within a list and we need a NULL indicator
        if (listDepth != 0 && hasNull(field.getCompleteDataType())) {
            needsNullIndicator = true;
            needsArray = true;
        }

        if (!needsNullIndicator) {
            return;
        }

        // This holds because every case above implies hasNull. A tuple is nested, a list is judged
        // by its base element, and the third case tests hasNull itself.
        assert dtmField.getDcbNullFieldName().isPresent() : dtmField;

        // The null DCB name moves from the value field to a field of its own. A tuple "t" gets a
        // boolean "t_null_indicator". A list of INT "a", or a field inside a list, gets
        // "a_null_indicators", a list of booleans as deep as the list.
        final DtmField nullIndicator = new DtmField(dtmField.getDtmFieldName() + (needsArray ? "_null_indicators" : "_null_indicator"),
                                                    fields.size(),
                                                    false, // not a key field
                                                    dtmField.getDcbNullFieldName(),
                                                    Optional.<String>empty(), // never has a null indicator
                                                    getNullFieldType(field, listDepth));

        _LOGGER.debug("{} adding null indicator {} for data type = {}",
                      new Object[] { typeName, nullIndicator, field.getDataType().getName() });

        // Since we're going to allocate a new field for NULL indicator, clear
        // the field within the current field.
        dtmField.clearDcbNullFieldName();

        // Now, allocate the field descriptor
        fields.add(nullIndicator);

        // Give us map to reverse lookup DCB field name to DTM field descriptor
        final DtmField previous = nameToField.put(nullIndicator.getDcbFieldName().get(), nullIndicator);
        assert(previous == null) : nullIndicator;
    }

    /**
     * Returns the type of the field specified by {@code field} and {@code listDepth}.
     */
    private static CompleteDataType getFieldType(final Schema.Field field, final int listDepth) {
        // A list may not appear inside a list of tuples here; only leaf fields carry the enclosing
        // depth.
        assert((field.getDataType() != DataType.LIST) || (listDepth == 0)) : field + ":" + listDepth;

        // If the field is not a list and is not within a list, just return the field
        // CompleteDataType
        if ((field.getDataType() != DataType.LIST) && (listDepth == 0)) {
            return field.getCompleteDataType();
        }

        // The field type is a list so we need to get the base element type first
        final CompleteDataType type = (field.getDataType() == DataType.LIST) ? getBaseElementInList(field.getCompleteDataType())
                                                                             : field.getCompleteDataType();

        // Generate the list type based either on the current list or the list containing the field
        final int depth = (listDepth == 0) ? getListDepth(field) : listDepth;

        // Generate the type chain from the field type
        CompleteDataType value = new CompleteDataType.ListType(type);

        // We've already handled on the leaf list. So start from level 1 to generate the type chain
        for (int i = 1; i < depth; ++i) {
            // Example: list<list<int>> at top level yields base int at depth 2, which gives
            // list<list<int>>. An int inside a list of tuples at listDepth 1 gives list<int>.
            value = new CompleteDataType.ListType(value);
        }

        return value;
    }

    /**
     * Returns the type of the NULL indicator of specified by {@code field} and {@code listDepth}.
     */
    private static CompleteDataType getNullFieldType(final Schema.Field field, final int listDepth) {
        // If the field is not a list and is not within a list, the NULL indicator is a single boolean
        if ((field.getDataType() != DataType.LIST) && (listDepth == 0)) {
            return CompleteDataType.forBoolean();
        }

        // Generate the list type based either on the current list or the list containing the field
        final int depth = (listDepth == 0) ? getListDepth(field) : listDepth;

        // Generate the type chain from the field type boolean
        CompleteDataType value = new CompleteDataType.ListType(CompleteDataType.forBoolean());

        // We've already handled on the leaf list. So start from level 1 to generate the type chain
        for (int i = 1; i < depth; ++i) {
            value = new CompleteDataType.ListType(value);
        }

        return value;
    }

    /**
     * Returns the number of dimensions of a list
     */
    private static int getListDepth(final Schema.Field field) {
        assert field.getDataType() == DataType.LIST : field;

        int depth = 1;
        CompleteDataType elementType = field.getCompleteDataType().getElementType();
        assert elementType != null : field;

        // Counts the nesting: list<list<tuple>> gives 2.
        while (elementType.getDataType() == DataType.LIST) {
            ++depth;

            elementType = elementType.getElementType();
            assert elementType != null : elementType;
        }

        return depth;
    }

    private static boolean isNested(final CompleteDataType completeDataType) {
        if (completeDataType.getDataType().equals(DataType.TUPLE)) {
            return true;
        }
        if (!completeDataType.getDataType().equals(DataType.LIST)) {
            return false;
        }

        final CompleteDataType elementType = getBaseElementInList(completeDataType);
        if (elementType.getDataType().equals(DataType.TUPLE)) {
            return true;
        }
        return false;
    }

    static CompleteDataType getBaseElementInList(final CompleteDataType list) {
        assert(list instanceof CompleteDataType.ListType) : list;
        assert(list.getElementType() != null) : list;

        CompleteDataType elementType = list.getElementType();
        while (elementType.getDataType() == DataType.LIST) {
            elementType = elementType.getElementType();
            assert elementType != null : elementType;
        }
        return elementType;
    }

    /**
     * Creates field descriptors for each DTM fields of the table.
     */
    private final void createFields(final Schema hiddenSchema, final Schema keySchema, final TypeDescriptor td) {
        mapSchemaToFields(m_typeName, hiddenSchema, keySchema, "", null, 0, m_valueFields, m_namesToFields);

        for (final DtmField field : m_valueFields) {
            td.addField(new FieldDescriptor(field.getDtmFieldName(), field.getSignature()));
        }
    }

    /**
     * Creates the primary key, and indexes as requested by user.
     */
    private final void createKeys(final DTMTableConfig config, final TypeDescriptor td) {
        // Get the primary index fields
        Schema keySchema = config.getKeySchema();

        // Create the Primary key
        KeyDescriptor key = new KeyDescriptor("Primary");
        // The primary key is unique and immutable; it is ordered unless a HASH index is
        // configured.
        key.m_isUnique = true;
        key.m_isOrdered = (config.getType() != IndexType.HASH);
        key.m_isMutable = false;

        _LOGGER.debug("key name = {}, type = {}", key.m_name, config.getType());

        processKeySchemaFields(keySchema, td, key);

        // Add the primary key definition
        td.addKey(key);

        // Now do the indexes
        for (int i = 0; i < config.getIndexCount(); i++) {
            final DTMTableConfig.IndexConfig indexConfig = config.getIndex(i);

            // Get the set of index fields
            keySchema = indexConfig.getSchema();

            // Start one more than number, i.e. i + 1
            key = new KeyDescriptor("Secondary_" + (i + 1));
            // Secondary indexes are numbered from 1 ("Secondary_1", ...), are non-unique, and may
            // change on update.
            key.m_isUnique = false;
            key.m_isOrdered = (indexConfig.getType() != IndexType.HASH);
            key.m_isMutable = true;

            _LOGGER.debug("index name = {}, type = {}", key.m_name, indexConfig.getType());

            processKeySchemaFields(keySchema, td, key);

            // Add the index definition
            td.addKey(key);
        }
    }

    /**
     * @param schema schema to process
     * @param td TypeDescriptor for table
     * @param key KeyDescriptor for key
     */
    private void processKeySchemaFields(final Schema schema, final TypeDescriptor td, final KeyDescriptor key) {
        for (final Schema.Field field : schema) {
            // Key schemas may use alias names such as "sequenceId"; they must resolve to the
            // internal DTM names.
            final String name = mapAlias(field.getName());

            // A tuple field itself is not added to the key; its subfields are added
            // by their scoped names, like tupleField.f1, tupleField.f2, ...
            if (field.getCompleteDataType().getDataType().equals(DataType.TUPLE)) {
                _LOGGER.debug("skipping tuple field = {}", name);
                final Schema tupleSchema = field.getCompleteDataType().getSchema();

                // Only one level of tuple is expanded. Each scoped name such as "t.f1" must match
                // a DTM field name from mapSchemaToFields.
                for (final Schema.Field tupleField : tupleSchema.getFields()) {
                    assert(!tupleField.getCompleteDataType().getDataType().equals(DataType.TUPLE)) : field + ":" + tupleField;

                    final String scopedName = name + "." + tupleField.getName();
                    debugLogField(scopedName);
                    key.addField(td, scopedName);
                }
            } else {
                debugLogField(name);
                key.addField(td, name);
            }
        }
    }

    /**
     * @param dtmFieldName field name
     */
    private void debugLogField(final String dtmFieldName) {
        // The lookup runs only when debug logging is on; the assertion then checks that the key
        // field exists.
        if (!_LOGGER.isDebugEnabled()) {
            return;
        }

        final DtmField field = getDTMField(dtmFieldName);
        assert(field != null) : dtmFieldName;
        _LOGGER.debug("key field: {}", field);
    }

    private void generateDataDistributionPolicy() throws StreamBaseException {
        final String tableName = getPath().getLastComponent();

        // DISK tables load a file-store configuration, using the engine data area when one is set.
        // Other storage methods get a partitioning policy, and HA failures there are rethrown as
        // StreamBaseException.
        if (StorageMethod.DISK.equals(m_storageMethod)) {
            final java.nio.file.Path dataAreaPath = StreamBaseEngineConfigurationNotifier.getEngineDataAreaPath();

            // Without an engine data area, load the configuration without a data area path
            if (dataAreaPath == null) {
                QueryTableConfigHelper.generateAndLoadConfiguration(tableName,
                                                                    this.getPath().getAllButLastComponent().toString());

            } else {
                QueryTableConfigHelper.generateAndLoadConfiguration(tableName,
                                                                    this.getPath().getAllButLastComponent().toString(),
                                                                    dataAreaPath.toString());
            }
        } else {
            try {
                getDataMapperType();
                DTMTablePartitioning.generateDataDistributionPolicy(tableName, m_typeName);
            } catch (final HighAvailabilityException e) {
                throw new StreamBaseException(e.getMessage());
            }
        }
    }

    /**
     * Generates the field cache associated with the type.
     */
    private final void cacheFields(final TypeDescriptor td) throws StreamBaseException {
        assert m_valueFields.size() == (td.getFieldList().length) : "fields and descriptors lists dont have the same size";

        // There are two slots per DTM field: value fields fill [0, n) and null fields fill [n,
        // 2n), both in list order. With 3 fields, the null field of the second one lands at index
        // 4. Entries for fields without a DCB name stay null, so positions never shift.
        final Field[] cachedFields = new Field[m_valueFields.size() * 2];

        DataClassBase row = this.createDataClass();
        final Class<?> rowClass = row.getClass();

        // Cache both value and null fields. Null fields are indexed after value fields
        try {
            // Cache the value fields first
            int index = 0;
            for (final DtmField df : m_valueFields) {
                if (df.getDcbFieldName().isPresent()) {
                    // getDeclaredField throws NoSuchFieldException if the generated data class
                    // lacks a DCB name built in mapSchemaToFields. So naming rules there and in
                    // hasNull must stay in step with the generated class.
                    cachedFields[index] = rowClass.getDeclaredField(df.getDcbFieldName().get());
                } else {
                    cachedFields[index] = null;
                }

                ++index;
            }

            // Cache the null fields
            for (final DtmField df : m_valueFields) {
                if (df.getDcbNullFieldName().isPresent()) {
                    cachedFields[index] = rowClass.getDeclaredField(df.getDcbNullFieldName().get());
                } else {
                    cachedFields[index] = null;
                }

                ++index;
            }

            TypeDescriptor.initFieldCache(td, cachedFields);
        } catch (final NoSuchFieldException ex) {
            throw new StreamBaseException(ex);
        }
    }

    @Override
    protected MaterializationManager matManImpl() {
        return new SynchronizedMaterializationManager(this);
    }

    String getTypeName() {
        return m_typeName;
    }

    /**
     * DTMTable does not require any cleanup at engine shutdown.
     */
    @Override
    public void shutdownCleanup() {
    }

    public abstract DataClassBase createDataClass();

    private ManagedObject findObject(final int indexNumber, final DataClassBase rowData, final LockMode lockMode,
                                     final QueryScope queryScope) {
        final DTMIndex index = (DTMIndex) this.getIndex(0);
        return index.findObject(rowData, lockMode, queryScope);
    }

    /**
     * Computes the set of slot indices for the given set of DCB field names
     */
    public static int[] computeIndices(final Set<String> dcbFields, final Map<String, DtmField> namesToField) {
        final int[] slotIndices = new int[dcbFields.size()];
        int i = 0;
        for (final String name : dcbFields) {
            final DtmField dtmField = namesToField.get(name);
            // Names with no DTM field add no slot. Slot order follows the set's iteration order.
            if (dtmField != null) { // skip over unknown names
                slotIndices[i++] = dtmField.getDtmSlotNumber();
            }
        }
        return (i == slotIndices.length) ? slotIndices : Arrays.copyOf(slotIndices, i);
    }

    /**
     * Computes the set of slot indices for the given set of DCB field names
     */
    public int[] computeIndices(final Set<String> dcbFields) {
        return computeIndices(dcbFields, m_namesToFields);
    }

    /**
     * Copies data within {@code objRef} into {@code dcb} specified that are in {@code slotIndices}.
     */
    void copyFromSharedMemory(final byte[] objRef, final DataClassBase row, final int[] slotIndices) {

        // Copy the data into object cache
        if (slotIndices == DTMCursor.ALL_INDICES) {
            NativeRuntime.copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);
        } else {
            // A partial fetch keeps the object reference in the row, so a later update or delete
            // can reuse it without another lookup. A full fetch does not keep it.
            NativeRuntime.copyFromSharedMemory(objRef, row, slotIndices);

            // We don't have a SlotLock if we are fetching all the slots
            // and that way we don't have to lock all the slots.
            // Else on subsequent update/delete, we'll grab it from
            // tempObject
            row.setTempObject(objRef);
        }
    }

    DataClassBase getObject(final int indexNumber, final DataClassBase key, final QueryScope queryScope) {
        final ManagedObject obj = this.findObject(indexNumber, key, LockMode.READLOCK, queryScope);
        if (obj == null) {
            _LOGGER.trace("row not found");
            return null;
        }

        _LOGGER.trace("row found");
        final DataClassBase row = this.createDataClass();
        final byte[] objRef = ManagedObject.getObjectReference(obj);
        this.copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);

        return row;
    }

    @Override
    public final DataClassBase getPrimaryImpl(final DataClassBase pkey, final QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return this.getObject(0, pkey, DtmUtils.mapQueryScope(queryScope));
    }

    private DataClassBase deleteObject(final DataClassBase row, final QueryScope queryScope) {
        byte[] objRef;
        if (row.getTempObj() != null) {
            // We are in a transaction and we already have
            // the slot locks, so save time and just pick up
            // the existing slot lock.
            objRef = (byte[]) row.getTempObj();
            // The reference is cleared so the row cannot reuse a deleted object later.
            row.clearTempObject();
        } else {
            final ManagedObject obj = this.findObject(0, row, LockMode.WRITELOCK, queryScope);
            if (obj == null) {
                _LOGGER.debug("instance not found for key {}", row);
                return null;
            }
            objRef = ManagedObject.getObjectReference(obj);
        }

        // Copy the data into object cache.
        _LOGGER.trace("deleting instance {}", row);
        // The full row is copied out before deletion, so the caller gets back the deleted values.
        this.copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);
        NativeRuntime.deleteSMObject(objRef);

        return row;
    }

    @Override
    public final DataClassBase deleteImpl(final DataClassBase row, final QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return this.deleteObject(row, DtmUtils.mapQueryScope(queryScope));
    }

    /**
     * Inserts or overwrites the row, retrying on duplicate key errors.
     */
    private void insertObject(final DataClassBase rowData, final QueryScope queryScope) {
        byte[] objRef = null;
        boolean retry = true;
        int retryCount = 0;

        while (retry) {

            // An existing row with the same primary key is overwritten instead of causing an
            // error.
            final ManagedObject obj = this.findObject(0, rowData, LockMode.WRITELOCK, queryScope);
            boolean created = false;

            if (obj != null) {
                objRef = ManagedObject.getObjectReference(obj);
                _LOGGER.trace("found pre-existing");
            } else {
                objRef = NativeRuntime.createSMObject(this.getPath().toString());
                created = true;
                _LOGGER.trace("created new instance");
            }

            // Whole row gets copied in this function
            NativeRuntime.copyToSharedMemory(objRef, rowData, DTMCursor.ALL_INDICES);

            // The whole row, keys included, is copied before completeSMObject, so uniqueness is
            // checked against the final values. A duplicate means another writer completed the
            // same key after the lookup. The loop then finds that row and overwrites it.
            if (created) {
                try {
                    // Will throw exception if insert fails
                    // on duplicate key index
                    NativeRuntime.completeSMObject(objRef);
                    retry = false;
                } catch (final ObjectNotUniqueError ex) {
                    _LOGGER.debug("duplicate key exception caught:", ex);
                    // Once the retry count passes the limit, the duplicate key error goes to the
                    // caller.
                    if (retryCount++ > MaxSelectRetries) {
                        throw ex;
                    }
                }
            } else {
                retry = false;
            }
        }
    }

    private void updateObject(final DataClassBase rowData, final QueryScope queryScope) {
        // Requires the row to exist already; the update path does not create it.
        final ManagedObject obj = this.findObject(0, rowData, LockMode.WRITELOCK, queryScope);
        assert(obj != null) : rowData;
        final byte[] objRef = ManagedObject.getObjectReference(obj);
        NativeRuntime.copyToSharedMemory(objRef, rowData, DTMCursor.ALL_INDICES);
    }

    @Override
    public final void insertImpl(final DataClassBase rowData) throws EvalException {
        // Set the default or auto-generated values
        // of the hidden fields
        this.fillHiddenFields(rowData);
        // Hidden fields are filled first, since the lookup and insert use the whole row, keys
        // included.
        this.insertObject(rowData, QueryScope.QUERY_LOCAL);
    }

    @Override
    public void update(final DataClassBase oldValue, final DataClassBase newValue) throws EvalException {
        assert(this.isLocked()) : this;
        // The store is updated before listeners are notified, so they observe the stored state.
        updateObject(newValue, QueryScope.QUERY_LOCAL);
        this.notifyUpdate(oldValue, newValue);
    }

    private void deleteObjects(final QueryScope queryScope) {
        int count = 0;
        for (final ManagedObject obj : NativeRuntime.extent(m_typeName, queryScope, LockMode.WRITELOCK)) {
            final byte[] objRef = ManagedObject.getObjectReference(obj);
            NativeRuntime.deleteSMObject(objRef);
            count++;
        }
        _LOGGER.debug("deleted {} instances", count);
    }

    @Override
    public void deleteAllImpl(final QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        deleteObjects(DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public void flushLogs() throws EvalException {
        // no-op in the DTM implementation.
    }

    /**
     * Used by DTMIndex to register index.
     */
    public void registerIndex(final DTMIndex index) {
        this.indexes.add(index);
    }

    /**
     * This transaction returns the number of instances.
     */
    private class GetSizeTxn extends Transaction {

        private int size = 0;

        @Override
        protected void run() throws Rollback {
            size = NativeRuntime.cardinality(m_typeName);
        }

        int getSize() {
            this.execute();
            return size;
        }
    }

    @Override
    public int size(final boolean slowAndAccurate) {
        // Counting needs a transaction. Inside an active one it is used directly; otherwise a
        // short transaction is run for the count.
        if (Transaction.isActive()) {
            return NativeRuntime.cardinality(m_typeName);
        } else {
            return new GetSizeTxn().getSize();
        }
    }

    @Override
    public Tuple[] unsafeGetRows(final int startIndex, final int count) {
        final DTMIndex index = (DTMIndex) this.getIndex(0);
        return index.getObjects(startIndex, count, QueryScope.QUERY_LOCAL);
    }

    @Override
    public ReadTransaction openReadTransaction() {
        return null;
    }

    public void refreshRow(final DataClassBase row) {
        // Only rows from a partial fetch hold an object reference; other rows are left as they
        // are.
        if (row.getTempObj() != null) {
            this.copyFromSharedMemory((byte[]) row.getTempObj(), row, DTMCursor.ALL_INDICES);
        }
    }
}
