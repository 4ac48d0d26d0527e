/*
 * Converts single field values between StreamBase tuples and ActiveSpaces rows, with one converter
 * per StreamBase data type kept in a static registry that is filled once when the class loads.
 * Callers look up a converter by a field's data type. They call setASField to copy a tuple value
 * into a row column, or setSBField to copy a row column into a tuple field. The column name is the
 * StreamBase field name passed through Util.unwrapExoticIdentifier. Null values and unset columns
 * are skipped, data-grid failures become StreamBaseException, and the boolean, tuple, list,
 * capture and function types exist only to fail with an unsupported-type error.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.DataGridRuntimeException;
import com.tibco.datagrid.Row;
import com.tibco.datagrid.TibDateTime;

/**
 * Implements the registry's functor type so instances can be stored in DataType.Registry; every
 * converter registered below either returns true or throws a StreamBaseException.
 */
public abstract class FieldConverter implements DataType.Registry.Functor {

	/**
	 * Registry of all FieldConverters, useful as it is hashed by the SB DataType
	 */
	static final DataType.Registry<FieldConverter> converters = new DataType.Registry<FieldConverter>();
	static {
		// INT is stored as a 64-bit column: it is written with setLong and read with getLong, the
		// same column type LONG uses.
		converters.register(DataType.INT, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				// A null tuple value writes nothing, so the column stays unset in the row and the
				// call still reports success.
				if (val == null) {
					return true;
				} else {
					// Column names are the StreamBase field names after unwrapExoticIdentifier;
					// both names go into the error message so a mismatch can be traced.
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					try {
						// Any Number is accepted and widened to long, e.g. an Integer 42 is stored
						// as 42L.
						row.setLong(name, ((Number) val).longValue());
					} catch (DataGridException | DataGridRuntimeException e) {
						// Both checked and runtime data-grid failures are wrapped with the cause
						// kept, so callers only need to handle StreamBaseException.
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					// An unset column leaves the tuple field as it was instead of failing on the
					// read.
					if (!row.isColumnSet(name)) {
						return true;
					}
					long l = row.getLong(name);
					// The cast keeps only the low 32 bits: a stored 4294967297 becomes 1 and
					// 2147483648 becomes -2147483648.
					out.setInt(f, (int) l);
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// LONG maps to the same long column type as INT, with no narrowing on read.
		converters.register(DataType.LONG, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				if (val == null) {
					return true;
				} else {
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					try {
						// val must be a Long; a value of another class fails the cast, and the
						// catch below does not convert that failure.
						row.setLong(name, (Long) val);
					} catch (DataGridException | DataGridRuntimeException e) {
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					if (!row.isColumnSet(name)) {
						return true;
					}
					long l = row.getLong(name);
					out.setLong(f, l);
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// DOUBLE maps to a double column; the write unboxes val as a Double, so it must be one.
		converters.register(DataType.DOUBLE, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				if (val == null) {
					return true;
				} else {
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					try {
						row.setDouble(name, (Double) val);
					} catch (DataGridException | DataGridRuntimeException e) {
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					if (!row.isColumnSet(name)) {
						return true;
					}
					double d = row.getDouble(name);
					out.setDouble(f, d);
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// STRING passes text through unchanged in both directions.
		converters.register(DataType.STRING, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				if (val == null) {
					return true;
				} else {
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					try {
						row.setString(name, (String) val);
					} catch (DataGridException | DataGridRuntimeException e) {
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					if (!row.isColumnSet(name)) {
						return true;
					}
					String s = row.getString(name);
					out.setString(f, s);
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// TIMESTAMP is exchanged as a millisecond count: the StreamBase value becomes milliseconds
		// for a TibDateTime and is rebuilt from TibDateTime.toMillis on read.
		converters.register(DataType.TIMESTAMP, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				if (val == null) {
					return true;
				} else {
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					// The TibDateTime is built before the try, so only the setDateTime call is
					// covered by the wrapping catch.
					TibDateTime tdt = new TibDateTime();
					tdt.setFromMillis(((Timestamp) val).toMsecs());
					try {
						row.setDateTime(name, tdt);
					} catch (DataGridException | DataGridRuntimeException e) {
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					if (!row.isColumnSet(name)) {
						return true;
					}
					TibDateTime tdt = row.getDateTime(name);
					// The StreamBase timestamp is rebuilt from the millisecond value of the stored
					// date-time.
					out.setTimestamp(f, Timestamp.msecs(0L, tdt.toMillis()));
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// BLOB maps to an opaque byte column.
		converters.register(DataType.BLOB, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				if (val == null) {
					return true;
				} else {
					String name = Util.unwrapExoticIdentifier(sbFieldName);
					try {
						// setOpaque takes a plain byte array, so the view is turned into one with
						// copyBytes before the write.
						row.setOpaque(name, ((ByteArrayView) val).copyBytes());
					} catch (DataGridException | DataGridRuntimeException e) {
						throw new StreamBaseException(String.format(
								"Could not convert SB field %s to ActiveSpaces field %s", sbFieldName, name), e);
					}
				}
				return true;
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				try {
					if (!row.isColumnSet(name)) {
						return true;
					}
					byte[] bytes = row.getOpaque(name);
					// The byte array read from the row is wrapped in a view to suit the tuple's
					// blob setter.
					out.setBlobBuffer(f, ByteArrayView.makeView(bytes));
					return true;
				} catch (StreamBaseException sbe) {
					throw sbe;
				} catch (DataGridException | DataGridRuntimeException e) {
					throw new StreamBaseException(String.format("Could not convert ActiveSpaces field %s to SB field %s",
							name, f.getName()), e);
				}
			}
		});
		// BOOL has no mapping: both directions throw, even for a null value, so the first
		// conversion of a boolean field fails.
		converters.register(DataType.BOOL, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(sbFieldName);
				throw new StreamBaseException(String.format(
						"Could not convert SB field %s to ActiveSpaces field %s: Unsupported data type %s", sbFieldName,
						name, DataType.BOOL));
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				throw new StreamBaseException(String.format(
						"Could not convert ActiveSpaces field %s to SB field %s: Unsupported data type %s", name,
						f.getName(), DataType.BOOL));
			}
		});
		// TUPLE, like LIST, CAPTURE and FUNCTION below, has no column mapping and always throws,
		// naming the data type in the message.
		converters.register(DataType.TUPLE, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(sbFieldName);
				throw new StreamBaseException(String.format(
						"Could not convert SB field %s to ActiveSpaces field %s: Unsupported data type %s", sbFieldName,
						name, DataType.TUPLE));
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				throw new StreamBaseException(String.format(
						"Could not convert ActiveSpaces field %s to SB field %s: Unsupported data type %s", name,
						f.getName(), DataType.TUPLE));
			}
		});
		converters.register(DataType.LIST, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(sbFieldName);
				throw new StreamBaseException(String.format(
						"Could not convert SB field %s to ActiveSpaces field %s: Unsupported data type %s", sbFieldName,
						name, DataType.LIST));
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				throw new StreamBaseException(String.format(
						"Could not convert ActiveSpaces field %s to SB field %s: Unsupported data type %s", name,
						f.getName(), DataType.LIST));
			}
		});
		converters.register(DataType.CAPTURE, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(sbFieldName);
				throw new StreamBaseException(String.format(
						"Could not convert SB field %s to ActiveSpaces field %s: Unsupported data type %s", sbFieldName,
						name, DataType.CAPTURE));
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				throw new StreamBaseException(String.format(
						"Could not convert ActiveSpaces field %s to SB field %s: Unsupported data type %s", name,
						f.getName(), DataType.CAPTURE));
			}
		});
		converters.register(DataType.FUNCTION, new FieldConverter() {
			@Override
			public boolean setASField(final String sbFieldName, final Object val, final Row row)
					throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(sbFieldName);
				throw new StreamBaseException(String.format(
						"Could not convert SB field %s to ActiveSpaces field %s: Unsupported data type %s", sbFieldName,
						name, DataType.FUNCTION));
			}

			@Override
			public boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				throw new StreamBaseException(String.format(
						"Could not convert ActiveSpaces field %s to SB field %s: Unsupported data type %s", name,
						f.getName(), DataType.FUNCTION));
			}
		});
		// Ends registration after every type above; a new type must be registered before this
		// call.
		converters.finishedRegistering();
	}

	/**
	 * Set SB field on StreamBase tuple in body of Row
	 *
	 * @param out
	 *            StreamBase tuple being constructed
	 * @param f
	 *            StreamBase schema field to set
	 * @param row
	 *            ActiveSpaces row being read
	 * @throws StreamBaseException
	 */
	public abstract boolean setSBField(final Tuple out, final Schema.Field f, final Row row) throws StreamBaseException;

	/**
	 * Set ActiveSpaces body field to SB tuple field
	 *
	 * @param sbFieldName
	 *            ActiveSpaces field being constructed
	 * @param val
	 *            value of StreamBase field
	 * @param row
	 *            Row being written
	 * @throws StreamBaseException
	 */
	public abstract boolean setASField(final String sbFieldName, final Object val, final Row row)
			throws StreamBaseException;

}
