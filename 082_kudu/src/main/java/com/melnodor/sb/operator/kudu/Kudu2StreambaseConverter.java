package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.RowResult;

/**
 * Converts a Kudu {@link RowResult row} to a Streambase {@link Tuple}.
 */
public class Kudu2StreambaseConverter {

	/**
	 * Streambase schema.
	 */
	private final Schema sbSchema;

	/**
	 * List of Kudu columns, in the order they appear in the StreamBase schema.
	 */
	private final List<String> projectionColumns;

	/**
	 * List of operations that convert the Kudu row to a StreamBase tuple.
	 */
	private final List<Convert> operations;

	/**
	 * Creates a converter.
	 * 
	 * @param kuduSchema
	 *            The full Kudu table schema.
	 * @param sbSchema
	 *            The full Streambase schema.
	 * @param columnMapping
	 *            Pairs of Streambase field names and Kudu column names.
	 * 
	 * @throws IllegalArgumentException
	 *             If a Streambase field does not exist in the Kudu table
	 *             schema.
	 * @throws IllegalArgumentException
	 *             If a Streambase and Kudu field cannot be mapped to each other
	 *             (due to conflicting data types).
	 */
	public Kudu2StreambaseConverter(org.apache.kudu.Schema kuduSchema, Schema sbSchema, String[][] columnMapping)
			throws IllegalArgumentException {
		// The Kudu schema is narrowed to the mapped columns first, so the indexes captured in
		// build are positions in the projected row. These positions match the order returned by
		// getProjectionColumns.
		kuduSchema = buildProjectionSchema(kuduSchema, sbSchema, KuduUtils.toMap(columnMapping));
		this.sbSchema = sbSchema;
		this.projectionColumns = extractProjectionColumns(kuduSchema);
		// The mapping is converted to a map twice, once for each builder. Both builders resolve
		// field names the same way, so they agree.
		this.operations = build(kuduSchema, sbSchema, KuduUtils.toMap(columnMapping));
	}

	/**
	 * Returns the names of the Kudu columns to project in a scan.
	 * 
	 * @return The converter's projection column list.
	 */
	public List<String> getProjectionColumns() {
		return projectionColumns;
	}

	/**
	 * Converts a Kudu row to a Streambase tuple.
	 * 
	 * @param row
	 *            The Kudu row.
	 * @return The Streambase tuple.
	 * 
	 * @throws StreamBaseException
	 *             If the row could not be converted to a tuple.
	 */
	public Tuple convert(RowResult row) throws StreamBaseException {
		// Each call creates a new tuple, so fields whose Kudu column is null stay unset.
		Tuple tuple = sbSchema.createTuple();
		populate(row, tuple);
		return tuple;
	}

	/**
	 * Populates a Streambase tuple with values from a Kudu row.
	 * 
	 * @param r
	 *            The Kudu row.
	 * @param t
	 *            The Streambase tuple to populate.
	 * 
	 * @throws StreamBaseException
	 *             If the tuple could not be populated.
	 */
	public void populate(RowResult r, Tuple t) throws StreamBaseException {
		// Operations run in StreamBase field order. If a copy throws, the fields already copied
		// stay in the tuple. When a tuple is reused, a null column does not clear its field, so
		// the field keeps its previous value.
		for (Convert convert : operations) {
			convert.copy(r, t);
		}
	}

