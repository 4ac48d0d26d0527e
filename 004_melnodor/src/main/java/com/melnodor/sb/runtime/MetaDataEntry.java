package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.op.CNowOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryMetaData.Source;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The metadata entry is used for columns that hold table metadata used for
 * internal purposes. They are not to be treated the same as real columns.
 */
public class MetaDataEntry {
    /**
     * Expression that yields the current value of the table consumer's table modify counter.
     */
    public static final class TableModifyCountExpr extends CExpr 
    {
        /**
         * This expression has no children. Its value comes from the table consumer at generation
         * time.
         */
        private final TableConsumerGen tc;
        
        public TableModifyCountExpr(TableConsumerGen tc)
        {
            super(Location.NOWHERE, CType.LONG);
            this.tc = tc;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            return CType.LONG.fromExternalExpression(genCtxt, tc.getTableModifyCount());
        }

        @Override
        protected String getStringRepImpl()
        {
            return "<generated counter expression>";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException
        {
            // With no children to replace, the argument is ignored and the same instance is
            // returned.
            return this;
        }
    }

    /**
     * The name of the metadata entry in the datastore
     */
    private final String name;
    
    /**
     * The alias of the metadata entry in the app - it is visible to users.
     */
    private final String alias;

    /**
     * Resource and storage markers used to indicate which operations require that this column be added to the
     * resource description
     */
    private final int operations;

    /**
     * Type of the metadata field
     */
    private final CType ctype;

    /**
     * What tuple/table this fields belongs to.
     */
    private final QueryMetaData.Source source;

    /**
     * Full constructor.
     * 
     * @param fieldName -
     *            the name of the entry in the datastore
     * @param fieldAlias -
     *            the name of the entry in the app
     * @param operations -
     *            Resource and storage markers used to indicate which
     *            operations require that this column be added to the resource description
     * @param ctype -
     *            the type of the metadata field.
     */
    private MetaDataEntry(String fieldName, String fieldAlias, QueryMetaData.Source source, CType ctype, int operations) {
        // The constructors are private, so every entry is created inside this class.
        this.name = fieldName;
        this.alias = fieldAlias;
        this.operations = operations;
        this.ctype = ctype;
        this.source = source;
    }

    /**
     * Convenience constructor - name and alias are the same.
     * @param fieldName -
     *           the name of the entry in the datastore, which is the same as the entry's alias
     *           
     * @param operations -
     *           what operations require the column to be resources and stored.
     *           
     * @param ctype -
     *           the type of the metadata field
     */
    private MetaDataEntry(String fieldName, QueryMetaData.Source source, CType ctype, int operations)
    {
        this(fieldName, fieldName, source, ctype, operations);
    }

    /**
     * @return the resources/storage markers
     */
    public int getOperations() {
        return operations;
    }

    /**
     * @return the type of the metadata field
     */
    public CType getCType()
    {
        return ctype;
    }

    /**
     * Return if an operation's marker is contained in this entry.
     * 
     * @param lookupOperation -
     *            the operation to look up.
     */
    public boolean hasOperation(final int lookupOperation) {
        // This is true if any bit of lookupOperation is also set here. For example, with
        // operations 6, a lookup of 2 gives true and a lookup of 1 gives false.
        return (lookupOperation & operations) > 0;
    }

    /**
     * @return the name of entry in the datastore
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of entry in the app
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Return all the operations that this metadata field is associated with.
     */
    private CharSequence operationsAsString() {
        final StringBuilder out = new StringBuilder();
        // Bit 1 is MODIFY, 2 is QUERY and 4 is WHERE. For example, 6 gives "QUERY|WHERE", 7 gives
        // all three, and 0 gives an empty string.
        if ((operations & 1) > 0) {
            out.append("MODIFY");
        }
        if ((operations & 2) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("QUERY");
        }
        if ((operations & 4) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("WHERE");
        }

        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return Msg.format("name {0}, alias {1}, type {2}, source {3}, operations {4}",
                name, alias, ctype.toString(), source,
                operationsAsString());
    }


    /**
     * return the source that this metadata entry applies to
     */
    public QueryMetaData.Source getSource()
    {
        return source;
    }

    /**
     * @param tc
     *            the table consumer which can supply a value for this entry
     * @return an instance of an expr that is used to update this entry's column; not supported
     *         unless overridden.
     */
    public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc)
    {
        // Only entries that override this can be written. ROW_NUMBER, FIRST_TIME and
        // TABLE_MODIFY_COUNT always throw here.
        throw new UnsupportedOperationException(Msg.format("Table metadata type {0} doesn't supported updating", getClass()));
    }

    /**
     * @param values
     *            the collection of metadata entries to filter on
     * @param operations
     *            the operation mask to filter on.
     * @return a new list containing only the metadata types that match these
     *         operations
     */
    public static List<MetaDataEntry> filterEntries(Collection<MetaDataEntry> values, int operations) {
        final List<MetaDataEntry> entries = new ArrayList<MetaDataEntry>();
        for (final MetaDataEntry ent : values) {
            // One overlapping bit is enough to match. The result keeps the input order and is a
            // new list.
            if ((operations & ent.operations) != 0) {
                entries.add(ent);
            }
        }
        return entries;
    }

    /**
     * Creates a field
     */
    public Schema.Field makeField()
    {
        return getCType().createField(getName());
    }
    
