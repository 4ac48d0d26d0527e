/*
 * Gives query-table relations their shared state and defaults: visibility, an optional
 * table-schema name, and metadata tuple items built on demand. getMetaDataTupleItem() builds one
 * tuple item per operations value from getApplicableMetaData() and caches it for later calls. When
 * this relation is a copy of another Relation, it reuses the original's tuple handle so both refer
 * to the same metadata tuple. Subclasses supply the schema and delegate table, and may override
 * the input flag and the preloaded data.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RelationImpl extends DataImpl implements Relation {

    private final TableVisibility visibility;
    
    /**
     * The name stays null until setTableSchemaName is called.
     */
    private LocatedString tableSchemaName = null;
    
    public RelationImpl(App ownerApp, LocatedString name, String description,
            TableVisibility visibility) {
        super(ownerApp, name, description);
        this.visibility = visibility;
    }
    
    /**
     * The cache key is the operations value passed in, because the metadata fields depend on which
     * operations are supported.
     */
    private final Map<Integer, TupleItem> metaDataTupleItems = 
        new HashMap<Integer, TupleItem>();
    
    /**
     * The field initializer runs after the superclass constructor returns and before the
     * constructor body assigns visibility.
     */
    private final TupleHandle metaDataTupleHandle = createMetadataTupleHandle();
    
    private TupleHandle createMetadataTupleHandle() {
    	return new TupleHandle("RelationMetaData_"+getName());
    }

    @Override
    public abstract AppQueryTable getDelegateAppQueryTable();
    
    @Override
    public abstract Schema getSchema ();
    
    @Override
    public TableVisibility getVisibility() {
        return visibility;
    }
    
    @Override
    public boolean isInput () {
        return false;
    }
    
    @Override
    public String describeType() {
        return "query table";
    }
    
    @Override
    public LocatedString getTableSchemaName() {
        return tableSchemaName;
    }
    
    public void setTableSchemaName(LocatedString name) {
        this.tableSchemaName = name;
    }
    
    @Override
    public TupleItem getMetaDataTupleItem (int operations) {
        TupleItem ti = metaDataTupleItems.get (operations);
        // Share the original relation's tuple handle when this relation is a copy
        TupleHandle th;
        // The recursive call also fills the original relation's cache for the same operations
        // value.
        if (getOriginalItem() instanceof Relation) {
            th = ((Relation)getOriginalItem()).getMetaDataTupleItem (operations).getTupleHandle();
        } else {
            th = metaDataTupleHandle;
        }
        if (ti == null) {
            try {
                List<Schema.Field> fields = new ArrayList<Schema.Field> ();
                // Each applicable entry becomes a field typed by its CType and named by its alias.
                // No applicable entries gives a schema with no fields.
                for (MetaDataEntry entry : getApplicableMetaData (operations)) {
                    Schema.Field f = entry.getCType().toField(entry.getAlias());
                    fields.add(f);
                }
                Schema s = new Schema(null, fields);
                ti = TupleItemFactory.create (th, s);
                metaDataTupleItems.put (operations, ti);
            } catch (StreamBaseIllegalArgumentException e) {
                // The checked schema and tuple-item exceptions are rethrown unchecked, so callers
                // do not declare them.
                throw new RuntimeException (e);
            } catch (ApplicationValidationException e) {
                throw new RuntimeException (e);
            }
        }
        return ti;
    }
    
    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData () {
        // By default, a relation has no preloaded rows.
        return QueryDataParamsIr.PreloadedData.createEmpty ();
    }

}
