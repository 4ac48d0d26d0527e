/*
 * Converts values in both directions between StreamBase tuple fields and eFTL message fields,
 * using one converter per StreamBase data type held in a static registry. The registry is filled
 * once when the class loads. The tuple and list converters look up each field's or element's
 * converter in that same registry, which lets nested tuples and lists convert recursively. toEFTL
 * writes into the given message only when that message is non-null, and it returns the converted
 * value either way. Element and sub-tuple conversions use that return value to build arrays and
 * nested messages without writing a field. Unset fields and mismatched types come back as null,
 * and null values are never written.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.tibco.eftl.Connection;
import com.tibco.eftl.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no instance state; all behavior lives in the static registry and its initializer.
 */
public class EFTLDataConverter {

	/**
	 * Per-type contract. fromEFTL reads fieldname from message and returns the StreamBase value or
	 * null. toEFTL converts value, writes it under fieldname when message is non-null, and returns
	 * the converted eFTL-side value. The connection reference is used only where a nested message
	 * must be created.
	 */
	public static abstract class EFTLMessageConverter implements DataType.Registry.Functor {
        public abstract Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException;

        public abstract Object toEFTL(AtomicReference<Connection> connection, Message message, Object value,
            String fieldname, CompleteDataType type) throws StreamBaseException;
    }

    /**
     * Keyed by CompleteDataType. The tuple and list converters call get on this same instance, so
     * a nested field type converts only through a converter registered below.
     */
    public static final DataType.Registry<EFTLMessageConverter> converters = new DataType.Registry<EFTLMessageConverter>();

