package com.melnodor.sb.ir;

/**
 * Interface for objects that understand how to turn TableSchema references
 * into TableSchemaIrs.
 */
public interface TableSchemaIrProvider {
    /**
     * Returns the table schema registered under the given name. TableSchemaIrs does this by name
     * lookup.
     */
    public TableSchemaIr getTableSchema(CharSequence tableSchemaName);
}
