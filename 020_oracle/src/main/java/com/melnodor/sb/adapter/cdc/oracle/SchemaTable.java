/*
 * Holds cached metadata for one schema-qualified table: per-column JDBC type code, type name and
 * optional precision and scale, keyed by exact column name. Alongside it sits a map from each
 * upper-cased column name to its original spelling, used to restore column case. Identity is
 * case-insensitive on schema and table, with hashCode folded the same way as equals, so instances
 * can serve as hash keys however the names are cased. Schema and table must be non-null for
 * hashCode and equals.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import java.util.HashMap;
import java.util.Map;

/**
 * cache table schema information.
 */
public class SchemaTable {
	private final String schema;
	private final String table;
	/**
	 * Keyed by the exact-case name passed to addColumn, so lookups here are case-sensitive.
	 */
	private Map<String, ColumnInfo> columns = new HashMap<String, ColumnInfo>();

	public SchemaTable(String schema, String table) {
		this.schema = schema;
		this.table = table;
	}

	public String getSchema() {
		return schema;
	}

	public String getTable() {
		return table;
	}

	private Map<String, String> expectedColumns = new HashMap<String, String>();
	private CachedCompactTuple cachedCompactTuple;

	public void addColumn(String columnName, int columnType,
			String columnTypeName) {
		columns.put(columnName, new ColumnInfo(columnType, columnTypeName));
		// Adding the same name twice replaces its ColumnInfo, and any precision and scale set
		// earlier are lost.
		expectedColumns.put(columnName.toUpperCase(), columnName);
	}

	public Map<String, String> getExpectedColumns() {
		return expectedColumns;
	}

	/**
	 * Names not added through addColumn are silently ignored.
	 */
	public void setPrecisionAndScale(String columnName, int precision, int scale) {
		ColumnInfo columnInfo = this.columns.get(columnName);
		if (columnInfo != null) {
			columnInfo.setPrecisionAndScale(precision, scale);
		}
	}

	public int getColumnType(String columnName) {
		ColumnInfo columnInfo = this.columns.get(columnName);
		// Returns -1 as a sentinel for an unknown column.
		return columnInfo == null ? -1 : columnInfo.getColumnType();
	}

	public String getColumnTypeName(String columnName) {
		ColumnInfo columnInfo = this.columns.get(columnName);
		return columnInfo == null ? "" : columnInfo.getColumnTypeName();
	}

	public Map<String, ColumnInfo> getColumns() {
		return columns;
	}

	public CachedCompactTuple getCachedCompactTuple() {
		return cachedCompactTuple;
	}

	public void setCachedCompactTuple(CachedCompactTuple cachedCompactTuple) {
		this.cachedCompactTuple = cachedCompactTuple;
	}

	@Override
	public int hashCode() {
		// Sums the two hashes, so names equal ignoring case hash alike; int overflow simply wraps.
		return caseInsensitiveHash(schema) + caseInsensitiveHash(table);
	}

	private static int caseInsensitiveHash(String value) {
		int hash = 0;
		for (int i = 0; i < value.length(); i++) {
			// Upper- then lower-casing each char folds case the way equalsIgnoreCase compares,
			// keeping hashCode consistent with equals.
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
		}
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SchemaTable) {
			SchemaTable schemaTable = (SchemaTable) object;
			return this.getSchema().equalsIgnoreCase(schemaTable.getSchema())
					&& this.getTable().equalsIgnoreCase(schemaTable.getTable());
		}
		return false;
	}

	/**
	 * Overload for matching raw names without building a SchemaTable.
	 */
	public boolean equals(String schema, String table) {
		return this.getSchema().equalsIgnoreCase(schema)
				&& this.getTable().equalsIgnoreCase(table);
	}

	@Override
	public String toString() {
		return String.format("\"%s\".\"%s\"", schema, table);
	}

	public String getHumanReadableDefinition() {
		StringBuilder sb = new StringBuilder();
		sb.append("\r\nTable: ");
		sb.append(this.toString());
		// Columns come out in HashMap iteration order, one CRLF-prefixed line each.
		for (Map.Entry<String, ColumnInfo> ci : this.columns.entrySet()) {

			sb.append("\r\n");
			sb.append("\tColumn ");
			sb.append(ci.getKey());
			sb.append(" [ Type:");
			sb.append(ci.getValue().getColumnType());
			sb.append(" TypeName:");
			sb.append(ci.getValue().getColumnTypeName());
			if (ci.getValue().getPrecisionScale() != null) {
				sb.append(" Precision:");
				sb.append(ci.getValue().getPrecisionScale().getPrecision());
				sb.append(" Scale:");
				sb.append(ci.getValue().getPrecisionScale().getScale());
			}
			sb.append(" ]");
		}
		return sb.toString();
	}

	class ColumnInfo {
		private final int columnType;
		private final String columnTypeName;
		/**
		 * Stays null until setPrecisionAndScale is called, and the readable definition then omits
		 * precision and scale.
		 */
		private PrecisionScale precisionScale = null;

		public ColumnInfo(int columnType, String columnTypeName) {
			this.columnType = columnType;
			this.columnTypeName = columnTypeName;
		}

		public int getColumnType() {
			return columnType;
		}

		public String getColumnTypeName() {
			return columnTypeName;
		}

		public void setPrecisionAndScale(int precision, int scale) {
			precisionScale = new PrecisionScale(precision, scale);
		}

		public PrecisionScale getPrecisionScale() {
			return precisionScale;
		}

	}

	public class PrecisionScale {
		private final int precision;
		private final int scale;

		public PrecisionScale(int precision, int scale) {
			this.precision = precision;
			this.scale = scale;
		}

		public int getPrecision() {
			return precision;
		}

		public int getScale() {
			return scale;
		}

	}
}
