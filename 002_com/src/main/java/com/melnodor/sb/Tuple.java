package com.melnodor.sb;

import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a tuple, which is much like a database record.  Tuples have a schema and
 * contain fields according to that schema.
 * 
 */
public abstract class Tuple implements Cloneable, Serializable, TupleConstants {

	/**
	 * A string containing what is printed for tuple fields that are NULL.
	 */
	public static final String NULL_STRING = "null";

	/**
	 * The offset within a Tuple's internal buffer of the tupleid row.
	 */
	public static final int TUPLEID_OFFSET = 0;

	/**
	 * The special value that represents a NULL timestamp value.
	 */
	public static final long NULL_TIMESTAMP = Long.MIN_VALUE + 1;

	protected Schema schema;

	protected Tuple(Schema schema) {
		// The schema is kept by reference. resolveField compares a field's schema to it by
		// identity first, so fields taken from this same instance skip the slower equals check.
		this.schema = schema;
	}

	/**
	 * Cloning is not supported; always throws.
	 */
	@Override
	public Tuple clone() throws CloneNotSupportedException {
		// Every call throws. createWritableTuple is the method declared here that returns a
		// writable copy.
		throw new CloneNotSupportedException();
	}

	/** Expose the internal ByteBuffer so that it can be used with NIO read/write operations. */
	public abstract ByteBuffer toByteBuffer();
	
	/** Returns the byte order that is used internally for multi-byte primitives. */
	public abstract ByteOrder getByteOrder();
	
	/** 
	 * Returns the Schema describing the type of this Tuple.
	 */
	public final Schema getSchema() {
		// Fields taken from this instance match by identity in resolveField, which is the fast
		// path.
		return schema;
	}

	/**
	 * Gets the tupleid of this tuple.
	 * 
	 * @return The tupleid.
	 * @throws TupleException If the tuple is not readable.
	 */
	public abstract int getTupleId() throws TupleException;

	/**
	 * Sets the tupleid of this tuple.
	 * 
	 * @param id The new value for the tupleid.
	 * @throws TupleException If the tuple is not writeable.
	 */
	public abstract void setTupleId(int id) throws TupleException;

	/**
	 * Clears the contents of this tuple.
	 * 
	 * @throws UnsupportedOperationException If the tuple is not writeable.
	 */
	public abstract void clear();

	/**
	 * Verifies the tuple is valid.
	 * 
	 * @throws TupleException If the tuple is not readable.
	 */
	public abstract void verify() throws TupleException;

	/**
	 * Serializes the tuple to the given byte array, starting at the offset.
	 *
	 * @param dest The destination byte array to write the serialized tuple into.
	 * @param offset The offset into the byte array.
	 * @return The number of bytes written.
	 */
	public abstract int serialize(byte []dest, int offset);
		
	/**
	 * Appends the serialized tuple, as {@link #serialize(byte[], int)} writes it, to the output.
	 *
	 * @param out The output to write to.
	 */
	public void serialize(ByteOrderedDataOutput out) {
		byte[] buf = new byte[getSizeUpperBound()];
		out.write(buf, 0, serialize(buf, 0));
	}

	/**
	 * Given a field path, returns the Tuple at the next-lower level.
	 * 
	 * @param field The field path.
	 * @param createTuples If true, null nested tuples along the path are created instead of failing.
	 * @return The Tuple at the second-to-last position in the field path.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	private Tuple resolveField(Schema.Field field, boolean createTuples) throws NullValueException {
		// The path lists the enclosing tuple fields to walk through before the leaf. The leaf
		// itself is then read or written on the tuple this method returns, using
		// f.toPathlessField().
		List<Schema.Field> fieldPath = field.getFieldPath();
		
		if(fieldPath == null) {
			// A field with no path is the leaf field itself.
			
			if(schema != field.getContainingSchema()) {
				if(!schema.equals(field.getContainingSchema())) {
					throw new IllegalArgumentException(
						"Trying to access a tuple's field using a field that's not part of the tuple's schema");
				} else {
					Msg.debug("Tuple.resolveField had to compare schemas slowly");
				}
			}
			
			// A top-level field is held directly by this tuple.
			return this;
		}
		
		// Start at the top-level tuple:
		Tuple t = this;
		
		// Resolve the path:
		for(int i = 0; i < fieldPath.size(); i++) {
			Schema.Field f = fieldPath.get(i);
			
			// With createTuples, a null nested tuple is replaced by a fresh one of the field's
			// schema, so setters can write through paths that were NULL. Getters pass false and
			// get NullValueException instead, so reads never change the tuple.
			if(t.isNull(f)) {
				if(createTuples) {
					try {
						// This goes through the public setTuple, so a subclass override of
						// setTuple also runs during path creation. Any TupleException here,
						// including one from a read-only tuple, surfaces as an Error rather than a
						// TupleException.
						t.setTuple(f, f.getSchema().createTuple());
					} catch(TupleException e) {
						throw new Error("Internal error: Exception while trying to create a nested tuple " + 
							"during field path resolution", e);
					}
				} else {
					// The message names the path up to and including the null field. For path [a,
					// b] with b null, i is 1 and the text is "a.b".
					throw new NullValueException("Encountered a null value in field \"" + 
						Util.join(".", fieldPath, i + 1) + "\""); 
				}
			}

			// At this point the field is non-null, either from the start or just created, so a
			// TupleException here is treated as an internal error.
			try {
				t = t.getTuple(f);
			} catch(TupleException e) {
				throw new Error("Internal error: Exception while trying to fetch a non-null nested tuple " + 
					"during field path resolution", e);
			}
		}
		
		// For a path of n fields this is the tuple n levels down, the one that directly holds the
		// leaf.
		return t;
	}
	
	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public final byte[] getStringBytes(String fieldPath) throws TupleException, NullValueException {
		// The String and index overloads are final and funnel into the Schema.Field form, so
		// overriding that one form covers all three.
		return getStringBytes(schema.getField(fieldPath));
	}

	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public final byte[] getStringBytes(int fieldIndex) throws TupleException, NullValueException {
		return getStringBytes(schema.getField(fieldIndex));
	}

	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public byte[] getStringBytes(Schema.Field f) throws TupleException, NullValueException {
		// The leaf is read from the nested tuple, so the field passed to the Impl method must have
		// its path stripped.
		return resolveField(f, false).getStringBytesImpl(f.toPathlessField());
	}
	
	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	protected abstract byte[] getStringBytesImpl(Schema.Field f) throws TupleException, NullValueException;


	/**
	 * Returns the length and offset in the underlying string tuple array 
	 * of a string field. For internal use only: this method exists for use
	 * by code-generation operators.
	 */
	public long getStringOffLenForCodeGen(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getStringOffLenForCodeGenImpl(f.toPathlessField());
	}

	/**
	 * Returns the length and offset in the underlying string tuple array 
	 * of a string field. For internal use only: this method exists for use
	 * by code-generation operators.
	 */
	protected abstract long getStringOffLenForCodeGenImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * This method returns the tuple's underlying string array. For internal use only:
	 * this method exists for use by code-generation operators.
	 */
	public byte[] getStringBytesForCodeGen(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getStringBytesForCodeGenImpl(f.toPathlessField());
	}

	/**
	 * This method returns the tuple's underlying string array. For internal use only:
	 * this method exists for use by code-generation operators.
	 */
	protected abstract byte[] getStringBytesForCodeGenImpl(Schema.Field f) throws TupleException, NullValueException;
	
	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public final ByteArrayView getStringBuffer(String fieldPath) throws TupleException, NullValueException {
		return getStringBuffer(schema.getField(fieldPath));
	}

	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public final ByteArrayView getStringBuffer(int fieldIndex) throws TupleException, NullValueException {
		return getStringBuffer(schema.getField(fieldIndex));
	}

	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	public ByteArrayView getStringBuffer(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getStringBufferImpl(f.toPathlessField());
	}
	