    /**
     * Construct a field reference to this metadata entry, whose alias must be visible
     * on an application table
     */
    public TupleFieldRef fieldReference(Relation appTable)
    {
        try
        {
            // The metadata tuple item is chosen by this entry's operation mask. The checked
            // validation failure is rethrown unchecked.
            return new TupleFieldRef(appTable.getMetaDataTupleItem(getOperations()).getTupleHandle(), 
                                     getCType().toField(getAlias()));
        }
        catch (ApplicationValidationException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Return the datastore field name that corresponds to an aliased field name in the runtime type
     */
    public static String getFieldNameForAlias(String alias)
    {
        // Value id and partition have no fixed entry, because their type is given per table, so
        // they are matched by constant. A null or unknown alias falls through and returns null.
        if (VALUE_ID_ALIAS.equals(alias))
        {
            return VALUE_ID_NAME;
        }
        else if (PARTITION_ALIAS.equals(alias))
        {
            return PARTITION_NAME;
        }
        else
        {
            // Only these three entries have a datastore name that differs from their alias.
            for (MetaDataEntry entry : new MetaDataEntry[]{TIMESTAMP, SEQ_ID, ROW_MODIFY_COUNT})
            {
                if (entry.getAlias().equals(alias))
                {
                    return entry.getName();
                }
            }
        }
        
        return null;
    }
    /**
     * returns an instance of a meta data entry column for the value id of a materialized window table.
     */
    public static MetaDataEntry getMatwinValueEntry(final CType type) {
        // A new entry is made on every call. The mask 7 means MODIFY|QUERY|WHERE.
        return new MetaDataEntry(VALUE_ID_NAME, VALUE_ID_ALIAS, QueryMetaData.Source.TABLE, type, 
                                 7) ;
    }

    /**
     * returns an instance of a meta data entry column for the partition of a materialized window table.
     */
    public static MetaDataEntry getMatwinPartitionEntry(CType type)
    {
        return new MetaDataEntry(PARTITION_NAME, PARTITION_ALIAS, QueryMetaData.Source.TABLE, type, 
                                 7) ;
    }
    /**
     * Used to optionally add into the table as a metadata column.
     */
    public static final String SEQUENCE_ID_NAME = "__sequence:id";
    public static final String SEQUENCE_ID_ALIAS = "sequenceId";
    public static final String PARTITION_ALIAS = "partition";
    public static final String PARTITION_NAME = "__partition";
    public static final String VALUE_ID_ALIAS = "valueId";
    public static final String VALUE_ID_NAME = "__value:id";
    /**
     * Global metadata columns.
     */
    public static final MetaDataEntry TABLE_MODIFY_COUNT =
        new MetaDataEntry("tableModificationCount",
                          Source.OBJECT,
                          QueryMetaData.TABLE_MODIFY_COUNT_TYPE,
                          6);

    
    /**
     * The row is stamped with the table modification counter current when it is written.
     */
    public static final MetaDataEntry ROW_MODIFY_COUNT = new MetaDataEntry("_SB_rowModificationCount",
                                                                           "rowModificationCount",
                                                                           Source.TABLE,
                                                                           QueryMetaData.ROW_MODIFY_COUNT_TYPE,
                                                                           7)
    {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc)
        {
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };
    
    /**
     * The mask 6 means QUERY|WHERE, without MODIFY, and these entries have no update expression.
     */
    public static final MetaDataEntry ROW_NUMBER = new MetaDataEntry("rowNumber",
                                                              Source.OBJECT,
                                                              QueryMetaData.ROW_NUMBER_TYPE,
                                                              6);
    
    public static final MetaDataEntry FIRST_TIME = new MetaDataEntry("firstTime",
                                                              Source.OBJECT,
                                                              CType.TIMESTAMP,
                                                              6);
    /**
     * Used when we need to write the timestamp into a table.
     */
    public static final MetaDataEntry TIMESTAMP = 
        new MetaDataEntry("__internal_time_id__",
                          "timestamp",
                          Source.TABLE,
                          CType.TIMESTAMP,
                          7) {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc)
        {
            final ExprContext ctxt = new ExprContext(tc.getPlannableTable().getOwnerApp().getTypecheckEnv());
            try {
                // This builds a zero-argument now() expression, type-checked in the owning
                // application's environment.
                CExpr expr = new CNowOp().instantiate(Location.NOWHERE, ctxt, new AggregateExpr[0]);
                return expr.createNamedSimpleExpr(getAlias());
            }
            catch (ExprException e)
            {
                throw new RuntimeException(e);
            } 
        }
    };

    /**
     * Used when we need to write the sequence id into a table.
     */
    static public final MetaDataEntry SEQ_ID = new MetaDataEntry(SEQUENCE_ID_NAME, SEQUENCE_ID_ALIAS, Source.TABLE,
                                                                 CType.LONG,
                                                                 7) {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc)
        {
            // This uses the same counter as ROW_MODIFY_COUNT, so the two columns get the same
            // value on a write.
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };

    
    /**
     * Used to optionally add into the table as a metadata column.
     */
    public static final List<MetaDataEntry> TABLE_METADATA = new ArrayList<MetaDataEntry>();
    static {
	// Static initializers run in text order. This block must stay below the entries it adds, or it
	// would add nulls. The property is read only once, when the class initializes.
	TABLE_METADATA.add(MetaDataEntry.TABLE_MODIFY_COUNT);
	if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
	    TABLE_METADATA.add(MetaDataEntry.ROW_MODIFY_COUNT);
	}
	TABLE_METADATA.add(MetaDataEntry.ROW_NUMBER);
    }
}
