/*
 * Keeps a named list of table schemas and answers lookups by name from it, so it can be passed
 * wherever a TableSchemaIrProvider is expected.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * Provides global resolution of {@link TableSchemaIr}(s)
 * 
 */
@ElementDescriptor(name = "table-schemas")
public class TableSchemaIrs extends NamedListIr<TableSchemaIr> implements TableSchemaIrProvider {

    private static final ListDesc<TableSchemaIr> TABLE_SCHEMAS = ListDesc.create(TableSchemaIr.class);

    public TableSchemaIrs(LocatedItem parent) {
        super(TABLE_SCHEMAS, parent);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTableSchemas(this);
    }

    @Override
    public TableSchemaIr getTableSchema(CharSequence tableSchemaName) {
        return getByName(tableSchemaName);
    }
    
}
