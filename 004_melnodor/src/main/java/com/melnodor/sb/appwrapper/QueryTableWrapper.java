/*
 * Wraps a Relation by keeping only its delegate AppQueryTable and not the Relation itself. Names,
 * schemas, shared state and source type are read from that table on every call.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.util.LocatedString;

/**
 * Wrapper for a query table, backed by the relation's delegate {@link AppQueryTable}.
 */
public class QueryTableWrapper extends AppItemWrapper implements IAppItemWrapper {

    private AppQueryTable queryTable;

    public QueryTableWrapper(Relation item) {
        queryTable = item.getDelegateAppQueryTable();
    }

    @Override
    public String getImportedFrom() {
        // Always null; a query table reports no source application.
        return null;
    }

    @Override
    public String getName() {
        return queryTable.getName();
    }

    @Override
    public String getOriginalName() {
        return queryTable.getName();
    }

    public AppQueryTable getQueryTable() {
        return queryTable;
    }
    
    public Schema getSchema() {
        return queryTable.getSchema();
    }

    public TableSchema getTableSchema() {
        return queryTable.getTableSchema();
    }

    public TableSchemaIr createTableSchema() {
        // Builds the IR from the table schema's location, the query table's unwrapped schema name
        // and the table schema. TableSchemaWrapper uses the item name here instead.
        return new TableSchemaIr(getTableSchema().getLocation(),LocatedString.unwrap(getQueryTable().getTableSchemaName()), getTableSchema());
    }

    public boolean isPlaceholder() {
        return queryTable.isInput();
    }

    public TableSourceType getSourceType() {
        // An input query table maps to INPUT; any other maps to CONCRETE.
        return (isPlaceholder() ? TableSourceType.INPUT : TableSourceType.CONCRETE);
    }

    public boolean isShared() {
        return queryTable.getVisibility().isSharedOutput();
    }

}
