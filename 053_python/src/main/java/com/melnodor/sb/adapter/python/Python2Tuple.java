/*
 * Converts values unpickled from Python into StreamBase field values, driven by the target
 * CompleteDataType. convert dispatches on the data type, and convertMap and convertList call back
 * into convert for each field or element. Nested tuples and lists are therefore converted
 * depth-first. Each typed converter returns null for null input and throws
 * IllegalArgumentException, naming the class, for an input type it does not accept.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.python.numpy.NDArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.razorvine.pickle.objects.ComplexNumber;
import net.razorvine.pickle.objects.Time;
import net.razorvine.pickle.objects.TimeDelta;

public class Python2Tuple {

    /**
     * Only the nine listed types are handled, and any other data type throws even when value is
     * null. LIST passes its element type and TUPLE its nested schema down to the recursive
     * converters.
     */
    public static Object convert(CompleteDataType type, Object value) {
        switch (type.getDataType()) {
            case BOOL:
                return convertBool(value);
            case DOUBLE:
                return convertDouble(value);
            case INT:
                return convertInt(value);
            case LONG:
                return convertLong(value);
            case STRING:
                return convertString(value);
            case TIMESTAMP:
                return convertTimestamp(value);
            case BLOB:
                return convertBlob(value);
            case LIST:
                return convertList(type.getElementType(), value);
            case TUPLE:
                return convertMap(type.getSchema(), value);
            default:
                throw new IllegalArgumentException("Unsupported field type: " + type.getDataType());
        }
    }

    /**
     * Fields are looked up by name, so a key missing from the map gives a null field and map keys
     * with no matching field are ignored. For schema (a int, b string) and map {a: 3, c: 9}, the
     * tuple gets a=3 and b=null.
     */
    public static Tuple convertMap(Schema schema, Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Tuple tuple = schema.createTuple();

            for (Schema.Field f : schema.fields()) {
                try {
                    // A StreamBaseException from setField is rethrown unchecked, so conversion
                    // stops at the first failing field and no tuple is returned.
                    tuple.setField(f, convert(f.getCompleteDataType(), map.get(f.getName())));
                } catch (StreamBaseException e) {
                    throw new RuntimeException("Failed setting the field", e);
                }
            }

            return tuple;
        } else {
            throw new IllegalArgumentException("Unsupported tuple type: " + value.getClass());
        }
    }

    public static List<Object> convertList(CompleteDataType elementType, Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            List<Object> list = new ArrayList<>(values.size());
            for (Object o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (Object o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof byte[]) {
            byte[] values = (byte[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (byte o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof char[]) {
            char[] values = (char[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (char o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof short[]) {
            short[] values = (short[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (short o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof int[]) {
            int[] values = (int[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (int o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof long[]) {
            long[] values = (long[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (long o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof float[]) {
            float[] values = (float[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (float o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if (value instanceof double[]) {
            double[] values = (double[]) value;
            List<Object> list = new ArrayList<>(values.length);
            for (double o : values) {
                list.add(convert(elementType, o));
            }
            return list;
        } else if(value instanceof Iterable) {
        	Iterable<?> values = (Iterable<?>) value;
        	List<Object> list = new ArrayList<>();
        	for (Object o : values) {
        		list.add(convert(elementType,o ));
        	}
        	return list;
        } else if (value instanceof NDArray) {
            List<Object> list = new ArrayList<>();
            // A one-dimensional array has its items converted directly. With more dimensions, each
            // getItem(i) is cast to a sub-array and converted with elementType, which re-enters
            // convertList when elementType is a list type. Shape [2, 3] yields a list of 2
            // entries, each built from 3 items.
            int[] shape = ((NDArray)value).getShape();
            if (shape.length == 1) {
                for (int i = 0; i < shape[0]; i++) {
                    list.add(convert(elementType, ((NDArray)value).getItem(i)));
                }
            } else {
                for (int i = 0; i < shape[0]; i++) {
                    NDArray subValue = (NDArray) ((NDArray)value).getItem(i);
                    list.add(convert(elementType, subValue));
                }
            }
            return list;
        } else {
            throw new IllegalArgumentException("Unsupported list type: " + value.getClass());
        }
    }

    public static ByteArrayView convertBlob(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            // Only byte[] is accepted, and it is wrapped by ByteArrayView.makeView.
            return ByteArrayView.makeView((byte[]) value);
        } else {
            throw new IllegalArgumentException("Unsupported blob type: " + value.getClass());
        }
    }

    public static String convertString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof byte[]) {
            try {
                // The bytes are decoded with the ascii charset, which every Java runtime is
                // required to provide.
                return new String((byte[]) value, "ascii");
            } catch (UnsupportedEncodingException e) {
                throw new Error("'ascii' charset not found???");
            }
        } else if (value instanceof char[]) {
            return new String((char[]) value);
        } else if (value instanceof Integer) {
            return ((Integer) value).toString();
        } else if (value instanceof Long) {
            return ((Long) value).toString();
        } else {
            throw new IllegalArgumentException("Unsupported string type: " + value.getClass());
        }
    }

    public static Boolean convertBool(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // The number is widened with doubleValue before the zero test. So 0.5 gives true, and a
            // long of 4294967296 (2^32) also gives true, as any nonzero value does.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof Character) {
            // Character zero gives false, and any other character gives true.
            return ((Character) value).charValue() != '\0';
        } else {
            throw new IllegalArgumentException("Unsupported boolean type: " + value.getClass());
        }
    }

    public static Integer convertInt(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // intValue narrows the way a Java cast does. Double 2.9 gives 2, and Long 4294967297
            // gives 1 because only the low 32 bits are kept.
            return ((Number) value).intValue();
        } else if (value instanceof Character) {
            return (int) ((Character) value).charValue();
        } else if (value instanceof ComplexNumber) {
            // Only the real part is kept, truncated toward zero, so 3.7+2j gives 3.
            return (int) ((ComplexNumber) value).getReal();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else {
            throw new IllegalArgumentException("Unsupported int type: " + value.getClass());
        }
    }

    public static Long convertLong(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // longValue drops fractions, so Double -1.9 gives -1.
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            return (long) ((Character) value).charValue();
        } else if (value instanceof ComplexNumber) {
            return (long) ((ComplexNumber) value).getReal();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0;
        } else {
            throw new IllegalArgumentException("Unsupported long type: " + value.getClass());
        }
    }

    public static Double convertDouble(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // Fractions are kept, a ComplexNumber loses its imaginary part, and Booleans give 1.0
            // or 0.0.
            return ((Number) value).doubleValue();
        } else if (value instanceof Character) {
            return (double) ((Character) value).charValue();
        } else if (value instanceof ComplexNumber) {
            return ((ComplexNumber) value).getReal();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1d : 0;
        } else {
            throw new IllegalArgumentException("Unsupported double type: " + value.getClass());
        }
    }

    public static Object convertTimestamp(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof TimeDelta) {
            // Create a pure time timestamp. Populate with the most significant value
            TimeDelta t = (TimeDelta) value;
            // The duration is summed in milliseconds with microseconds truncated. days=1,
            // seconds=30, microseconds=1999 gives 86400000 + 30000 + 1 = 86430001. This branch
            // passes 1 as the first argument of Timestamp.msecs, while the Time and Calendar
            // branches pass 0.
            return Timestamp.msecs(1, (t.days * 86400000L) + (t.seconds * 1000L) + (t.microseconds / 1000L));
        } else if (value instanceof Time) {
            Time t = (Time) value;
            // A time of day becomes milliseconds since midnight, so 01:02:03.004500 gives 3600000
            // + 120000 + 3000 + 4 = 3723004.
            return Timestamp.msecs(0, (t.hours * 3600000L) + (t.minutes * 60000L) + (t.seconds * 1000L) + (t.microseconds / 1000L));
        } else if (value instanceof Calendar) {
            // Create a full timestamp. Populate with the most significant value
            Calendar t = (Calendar) value;
            // getTimeInMillis gives the Calendar's instant as milliseconds since the epoch.
            return Timestamp.msecs(0, t.getTimeInMillis());
        } else {
            throw new IllegalArgumentException("Unsupported timestamp type: " + value.getClass().toString());
        }

    }
}