	/** Returns the bytes in a string field. For internal use only, do not modify or hold a reference to this array. */
	protected abstract ByteArrayView getStringBufferImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets the value of a boolean field.
	 * @return the value
	 */
	public final boolean getBoolean(String fieldPath) throws TupleException, NullValueException {
		return getBoolean(schema.getField(fieldPath));
	}

	/**
	 * Gets the value of a boolean field.
	 * @return the value
	 */
	public final boolean getBoolean(int fieldIndex) throws TupleException, NullValueException {
		return getBoolean(schema.getField(fieldIndex));
	}

	/**
	 * Gets the value of a boolean field.
	 * @return the value
	 */
	public boolean getBoolean(Schema.Field f) throws TupleException, NullValueException {
		// Getters resolve with createTuples false. A null nested tuple on the path throws
		// NullValueException rather than being created.
		return resolveField(f, false).getBooleanImpl(f.toPathlessField());
	}
	
	/**
	 * Gets the value of a boolean field.
	 * @return the value
	 */
	protected abstract boolean getBooleanImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets the value of a boolean field as a byte (as generated code stores booleans).
	 * @return the value
	 */
	public final byte getBooleanAsByte(int fieldIndex) throws TupleException, NullValueException {
		return getBooleanAsByte(schema.getField(fieldIndex));
	}

	/**
	 * Gets the value of a boolean field as a byte (as generated code stores booleans).
	 * @return the value
	 */
	public final byte getBooleanAsByte(String fieldPath) throws TupleException, NullValueException {
		return getBooleanAsByte(schema.getField(fieldPath));
	}

	/**
	 * Gets the value of a boolean field as a byte.
	 * @return the value
	 */
	public byte getBooleanAsByte(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getBooleanAsByteImpl(f.toPathlessField());
	}

	/**
	 * Gets the value of a boolean field as a byte.
	 * @return the value
	 */
	protected abstract byte getBooleanAsByteImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a double field's value.
	 * @return the value
	 */
	public final double getDouble(String fieldPath) throws TupleException, NullValueException {
		return getDouble(schema.getField(fieldPath));
	}

	/**
	 * Gets a double field's value.
	 * @return the value
	 */
	public final double getDouble(int fieldIndex) throws TupleException, NullValueException {
		return getDouble(schema.getField(fieldIndex));
	}

	/**
	 * Gets a double field's value.
	 * @return the value
	 */
	public double getDouble(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getDoubleImpl(f.toPathlessField());
	}
	
	/**
	 * Gets a double field's value.
	 * @return the value
	 */
	protected abstract double getDoubleImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets an integer field's value.
	 * @return the value
	 */
	public final int getInt(String fieldPath) throws TupleException, NullValueException {
		return getInt(schema.getField(fieldPath));
	}

	/**
	 * Gets an integer field's value.
	 * @return the value
	 */
	public final int getInt(int fieldIndex) throws TupleException, NullValueException {
		return getInt(schema.getField(fieldIndex));
	}

	/**
	 * Gets an integer field's value.
	 * @return the value
	 */
	public int getInt(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getIntImpl(f.toPathlessField());
	}
	
	/**
	 * Gets an integer field's value.
	 * @return the value
	 */
	protected abstract int getIntImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a long field's value.
	 * @return the value
	 */
	public final long getLong(String fieldPath) throws TupleException, NullValueException {
		return getLong(schema.getField(fieldPath));
	}

	/**
	 * Gets a long field's value.
	 * @return the value
	 */
	public final long getLong(int fieldIndex) throws TupleException, NullValueException {
		return getLong(schema.getField(fieldIndex));
	}

	/**
	 * Gets a long field's value.
	 * @return the value
	 */
	public long getLong(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getLongImpl(f.toPathlessField());
	}
	
	/**
	 * Gets a long field's value.
	 * @return the value
	 */
	protected abstract long getLongImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a string field's value.
	 * @return the value
	 */
	public final String getString(String fieldPath) throws TupleException, NullValueException {
		return getString(schema.getField(fieldPath));
	}

	/**
	 * Gets a string field's value.
	 * @return the value
	 */
	public final String getString(int fieldIndex) throws TupleException, NullValueException {
		return getString(schema.getField(fieldIndex));
	}

	/**
	 * Gets a string field's value.
	 * @return the value
	 */
	public String getString(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getStringImpl(f.toPathlessField());
	}
	
	/**
	 * Gets a string field's value.
	 * @return the value
	 */
	protected abstract String getStringImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a timestamp field's value.
	 * @return the value
	 */
	public final Timestamp getTimestamp(String fieldPath) throws TupleException, NullValueException {
		return getTimestamp(schema.getField(fieldPath));
	}

	/**
	 * Gets a timestamp field's value.
	 * @return the value
	 */
	public final Timestamp getTimestamp(int fieldIndex) throws TupleException, NullValueException {
		return getTimestamp(schema.getField(fieldIndex));
	}

	/**
	 * Gets a timestamp field's value.
	 * @return the value
	 */
	public Timestamp getTimestamp(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getTimestampImpl(f.toPathlessField());
	}
	
	/**
	 * Gets a timestamp field's value.
	 * @return the value
	 */
	protected abstract Timestamp getTimestampImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a timestamp field's value as a long.
	 * @return the value
	 */
	public final long getTimestampAsLong(int fieldIndex) throws TupleException, NullValueException {
		return getTimestampAsLong(schema.getField(fieldIndex));
	}

	/**
	 * Gets a timestamp field's value as a long.
	 * @return the value
	 */
	public final long getTimestampAsLong(String fieldPath) throws TupleException, NullValueException {
		return getTimestampAsLong(schema.getField(fieldPath));
	}

	/**
	 * Gets a timestamp field's value as a long.
	 * @return the value
	 */
	public long getTimestampAsLong(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getTimestampAsLongImpl(f.toPathlessField());
	}
	
	/**
	 * Gets a timestamp field's value as a long.
	 * @return the value
	 */
	protected abstract long getTimestampAsLongImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Get the blob data.	Do not modify the array.
	 * @return the value
	 */
	public final ByteArrayView getBlobBuffer(String fieldPath) throws TupleException, NullValueException {
		return getBlobBuffer(schema.getField(fieldPath));
	}

	/**
	 * Get the blob data.	Do not modify the array.
	 * @return the value
	 */
	public final ByteArrayView getBlobBuffer(int fieldIndex) throws TupleException, NullValueException {
		return getBlobBuffer(schema.getField(fieldIndex));
	}

	/**
	 * Get the blob data.	Do not modify the array.
	 * @return the value
	 */
	public ByteArrayView getBlobBuffer(Schema.Field f) throws TupleException, NullValueException {
		return resolveField(f, false).getBlobBufferImpl(f.toPathlessField());
	}
	
	/**
	 * Get the blob data.	Do not modify the array.
	 * @return the value
	 */
	protected abstract ByteArrayView getBlobBufferImpl(Schema.Field f) throws TupleException, NullValueException;

	/**
	 * Gets a tuple field's value.
	 * @return the value
	 */
	public Tuple getTuple(Schema.Field f) throws TupleException {
		// resolveField stops at the parent of the leaf, and getTupleImpl then returns the nested
		// tuple held in that leaf.
		return resolveField(f, false).getTupleImpl(f.toPathlessField());
	}

	/**
	 * Gets a tuple field's value.
	 * @return the value
	 */
	protected abstract Tuple getTupleImpl(Schema.Field f) throws TupleException;

