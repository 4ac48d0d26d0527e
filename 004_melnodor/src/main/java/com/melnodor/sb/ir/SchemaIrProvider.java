package com.melnodor.sb.ir;

/**
 * Interface for apps, diagrams, or any other IR containers that can provide
 * schema IR.
 */
public interface SchemaIrProvider {
	/**
	 * Return the {@link SchemaIr} with the given <code>schemaName</code> or
	 * <code>null</code> if no such schema was found
	 */
	SchemaIr getSchemaIr(CharSequence schemaName);

	/**
	 * Resolves no name at all; used when references have no other schemas to look up.
	 */
	public static final SchemaIrProvider EMPTY_SCHEMA_IR_PROVIDER = new SchemaIrProvider() {
		@Override
		public SchemaIr getSchemaIr(CharSequence schemaName) {
			return null;
		}
	};
}
