/*
 * Holds a table's definition: its TableSchema (row schema plus indexes), storage method, input
 * flag, parameters and an optional schema name. One constructor builds the TableSchema from a row
 * schema and keys. The other takes a prebuilt schema, which may be null, together with a schema
 * name; when it is null, isDefined reports false. The key, row-schema and primary-key getters read
 * through the TableSchema, so they assume isDefined is true.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

/**
 * The internal representation of a table definition.
 * 
 * @sbapi
 */
public class SSQLTableDefinition implements LocatedItem {
    private boolean isInput;
    private TableSchema tableSchema;
    /**
     * Defaults to HEAP until either setStorageMethod overload replaces it.
     */
    private StorageMethod storageMethod = StorageMethod.HEAP;
    private Location loc;
    private final LocatedString tableSchemaName;
    private final SSQLParameterList params;
    public SSQLTableDefinition(Loc<Schema> rowSchema, List<TableIndex> keys, SSQLParameterList params) {
        this.tableSchema = new TableSchema(null, rowSchema, keys);
        this.isInput = false;
        this.params = params;
        this.tableSchemaName = null;        
        // The location is the superset covering the row schema and every key index.
        this.loc = Location.superSet(rowSchema, Location.superSet(keys));
    }
    public SSQLTableDefinition(TableSchema scm, LocatedString tableSchemaName, SSQLParameterList params) {
        this.tableSchema = scm;
        this.isInput = false;
        this.params = params;
        this.tableSchemaName = tableSchemaName;
        // With a null schema, loc stays null, so getLocation returns null for an undefined table.
        if(scm != null) {
            this.loc = scm.getLocation();
        }
    }
    public void setInput() {
        this.isInput = true;
    }
    public boolean isInput() {
        return isInput;
    }

    public boolean isDefined() {
        return tableSchema != null;
    }    
    public LocatedString getTableSchemaName() {
        return tableSchemaName;
    }
    public List<TableIndex> getKeys() {
        // Wrapped read-only so callers cannot change the schema's index list through this view.
        return Collections.unmodifiableList(tableSchema.getIndexes());
    }
    public Schema getPrimaryKeySchema() {
        return tableSchema.getPrimaryKey().getKeySchema();
    }
    public Schema getRowSchema() {
        return tableSchema.getSchema();
    }
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }
    public void setStorageMethod(LocatedString storageType) throws SSQLException {
        try {
            // Parse failures arrive as TypecheckException and are rethrown as SSQLException, so
            // callers handle only one exception type.
            setStorageMethod(StorageMethod.parse(storageType));
        } catch (TypecheckException e) {
            throw new SSQLException(e);
        }
    }

    public void setStorageMethod(StorageMethod tableType) {
        this.storageMethod = tableType;
    }
    public IndexType getPrimaryKeyType() {
        return tableSchema.getPrimaryKey().getType();
    }
    public SSQLParameterList getParams() {
        return params;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    @Override
    public Location getLocation() {
        return loc;
    }
}
