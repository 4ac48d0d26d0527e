/*
 * Wraps a table schema item, keeping a typed reference beside the inherited one so getItem needs
 * no cast. getSchema builds a new Schema named after the item on each call, and createTableSchema
 * uses the item name as the IR name.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;

public class TableSchemaWrapper extends PortableItemWrapper implements IAppItemWrapper {

    private final TableSchemaItem it;
    
    public TableSchemaWrapper (TableSchemaItem it) {
        super(it);
        this.it = it;
    }
    
    public Schema getSchema() {
        return new Schema(it.getName(), it.getTableSchema().getSchema());
    }
    
    @Override
	public TableSchemaItem getItem() {
        return it;
    }
    
    public TableSchema getTableSchema() { 
        return it.getTableSchema();
    }

    public TableSchemaIr createTableSchema() {
        return new TableSchemaIr(getTableSchema().getLocation(),getName(),getTableSchema());
    }

    
}
