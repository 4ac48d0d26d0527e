/*
 * Converts values in both directions between StreamBase tuples and the Cassandra Java driver's
 * rows, tuple values and bound parameters, with one converter per StreamBase data type. A static
 * block fills the shared registry `converters` with one anonymous subclass per type, then calls
 * `finishedRegistering`. Writes go through `toCassandraField` for a whole field or
 * `toCassandraObj` for a bare element. Reads go through `fieldFromCassandraRow`,
 * `fieldFromCassandraTuple`, or `toSBObj` for decoded collection elements. The tuple and list
 * converters recurse by looking up each nested field's or element type's converter in the same
 * registry, so nested values route back through these converters at every level.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.CodecRegistry;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.TupleType;
import com.datastax.driver.core.TupleValue;
import com.datastax.driver.core.TypeCodec;
import com.datastax.driver.core.utils.Bytes;
import com.melnodor.org.apache.commons.lang3.NotImplementedException;
import com.melnodor.org.apache.commons.lang3.SerializationUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Defines routines for converting between StreamBase and Cassandra
 * data types. */
public abstract class FieldConverter implements DataType.Registry.Functor {

	/** Converts a StreamBase object into an object suitable for a
	 * Cassandra column of type <code>colDT</code>, or null if the
	 * types are not compatible. */
	public abstract Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException;

	/** Converts a StreamBase field into an object suitable for
	 * consumption by the Cassandra Java driver. */
	public abstract Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException;

	/** Copies a column of a Cassandra row into field <code>f</code> of a StreamBase Tuple.
	 * @throws StreamBaseException if the column cannot be converted. */
	public abstract void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException;

	/** Copies an element of a Cassandra tuple value into field <code>f</code> of a StreamBase Tuple.
	 * @throws StreamBaseException if the element cannot be converted. */
	public abstract void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException;

	/**
	 * Converts one element already decoded by the driver with `codec` into its StreamBase form for
	 * the complete type `cdt`. Where one StreamBase type maps to several Cassandra types (date
	 * versus timestamp, text versus blob), the codec's CQL type picks the branch, because a bare
	 * element carries no column type of its own.
	 */
	public abstract Object toSBObj(CompleteDataType cdt, Object obj, TypeCodec<Object> codec) throws StreamBaseException;

	/**
	 * Tells whether values of this converter's StreamBase type may go into a column of type
	 * `colDT`. Most implementations compare `colDT` by reference with the driver's type constants.
	 * Several `toCassandraObj` implementations return null when this is false.
	 */
	public abstract boolean canCastTo(com.datastax.driver.core.DataType colDT);

	// Convenience exception class if we are missing conversions for a type.
	// Also lets us keep a consistent message here.
	static final class FieldConversionNotImplementedException extends NotImplementedException {
		private final static String message = "Cassandra field conversion not implemented.";
		/**
		 * Takes no arguments, so every thrown instance carries the same fixed message.
		 */
		FieldConversionNotImplementedException() { super(message); }
	}
	