	/**
	 * Gets a tuple field's value.
	 * @return the value
	 */
	public final Tuple getTuple(String fieldPath) throws TupleException, NullValueException {
		return getTuple(schema.getField(fieldPath));
	}

	/**
	 * Gets a tuple field's value.
	 * @return the value
	 */
	public final Tuple getTuple(int fieldIndex) throws TupleException, NullValueException {
		return getTuple(schema.getField(fieldIndex));
	}

	/**
	 * Gets a nested tuple field's value, first setting it to a new empty tuple of the field's
	 * schema if it is NULL. Changes to the returned tuple change this tuple's field.
	 * @return the nested tuple
	 */
	public final Tuple getAllocatedTuple(String fieldPath) throws TupleException {
		return getAllocatedTuple(schema.getField(fieldPath));
	}

	/**
	 * Gets a nested tuple field's value, first setting it to a new empty tuple of the field's
	 * schema if it is NULL.
	 * @return the nested tuple
	 */
	public final Tuple getAllocatedTuple(int fieldIndex) throws TupleException {
		return getAllocatedTuple(schema.getField(fieldIndex));
	}

	/**
	 * Gets a nested tuple field's value, first setting it to a new empty tuple of the field's
	 * schema if it is NULL.
	 * @return the nested tuple
	 */
	public Tuple getAllocatedTuple(Schema.Field f) throws TupleException {
		if (isNull(f)) {
			setTuple(f, f.getSchema().createTuple());
		}
		return getTuple(f);
	}

	/**
	 * Gets a list field's value. The list cannot be modified.
	 * @return the value
	 */
	public final <T> List<T> getList(String fieldPath) throws TupleException {
		return getList(schema.getField(fieldPath));
	}

	/**
	 * Gets a list field's value. The list cannot be modified.
	 * @return the value
	 */
	public final <T> List<T> getList(int fieldIndex) throws TupleException {
		return getList(schema.getField(fieldIndex));
	}

	/**
	 * Gets a list field's value. The list cannot be modified. Its elements are Booleans, Integers,
	 * Longs, Doubles, Strings, Timestamps, ByteArrayViews, Tuples, Lists or Functions, as the
	 * element type says; NULL elements are null.
	 * @return the value
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(Schema.Field f) throws TupleException {
		return (List<T>) resolveField(f, false).getListImpl(f.toPathlessField());
	}

	/**
	 * Gets a list field's value.
	 * @return the value
	 */
	protected abstract List<?> getListImpl(Schema.Field f) throws TupleException;

	/**
	 * Gets a function field's value.
	 * @return the value
	 */
	public final Function getFunction(String fieldPath) throws TupleException {
		return getFunction(schema.getField(fieldPath));
	}

	/**
	 * Gets a function field's value.
	 * @return the value
	 */
	public final Function getFunction(int fieldIndex) throws TupleException {
		return getFunction(schema.getField(fieldIndex));
	}

	/**
	 * Gets a function field's value.
	 * @return the value
	 */
	public Function getFunction(Schema.Field f) throws TupleException {
		return resolveField(f, false).getFunctionImpl(f.toPathlessField());
	}

	/**
	 * Gets a function field's value.
	 * @return the value
	 */
	protected abstract Function getFunctionImpl(Schema.Field f) throws TupleException;

	/**
	 * Gets a capture field's value: a tuple holding the captured fields.
	 * @return the value
	 */
	public final Tuple getCapture(String fieldPath) throws TupleException {
		return getCapture(schema.getField(fieldPath));
	}

	/**
	 * Gets a capture field's value: a tuple holding the captured fields.
	 * @return the value
	 */
	public final Tuple getCapture(int fieldIndex) throws TupleException {
		return getCapture(schema.getField(fieldIndex));
	}

	/**
	 * Gets a capture field's value: a tuple holding the captured fields.
	 * @return the value
	 */
	public Tuple getCapture(Schema.Field f) throws TupleException {
		return resolveField(f, false).getCaptureImpl(f.toPathlessField());
	}

	/**
	 * Gets a capture field's value.
	 * @return the value
	 */
	protected abstract Tuple getCaptureImpl(Schema.Field f) throws TupleException;

	/**
	 * Returns a read-only map view of the fields, keyed by field name. Every top-level field is
	 * a key; NULL fields map to null. Values are as {@link #getField(Schema.Field)} returns them,
	 * read when the map is accessed.
	 */
	public Map<String, Object> toMapView() {
		return new AbstractMap<String, Object>() {
			@Override
			public Set<Map.Entry<String, Object>> entrySet() {
				return new AbstractSet<Map.Entry<String, Object>>() {
					@Override
					public Iterator<Map.Entry<String, Object>> iterator() {
						final Iterator<Schema.Field> fields = schema.iterator();
						return new Iterator<Map.Entry<String, Object>>() {
							public boolean hasNext() {
								return fields.hasNext();
							}

							public Map.Entry<String, Object> next() {
								Schema.Field f = fields.next();
								return new AbstractMap.SimpleImmutableEntry<String, Object>(f.getName(), getField(f));
							}
						};
					}

					@Override
					public int size() {
						return schema.getFieldCount();
					}
				};
			}

			@Override
			public boolean containsKey(Object key) {
				return key instanceof String && schema.getFieldIndex((String) key) != Schema.NO_SUCH_FIELD;
			}

			@Override
			public Object get(Object key) {
				return containsKey(key) ? getField(schema.getField(schema.getFieldIndex((String) key))) : null;
			}
		};
	}

