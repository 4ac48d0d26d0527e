/*
 * Wraps a TableSchema as a named, described item owned by an App, so that app item visitors reach
 * it through visitTableSchema and it names its kind as "table schema".
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

public class TableSchemaItem extends PortableItem {
    private TableSchema tableSchema;

    public TableSchemaItem(App ownerApp, LocatedString name, 
    		TableSchema tableSchema, String description) throws TypecheckException {
    	super(ownerApp, name, description);
        this.tableSchema = tableSchema;
    }

    public TableSchema getTableSchema() { return tableSchema; }

    
    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitTableSchema(this, visitContext);
    }


    @Override
    public String describeType() {
        return "table schema";
    }

}