	/**
	 * Shared static lookup from StreamBase data type to converter. It is filled in the static
	 * block below and read again inside the tuple and list converters for recursion, so every type
	 * those converters reach must be registered here.
	 */
	final static DataType.Registry<FieldConverter> converters = new DataType.Registry<FieldConverter>();
	static {
		// INT values pass through unchanged. `canCastTo` accepts only cint, smallint and tinyint
		// columns.
		converters.register(DataType.INT, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					// no conversion needed
					return obj;
				} else {
					// An incompatible column type yields null rather than an exception, so a
					// caller cannot tell it apart from a null input.
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				if (canCastTo(colDT)) {
					// no conversion needed
					return in.getInt(f);
				} else {
					return null;
				}
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				// Reads the column by the name that `Util.unwrapExoticIdentifier` returns for the
				// field name; `colIdx` is not used on this path. A null column returns early and
				// leaves the output field as it was.
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				int val = in.getInt(name);
				out.setInt(f, val);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				// Tuple elements have no names, so the element is addressed by its position
				// `colIdx`.
				if (in.isNull(colIdx)) return;
				int val = in.getInt(colIdx);
				out.setInt(f, val);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				// Collection elements are returned exactly as the driver decoded them.
				return cassElement;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.cint() ||
						colDT == com.datastax.driver.core.DataType.smallint() ||
						colDT == com.datastax.driver.core.DataType.tinyint();
			}
		});
		// LONG accepts the widest set of integral columns plus time and counter. `toCassandraObj`
		// checks `canCastTo`, but `toCassandraField` returns the long for whatever `colDT` is
		// given.
		converters.register(DataType.LONG, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					// no conversion needed
					return obj;
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				return in.getLong(f);
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				long val = in.getLong(name);
				out.setLong(f, val);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				long val = in.getLong(colIdx);
				out.setLong(f, val);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				return cassElement;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				// CQL time is accepted because the driver represents it as a long count of
				// nanoseconds.
				return colDT == com.datastax.driver.core.DataType.bigint() ||
						colDT == com.datastax.driver.core.DataType.cint() ||
						colDT == com.datastax.driver.core.DataType.time() ||
						colDT == com.datastax.driver.core.DataType.counter() ||
						colDT == com.datastax.driver.core.DataType.smallint() ||
						colDT == com.datastax.driver.core.DataType.tinyint();
			}
		});
		// DOUBLE converts to BigDecimal only for decimal columns; every other accepted column
		// receives the Double itself.
		converters.register(DataType.DOUBLE, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (colDT == com.datastax.driver.core.DataType.decimal()) {
					// `BigDecimal.valueOf` goes through `Double.toString`, so 0.1 becomes the
					// decimal 0.1. `new BigDecimal(0.1)` would instead give the long exact binary
					// expansion.
					return BigDecimal.valueOf((Double)obj);
				}
				if (canCastTo(colDT)) {
					// no conversion needed
					return obj;
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				double val = in.getDouble(f);
				// This path does not consult `canCastTo`, so any column type other than decimal
				// receives the double as is.
				if (colDT == com.datastax.driver.core.DataType.decimal()) {
					return BigDecimal.valueOf(val);
				} else {
					return val;
				}
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				double val;
					if (colDT == com.datastax.driver.core.DataType.decimal()) {
						// A decimal column is narrowed with `doubleValue`, so digits beyond double
						// precision are lost; for example, 1.00000000000000000001 reads back as
						// 1.0.
						val = in.getDecimal(name).doubleValue();
					} else {
						val = in.getDouble(name);
					}
				out.setDouble(f, val);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				double val;
				if (colDT == com.datastax.driver.core.DataType.decimal()) {
					val = in.getDecimal(colIdx).doubleValue();
				} else {
					val = in.getDouble(colIdx);
				}
				out.setDouble(f, val);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				// Decoded decimal elements arrive as BigDecimal and are narrowed the same way; any
				// other decoded value passes through.
				if (cassElement instanceof BigDecimal) {
					return ((BigDecimal)cassElement).doubleValue();
				}
				return cassElement;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.bigint() ||
						colDT == com.datastax.driver.core.DataType.cfloat() ||
						colDT == com.datastax.driver.core.DataType.cdouble() ||
						colDT == com.datastax.driver.core.DataType.decimal() ||
						colDT == com.datastax.driver.core.DataType.cint() ||
						colDT == com.datastax.driver.core.DataType.counter() ||
						colDT == com.datastax.driver.core.DataType.smallint() ||
						colDT == com.datastax.driver.core.DataType.tinyint();
			}
		});
		// BOOL maps one to one onto cboolean, the only column type its `canCastTo` accepts.
		converters.register(DataType.BOOL, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					// no conversion needed
					return obj;
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				return in.getBoolean(f);
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				boolean val = in.getBool(name);
				out.setBoolean(f, val);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				boolean val = in.getBool(colIdx);
				out.setBoolean(f, val);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				return cassElement;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.cboolean();
			}
		});
		// STRING is accepted for ascii, inet, text, varchar and uuid columns, and the String is
		// handed on unchanged in each case.
		converters.register(DataType.STRING, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					// no conversion needed
					return obj;
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				return in.getString(f);
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				String val = in.getString(name);
				out.setString(f, val);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				String val = in.getString(colIdx);
				out.setString(f, val);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				return cassElement;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.ascii() ||
						colDT == com.datastax.driver.core.DataType.inet() ||
						colDT == com.datastax.driver.core.DataType.text() ||
						colDT == com.datastax.driver.core.DataType.varchar() ||
						colDT == com.datastax.driver.core.DataType.uuid();
			}
		});
		// TIMESTAMP picks a Java representation per target column: a day count for date,
		// `java.sql.Time` for time, raw milliseconds for bigint, and `java.sql.Timestamp` for
		// timestamp.
		converters.register(DataType.TIMESTAMP, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					Timestamp ts = (Timestamp)obj;
					if (colDT == com.datastax.driver.core.DataType.date()) {
						// A date column stores whole days, so the time of day is dropped. For
						// example, 90,000,000 ms becomes day 1, and reading it back through
						// `getMillisSinceEpoch` yields 86,400,000 ms.
						LocalDate ld = LocalDate.fromMillisSinceEpoch(ts.toMsecs());
						return ld.getDaysSinceEpoch();
					} else if (colDT == com.datastax.driver.core.DataType.time()) {
						return new java.sql.Time(ts.toMsecs());
					} else if (colDT == com.datastax.driver.core.DataType.bigint()) {
						// A bigint column receives the millisecond count as a Long.
						return ts.toMsecs();
					} else if (colDT == com.datastax.driver.core.DataType.timestamp()) {
						return new java.sql.Timestamp(ts.toMsecs());
					} else {
						return new java.sql.Timestamp(ts.toMsecs());
					}
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				Timestamp ts = in.getTimestamp(f);
				// This path does not check `canCastTo`; any column type not matched below falls
				// into the last branch and receives a `java.sql.Timestamp`.
				if (colDT == com.datastax.driver.core.DataType.date()) {
					LocalDate ld = LocalDate.fromMillisSinceEpoch(ts.toMsecs());
					return ld.getDaysSinceEpoch();
				} else if (colDT == com.datastax.driver.core.DataType.time()) {
					return new java.sql.Time(ts.toMsecs());
				} else if (colDT == com.datastax.driver.core.DataType.bigint()) {
					return ts.toMsecs();
				} else if (colDT == com.datastax.driver.core.DataType.timestamp()) {
					return new java.sql.Timestamp(ts.toMsecs());
				} else {
					return new java.sql.Timestamp(ts.toMsecs());
				}
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				// Only date columns are read as LocalDate; every other column type is read with
				// `getTimestamp` as a `java.util.Date` and converted from its millisecond value.
				if (colDT == com.datastax.driver.core.DataType.date()) {
					LocalDate ld = in.getDate(name);
					out.setTimestamp(f, Timestamp.msecs(0, ld.getMillisSinceEpoch()));
				} else {
					Date val = in.getTimestamp(name);
					out.setTimestamp(f, Timestamp.msecs(0, val.getTime()));
				}
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				// Tuple component types are matched with `equals`, so a component type equal to
				// `DataType.date()` is read as LocalDate and everything else as a Date.
				if (colDT.equals(com.datastax.driver.core.DataType.date())) {
					LocalDate ld = in.getDate(colIdx);
					out.setTimestamp(f, Timestamp.msecs(0, ld.getMillisSinceEpoch()));
				} else {
					Date val = in.getTimestamp(colIdx);
					out.setTimestamp(f, Timestamp.msecs(0, val.getTime()));
				}
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				// The codec's CQL type decides the branch: date elements arrive as LocalDate, and
				// all others are cast to Date.
				if (codec.getCqlType().equals(com.datastax.driver.core.DataType.date())) {
					LocalDate ld = (LocalDate)cassElement;
					return Timestamp.msecs(0, ld.getMillisSinceEpoch());
				}
				return Timestamp.msecs(0, ((Date)cassElement).getTime());
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.date() ||
						colDT == com.datastax.driver.core.DataType.time() ||
						colDT == com.datastax.driver.core.DataType.bigint() ||
						colDT == com.datastax.driver.core.DataType.timestamp();
			}
		});
		// BLOB values travel as ByteBuffer on the Cassandra side and as ByteArrayView on the
		// StreamBase side.
		converters.register(DataType.BLOB, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				if (canCastTo(colDT)) {
					// `ByteBuffer.wrap` shares the array returned by `copyBytes` rather than
					// copying it again.
					return ByteBuffer.wrap(((ByteArrayView) obj).copyBytes());
				} else {
					return null;
				}
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				return ByteBuffer.wrap(in.getBlobBuffer(f).copyBytes());
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;
				ByteBuffer val = in.getBytes(name);
				out.setBlobBuffer(f, ByteArrayView.makeView(val.array()));
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				ByteBuffer val = in.getBytes(colIdx);
				// `Bytes.getArray` extracts the bytes between the buffer's position and limit,
				// which need not span the buffer's whole backing array.
				out.setBlobBuffer(f, ByteArrayView.makeView(Bytes.getArray(val)));
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				ByteBuffer val = (ByteBuffer)cassElement;
				return ByteArrayView.makeView(Bytes.getArray(val));
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.blob();
			}
		});
		// TUPLE converts field by field through the registry. It pairs the i-th StreamBase field
		// with the i-th component of the Cassandra TupleType by position, never by name.
		converters.register(DataType.TUPLE, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (obj == null) return null;
				// This check also guarantees that the cast to TupleType below succeeds.
				if (!canCastTo(colDT)) return null;
				Tuple t = (Tuple) obj;
				TupleType tt = (TupleType)colDT;
				TupleValue tv = tt.newValue();
				List<com.datastax.driver.core.DataType> datatypes = tt.getComponentTypes();
				CodecRegistry registry = CodecRegistry.DEFAULT_INSTANCE;
				int idx = 0;
				for (Schema.Field nestedField : t.getSchema().getFields()) {
					// Positions must line up. A schema with more fields than the tuple type has
					// components makes `datatypes.get` throw IndexOutOfBoundsException, and any
					// extra components are not assigned here.
					com.datastax.driver.core.DataType dt = datatypes.get(idx);
					FieldConverter c = converters.get(nestedField);
					Object nestedFieldValue = c.toCassandraField(t, nestedField, dt);
					// Each nested value is encoded with the default registry's codec for its
					// component type, so the nested converter's output Java type must be one that
					// codec accepts, for example Integer for cint.
					tv.set(idx, nestedFieldValue, registry.codecFor(dt));
					idx++;
				}
				return tv;
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				// A non-tuple column type is rejected with an exception here, whereas
				// `toCassandraObj` returns null for it.
				if (!(colDT instanceof TupleType)) {
					throw new StreamBaseException("Expected a Cassandra data type of type TupleType, got " + colDT.getClass().toString());
				}
				TupleType tt = (TupleType)colDT;
				TupleValue tv = tt.newValue();
				List<com.datastax.driver.core.DataType> datatypes = tt.getComponentTypes();
				Tuple nestedTuple = in.getTuple(f);
				CodecRegistry registry = CodecRegistry.DEFAULT_INSTANCE;
				int idx = 0;
				// Walks the field's declared nested schema, where `toCassandraObj` walks the
				// runtime tuple's own schema.
				for (Schema.Field nestedField : f.getSchema().getFields()) {
					com.datastax.driver.core.DataType dt = datatypes.get(idx);
					FieldConverter c = converters.get(nestedField);
					Object nestedFieldValue = c.toCassandraField(nestedTuple, nestedField, dt);
					tv.set(idx, nestedFieldValue, registry.codecFor(dt));
					idx++;
				}
				return tv;
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				// The null test uses the unwrapped field name while the value is read by `colIdx`,
				// so both must refer to the same column of the row.
				if (in.isNull(name)) return;
				
				if (!(colDT instanceof TupleType)) {
					throw new StreamBaseException("Expected a Cassandra data type of type TupleType, got " + colDT.getClass().toString());
				}
				TupleType colTT = (TupleType)colDT;
				TupleValue tv = in.getTupleValue(colIdx);
				List<com.datastax.driver.core.DataType> datatypes = colTT.getComponentTypes();
				Schema sch = f.getSchema();
				// A fresh tuple of the nested schema is filled component by component and only
				// then stored in the outer field. Components that are null leave the matching
				// nested field as the new tuple has it.
				Tuple t = sch.createTuple();
				for (Schema.Field nestedField : sch.getFields()) {
					FieldConverter c = converters.get(nestedField);
					// Each nested field's schema index doubles as its component position. A tuple
					// nested in this tuple reaches the `fieldFromCassandraTuple` overload below,
					// which repeats the same walk one level down.
					c.fieldFromCassandraTuple(tv, nestedField.getIndex(), datatypes.get(nestedField.getIndex()), t, nestedField);
				}
				out.setTuple(f, t);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) return;
				if (!(colDT instanceof TupleType)) {
					throw new StreamBaseException("Expected a Cassandra data type of type TupleType for field " + f.getName() + ", got " + colDT.getClass().toString());
				}
				TupleType colTT = (TupleType)colDT;
				TupleValue tv = in.getTupleValue(colIdx);
				List<com.datastax.driver.core.DataType> datatypes = colTT.getComponentTypes();
				Schema sch = f.getSchema();
				Tuple t = sch.createTuple();
				for (Schema.Field fld : sch.getFields()) {
					FieldConverter c = converters.get(fld);
					c.fieldFromCassandraTuple(tv, fld.getIndex(), datatypes.get(fld.getIndex()), t, fld);
				}
				out.setTuple(f, t);
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				// Only a driver TupleValue is accepted. The component types come from the codec's
				// CQL type because a bare element has no column metadata.
				if (!(cassElement instanceof TupleValue)) {
					throw new StreamBaseException("Expected a Cassandra data type of type TupleType, got " + cassElement.getClass().toString());
				}
				TupleValue tv = (TupleValue)cassElement;
				TupleType tt = (TupleType)codec.getCqlType();
				List<com.datastax.driver.core.DataType> datatypes = tt.getComponentTypes();
				Schema sch = cdt.getSchema();
				Tuple t = sch.createTuple();
				for (Schema.Field nestedField : sch.getFields()) {
					FieldConverter c = converters.get(nestedField);
					c.fieldFromCassandraTuple(tv, nestedField.getIndex(), datatypes.get(nestedField.getIndex()), t, nestedField);
				}
				return t;
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT instanceof TupleType;
			}
		});
		// LIST supports writing a whole field and reading a whole row column. Its element-level
		// methods and `canCastTo` throw FieldConversionNotImplementedException, so a list inside a
		// Cassandra tuple cannot be read, and `canCastTo` must not be called for this type.
		converters.register(DataType.LIST, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				if (in.isNull(f)) return null;
				java.util.List<?> list = in.getList(f);
				if (!colDT.isCollection()) {
					throw new StreamBaseException(String.format("Field %s is of type %s; expected collection type instead", f.getName(), colDT.getName()));
				}
				com.datastax.driver.core.DataType.CollectionType ct = (com.datastax.driver.core.DataType.CollectionType)colDT;
				List<com.datastax.driver.core.DataType> elementTypes = ct.getTypeArguments();
				// The Cassandra collection kind, not the StreamBase type, picks the result: a List
				// for list, a HashSet for set and a HashMap for map, each built from the same
				// StreamBase list.
				if (ct.getName() == com.datastax.driver.core.DataType.Name.LIST) {
					List<Object> cassandraList = new ArrayList<Object>(list.size());
					for (Object o : list) {
						// Each element goes through the element type's `toCassandraObj`, which
						// returns null for an incompatible element column type, so such elements
						// are added as nulls.
						Object cassObj = converters.get(f.getElementType()).toCassandraObj(o, elementTypes.get(0));
						cassandraList.add(cassObj);
					}
					return cassandraList;
				} else if (ct.getName() == com.datastax.driver.core.DataType.Name.SET) {
					HashSet<Object> hs = new HashSet<Object>();
					for (Object o : list) {
						Object cassObj = converters.get(f.getElementType()).toCassandraObj(o, elementTypes.get(0));
						// Duplicates collapse here: the StreamBase list [1, 1, 2] becomes the set
						// {1, 2}.
						hs.add(cassObj);
					}
					return hs;
				} else if (ct.getName() == com.datastax.driver.core.DataType.Name.MAP) {
					// each list element is a tuple whose first field is the key and second the value
					HashMap<Object, Object> hm = new HashMap<Object, Object>();
					for (Object o : list) {
						Tuple t = (Tuple)o;
						Schema.Field sbKeyFld = t.getSchema().getField(0);
						Schema.Field sbValFld = t.getSchema().getField(1);
						Object sbKey = t.getField(0);
						Object sbVal = t.getField(1);
						// Keys and values are converted with the converters of the pair tuple's
						// own first and second fields. If two entries give equal keys, the later
						// `put` replaces the earlier value.
						Object cassKey = converters.get(sbKeyFld).toCassandraObj(sbKey, elementTypes.get(0));
						Object cassVal = converters.get(sbValFld).toCassandraObj(sbVal, elementTypes.get(1));
						hm.put(cassKey, cassVal);
					}
					return hm;
				} else {
					throw new StreamBaseException("Unknown collection type " + ct.getName());
				}
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				String name = Util.unwrapExoticIdentifier(f.getName());
				if (in.isNull(name)) return;

				// The cast to CollectionType below depends on this check.
				if (!(colDT instanceof com.datastax.driver.core.DataType.CollectionType)) {
					throw new StreamBaseException("Expected a Cassandra data type of type CollectionType, got " + colDT.getClass().toString());
				}
				CodecRegistry registry = CodecRegistry.DEFAULT_INSTANCE;
				com.datastax.driver.core.DataType.CollectionType colCT = (com.datastax.driver.core.DataType.CollectionType)colDT;
				List<com.datastax.driver.core.DataType> elementTypes = colCT.getTypeArguments();
				
				List<Object> sbList = new ArrayList<Object>();
				if (colCT.getName() == com.datastax.driver.core.DataType.Name.LIST) {
					// The registry codec for the element type supplies the Java class the driver
					// must decode into. The same codec is passed to `toSBObj` so element
					// converters can branch on its CQL type.
					TypeCodec<Object> elementTypeCodec = registry.codecFor(elementTypes.get(0));
					List<Object> cassList = in.getList(colIdx, elementTypeCodec.getJavaType());
					for (Object cassElement : cassList) {
						Object sbElement = converters.get(f.getElementType()).toSBObj(f.getElementType(), cassElement, elementTypeCodec);
						sbList.add(sbElement);
					}
				} else if (colCT.getName() == com.datastax.driver.core.DataType.Name.SET) {
					TypeCodec<Object> elementTypeCodec = registry.codecFor(elementTypes.get(0));
					// Set elements are appended in the set's iteration order, so the resulting
					// list order follows whatever order the driver's set yields.
					Set<?> cassSet = in.getSet(colIdx, elementTypeCodec.getJavaType());
					for (Object cassElement : cassSet) {
						Object sbElement = converters.get(f.getElementType()).toSBObj(f.getElementType(), cassElement, elementTypeCodec);
						sbList.add(sbElement);
					}
				} else if (colCT.getName() == com.datastax.driver.core.DataType.Name.MAP) {
					// map columns are not converted; the field gets an empty list
				}
				// The list is set even when empty, so a non-null column that converts without
				// error always produces a non-null StreamBase list.
				out.setList(f, sbList);
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				throw new FieldConversionNotImplementedException();
			}
		});
		// FUNCTION values are stored either as JSON text, written with the PREFER_MAP option, or
		// as Java-serialized bytes in a blob; any other column type ends in a StreamBaseException.
		converters.register(DataType.FUNCTION, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				Function func = (Function)obj;
				if (colDT == com.datastax.driver.core.DataType.text()) {
					return TupleJSONUtil.functionToJSONString(func, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
				} else if (colDT == com.datastax.driver.core.DataType.blob()) {
					// Java serialization needs the function object to implement Serializable;
					// otherwise this cast throws ClassCastException.
					return ByteBuffer.wrap(SerializationUtils.serialize((Serializable)func));
				}
				throw new StreamBaseException(String.format("No conversion defined between StreamBase type %s and Cassandra type %s", DataType.FUNCTION.toString(), colDT.toString()));
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				Function func = in.getFunction(f);
				if (colDT == com.datastax.driver.core.DataType.text()) {
					return TupleJSONUtil.fieldObjectToJsonString(f, func, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
				} else if (colDT == com.datastax.driver.core.DataType.blob()) {
					return ByteBuffer.wrap(SerializationUtils.serialize((Serializable)func));
				}
				throw new StreamBaseException(String.format("No conversion defined between StreamBase type %s and Cassandra type %s for field %s", f.getDataType().toString(), colDT.toString(), f.getName()));
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				// Unlike the other converters, a null column explicitly sets the output field to
				// null rather than leaving it untouched, and the null test here goes by `colIdx`.
				if (in.isNull(colIdx)) {
					out.setNull(f);
					return;
				}
				if (colDT == com.datastax.driver.core.DataType.text()) {
					String s = in.getString(colIdx);
					out.setFunction(f, TupleJSONUtil.readFunctionFromJSON(f.getCompleteDataType(), s, false));
					return;
				} else if (colDT == com.datastax.driver.core.DataType.blob()) {
					ByteBuffer bb = in.getBytes(colIdx);
					Function func = (Function)SerializationUtils.deserialize(bb.array());
					out.setFunction(f, func);
					return;
				}
				throw new StreamBaseException(String.format("No conversion defined between StreamBase type %s and Cassandra type %s for field %s", f.getDataType().toString(), colDT.toString(), f.getName()));
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				if (in.isNull(colIdx)) {
					out.setNull(f);
					return;
				}
				if (colDT == com.datastax.driver.core.DataType.text()) {
					out.setFunction(f, TupleJSONUtil.readFunctionFromJSON(f.getCompleteDataType(), in.getString(colIdx), false));
					return;
				} else if (colDT == com.datastax.driver.core.DataType.blob()) {
					ByteBuffer bb = in.getBytes(colIdx);
					Function func = (Function)SerializationUtils.deserialize(Bytes.getArray(bb));
					out.setFunction(f, func);
					return;
				}
				throw new StreamBaseException(String.format("No conversion defined between StreamBase type %s and Cassandra type %s for field %s", f.getDataType().toString(), colDT.toString(), f.getName()));
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				// Decoded collection elements are dispatched on the codec's CQL type, text or
				// blob, matching the column checks in the methods above.
				if (codec.getCqlType().equals(com.datastax.driver.core.DataType.text())) {
					return TupleJSONUtil.readFunctionFromJSON(cdt, cassElement, false);
				} else if (codec.getCqlType().equals(com.datastax.driver.core.DataType.blob())) {
					return (Function)SerializationUtils.deserialize(Bytes.getArray((ByteBuffer)cassElement));
				}
				throw new StreamBaseException(String.format("No conversion defined between StreamBase type %s and Cassandra type %s", cdt.toString(), codec.getCqlType().toString()));
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				return colDT == com.datastax.driver.core.DataType.text() || colDT == com.datastax.driver.core.DataType.blob();
			}
		});
		// CAPTURE has a registry entry, but every one of its methods throws
		// FieldConversionNotImplementedException, so a field of this type fails on its first
		// conversion in either direction.
		converters.register(DataType.CAPTURE, new FieldConverter() {
			@Override
			public Object toCassandraObj(Object obj, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public Object toCassandraField(Tuple in, Schema.Field f, com.datastax.driver.core.DataType colDT) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public void fieldFromCassandraRow(Row in, com.datastax.driver.core.DataType colDT, int colIdx, Tuple out, Schema.Field f) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public void fieldFromCassandraTuple(TupleValue in, int colIdx, com.datastax.driver.core.DataType colDT, Tuple out, Schema.Field f) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public Object toSBObj(CompleteDataType cdt, Object cassElement, TypeCodec<Object> codec) throws StreamBaseException {
				throw new FieldConversionNotImplementedException();
			}
			@Override
			public boolean canCastTo(com.datastax.driver.core.DataType colDT) {
				throw new FieldConversionNotImplementedException();
			}
		});

		// Called once, after the last `register` call, so every converter above is in the registry
		// before registration is closed.
		converters.finishedRegistering();
	}
}