	/**
	 * Gets the value of a field, using the most appropriate type. That is, integers
	 * are returned as Integers, strings are returned as Strings, etc. The return value
	 * is suitable for passing into {@link #setField}.
	 * @param f The field of interest.
	 * @return The value of the field as an object. If the field is NULL, then the return value is also NULL.
	 */
	public final Object getField(Schema.Field f) {
		Tuple t;
		
		// A null nested tuple on the path makes the whole field read as null rather than throwing,
		// which matches isNull(Schema.Field).
		try {
			t = resolveField(f, false);
		} catch(NullValueException e) {
			return null;
		}
		
		try {
			if(t.isNull(f.toPathlessField())) {
				return null;
			}
			// The NULL check is made on the resolved nested tuple, so TypeRegistries.getTupleField
			// is reached only for non-NULL values.
			return TypeRegistries.getTupleField(t, f.toPathlessField());
		} catch(TupleException e) {
			// Read failures become unchecked so this method keeps a signature without checked
			// exceptions. hashCode calls it on that basis.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the value of a field, using the most appropriate type. That is, integers
	 * are returned as Integers, strings are returned as Strings, etc. The return value
	 * is suitable for passing into {@link #setField}.
	 * @param field The index of the field of interest.
	 * @return The value of the field as an object. If the field is NULL, then the return value is also NULL.
	 * @throws TupleException
	 */
	public final Object getField(int field) throws TupleException {
		return getField(schema.getField(field));
	}
	
	/**
	 * Gets the value of a field as a string.
	 * @param f The field of interest.
	 * @param formatter The formatter used to convert the value.
	 * @return The value of the field as a String.
	 */
	public final String getFieldAsString(Schema.Field f, TupleFormatter formatter) {
		// A null nested tuple found during resolution is rethrown as a RuntimeException, unlike
		// getField, which returns null.
		try {
			return TypeRegistries.formatTupleField(resolveField(f, false), f.toPathlessField(), formatter).toString();
		} catch(NullValueException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the value of a field, using the most appropriate type. That is, integers
	 * are returned as Integers, strings are returned as Strings, etc. The return value
	 * is suitable for passing into {@link #setField}.
	 * @param fieldName The name of the field of interest.
	 * @return The value of the field as an object. If the field is NULL, then the return value is also NULL.
	 * @throws TupleException
	 */
	public final Object getField(String fieldName) throws TupleException {
		return getField(schema.getField(fieldName));
	}
	
	/**
	 * Returns if a field is NULL.
	 * @param field The field of interest.
	 * @return True if the field is null, false if not.
	 * @throws TupleException
	 */
	public final boolean isNull(String field) throws TupleException {
		return isNull(schema.getField(field));
	}

	/**
	 * Returns if a field is NULL.
	 * @param field The field of interest.
	 * @return True if the field is null, false if not.
	 * @throws TupleException
	 */
	public final boolean isNull(int field) throws TupleException {
		return isNull(schema.getField(field));
	}
	
	/**
	 * Returns if a field is NULL. A null value along the field path also counts as NULL.
	 * @param f The field of interest.
	 * @return True if the field is null, false if not.
	 */
	public boolean isNull(Schema.Field f) {
		try {
			// This follows the same rule as getField: a null anywhere along the path counts as
			// NULL.
			return resolveField(f, false).isNullImpl(f.toPathlessField());
		} catch(NullValueException e) {
			return true;
		}
	}
	
	/**
	 * Returns if a field is NULL.
	 * @param f The field of interest.
	 * @return True if the field is null, false if not.
	 */
	protected abstract boolean isNullImpl(Schema.Field f);

	/** An enum-like class that describes various results possible from calling setXXX methods on a Tuple. */
	public interface SetResult {
		/** No flags are set. No exceptional things happened. */
		public static final int NOFLAGS = 0;
		/** The string was truncated. */
		public static final int STRING_TRUNCATED = 1;
	}

	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setStringBytes(String fieldPath, byte[] value) throws TupleException, NullValueException {
		setStringBytes(fieldPath, value, false);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.	 
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final int setStringBytes(String fieldPath, byte[] value, boolean dontTruncate) throws TupleException, NullValueException {
		return setStringBytes(schema.getField(fieldPath), value, dontTruncate);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setStringBytes(int field, byte[] value) throws TupleException, NullValueException {
		setStringBytes(field, value, false);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.	 
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final int setStringBytes(int field, byte[] value, boolean dontTruncate) throws TupleException, NullValueException {
		return setStringBytes(schema.getField(field), value, dontTruncate);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setStringBytes(Schema.Field f, byte[] value) throws TupleException, NullValueException {
		setStringBytes(f, value, false);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * The byte array must not be modified after this method is called.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.	 
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public int setStringBytes(Schema.Field f, byte[] value, boolean dontTruncate) throws TupleException, NullValueException {
		// This setter resolves without creating nested tuples, unlike the other setters, so a null
		// tuple along the path throws NullValueException.
		return resolveField(f, false).setStringBytesImpl(f.toPathlessField(), value, dontTruncate);
	}
	
	/**
	 * Sets the value of a string field from its encoded bytes.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.	 
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract int setStringBytesImpl(Schema.Field f, byte[] value, boolean dontTruncate) throws TupleException, NullValueException;

	/**
	 * Sets the value of a string-typed field.
	 * @param f the field to change.
	 * @param value the bytes of a new value.  These bytes must not be modified after calling the method.
	 * @param offLen an encoded offset and length giving the location of the String value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setStringBytes(Schema.Field f, byte[] value, long offLen) throws TupleException, NullValueException {
		// createTuples is true here, so null nested tuples on the path are created before the
		// bytes are stored.
		resolveField(f, true).setStringBytesImpl(f.toPathlessField(), value, offLen);
	}
	
	/**
	 * Sets the value of a string-typed field.
	 * @param f the field to change.
	 * @param value the bytes of a new value.  These bytes must not be modified after calling the method.
	 * @param offLen an encoded offset and length giving the location of the String value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setStringBytesImpl(Schema.Field f, byte[] value, long offLen) throws TupleException, NullValueException;
	
	/** 
	 * Sets the value of a string field.
	 * @param fieldPath the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setStringBuffer(String fieldPath, ByteArrayView value) throws TupleException {
		setStringBuffer(fieldPath, value, false);
	}

	/** 
	 * Sets the value of a string field.
	 * @param fieldIndex the index of the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setStringBuffer(int fieldIndex, ByteArrayView value) throws TupleException {
		setStringBuffer(fieldIndex, value, false);
	}

	/** 
	 * Sets the value of a string field.  The byte array must not be changed after calling the method.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public void setStringBuffer(Schema.Field f, ByteArrayView value) throws TupleException {
		setStringBuffer(f, value, false);
	}
	
	/** 
	 * Sets the value of a string field. The byte array must not be changed after calling the method.
	 * @param fieldPath the field to change.
	 * @param value the value 
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final int setStringBuffer(String fieldPath, ByteArrayView value, boolean dontTruncate) throws TupleException {
		return setStringBuffer(schema.getField(fieldPath), value, dontTruncate);
	}
	
	/** 
	 * Sets the value of a string field. The byte array must not be changed after calling the method.
	 * @param fieldIndex the index of the field to change.
	 * @param value the value 
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final int setStringBuffer(int fieldIndex, ByteArrayView value, boolean dontTruncate) throws TupleException {
		return setStringBuffer(schema.getField(fieldIndex), value, dontTruncate);
	}
	
	/** 
	 * Sets the value of a string field. The byte array must not be changed after calling the method.
	 * @param f the field to change.
	 * @param value the value 
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public int setStringBuffer(Schema.Field f, ByteArrayView value, boolean dontTruncate) throws TupleException {
		// Null nested tuples along the path are created, as with the other setters.
		return resolveField(f, true).setStringBufferImpl(f.toPathlessField(), value, dontTruncate);
	}	

	/** 
	 * Sets the value of a string field. The byte array must not be changed after calling the method.
	 * @param f the field to change.
	 * @param value the value 
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	protected abstract int setStringBufferImpl(Schema.Field f, ByteArrayView value, boolean dontTruncate) throws TupleException;

	
	/**
	 * Sets the value of a boolean field.
	 * @param fieldPath the field to change.
	 * @param value the new boolean value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setBoolean(String fieldPath, boolean value) throws TupleException, NullValueException {
		setBoolean(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a boolean field.
	 * @param fieldIndex the index of the field to change.
	 * @param value the new boolean value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setBoolean(int fieldIndex, boolean value) throws TupleException, NullValueException {
		setBoolean(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a boolean field.
	 * @param f the field to change.
	 * @param value the new boolean value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setBoolean(Schema.Field f, boolean value) throws TupleException, NullValueException {
		// Setters resolve with createTuples true, so writing to a.b creates a when it is NULL.
		resolveField(f, true).setBooleanImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a boolean field.
	 * @param f the field to change.
	 * @param value the new boolean value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setBooleanImpl(Schema.Field f, boolean value) throws TupleException, NullValueException;
	
	/**
	 * Sets the value of a double field.
	 * @param fieldPath the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setDouble(String fieldPath, double value) throws TupleException, NullValueException {
		setDouble(schema.getField(fieldPath), value);
	}
	
	/**
	 * Sets the value of a double field.
	 * @param fieldIndex the index of the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setDouble(int fieldIndex, double value) throws TupleException, NullValueException {
		setDouble(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a double field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setDouble(Schema.Field f, double value) throws TupleException, NullValueException {
		resolveField(f, true).setDoubleImpl(f.toPathlessField(), value);
	}
	
	/**
	 * Sets the value of a double field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setDoubleImpl(Schema.Field f, double value) throws TupleException, NullValueException;


	/**
	 * Sets the value of an integer field.
	 * @param fieldPath the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setInt(String fieldPath, int value) throws TupleException, NullValueException {
		setInt(schema.getField(fieldPath), value);
	}
	
	/**
	 * Sets the value of an integer field.
	 * @param fieldIndex the index of the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setInt(int fieldIndex, int value) throws TupleException, NullValueException {
		setInt(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of an integer field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setInt(Schema.Field f, int value) throws TupleException, NullValueException {
		resolveField(f, true).setIntImpl(f.toPathlessField(), value);
	}
	
	/**
	 * Sets the value of an integer field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setIntImpl(Schema.Field f, int value) throws TupleException, NullValueException;	

	/**
	 * Sets the value of a blob field.	The byte array must not be changed after calling the method.
	 * @param fieldPath the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setBlobBuffer(String fieldPath, ByteArrayView value) throws TupleException {
		setBlobBuffer(schema.getField(fieldPath), value);
	}
	
	/**
	 * Sets the value of a blob field.	The byte array must not be changed after calling the method.
	 * @param fieldIndex the index of the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final void setBlobBuffer(int fieldIndex, ByteArrayView value) throws TupleException {
		setBlobBuffer(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a blob field.	The byte array must not be changed after calling the method.
	 * @param f the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public void setBlobBuffer(Schema.Field f, ByteArrayView value) throws TupleException {
		resolveField(f, true).setBlobBufferImpl(f.toPathlessField(), value);
	}
	
	/**
	 * Sets the value of a blob field.	The byte array must not be changed after calling the method.
	 * @param f the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	protected abstract void setBlobBufferImpl(Schema.Field f, ByteArrayView value) throws TupleException;
	
	/**
	 * Sets the value of a long field.
	 * @param fieldPath the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setLong(String fieldPath, long value) throws TupleException, NullValueException {
		setLong(schema.getField(fieldPath), value);
	}

	
	/**
	 * Sets the value of a long field.
	 * @param fieldIndex the index of the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setLong(int fieldIndex, long value) throws TupleException, NullValueException {
		setLong(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a long field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setLong(Schema.Field f, long value) throws TupleException, NullValueException {
		resolveField(f, true).setLongImpl(f.toPathlessField(), value);
	}

	
	/**
	 * Sets the value of a long field.
	 * @param f the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setLongImpl(Schema.Field f, long value) throws TupleException, NullValueException;
	

	/**
	 * Sets the value of a field that represents a string.
	 * @param fieldPath the field to change.
	 * @param value the value to set.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setString(String fieldPath, String value) throws TupleException {
		setString(fieldPath, value, false);
	}

	/**
	 * Sets the value of a field that represents a string.
	 * @param fieldPath the field to change.
	 * @param value the value to set.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final int setString(String fieldPath, String value, boolean dontTruncate) throws TupleException {
		return setString(schema.getField(fieldPath), value, dontTruncate);
	}

	/**
	 * Sets the value of a field that represents a string.
	 * @param fieldIndex the index of the field to change.
	 * @param value the value to set.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final void setString(int fieldIndex, String value) throws TupleException {
		setString(schema.getField(fieldIndex), value, false);
	}
	

	/**
	 * Sets the value of a field that represents a string.
	 * @param fieldIndex the index of the field to change.
	 * @param value the value to set.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final int setString(int fieldIndex, String value, boolean dontTruncate) throws TupleException {
		return setString(schema.getField(fieldIndex), value, dontTruncate);
	}

	/**
	 * Sets the value of a field that represents a string.
	 * @param f the field to change
	 * @param value the value to set.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setString(Schema.Field f, String value) throws TupleException {
		// This calls setStringImpl directly, so an override of setString(Schema.Field, String,
		// boolean) does not affect it.
		resolveField(f, true).setStringImpl(f.toPathlessField(), value, false);
	}

	/**
	 * Sets the value of a field that represents a string.
	 * @param f the field to change
	 * @param value the value to set
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public int setString(Schema.Field f, String value, boolean dontTruncate) throws TupleException {
		return resolveField(f, true).setStringImpl(f.toPathlessField(), value, dontTruncate);
	}
	
	/**
	 * Sets the value of a field that represents a string.
	 * @param f the field to change
	 * @param value the value to set.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	protected abstract int setStringImpl(Schema.Field f, String value, boolean dontTruncate) throws TupleException;

	/**
	 * Sets the value of a timestamp field.
	 *  
	 * @param fieldPath the field to change.
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setTimestamp(String fieldPath, Timestamp value) throws TupleException {
		setTimestamp(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a timestamp field.
	 *  
	 * @param fieldIndex the index of the field to change.
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final void setTimestamp(int fieldIndex, Timestamp value) throws TupleException {
		setTimestamp(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a timestamp field.
	 * 
	 * @param f the field to change
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public void setTimestamp(Schema.Field f, Timestamp value) throws TupleException {
		resolveField(f, true).setTimestampImpl(f.toPathlessField(), value);
	}
	
	/**
	 * Sets the value of a timestamp field.
	 * 
	 * @param f the field to change
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	protected abstract void setTimestampImpl(Schema.Field f, Timestamp value) throws TupleException;

	/**
	 * Sets the value of a timestamp field.
	 *  
	 * @param f the field to change
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public void setTimestamp(Schema.Field f, long value) throws TupleException, NullValueException {
		resolveField(f, true).setTimestampImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a timestamp field.
	 *  
	 * @param f the field to change
	 * @param value the new timestamp.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	protected abstract void setTimestampImpl(Schema.Field f, long value) throws TupleException, NullValueException;	
	
	/**
	 * Sets the value of a tuple field.
	 * 
	 * @param fieldPath the field to change
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setTuple(String fieldPath, Tuple value) throws TupleException, NullValueException {
		setTuple(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a tuple field.
	 * 
	 * @param fieldIndex the index of the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 * @throws NullValueException If a null value is encountered along the field path.
	 */
	public final void setTuple(int fieldIndex, Tuple value) throws TupleException, NullValueException {
		setTuple(schema.getField(fieldIndex), value);
	}
	
	/**
	 * Returns the tuple's fields as a map of (column,value) pairs. Only non-NULL fields will
	 * appear in the map; that is, if a field is NULL, then there is no corresponding column name in the map.
	 * @throws TupleException If the tuple is not readable.
	 * @return The tuple as a map of Object-typed values, keyed by name.
	 */
	public Map<String, Object> getFields() throws TupleException {		
		// The map is sized to the field count because at most one entry per top-level field is
		// added.
		Map<String, Object> map = new HashMap<String, Object>(schema.getFieldCount());

		for( Schema.Field f : schema.getFields()) {
			// NULL fields are left out, so to callers a missing key and a NULL value look the
			// same.
			if(!isNull(f)) {
				map.put(f.getName(), getField(f));
			}
		}
		
		return map;
	}
	
	/**
	 * Sets the fields using a map of (column,value) pairs. Each value in the map must be of the right
	 * type for the column. Any column that doesn't appear in the map is set to NULL.
	 * @param fields The fields and their values as a map.
	 * @throws TupleException If the tuple is not writeable, if the map has more fields than the
	 * 		tuple's schema, or if a value's type isn't valid for that column.
	 */
	public void setFields(Map<String, Object> fields) throws TupleException {
		// Only the count is checked, not the names. With a three-field schema, a map {a, b, zz}
		// passes: zz is ignored, and the third field is set to NULL because get() returns null for
		// it. A map with four entries is rejected even if three of its keys match.
		if(fields.size() > schema.getFieldCount()) {
			throw new TupleException(Msg.format("Schema has {0} fields but provided map has {1}", 
				schema.getFieldCount(), fields.size()));
		}
		
		// Only top-level fields are visited. Every one is written, so a field absent from the map
		// ends up NULL rather than keeping its old value.
		for(Schema.Field f : schema.getFields()) {
			setField(f, fields.get(f.getName()));
		}		
	}
	
	/**
	 * Sets the value of a tuple field.
	 * 
	 * @param f the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public void setTuple(Schema.Field f, Tuple value) throws TupleException {
		// resolveField calls this method to fill in null intermediate tuples, so a change here
		// also changes how paths are created.
		resolveField(f, true).setTupleImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a tuple field.
	 * 
	 * @param f the field to change.
	 * @param value the new value.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	protected abstract void setTupleImpl(Schema.Field f, Tuple value) throws TupleException;
	
	/**
	 * Sets the value of a list field. The elements are copied, and numbers are converted to the
	 * element type (for example Integers to Longs for a list(long)). A null list sets the field
	 * to NULL.
	 * @throws TupleException If the tuple is read-only, the field is invalid, or an element does
	 * 		not fit the element type.
	 */
	public final void setList(String fieldPath, List<?> value) throws TupleException {
		setList(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a list field.
	 * @throws TupleException If the tuple is read-only, the field index is out of range, or an
	 * 		element does not fit the element type.
	 */
	public final void setList(int fieldIndex, List<?> value) throws TupleException {
		setList(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a list field.
	 * @throws TupleException If the tuple is read-only, the field is invalid, or an element does
	 * 		not fit the element type.
	 */
	public void setList(Schema.Field f, List<?> value) throws TupleException {
		resolveField(f, true).setListImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a list field.
	 */
	protected abstract void setListImpl(Schema.Field f, List<?> value) throws TupleException;

	/**
	 * Sets the value of a function field. A null value sets the field to NULL.
	 */
	public final void setFunction(String fieldPath, Function value) throws TupleException {
		setFunction(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a function field. A null value sets the field to NULL.
	 */
	public final void setFunction(int fieldIndex, Function value) throws TupleException {
		setFunction(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a function field. A null value sets the field to NULL.
	 */
	public void setFunction(Schema.Field f, Function value) throws TupleException {
		resolveField(f, true).setFunctionImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a function field.
	 */
	protected abstract void setFunctionImpl(Schema.Field f, Function value) throws TupleException;

	/**
	 * Sets the value of a capture field to a tuple holding the captured fields. A null value sets
	 * the field to NULL.
	 */
	public final void setCapture(String fieldPath, Tuple value) throws TupleException {
		setCapture(schema.getField(fieldPath), value);
	}

	/**
	 * Sets the value of a capture field. A null value sets the field to NULL.
	 */
	public final void setCapture(int fieldIndex, Tuple value) throws TupleException {
		setCapture(schema.getField(fieldIndex), value);
	}

	/**
	 * Sets the value of a capture field. A null value sets the field to NULL.
	 */
	public void setCapture(Schema.Field f, Tuple value) throws TupleException {
		resolveField(f, true).setCaptureImpl(f.toPathlessField(), value);
	}

	/**
	 * Sets the value of a capture field.
	 */
	protected abstract void setCaptureImpl(Schema.Field f, Tuple value) throws TupleException;

	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param fieldPath The field to modify.
	 * @param value The new value for the field.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setField(String fieldPath, Object value) throws TupleException {
		// Strings that are too long are truncated rather than rejected. The returned SetResult
		// flags are dropped.
		setField(fieldPath, value, false);
	}
	
	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param field The index of the field to modify.
	 * @param value The new value for the field.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final void setField(int field, Object value) throws TupleException {
		setField(field, value, false);
	}
	
	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param f The field to modify.
	 * @param value The new value for the field.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final void setField(Schema.Field f, Object value) throws TupleException {
		setField(f, value, false);
	}

	/**
	 * Sets the value of a field; a value given as text is converted to the field's type as a CSV
	 * field in the given format is (the format's null string setting the field to NULL).
	 * @param fieldPath The field to modify.
	 * @param value The new value for the field.
	 * @throws TupleException If the tuple is read-only, the field is invalid or the text does not
	 *         convert.
	 */
	public final void setField(String fieldPath, Object value, CSV.FormatInfo format) throws TupleException {
		Schema.Field f = schema.getField(fieldPath);
		if (value instanceof CharSequence) {
			TupleUtil.setField(this, f, (CharSequence) value, format);
		} else {
			setField(f, value);
		}
	}

	/**
	 * Copies the value (or NULL) of a field of this tuple to a field of the same type of another
	 * tuple.
	 * @throws TupleException If the destination is read-only or the types differ.
	 */
	public final void copyField(Schema.Field from, Tuple dest, Schema.Field to) throws TupleException {
		if (from.getDataType() != to.getDataType()) {
			throw new TupleException(Msg.format("Cannot copy field {0} of type {1} to field {2} of type {3}",
					from.getName(), from.getDataType(), to.getName(), to.getDataType()));
		}
		if (isNull(from)) {
			dest.setNull(to);
		} else {
			dest.setField(to, getField(from));
		}
	}
	
	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param fieldPath The field to modify.
	 * @param value The new value for the field.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final int setField(String fieldPath, Object value, boolean dontTruncate) throws TupleException {
		return setField(schema.getField(fieldPath), value, dontTruncate);
	}

	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param fieldIndex The index of the field to modify.
	 * @param value The new value for the field.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field index is out of range.
	 */
	public final int setField(int fieldIndex, Object value, boolean dontTruncate) throws TupleException {
		return setField(schema.getField(fieldIndex), value, dontTruncate);
	}
	
	/**
	 * Sets the value of a field using the most appropriate data
	 * type for the field. A null value sets the field to NULL.
	 * @param f The field to modify.
	 * @param value The new value for the field.
	 * @return a {@link SetResult} flag value, describing various outcomes of this method call.
	 * @throws TupleException If the tuple is read-only or the field is invalid.
	 */
	public final int setField(Schema.Field f, Object value, boolean dontTruncate) throws TupleException {
		// Resolution creates null nested tuples even when value is null, so nulling a deep field
		// leaves its parent tuples non-null.
		Tuple t = resolveField(f, true);
		
		if(value == null) {
			t.setNull(f.toPathlessField());
			// 0 is SetResult.NOFLAGS. Setting NULL never truncates.
			return 0;
		} else {
			// TypeRegistries picks the typed setter from the value and field type. Its result is
			// passed back as the SetResult flags.
			return TypeRegistries.setTupleField(t, f.toPathlessField(), value, dontTruncate);
		}
	}
	
	/** 
	 * Set a null value for a field.
	 * @param fieldPath The field to null out.
	 * @throws TupleException if the field is invalid.
	 */
	public final void setNull(String fieldPath) throws TupleException {
		setNull(schema.getField(fieldPath));
	}

	/** 
	 * Set a null value for a field.
	 * @param field The index of the field to null out.
	 */
	public final void setNull(int field) {
		setNull(schema.getField(field));
	}
	
	/** 
	 * Set a null value for a field. Null nested tuples along the field path are created.
	 * @param f The field to null out.
	 */
	public void setNull(Schema.Field f) {
		// With createTuples true, resolveField replaces nulls instead of throwing, so
		// NullValueException is not expected here.
		try {
			resolveField(f, true).setNullImpl(f.toPathlessField());
		} catch(NullValueException e) {
			throw new Error("Internal error: Shouldn't get this exception");
		}
	}
	
	/** 
	 * Set a null value for a field.
	 * @param f The field to null out.
	 */
	protected abstract void setNullImpl(Schema.Field f);
	
	/**
	 * A default formatter. This class doesn't override any formatting.
	 */
	public static class DefaultTupleFormatter implements TupleFormatter {
		
		private final String nullString;
		private final char quoteChar;
		private final char delimChar;
		
		public DefaultTupleFormatter() {
			// The defaults are NULL_STRING for nulls, a double quote, and a comma delimiter.
			this(NULL_STRING, '"', ',');
		}
		
		public DefaultTupleFormatter(String nullString, char quoteChar, char delimChar) {
			this.nullString = nullString;
			this.quoteChar = quoteChar;
			this.delimChar = delimChar;
		}

		/**
		 * Subclasses such as HEX_FORMATTER use this to print nulls the same way.
		 */
		protected String getNullString() {
			return nullString;
		}


		public CharSequence formatBlob(ByteArrayView b) {
			// Each format method maps a null value to the configured null string.
			if(b == null) return getNullString();

			// Default functionality:
			return Util.bytesToString(b);
		}


		public CharSequence formatTimestamp(Timestamp i) {
			if(i == null) return getNullString();
			return i.toString();
		}

		public CharSequence formatString(String i) {
			if(i == null) return getNullString();
			return i;
		}

		public CharSequence formatInt(Integer i) {
			if(i == null) return getNullString();
			return Integer.toString(i);
		}

		public CharSequence formatDouble(Double i) {
			if(i == null) return getNullString();
			return Double.toString(i);
		}

		public CharSequence formatLong(Long i) {
			if(i == null) return getNullString();
			return Long.toString(i);
		}

		public CharSequence formatBool(Boolean i) {
			if(i == null) return getNullString();
			return Boolean.toString(i);
		}
		
		public CharSequence formatTuple(Tuple t) {
			if(t == null) return getNullString();
			
			// The nested tuple is written as CSV into memory, using this formatter's delimiter,
			// quote character and null string.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TupleCSVOutputWriter w = new TupleCSVOutputWriter(out, 
				delimChar, quoteChar, false, nullString, null, false, null);

			try {
				w.write(t);
				w.flush();
			} catch(IOException e) {
				// Writing to memory only, so this is not expected:
				throw new Error("Unexpected error attempting to format a tuple field", e);
			}
			
			// The bytes are turned back into text with the platform default charset.
			return out.toString();
		}

		/**
		 * Writes the list between '[' and ']', its elements formatted like fields and separated
		 * and quoted like the fields of a CSV line.
		 */
		public CharSequence formatList(List<?> list, CompleteDataType elementType) {
			if(list == null) return getNullString();
			StringBuilder sb = new StringBuilder().append(CSV.DEFAULT_LIST_OPEN_CHAR);
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(delimChar);
				}
				Object e = list.get(i);
				CharSequence text;
				if (e == null) {
					text = getNullString();
				} else if (e instanceof Tuple) {
					text = formatTuple((Tuple) e);
				} else if (e instanceof List) {
					text = formatList((List<?>) e, elementType.getElementType());
				} else if (e instanceof ByteArrayView) {
					text = formatBlob((ByteArrayView) e);
				} else if (e instanceof Function) {
					text = formatFunction((Function) e);
				} else {
					text = e.toString();
				}
				CSV.writeField(sb, delimChar, quoteChar, false, text.toString());
			}
			return sb.append(CSV.DEFAULT_LIST_CLOSE_CHAR);
		}
		
	}
	
	/** 
	* A TupleFormatter specifies how to convert field values to CharSequence objects. 
	*/
	public interface TupleFormatter {
		
		/** Get a string representation of a Blob field. */
		CharSequence formatBlob(ByteArrayView b);
		
		/** Get a string representation of a Timestamp field. */
		CharSequence formatTimestamp(Timestamp i);
		
		/** Get a string representation of a string field. */
		CharSequence formatString(String i);
		
		/** Get a string representation of a int field. */
		CharSequence formatInt(Integer i);
		
		/** Get a string representation of a double field. */
		CharSequence formatDouble(Double i);
		
		/** Get a string representation of a long field. */
		CharSequence formatLong(Long i);
		
		/** Get a string representation of a boolean field. */
		CharSequence formatBool(Boolean i);
		
		/** Get a string representation of a tuple field. */
		CharSequence formatTuple(Tuple t);

		/** Get a string representation of a list field; by default as {@link DefaultTupleFormatter} does. */
		default CharSequence formatList(List<?> list, CompleteDataType elementType) {
			return new DefaultTupleFormatter().formatList(list, elementType);
		}

		/** Get a string representation of a function field: its text. */
		default CharSequence formatFunction(Function f) {
			return f == null ? NULL_STRING : f.getStringRep() != null ? f.getStringRep() : f.toString();
		}
		
	}

	/** 
	* The default formatter, a plain {@link DefaultTupleFormatter}. 
	*/	
	public static TupleFormatter DEFAULT_FORMATTER = new DefaultTupleFormatter();

	/**
	 * Returns the default formatter.
	 */
	public static TupleFormatter getTupleFormatter() {
		return DEFAULT_FORMATTER;
	}
	
	/** 
	* A DefaultTupleFormatter that shows a Blob field as a limited amount of hex data. 
	*/	
	public static TupleFormatter HEX_FORMATTER = new DefaultTupleFormatter() {
		
		// At most this many bytes are printed, while the length is always printed in full.
		private int MAX_LEN = 10;
		private String hexChars = "0123456789ABCDEF";
			
		@Override
		public CharSequence formatBlob(ByteArrayView b) {
			// A NULL blob prints the formatter's null string, as in the base class.
			if(b == null) return getNullString();
			StringBuilder sb = new StringBuilder();
			// The view may start partway into a shared array, so reads are relative to its offset.
			byte[] bytes = b.array();
			int offset = b.offset();
			int len = b.length();
			
			sb.append("blob{len: ").append(len).append(",data: ");
			
			for (int i = 0; i < Math.min(len, MAX_LEN); i++) {
				byte byt = bytes[offset + i];
				if (i > 0) sb.append(' ');
				// Masking before shifting keeps negative bytes in range: byte -1 gives high digit
				// 15 and low digit 15, "FF". A blob of bytes 10, -1, 1 prints as "blob{len:
				// 3,data: 0A FF 01}".
				sb
					.append(hexChars.charAt((byt & 0xF0) >> 4))
					.append(hexChars.charAt(byt & 0xF))
					;
			}
			
			// The "..." shows that bytes beyond the first MAX_LEN were left out. A 12-byte blob
			// shows 10 hex pairs and then "...".
			if (len > MAX_LEN) sb.append("..."); 
			sb.append('}');
			
			return sb;
		}
	};
	
    /**
     * Returns the tuple as a string of field values separated by commas, in schema order.
     * @return Tuple as a string.
     */
	@Override
    public String toString() {
		// This uses a comma delimiter and a double quote, with no names and no tupleid.
		return toString(',', '"', false);
	}

    /**
     * Returns the tuple as a string. If verbose, the string begins and ends with
     * parentheses, and has the form field_name1=field_value1,field_name2=field_value2,...
     * @return Tuple as a string.
     */
	public String toString(boolean verbose) {
		return toString(',', '"', verbose);
	}

    /**
     * Returns the tuple as a string.
     * @param delimiter Delimiter between fields
     * @param verbose if true, then format the tuple like "(field1=value1,field2=value2,...)"
     * 			otherwise, format the tuple as "value1,value2,..." in schema order.
     * @return Tuple as a string.
     */
	public String toString(char delimiter, boolean verbose) {
		return toString(delimiter, '"', verbose);
	}

    /**
     * Returns the tuple as a string.
     * @param delimiter Delimiter between fields
     * @param quoteChar the character to use as a quote in case the delimiter is used in the output.
     * @param verbose if true, then format the tuple like <code>"(field1=value1,field2=value2,...)"</code>
     * 			otherwise, format the tuple as <code>"value1,value2,..."</code> in schema order.
     * @return Tuple as a string.
     */
	public String toString(char delimiter, char quoteChar, boolean verbose) {
		return toString(delimiter, quoteChar, verbose, NULL_STRING);
	}

    /**
     * Returns the tuple as a string.
     * @param delimiter Delimiter between fields
     * @param quoteChar the character to use as a quote in case the delimiter is used in the output.
     * @param verbose if true, then names are included in the tuple listing, like <code>"(field1=value1,field2=1,...)"</code>,
     * 			otherwise the tuple is formatted as <code>"value1,value2,..."</code> in schema order.
     * @param showTupleId true if you want the tupleid included in the output.
     * @return Tuple as a string.
     */
	public String toString(char delimiter, char quoteChar, boolean verbose, boolean showTupleId) {
		// NULL fields are printed as NULL_STRING.
		return toString(delimiter, quoteChar, verbose, showTupleId, NULL_STRING);
	}

    /**
     * Returns the tuple as a string. The tupleid is included only if verbose.
     * @param delimiter Delimiter between fields
     * @param quoteChar the character to use as a quote in case the delimiter is used in the output.
     * @param verbose if true, then names are included in the tuple listing, like <code>"(field1=value1,field2=1,...)"</code>,
     * 			otherwise the tuple is formatted as <code>"value1,value2,..."</code> in schema order.
     * @param nullString a string to use for NULL values.
     * @return Tuple as a string.
     */
	public String toString(char delimiter, char quoteChar, boolean verbose, String nullString) {
		// Here verbose also decides whether the tupleid is shown.
		return toString(delimiter, quoteChar, verbose, verbose, nullString);
	}

    /**
     * Returns the tuple as a string.
     * @param delimiter Delimiter between fields
     * @param quoteChar the character to use as a quote in case the delimiter is used in the output.
     * @param verbose if true, then names are included in the tuple listing, like <code>"(field1=value1,field2=1,...)"</code>,
     * 			otherwise the tuple is formatted as <code>"value1,value2,..."</code> in schema order.
     * @param showTupleId true if you want the tupleid included in the output.
     * @param nullString a string to use for NULL values.
     * @return Tuple as a string, or "(invalid tuple)" if the tuple cannot be read.
     */
	public String toString(char delimiter, char quoteChar, boolean verbose, boolean showTupleId, String nullString) {
		try {
			Schema s = getSchema();
			StringBuilder out = new StringBuilder();

            // Parentheses appear only in verbose mode, whatever showTupleId is.
            if (verbose) {
                out.append('(');
            }
            
            // if tuple id is requested, add that first
            if (showTupleId) {
				// getTupleId may throw TupleException, which the catch below turns into "(invalid
				// tuple)".
				out.append("tupleid=").append(getTupleId());
			}
            
            // Append all fields. If showTupleId was true, the tupleid is already written,
            // so every field needs a leading delimiter.
            Schema.Field[] fields = s.getFields();
            for (int i = 0; i < fields.length; i++) {
                Schema.Field f = s.getField(i);
                // A delimiter precedes every field except the first. If the tupleid was written,
                // the first field needs one too. For example, verbose output with tupleid 7 and
                // int fields a=1, b=2 gives "(tupleid=7,a=1,b=2)".
                if (showTupleId || i > 0) {
					out.append(delimiter);
                }
                if (verbose) {
                    CSV.writeField(out, delimiter, quoteChar, false, f.getName());
					out.append('=');
                }
                // String values are quoted only in verbose output.
                DataType t = f.getDataType();
                // needQuote forces quoting only for string values, and only in verbose output.
                boolean needQuote = verbose && DataType.STRING.equals(t);
                
                Object  obj = getField(f);
                
                // NULL fields print nullString, which goes through the same CSV writer as real
                // values.
                if(obj == null) {
                	CSV.writeField(out, delimiter, quoteChar, needQuote, nullString);             
                } else {
                	CSV.writeField(out, delimiter, quoteChar, needQuote,
                        	TypeRegistries.toString(this, f, delimiter, quoteChar, verbose, showTupleId, nullString));
                }
            }
			if (verbose) {
				out.append(')');
			}
			return out.toString();
		} catch (TupleException e) {
			// Any read failure yields this fixed text instead of a partial string.
			return "(invalid tuple)";
		}
	}

    /**
     * Determines if tuple field values are equal. The schemas must have the same name.
     * @param obj The tuple to compare.
     * @return True if the schema names are the same and all field values are equivalent.
     */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Tuple)) return false;
		Tuple rTuple = (Tuple)obj;

		Schema lSchema = getSchema();
		Schema rSchema = rTuple.getSchema();
		// Only schema names are compared, not the full schemas. Fields are then matched by index,
		// using the left schema's field list.
		boolean namesEqual = Util.equals(lSchema.getName(), rSchema.getName());
		if (!namesEqual) return false;

		Schema.Field[] fields = lSchema.getFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				// Comparison stops at the first field that differs.
				if (!fieldsEqual(rTuple, i)) return false;
			}
			return true;
		} catch (TupleException e) {
			// A read failure on either side makes the tuples unequal instead of propagating.
			Msg.debug(e);
			return false;
		}
	}
	
	/** This method assumes that the schemas for two tuples are equal; that is, this method must 
	 * be called only from Tuple.equals(Object). 
	 */
	private boolean fieldsEqual(Tuple rTuple, int f) throws TupleException {
		Tuple lTuple = this;
		Schema lSchema = lTuple.getSchema();
		Schema.Field lField = lSchema.getField(f);
		Schema.Field rField = rTuple.getSchema().getField(f);
		// This check runs only when assertions are enabled.
		assert(rField.getDataType() == lField.getDataType());

		// Deal with null
		if (lTuple.isNull(lField) && rTuple.isNull(rField)) return true;
		if (lTuple.isNull(lField) || rTuple.isNull(rField)) return false;
		Object l = TypeRegistries.getTupleField(lTuple, lField);
		Object r = TypeRegistries.getTupleField(rTuple, rField);
		// Comparison is delegated to the boxed values' equals, so for example two Integer 5s
		// compare equal.
		return r.equals(l);
	}
	
	@Override
	public int hashCode() {
		final Schema s = getSchema();
		final int fieldCount = s.getFieldCount();
		// 17 and 31 seed and combine the field hashes in order, so the position of a value usually
		// affects the result.
		int hash = 17;
		
		for(int i = 0; i < fieldCount; ++i) {
			final Schema.Field f = s.getField(i);
			// NULL fields contribute 0. With two int fields holding 1 and NULL: (31*17 + 1)*31 + 0
			// = 528*31 = 16368. The schema name is not hashed.
			final int fh = isNull(f) ? 0 : getField(f).hashCode();
			hash = 31 * hash + fh;
		}
		
		return hash;
	}
	
	/**
     * Return the tuple's field values as a string with the given delimiter between fields.
     * @param delimiter the delimiter placed between field values.
     */
	public String toDelimitedString(char delimiter) {
		// This is non-verbose output, so there are no names, no parentheses and no tupleid.
		return toString(delimiter, '"', false);
	}
	
	/**
	 * Returns an upper bound on the size in bytes of this Tuple.
	 */
	public abstract int getSizeUpperBound();

	/**
	 * Returns a writable copy of the Tuple.
	 */	
	public abstract Tuple createWritableTuple();
	
	public abstract int getTupleLength();
	
	public abstract boolean isReadOnly();
	
	/** 
	 * Replaces the schema of this tuple with the given one.
	 */	
	public abstract void hammerSchema(Schema schema);
	
}