    /**
     * Runs once at class load. finishedRegistering is called last, so every register call must
     * stay above it.
     */
    static
    {
        converters.register( DataType.BLOB, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                // An unset field returns null without reading the message, and so does a declared
                // type other than BLOB.
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.BLOB)) {
                    return message.getOpaque(fieldname);
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message,
            		Object value, String fieldname, CompleteDataType type)
                    throws StreamBaseException {
            	byte[] result = null;
                // A null value, a value that is not a ByteArrayView, or a zero-length blob is not
                // written and returns null, so an empty blob leaves the field absent.
                if( value != null && (value instanceof ByteArrayView) && ((ByteArrayView)value).length() > 0)
                {                	
                	result = ((ByteArrayView)value).copyBytes();
                	if( message != null)
                		message.setOpaque(fieldname, result);
                }
                return result;
            }
        });

        converters.register( DataType.BOOL, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.BOOL)) {
                    // Booleans travel as longs, and only exactly 1 reads as true: 0, 2 and -1 all
                    // give false.
                    return new Boolean(message.getLong(fieldname) == 1);
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message,
            		Object value, String fieldname, CompleteDataType type)
                    throws StreamBaseException {
            	Long result = null;
                if( value != null && (value instanceof Boolean))
                {
                	// true becomes 1L and false becomes 0L, which matches the read side.
                	result = ((Boolean)value ? 1L : 0L);
                	if( message != null)
                		message.setLong(fieldname, result);
                }
                return result;
            }
        });        
        
        converters.register( DataType.INT, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.INT)) {
                    // intValue keeps the low 32 bits, so a wire value of 4294967297 reads as 1.
                    return new Integer(message.getLong(fieldname).intValue());
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	Long result = null;
                if( value != null && (value instanceof Integer))
                {
                	// Ints are widened and stored with the long setter, the same as LONG and BOOL.
                	result = ((Integer)value).longValue();
                	if( message != null)
                		message.setLong(fieldname, result);
                }
                return result;
            }
        });

        converters.register( DataType.LONG, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.LONG)) {
                    return message.getLong(fieldname);
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	Long result = null;
                if( value != null && (value instanceof Long))
                {
                	result = (Long)value;
                	if( message != null)
                		message.setLong(fieldname, result);
                }
                return result;
            }
        });

        converters.register( DataType.DOUBLE, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.DOUBLE)) {
                    return message.getDouble(fieldname);
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	Double result = null;
                // Only Double instances are written; a Float or Integer value returns null and
                // sets nothing.
                if( value != null && (value instanceof Double))
                {
                	result = (Double)value;
                	if( message != null)
                		message.setDouble(fieldname, result);
                }
                return result;
            }
        });

        converters.register( DataType.STRING, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.STRING)) {
                    return message.getString(fieldname);
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	String result = null;
                if( value != null && (value instanceof String))
                {
                	result = (String)value;
                	if( message != null)
                		message.setString(fieldname, result);
                }
                return result;
            }
        });

        converters.register( DataType.TIMESTAMP, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (message.isFieldSet( fieldname ) && type.getDataType().equals(DataType.TIMESTAMP)) {
                    // Wraps the message's Date in a StreamBase Timestamp; toEFTL reverses this
                    // with toDate.
                    return new Timestamp(message.getDate(fieldname));
                } else {
                    return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	Date result = null;
                if( value != null && (value instanceof Timestamp))
                {
                	result = ((Timestamp)value).toDate();
                	if( message != null)
                		message.setDate(fieldname, result);
                }
                return result;
            }
        });        
        
        converters.register( DataType.TUPLE, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                // There is no isFieldSet check and fieldname is ignored. The caller passes the
                // message that directly holds this tuple's fields: the top-level message, or a
                // sub-message it fetched.
                if (!type.getDataType().equals(DataType.TUPLE)) {
                    return null;
                }
                Schema schema = type.getSchema();
                Tuple tuple = schema.createTuple();
                // Iteration is driven by the message's field names, not the schema. Message fields
                // missing from the schema are skipped, and schema fields missing from the message
                // stay null in the new tuple.
                for (String msgFieldName : message.getFieldNames()) {
                    Schema.Field field;
                    if (schema.hasField(msgFieldName)) {
                        field = schema.getField(msgFieldName);
                        CompleteDataType completeDataType = field.getCompleteDataType();
                        EFTLMessageConverter converter = converters.get(completeDataType);
                        // For a nested tuple, the sub-message is passed down so the recursive call
                        // reads its fields directly. Every other type is read from this message by
                        // name.
                        Message msg = message;
                        if (completeDataType.getDataType().equals(DataType.TUPLE)) {
                            msg = message.getMessage(msgFieldName);
                        }
                        Object value = converter.fromEFTL(msg, msgFieldName, completeDataType);
                        // Null means the field was unset or its type did not match, so the tuple
                        // field is left null.
                        if (value != null) {
                            tuple.setField(msgFieldName, value);
                        }
                    }
                }
                return tuple;
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	if( value == null)
            		return null;
            	
                Tuple tpl = (Tuple)value;
                // A null fieldname flattens the tuple's fields into the given message instead of
                // nesting them.
                if( fieldname == null)
                {
                	// If no fieldname is provided then we want to add the fields of this tuple
                	// to the current message.
                    for (Schema.Field f : tpl.getSchema().getFields()) {
                        EFTLMessageConverter c = converters.get(f.getCompleteDataType());
                        // Null tuple fields are passed as null, and each scalar converter then
                        // writes nothing, so those message fields stay unset.
                        c.toEFTL(connection, message, tpl.isNull(f) ? null : tpl.getField(f), f.getName(),
                                    f.getCompleteDataType());
                    }                	
                    return null;
                }
                
                // Set this tuple as a field in the provided message
                Message msg = connection.get().createMessage();
                // Fields go into a new message created from the connection held in the reference,
                // so that reference must hold a live Connection here.
                for (Schema.Field f : tpl.getSchema().getFields()) {
                    EFTLMessageConverter c = converters.get(f.getCompleteDataType());
                    c.toEFTL(connection, msg, tpl.isNull(f) ? null : tpl.getField(f), f.getName(),
                                f.getCompleteDataType());
                }
                // message is null when the list converter calls this for an element; it needs only
                // the returned Message.
                if( message != null)
                	message.setMessage(fieldname, msg);
                // Returning the sub-message lets the list converter collect tuple elements into a
                // Message array.
                return msg;
            }
        });        

        converters.register( DataType.LIST, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                if (!message.isFieldSet( fieldname )) {
                    return null;
                }
                // The branch is chosen by the array type the message reports, not the declared
                // list type, except for long arrays.
                switch (message.getFieldType(fieldname)) {
                    case DATE_ARRAY:
                        Date[] dateValues = message.getDateArray(fieldname);
                        List<Timestamp> timestampValues = new ArrayList<Timestamp>();
                        for (Date d : dateValues) {
                            // Null dates stay as null entries, so positions are kept.
                            timestampValues.add(d == null ? null : new Timestamp(d));
                        }
                        return timestampValues;
                    case DOUBLE_ARRAY:
                        // Arrays.asList returns a fixed-size list backed by the array.
                        return Arrays.asList(message.getDoubleArray(fieldname));
                    case LONG_ARRAY:
                        Long[] longValues = message.getLongArray(fieldname);
                        // Long arrays carry bool, int and long lists alike, so the element type
                        // decides. For example, [1, 0, 5] reads as [true, false, false] for a bool
                        // list and as Integers [1, 0, 5] for an int list. Any other element type
                        // gives null.
                        if (type.getElementType().getDataType().equals(DataType.BOOL)) {
                            List<Boolean> booleanValues = new ArrayList<Boolean>();
                            for (Long l : longValues) {
                                booleanValues.add(l == null ? null : l == 1 ? true : false);
                            }
                            return booleanValues;
                        } else if (type.getElementType().getDataType().equals(DataType.INT)) {
                            List<Integer> intValues = new ArrayList<Integer>();
                            for (Long l : longValues) {
                                intValues.add(l == null ? null : l.intValue());
                            }
                            return intValues;
                        } else if (type.getElementType().getDataType().equals(DataType.LONG)) {
                            return Arrays.asList(longValues);
                        } else {
                            return null;
                        }
                    case MESSAGE_ARRAY:
                        Message[] messageValues = message.getMessageArray(fieldname);
                        List<Tuple> tupleValues = new ArrayList<Tuple>();
                        for (Message msg : messageValues) {
                            // Each sub-message is converted by the element type's converter with a
                            // null fieldname, which the tuple converter ignores.
                            tupleValues.add(msg == null ? null : (Tuple) converters.get(
                                type.getElementType()).fromEFTL(msg, null, type.getElementType()));
                        }
                        return tupleValues;
                    case STRING_ARRAY:
                        return Arrays.asList(message.getStringArray(fieldname));
                    // Other wire types, such as a single scalar, give null.
                    default:
                        return null;
                }
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	List<Object> result = null;
                // A null or non-List value leaves result null, so nothing is written and null is
                // returned.
                if( value != null && (value instanceof List))
                {
                	List<?> list = (List<?>)value;
                	result = new ArrayList<Object>();
                    for( Object v : list)
                    {                    		                    	
                    	// Null elements are dropped, so [a, null, b] is published as a two-element
                    	// array and later positions shift.
                    	if( v != null )
                    	{
                    		EFTLMessageConverter c = converters.get(type.getElementType());
                        	// With a null message the element converter only returns the converted
                        	// form: Integer and Boolean become Long, Timestamp becomes Date, and
                        	// Tuple becomes a new Message. This is why INT, LONG and BOOL share
                        	// the Long[] case below.
                        	result.add(c.toEFTL(connection, null, v, fieldname, type.getElementType()));
                    	}
                    }
                }
                
                if( message != null && result != null)
                {
                	// The array type must match what the element converters returned, since
                	// toArray throws ArrayStoreException for an element of another type.
                	switch(type.getElementType().getDataType())
                	{
                		case STRING :
                			message.setArray(fieldname, result.toArray(new String[0]));
                			break;
                		case INT :
                		case LONG :
                		case BOOL :
                			message.setArray(fieldname, result.toArray(new Long[0]));
                			break;
                		case DOUBLE :
                			message.setArray(fieldname, result.toArray(new Double[0]));
                			break;
                		case BLOB :
                			message.setOpaque(fieldname, ArrayUtils.toPrimitive(result.toArray(new Byte[0])));
                			break;
                		case TIMESTAMP :
                			message.setArray(fieldname, result.toArray(new Date[0]));
                			break;
                		case TUPLE :
                			message.setArray(fieldname, result.toArray(new Message[0]));
                			break;
                		// A list whose elements are lists is not written, and null is returned
                		// instead of the converted list.
                		case LIST :
                			return null;
                	}
                }
                // Also reached when message is null, for example when this list is an element of
                // another list.
                return result;
            }
        });
        
        converters.register( DataType.FUNCTION, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
                // Function fields are neither read nor written; registering them lets tuple and
                // list conversion find a converter for such fields.
                return null;
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {                    	
            	return null;
            }
        });
        
        converters.register( DataType.CAPTURE, new EFTLMessageConverter() {
            @Override
            public Object fromEFTL(Message message, String fieldname, CompleteDataType type) throws StreamBaseException {
            	// Capture fields, like function fields, are neither read nor written.
            	return null;
            }

            @Override
            public Object toEFTL(AtomicReference<Connection> connection, Message message, Object value, String fieldname, CompleteDataType type) throws StreamBaseException {
            	return null;
            }
        });
        
        // Closes the registry after the last register call above.
        converters.finishedRegistering();
    }    
}
