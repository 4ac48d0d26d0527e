/*
 * Combines schema IR lookup and table schema IR lookup in one provider type.
 */
package com.melnodor.sb.ir;

public interface SchemaTableSchemaIrProvider extends SchemaIrProvider, TableSchemaIrProvider {
}