	/**
	 * Names come out in projection order, which is the StreamBase field order. Scans must project
	 * exactly this list for the captured indexes to line up.
	 */
	static List<String> extractProjectionColumns(org.apache.kudu.Schema kuduSchema) {
		List<String> names = new ArrayList<>(kuduSchema.getColumnCount());
		for (ColumnSchema c : kuduSchema.getColumns()) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * Builds a Kudu schema holding only the columns that are mapped to fields of
	 * the StreamBase schema, in the StreamBase field order.
	 * 
	 * @param kuduSchema
	 *            The Kudu table schema.
	 * @param sbSchema
	 *            The StreamBase schema.
	 * @param columnMapping
	 *            Field name mapping from the sbSchema to the kudu table.
	 * @return The projection schema.
	 */
	static org.apache.kudu.Schema buildProjectionSchema(org.apache.kudu.Schema kuduSchema, Schema sbSchema,
			Map<String, String> columnMapping) {
		// build set of valid kudu fields
		Set<String> names = new HashSet<>();
		for (ColumnSchema c : kuduSchema.getColumns()) {
			names.add(c.getName());
		}
		List<ColumnSchema> columns = new ArrayList<>();
		// build list of columns to return
		for (Schema.Field f : sbSchema.getFields()) {
			// A field with no mapping entry uses its own name as the column name. For example,
			// with the mapping {price -> px}, field price reads column px and field qty reads
			// column qty.
			String n = columnMapping.getOrDefault(f.getName(), f.getName());
			// Fields with no matching column are skipped here, and build then rejects them.
			if (names.contains(n)) {
				columns.add(kuduSchema.getColumn(n));
			}
		}
		return new org.apache.kudu.Schema(columns);
	}

	/**
	 * Builds the list of operations to be performed during conversion.
	 * 
	 * @param kuduSchema
	 *            The Kudu table schema.
	 * @param sbSchema
	 *            The StreamBase (input schema).
	 * @param columnMapping
	 *            Field name mapping from the sbSchema to the kudu table.
	 * @return A list of operations for converting Kudu rows to Streambase
	 *         tuples.
	 */
	static List<Convert> build(org.apache.kudu.Schema kuduSchema, Schema sbSchema, Map<String, String> columnMapping)
			throws IllegalArgumentException {
		// build set of valid kudu fields
		Set<String> names = new HashSet<>();
		for (ColumnSchema c : kuduSchema.getColumns()) {
			names.add(c.getName());
		}
		// build list of operations for converting kudu rows
		List<Convert> operations = new LinkedList<>();
		for (Schema.Field f : sbSchema.getFields()) {
			String n = columnMapping.getOrDefault(f.getName(), f.getName());
			// The first unresolved field aborts the build, so a converter never holds a partial
			// operation list.
			if (!names.contains(n)) {
				throw new IllegalArgumentException("Column not found: " + n);
			}
			ColumnSchema c = kuduSchema.getColumn(n);
			// This index refers to the schema passed in, which in the constructor is the
			// projection schema, not the full table schema.
			int i = kuduSchema.getColumnIndex(n);
			switch (c.getType()) {
			case BINARY:
				checkDataType(f.getName(), DataType.BLOB, f.getDataType());
				// Each operation captures its own field, column and index, so conversion does no
				// name lookups per row.
				operations.add((r, t) -> copyBinary(r, t, f, c, i));
				break;
			case BOOL:
				checkDataType(f.getName(), DataType.BOOL, f.getDataType());
				operations.add((r, t) -> copyBoolean(r, t, f, c, i));
				break;
			case DOUBLE:
				checkDataType(f.getName(), DataType.DOUBLE, f.getDataType());
				operations.add((r, t) -> copyDouble(r, t, f, c, i));
				break;
			case FLOAT:
				// A Kudu FLOAT requires a DOUBLE field; the value is widened when copied.
				checkDataType(f.getName(), DataType.DOUBLE, f.getDataType());
				operations.add((r, t) -> copyFloat(r, t, f, c, i));
				break;
			case INT8:
				// INT8, INT16 and INT32 all require an INT field and are widened to int.
				checkDataType(f.getName(), DataType.INT, f.getDataType());
				operations.add((r, t) -> copyByte(r, t, f, c, i));
				break;
			case INT16:
				checkDataType(f.getName(), DataType.INT, f.getDataType());
				operations.add((r, t) -> copyShort(r, t, f, c, i));
				break;
			case INT32:
				checkDataType(f.getName(), DataType.INT, f.getDataType());
				operations.add((r, t) -> copyInt(r, t, f, c, i));
				break;
			case INT64:
				checkDataType(f.getName(), DataType.LONG, f.getDataType());
				operations.add((r, t) -> copyLong(r, t, f, c, i));
				break;
			case STRING:
				checkDataType(f.getName(), DataType.STRING, f.getDataType());
				operations.add((r, t) -> copyString(r, t, f, c, i));
				break;
			case UNIXTIME_MICROS:
				checkDataType(f.getName(), DataType.TIMESTAMP, f.getDataType());
				operations.add((r, t) -> copyTimestamp(r, t, f, c, i));
				break;
			default:
				// Any other Kudu column type is rejected when the converter is built, not while
				// rows are converted.
				throw new IllegalArgumentException("Unsupported Kudu column type: " + c.getType());
			}
		}
		return operations;
	}

	/*
	 * Functions for copying values from the Kudu row to the Streambase tuple.
	 * Null column values leave the tuple field unset.
	 */

	private static Void copyBinary(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			ByteBuffer bb = r.getBinary(index);
			// Only the bytes between position and limit are copied. For example, position 4 and
			// limit 10 copy 6 bytes. The get call advances the buffer's position.
			byte[] bytes = new byte[bb.limit() - bb.position()];
			bb.get(bytes);
			t.setBlobBuffer(f, ByteArrayView.makeView(bytes));
		}
		return null;
	}

	private static Void copyBoolean(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setBoolean(f, r.getBoolean(index));
		}
		return null;
	}

	private static Void copyDouble(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setDouble(f, r.getDouble(index));
		}
		return null;
	}

	private static Void copyFloat(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setDouble(f, r.getFloat(index));
		}
		return null;
	}

	private static Void copyByte(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setInt(f, r.getByte(index));
		}
		return null;
	}

	private static Void copyShort(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setInt(f, r.getShort(index));
		}
		return null;
	}

	private static Void copyInt(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setInt(f, r.getInt(index));
		}
		return null;
	}

	private static Void copyLong(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setLong(f, r.getLong(index));
		}
		return null;
	}

	private static Void copyTimestamp(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		// Dividing by 1000 truncates toward zero, so 1500 µs becomes 1 ms and -1500 µs becomes -1
		// ms.
		if (!r.isNull(index)) {
			// Kudu stores microseconds since the epoch
			t.setTimestamp(f, Timestamp.msecs(0, r.getLong(index) / 1000));
		}
		return null;
	}

	private static Void copyString(RowResult r, Tuple t, Schema.Field f, ColumnSchema c, int index)
			throws StreamBaseException {
		if (!r.isNull(index)) {
			t.setString(f, r.getString(index));
		}
		return null;
	}
	
	/**
	 * Helper function that checks that the data types of a StreamBase field matches the
	 * expected type for the mapped Kudu column.
	 * 
	 * @param path StreamBase field name.
	 * @param expected The expected data type.
	 * @param actual The actual data type.
	 * @throws IllegalArgumentException When the actual and expected field types do not match.
	 */
	private static void checkDataType(String path, DataType expected, DataType actual)
			throws IllegalArgumentException {
		// Types must match exactly; for example, an INT column cannot feed a LONG field.
		if (expected != actual) {
			throw new IllegalArgumentException("Invalid data type: " + actual + "; expected: " + expected);
		}
	}

	/**
	 * Copies a value from the {@link RowResult} to the {@link Tuple}.
	 */
	private static interface Convert {

		/**
		 * The Void result is always null and carries no value.
		 */
		Void copy(RowResult r, Tuple t) throws StreamBaseException;

	}

}
