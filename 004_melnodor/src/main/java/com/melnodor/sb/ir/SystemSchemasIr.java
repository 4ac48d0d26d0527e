package com.melnodor.sb.ir;

import com.melnodor.sb.runtime.SystemApp;

/**
 * {@link SchemaIr} forms of the system schemas.
 */
public class SystemSchemasIr {

	/**
	 * CONNECTIONS_SCHEMA in {@link SchemaIr} format.
	 */
	public static final SchemaIr CONNECTIONS_SCHEMA_IR = new SchemaIr(SystemApp.CONNECTIONS_SCHEMA);

	/**
	 * CONTROL_SCHEMA in {@link SchemaIr} format.
	 */
	public static final SchemaIr CONTROL_SCHEMA_IR = new SchemaIr(SystemApp.CONTROL_SCHEMA);

	/**
	 * SUBSCRIPTIONS_SCHEMA in {@link SchemaIr} format.
	 */
	public static final SchemaIr SUBSCRIPTIONS_SCHEMA_IR = new SchemaIr(SystemApp.SUBSCRIPTIONS_SCHEMA);

	/**
	 * ERROR_SCHEMA in {@link SchemaIr} format.
	 */
	public static final SchemaIr ERROR_SCHEMA_IR = new SchemaIr(SystemApp.getErrorSchema());

	/**
	 * A list of all built in SchemaIrs
	 */
	public static final SchemaIr[] PUBLIC_SCHEMAS_IR = new SchemaIr[] { CONNECTIONS_SCHEMA_IR, CONTROL_SCHEMA_IR,
			ERROR_SCHEMA_IR, SUBSCRIPTIONS_SCHEMA_IR };
}
