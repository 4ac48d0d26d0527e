/*
 * Converts single StreamBase tuple fields to and from the byte arrays stored in HBase cells, with
 * one converter per supported data type held in the shared registry. Callers look up a converter
 * by field, as in converters.get(field), which picks it by the field's data type, then call
 * toHBaseField to build cell bytes or fromHBaseField to write cell bytes into a tuple. The
 * registry is filled once in the static block and closed with finishedRegistering before any
 * lookup can run. Every converter maps a null field to null bytes, and skips null or empty bytes
 * without touching the target field.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.org.apache.commons.lang3.SerializationUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds only static state, so every operator in the process shares the same registry instance.
 */
public class HBaseDataConverter {
	/**
	 * This class defines the conversion between HBase and the StreamBase data types.
	 */
    public static final DataType.Registry<HBaseFieldConverter> converters = new DataType.Registry<HBaseFieldConverter>();
    static {
    	converters.register(DataType.BLOB, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			// An empty array is treated like a missing cell, so the field keeps whatever value
    			// the tuple already had, usually null.
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Copies the array so the tuple never shares storage with the buffer HBase handed
    			// in.
    			tuple.setBlobBuffer(field, ByteArrayView.makeCopiedView(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				final ByteArrayView val = tuple.getBlobBuffer(field); 
				return val.copyBytes();
			}
    	});
        converters.register(DataType.BOOL, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Reads the single-byte encoding produced by Bytes.toBytes(boolean) on the write
    			// side.
    			tuple.setBoolean(field, Bytes.toBoolean(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getBoolean(field));
			}
    	});
        converters.register(DataType.CAPTURE, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Rebuilds the captured tuple from offset 0 using the field's own schema, so the
    			// bytes must have been written by toHBaseField for a field with the same schema.
    			final Tuple t = field.getSchema().createReadOnlyTuple(value, 0);
    			tuple.setCapture(field, t);	
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				final Tuple val = tuple.getCapture(field);
				// Starts with a 256-byte buffer that grows as needed, and uses the byte order of
				// the outer tuple's schema. getExactBufferCopy then trims the result to the bytes
				// actually written.
				final ByteOrderedDataOutput bodo = new ByteOrderedDataOutput(256, tuple.getSchema().getByteOrder());
				val.serialize(bodo);
				return bodo.getExactBufferCopy();
			}
    	});
        converters.register(DataType.DOUBLE, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Expects the 8-byte big-endian form written by Bytes.toBytes(double).
    			tuple.setDouble(field, Bytes.toDouble(value));	
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getDouble(field));
			}
    	});
        converters.register(DataType.FUNCTION, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Uses Java serialization, so the stored bytes can only be read back by a JVM that
    			// has the same function classes on its classpath.
    			tuple.setFunction(field, (Function) SerializationUtils.deserialize(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				// The cast throws ClassCastException if the stored function object does not
				// implement Serializable.
				return SerializationUtils.serialize((Serializable)tuple.getFunction(field));
			}
    	});
        converters.register(DataType.INT, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Integers are stored big-endian in 4 bytes, so the int 1 is written as {0, 0, 0,
    			// 1}.
    			tuple.setInt(field, Bytes.toInt(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getInt(field));
			}
    	});
        
        converters.register(DataType.LIST, new HBaseFieldConverter() {
    		@SuppressWarnings("unchecked")
			@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// The deserialized object is stored as a raw List, with no check that its elements
    			// match the field's element type.
    			tuple.setList(field, (List) SerializationUtils.deserialize(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return SerializationUtils.serialize((Serializable)tuple.getList(field));
			}
    	});
        
        converters.register(DataType.LONG, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Longs are stored big-endian in 8 bytes, so the long 1 is written as seven zero
    			// bytes followed by 1.
    			tuple.setLong(field, Bytes.toLong(value));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getLong(field));
			}
    	});
        
        converters.register(DataType.STRING, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Strings are stored as UTF-8. Writing "" produces an empty array, which this
    			// reader skips, so an empty string does not come back as "".
    			tuple.setString(field, Bytes.toString(value));
    		}
    		
    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getString(field));
			}
    	});
        
        converters.register(DataType.TIMESTAMP, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Timestamps travel as the millisecond long written by toMsecs below and are
    			// rebuilt from that long.
    			tuple.setTimestamp(field, Timestamp.msecs(0L, Bytes.toLong(value)));
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				return Bytes.toBytes(tuple.getTimestamp(field).toMsecs());
			}
    	});
        
        converters.register(DataType.TUPLE, new HBaseFieldConverter() {
    		@Override 
    		public void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException {
    			if (value == null || value.length <=0) {
    				return;
    			}
    			// Decodes with the field's schema byte order, while the write side uses the nested
    			// tuple's schema byte order, so the two must match.
    			final Tuple t = field.getSchema().createTuple(value, 0, field.getSchema().getByteOrder());
    			tuple.setTuple(field, t);	
    		}

    		@Override
			public byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException {
				if (tuple.isNull(field)) {
					return null;
				}
				final Tuple val = tuple.getTuple(field);
		        Schema tupleSchema = val.getSchema();

		        // Copy the values into a fresh tuple of the same schema before serializing
		        final Tuple copiedTuple = tupleSchema.createTuple();
		        // Copies fields by index into a new tuple of the same schema, so the serialized
		        // form comes only from the values.
		        for (int i = 0; i < tupleSchema.getFieldCount(); ++i) {
		        	copiedTuple.setField(i, val.getField(i));
		        }
		        
		        tupleSchema = copiedTuple.getSchema();
				// The approximate schema size is only the starting capacity; getExactBufferCopy
				// trims the buffer to the bytes actually written.
				final ByteOrderedDataOutput bodo = new ByteOrderedDataOutput(SchemaUtil.getApproximateSize(tupleSchema), tupleSchema.getByteOrder());
				copiedTuple.serialize(bodo);
				return bodo.getExactBufferCopy();
			}
    	});
        // Closes the registry; every register call must come before this line.
        converters.finishedRegistering();
    }
     
    
    /**
     * This class defines the functor that will be called to convert to and from HBase.
     */
    public static abstract class HBaseFieldConverter implements DataType.Registry.Functor {
    	 /**
    	  * Writes the decoded cell value into the field, or leaves the field unchanged when value
    	  * is null or empty.
    	  */
    	 public abstract void fromHBaseField(byte[] value, Tuple tuple, Schema.Field field) throws StreamBaseException;
    	 /**
    	  * Returns the cell bytes for the field, or null when the field is null.
    	  */
    	 public abstract byte[] toHBaseField(Tuple tuple, Schema.Field field) throws StreamBaseException;
    } 
}
