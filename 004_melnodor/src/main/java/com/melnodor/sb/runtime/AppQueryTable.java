package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Represents a table in the application with a unique name and schema.
 */
public interface AppQueryTable extends Relation, TupleItem, PlannableTable {

    /**
     * Bit flags describing how a table is used. Combine them with bitwise OR and test them with
     * AND.
     */
    public interface Operation {
        /**
         * No bits set.
         */
        int NONE = 0;
        int MODIFY = 1 << 0;
        int QUERY = 1 << 1;
        int WHERE = 1 << 2;

        /**
         * All three bits set: 1 | 2 | 4 = 7.
         */
        int ALL = MODIFY | QUERY | WHERE;
    }

    /** Indicates no reference to this table has an alias. */
    public static final String NO_ALIAS = null;

    /**
     * AppStats counts any storage method other than DISK as in-memory storage.
     */
    public StorageMethod getStorageMethod();

    public String getDescription();
    
    public Schema getKeySchema();
    
    public IndexType getKeyType();

    /**
     * The full schema, of which the visible schema is a subset.
     */
    @Override
    public Schema getHiddenSchema();
    
    /**
     * The visible schema. setVisibleSchema can narrow it to a subset of getHiddenSchema.
     */
    @Override
    public Schema getSchema();

    /**
     * Returns the data schemas for this table.
     */
    @Override
    public Schema[] getDataSchemas();

    public int getIndexCount();

    public TableIndex getIndex(int id);
    
    /**
     * Return true if the table will be truncated on startup.
     */
    public boolean truncateOnStartup();
    
    /**
     * Return true if the table will delete on shutdown.
     */
    public boolean truncateOnShutdown();
    
    /** Set the value of the truncate on shutdown flag */
    public void setTruncateOnShutdown(boolean truncate);
    
    /**
     * Indicates if the table configuration allows it to be shared across
     * a breakout region.
     * 
     * The table itself may be distributed (see {@link #isDataDistributed()} 
     * across a cluster, but it may not be able to be shared across a region.
     * 
     *  @return true if the table can be shared across a region, false otherwise
     */
    public boolean isShared();
    
   /**
    * For distributed tables, fetch the data location description for this table.
    * @return The data location description
    */
    public String getDataLocation();
    
    /**
     * Used to determine if the table itself is distributed across a cluster.
     * @return True if the table itself and its data are distributed across a cluster nodes
     */
    public boolean isDataDistributed();
    
    /**
     * Returns the selected distribution policy for this table.
     * @return The distribution strategy described for the table, or null 
     *  if the table itself is not distributed.
     */
    public String getDataDistributionPolicy();
    
    /**
     * For tables using the generic distribution strategy, fetch the specific
     * data mapper type.
     * @return The data mapper type, or null if the table does not have 
     *  a generic distribution policy.
     */
    public String getDataMapperType();

    /** @return the indexes of this table */
    @Override
    public List<TableIndex> getIndexes();

    @Override
    public TableIndex getPrimaryIndex();

    public TableIndex addIndex(String name, ExprContext cntxt, LocatedString ...fields) throws StreamBaseException;

    /**
     * Overload that identifies the index by its index type instead of by a name.
     */
    public TableIndex addIndex(IndexType indexType, ExprContext cntxt, LocatedString...keys) throws StreamBaseException;

    /**
     * Adds the index to this tables list of indexes.
     * @param index
     * @throws StreamBaseException
     */
    public void updateIndexList(TableIndex index) throws StreamBaseException;
    
    public void setReadFilter(String filterFieldName);

    public boolean isReadOnly();
    public void setReadOnly(boolean readOnly);
    
    /**
     * Restricts the visible schema to be a subset of the hidden
     * schema.
     * @param visibleSchema
     * @throws TypecheckException
     */
    public void setVisibleSchema(Schema visibleSchema) throws TypecheckException;
    
    /**
     * Obtain the old-tuple TupleItem for this AppQueryTable.
     * @return Old tuple tuple item for this table
     */
    @Override
    public TupleItem getOldTupleItem();
    
    /**
     * Retrieve a reference to another AppQueryTable for a table access operation
     * in a query model.
     * @return A reference to a table that can be accessed in a query model.
     */
    @Override
    public AppQueryTable getDelegateAppQueryTable();
    
      /**
       * Fetch the associated delta stream which provides access to changeset tuples.
       * @return The stream containing changeset tuples for this table.
       */
      public Stream getDeltaStream();
      
      
      /**
       * Fetch the most suitable index for the given index type and existing index
       * keys.
       * @param queryType The specific retrieval operation being performed.
       * @param keys The existing key fields used to partially match in the index.
       * @return The best matching index on this table.
       */
      public TableIndex getIndex(IndexType queryType, List<Schema.Field> keys);
  
      /**
       * Look up the TableSchema instance that this AppQueryTable refers to.
       * @return The TableSchema instance that this AppQueryTable refers to.
       */
      @Override
      public TableSchema getTableSchema();
      
      /**
       * Make a short (human-readable) description of this table suitable for
       * insertion into an error message.
       * @return A String describing this table
       */
      public String describeForError();
      
      /**
       * Tests whether this table is replicated to other nodes.
       * @return true if this table is replicated, false otherwise
       */
      public boolean isReplicated();
      
      /**
       * Mark this table as having a replicated container.
       */
      public void markReplicated();
}
