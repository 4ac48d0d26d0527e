package com.melnodor.sb.adapter.tensorflow;

import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.tensorflow.Tensor;
import org.tensorflow.types.UInt8;

/**
 * Converts values between StreamBase tuple fields and TensorFlow tensors, with one converter
 * registered per StreamBase data type. A null tensor always converts to null, but every converter
 * throws on a null field value.
 */
public class TensorFlowConverter {
    /**
     * Abstract class for field conversion
     */
    public static abstract class TensorFlowFieldConverter implements DataType.Registry.Functor{
        /**
         * convert Object from DataType in TensorFlow to DataType in stream
         * @param object   Input object that requires conversion
         * @param completeDataType dataType of input Object
         * @return         Converted Output object
         * @throws StreamBaseException if conversion fails
         */
        public abstract Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException;

        /**
         * convert Object from DataType in stream to DataType in TensorFlow
         * @param object   Input object that requires conversion
         * @param completeDataType dataType of input Object
         * @param shape    shape of the Object
         * @param dataType expected TensorFlow dataType of the output
         * @return         Converted Output object
         * @throws StreamBaseException if conversion fails
         */
        public abstract Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String dataType) throws StreamBaseException;
    }

    /**
     * Accepts only these exact, case-sensitive spellings. Any other name, including a different
     * spelling of the same charset, throws.
     */
    private static Charset matchCharset(String encoding) throws StreamBaseException{
        switch(encoding) {
            case "UTF-8":
                return StandardCharsets.UTF_8;
            case "ISO_8859_1":
                return StandardCharsets.ISO_8859_1;
            case "US_ASCII":
                return StandardCharsets.US_ASCII;
            case "UTF_16":
                return StandardCharsets.UTF_16;
            case "UTF_16BE":
                return StandardCharsets.UTF_16BE;
            case "UTF_16LE":
                return StandardCharsets.UTF_16LE;
            default:
                throw new StreamBaseException(encoding + " is not a valid encoding.");

        }
    }

    /**
     * Copies a flat array, in row-major order, into a new nested array of the given shape.
     */
    private static Object reshape(Object flat, Class<?> component, long[] shape, int dm, int[] next) {
        Object nested = Array.newInstance(component, Arrays.stream(shape).skip(dm).mapToInt(d -> (int) d).toArray());
        for (int i = 0; i < shape[dm]; i++) {
            if (dm == shape.length - 1) {
                Array.set(nested, i, Array.get(flat, next[0]++));
            } else {
                Array.set(nested, i, reshape(flat, component, shape, dm + 1, next));
            }
        }
        return nested;
    }

    /**
     * Map of TensorFlowFieldConverter
     */
    public static final DataType.Registry<TensorFlowFieldConverter> converters = new DataType.Registry<>();

    /**
     * Register TensorFlowFieldConverters, start with register primitive data types
     */
    static {
        // Converters are registered once, when the class is initialised, keyed by StreamBase data
        // type.
        converters.register(DataType.INT, new TensorFlowFieldConverter(){
            /**
             * Convert int data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                // Only INT32 is accepted. INT64 tensors are rejected rather than narrowed.
                if (object.dataType() != org.tensorflow.DataType.INT32) {
                    throw new StreamBaseException("Error: cannot converting " + object.dataType().toString() + " to int value."); }
                return object.intValue();
            }

            /**
             * Convert int data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow int field cannot be set null");
                } else if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("int64")) {
                    // The int is widened to long, giving an INT64 tensor.
                    return Tensor.create(((Integer) object).longValue(), Long.class);
                } else if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("uint8")){
                    // uint8 is carried as an unsigned value in an INT64 tensor: -1 becomes
                    // 4294967295.
                    return Tensor.create(Integer.toUnsignedLong((Integer) object),Long.class);
                } else{
                    // A null or unrecognised type name gives an INT32 tensor.
                    return Tensor.create(object,Integer.class);
                }
            }
        });

        converters.register(DataType.DOUBLE, new TensorFlowFieldConverter(){
            /**
             * Convert double data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                org.tensorflow.DataType tensorDataType = object.dataType();
                // FLOAT tensors are accepted as well as DOUBLE.
                if (tensorDataType != org.tensorflow.DataType.DOUBLE && tensorDataType != org.tensorflow.DataType.FLOAT) {
                    throw new StreamBaseException("Error: cannot converting " + tensorDataType.toString() + " to double value.");
                }
                if(object.dataType() == org.tensorflow.DataType.DOUBLE){
                    return object.doubleValue();
                }
                // A float result is widened, so 0.1f reads back as 0.10000000149011612.
                return (double) object.floatValue();
            }

            /**
             * Convert double data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow double field cannot be set null");
                } else if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("float")) {
                    // Narrowing to float drops precision: 0.1 becomes the nearest float value.
                    return Tensor.create(((Double) object).floatValue(), Float.class);
                } else {
                        return Tensor.create(object,Double.class);
                    }
            }
        });

        converters.register(DataType.LONG, new TensorFlowFieldConverter(){
            /**
             * Convert long data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                org.tensorflow.DataType tensorDataType = object.dataType();
                // INT32 tensors are accepted alongside INT64, since every int fits in a long.
                if(tensorDataType != org.tensorflow.DataType.INT64 && tensorDataType != org.tensorflow.DataType.INT32){
                    throw new StreamBaseException("Error: cannot converting " + tensorDataType.toString() + " to long value.");
                }
                return object.longValue();
            }

            /**
             * Convert long data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow long field cannot be set null");
                } else if (tensorflowDataType != null && (tensorflowDataType.toLowerCase().equals("int32") || tensorflowDataType.toLowerCase().equals("uint8"))) {
                    throw new StreamBaseException(String.format("TensorFlow long field cannot be converted to %s, might cause data loss", tensorflowDataType == null ? "null" : tensorflowDataType.toLowerCase()));
                } else{
                    return Tensor.create(object,Long.class);
                }
            }
        });

        converters.register(DataType.STRING, new TensorFlowFieldConverter(){
            /**
             * Convert string data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                org.tensorflow.DataType tensorDataType = object.dataType();
                if(tensorDataType != org.tensorflow.DataType.STRING) {
                    throw new StreamBaseException("Error: cannot converting " + tensorDataType.toString() + " to string value."); }
                // The bytes are decoded with the charset matchCharset resolves from
                // TensorFlow.encoding, so an encoding name outside its list fails here.
                return new String(object.bytesValue(),matchCharset(TensorFlow.encoding));
            }

            /**
             * Convert string data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow string field cannot be set null");
                }
                try {
                    // Here the encoding name is resolved by String.getBytes rather than
                    // matchCharset, and an unknown name is reported as a StreamBaseException.
                    return Tensor.create(((String) object).getBytes(TensorFlow.encoding), String.class);
                } catch (UnsupportedEncodingException e) {
                    throw new StreamBaseException("unsupported encoding: " + e);
                }
            }
        });

        converters.register(DataType.BOOL, new TensorFlowFieldConverter(){
            /**
             * Convert bool data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                org.tensorflow.DataType tensorDataType = object.dataType();
                if(tensorDataType != org.tensorflow.DataType.BOOL) {
                    throw new StreamBaseException("Error: cannot converting " + tensorDataType.toString() + " to boolean value."); }
                return object.booleanValue();
            }

            /**
             * Convert bool data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow boolean field cannot be set null");
                }
                return Tensor.create(object, Boolean.class);
            }
        });

        converters.register(DataType.BLOB, new TensorFlowFieldConverter(){
            /**
             * Convert blob data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException{
                if (object == null) {
                    return null;
                }
                org.tensorflow.DataType tensorDataType = object.dataType();
                // A blob is read back from a STRING tensor, the same tensor type toTensorFlowField
                // creates for blobs.
                if(tensorDataType != org.tensorflow.DataType.STRING) {
                    throw new StreamBaseException("Error: cannot converting " + tensorDataType.toString() + " to string value."); }
                // The bytes are copied into the view, so the blob does not share the array
                // returned by bytesValue.
                return ByteArrayView.makeCopiedView(object.bytesValue());
            }

            /**
             * Convert blob data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow blob field cannot be set null");
                }
                // A blob is sent as a STRING tensor holding the view's bytes.
                byte[] byteData = ((ByteArrayView) object).copyBytes();
                return Tensor.create(byteData, String.class);
            }
        });

        converters.register(DataType.LIST, new TensorFlowFieldConverter(){
            /**
             * Convert list data type between tensor and tuple field
             * @param tensor   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> tensor, CompleteDataType completeDataType) throws StreamBaseException {
                // A null tensor converts to null. A scalar tensor, or one whose rank does not
                // match the schema, throws.
                if (tensor == null) {
                    return null;
                }
                if (tensor.numDimensions() > 0) {
                    // Array.newInstance takes int dimensions, so each long extent from the tensor
                    // is narrowed with a cast.
                    int[] shape = Arrays.stream(tensor.shape()).mapToInt(i -> (int) i).toArray();
                    int listDimension = findListDm(completeDataType);
                    // The list nesting depth of the schema must equal the tensor rank. A 3x4
                    // tensor fits list(list(double)) and is rejected for list(double).
                    if (listDimension == shape.length) {
                        Class<?> c = mapDataTypeClass(tensor.dataType());
                        Object copy;
                        if (c == byte.class) {
                            // string tensors are copied into byte arrays, which need one extra dimension
                            int[] stringShape = Arrays.copyOf(shape, shape.length + 1);
                            // The extra innermost extent is only a placeholder. listBuilder walks
                            // the original shape, so it never indexes this dimension, and each
                            // leaf it reads is a whole byte array.
                            stringShape[shape.length] = 1;
                            copy = ((Tensor) tensor).copyTo(Array.newInstance(c, stringShape));
                        } else {
                            copy = ((Tensor) tensor).copyTo(Array.newInstance(c, shape));
                        }
                        return listBuilder(copy, completeDataType, 0, shape);
                    } else {
                        throw new StreamBaseException("schema dimension and tensor result dimension does not match each other");
                    }
                } else {
                    throw new StreamBaseException("expecting a matrix or list of Tensor<?> result");
                }
            }

            // Counts how deeply list types are nested: list(list(int)) gives 2, and a non-list
            // type gives 0.
            private int findListDm(CompleteDataType completeDataType) {
                if (completeDataType.getElementType() == null) {
                    return 0;
                } else {
                    return 1 + findListDm(completeDataType.getElementType());
                }
            }

            // Builds nested lists from the copied array, recursing one dimension and one element
            // type per level. dm is the current depth, and leaves are reached when dm is the last
            // dimension. Each leaf becomes one list element: floats are widened to doubles, byte
            // arrays are decoded or wrapped, and anything else is added as the boxed value
            // Array.get returns.
            public List<Object> listBuilder(Object obj, CompleteDataType completeDataType, int dm, int[] shape) throws StreamBaseException{
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < shape[dm]; i++) {
                    Object subObj = Array.get(obj, i);
                    if (dm == shape.length - 1) {
                        if (subObj instanceof Float) {
                            list.add(((Float) subObj).doubleValue());
                        } else if (subObj instanceof byte[] && completeDataType == CompleteDataType.forStringList()) {
                            list.add(new String((byte[]) subObj,matchCharset(TensorFlow.encoding)));
                        } else if (subObj instanceof byte[] && completeDataType == CompleteDataType.forBlobList()) {
                            // Wraps the byte array produced by copyTo without a further copy,
                            // unlike the scalar BLOB path.
                            list.add(ByteArrayView.makeView((byte[]) subObj));
                        } else {
                            list.add(subObj);
                        }
                    } else {
                        Object o = listBuilder(subObj, completeDataType.getElementType(), dm + 1, shape);
                        list.add(o);
                    }
                }
                return list;
            }

            // Gives the primitive component class used to allocate the array that copyTo fills.
            // STRING maps to byte because string tensors are read back as byte arrays. Any other
            // TensorFlow type throws.
            private Class<?> mapDataTypeClass(org.tensorflow.DataType dataType) throws StreamBaseException{
                switch (dataType) {
                    case INT32:
                        return int.class;
                    case INT64:
                        return long.class;
                    case BOOL:
                        return boolean.class;
                    case FLOAT:
                        return float.class;
                    case DOUBLE:
                        return double.class;
                    case STRING:
                        return byte.class;
                    default:
                        throw new StreamBaseException(dataType + " type not supported");
                }
            }

            /**
             * Convert list data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException{
                if (object == null) {
                    throw new StreamBaseException("TensorFlow list field cannot be set null");
                }
                // The element type selects the branch below, and tensorflowDataType may narrow or
                // widen the values.
                CompleteDataType elementCompleteDataType = completeDataType.getElementType();
                Tensor<?> t = null;

                // An empty shape or a shape of [0] means a scalar input. The list must then hold
                // exactly one element, which is handed to the element converter with a null shape.
                // For example, [7] with shape [] becomes a scalar int tensor, while [7, 8] with
                // shape [] throws.
                if ((shape != null && shape.length == 1 && shape[0] == 0) || (shape != null && shape.length == 0)){
                    if (((List<?>) object).size() == 1){
                        return converters.get(elementCompleteDataType.getDataType()).toTensorFlowField(((List<?>) object).get(0), elementCompleteDataType, null, tensorflowDataType);
                    }
                    else {
                        throw new StreamBaseException(String.format("Input shape of [0] does not conform with the input list size of %s", ((List<?>) object).size()));
                    }
                }

                Object[] arrayObject = ((List<?>) object).toArray();

                // Only the first element type is examined, so the input list must be flat. The
                // shape argument supplies any higher rank, and nested list elements reach the
                // default branch.
                switch (elementCompleteDataType.getDataType()) {
                    case INT:
                        // Every element must already be of the target boxed type. A mismatch fails
                        // in the typed copy, and a null element fails when it is unboxed to a
                        // primitive.
                        Integer[] arrayInt = Arrays.copyOf(arrayObject, arrayObject.length, Integer[].class);
                        if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("int64")) {
                            long[] arraylong = new long[arrayInt.length];
                            for (int i = 0; i < arrayInt.length; i++) {
                                arraylong[i] = arrayInt[i].longValue();
                            }
                            // With a shape, the flat values fill that shape, so the element count
                            // must equal the product of its extents: shape [2,3] needs six values.
                            // Without a shape the tensor is one-dimensional.
                            t = shape == null ? Tensor.create(arraylong, Long.class) : Tensor.create(shape, LongBuffer.wrap(arraylong));
                        } else {
                            t = shape == null ? Tensor.create(ArrayUtils.toPrimitive(arrayInt), Integer.class) : Tensor.create(shape, IntBuffer.wrap(ArrayUtils.toPrimitive(arrayInt)));
                        }
                        break;
                    case DOUBLE:
                        // Each double is narrowed to float, so 0.1 is stored as the nearest float.
                        if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("float")){
                            Double[] arrayDouble = Arrays.copyOf(arrayObject, arrayObject.length,Double[].class);
                            float[] arrayfloat = new float[arrayDouble.length];
                            for (int i=0; i< arrayDouble.length; i++){
                                arrayfloat[i] = arrayDouble[i].floatValue();
                            }
                            t = shape == null ? Tensor.create(arrayfloat, Float.class) : Tensor.create(shape, FloatBuffer.wrap(arrayfloat));
                        } else {
                            t = shape == null ? Tensor.create(ArrayUtils.toPrimitive(Arrays.copyOf(arrayObject, arrayObject.length, Double[].class)), Double.class)
                                    : Tensor.create(shape, DoubleBuffer.wrap(ArrayUtils.toPrimitive(Arrays.copyOf(arrayObject, arrayObject.length, Double[].class))));
                        }
                        break;
                    case LONG:
                        Long[] arrayLong = Arrays.copyOf(arrayObject, arrayObject.length, Long[].class);
                        if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("int32")) {
                            int[] arrayint = new int[arrayLong.length];
                            for (int i = 0; i < arrayLong.length; i++) {
                                // Unlike the scalar LONG converter, the list path allows int32 and
                                // keeps only the low 32 bits, so 4294967297 becomes 1.
                                arrayint[i] = arrayLong[i].intValue();
                            }
                            t = shape == null ? Tensor.create(arrayint, Integer.class) : Tensor.create(shape, IntBuffer.wrap(arrayint));
                        }else if (tensorflowDataType != null && tensorflowDataType.toLowerCase().equals("uint8")) {
                            byte[] arrayshort = new byte[arrayLong.length];
                            for (int i = 0; i < arrayLong.length; i++) {
                                arrayshort[i] = arrayLong[i].byteValue();
                            }
                            t = Tensor.create(UInt8.class, shape == null ? new long[]{arrayshort.length} : shape, ByteBuffer.wrap(arrayshort));
                        }else{
                            t = shape == null ? Tensor.create(ArrayUtils.toPrimitive(Arrays.copyOf(arrayObject, arrayObject.length, Long[].class)), Long.class)
                                    : Tensor.create(shape, LongBuffer.wrap(ArrayUtils.toPrimitive(Arrays.copyOf(arrayObject, arrayObject.length, Long[].class))));
                        }
                        break;
                    case BOOL:
                        boolean[] arrayBool = ArrayUtils.toPrimitive(Arrays.copyOf(arrayObject, arrayObject.length, Boolean[].class));
                        t = shape == null ? Tensor.create(arrayBool, Boolean.class) : Tensor.create(reshape(arrayBool, boolean.class, shape, 0, new int[]{0}), Boolean.class);
                        break;
                    case STRING:
                        byte[][] byteMatrix = new byte[((List<?>) object).size()][];
                        for (int i = 0; i < ((List<?>) object).size(); i++){
                            byteMatrix[i] = ((String)((List<?>) object).get(i)).getBytes(matchCharset(TensorFlow.encoding));
                        }
                        t = shape == null ? Tensor.create(byteMatrix, String.class) : Tensor.create(reshape(byteMatrix, byte[].class, shape, 0, new int[]{0}), String.class);
                        break;
                    case BLOB:
                        ByteArrayView[] byteArrayView = Arrays.copyOf(arrayObject, arrayObject.length, ByteArrayView[].class);
                        byte[][] bytes = new byte[byteArrayView.length][];
                        for (int i = 0; i < byteArrayView.length; i++){
                            bytes[i] = byteArrayView[i].copyBytes();
                        }
                        t = Tensor.create(bytes, String.class);
                        break;
                    default:
                        throw new StreamBaseException("Unknown element data type : " + elementCompleteDataType.getDataType());
                }
                return t;
            }
        });

        converters.register(DataType.TUPLE, new TensorFlowFieldConverter(){
            /**
             * Convert tuple data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException {
                if (object == null) {
                    return null;
                }
                Schema outputSchema = completeDataType.getSchema();
                Tuple outputTuple = outputSchema.createTuple();
                // Both value and shape must be fields of the output schema, whatever else it
                // contains.
                List<String> mustHaveFields = Arrays.asList("value","shape");
                List<String> fields = new ArrayList<>();
                for(Schema.Field f: outputSchema.fields()) {
                    fields.add(f.getName());
                }

                if(!fields.containsAll(mustHaveFields)){
                    throw new StreamBaseException("output schema needs to contain value and shape as field");
                }

                DataType schemaDataType = outputSchema.getField("value").getDataType();
                // The tensor is converted by whichever converter matches the value field's type,
                // so that field decides the accepted tensor types and ranks.
                Object value = converters.get(schemaDataType).fromTensorFlowField(object, outputSchema.getField("value").getCompleteDataType());

                outputTuple.setField("value",value);

                long[] shape = object.shape();
                // The shape is stored as a list of Long values, one per tensor dimension. A scalar
                // tensor gives an empty list.
                outputTuple.setField("shape", Arrays.stream(shape).boxed().collect(Collectors.toList()));

                return outputTuple;
            }

            /**
             * Convert tuple data type between tensor and tuple field
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shapes, String tensorflowDataType) throws StreamBaseException {
                if (object == null) {
                    throw new StreamBaseException("TensorFlow tuple field cannot be set null");
                }
                List<?> value = ((Tuple) object).getList("value");
                String dataType;
                // A null or empty dataType field falls back to the name of the value list's
                // element type from the schema.
                if (((Tuple) object).isNull("dataType") || ((Tuple) object).getString("dataType").isEmpty()) {
                    dataType = completeDataType.getSchema().getField("value").getElementType().getDataType().getName();
                } else{
                    dataType = ((Tuple) object).getString("dataType");
                }
                // The resolved name must be one of these six, compared ignoring case. Names
                // outside this set, uint8 included, are rejected before the list converter runs.
                if (! Arrays.asList("int32","float","int64","double","bool","string").contains(dataType.toLowerCase())){
                    throw new StreamBaseException("Invalid dataType:" + dataType);
                }
                // The shape list is copied into long values, so every element must be a Long.
                long[] shape = ArrayUtils.toPrimitive(Arrays.copyOf(((Tuple) object).getList("shape").toArray(), ((Tuple) object).getList("shape").toArray().length, Long[].class));
                CompleteDataType passinCompleteDataType = completeDataType.getSchema().getField("value").getCompleteDataType();
                // The tuple is converted by the LIST converter, using the value field's list type,
                // the shape from the tuple and the resolved dataType.
                return converters.get(DataType.LIST).toTensorFlowField(value,passinCompleteDataType,shape, dataType);
            }
        });

        // Registering FUNCTION, CAPTURE and TIMESTAMP gives these types an entry that fails with a
        // clear message in both directions.
        converters.register(DataType.FUNCTION, new TensorFlowFieldConverter(){
            /**
             * FUNCTION data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException {
                throw new StreamBaseException("FUNCTION data types not supported by TensorFlow");
            }

            /**
             * FUNCTION data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException {
                throw new StreamBaseException("FUNCTION data types not supported by TensorFlow");
            }
        });

        converters.register(DataType.CAPTURE, new TensorFlowFieldConverter(){
            /**
             * CAPTURE data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException {
                throw new StreamBaseException("Capture data types not supported by TensorFlow");
            }

            /**
             * CAPTURE data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException {
                throw new StreamBaseException("Capture data types not supported by TensorFlow");
            }
        });

        converters.register(DataType.TIMESTAMP, new TensorFlowFieldConverter(){
            /**
             * TIMESTAMP data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Object fromTensorFlowField(Tensor<?> object, CompleteDataType completeDataType) throws StreamBaseException {
                throw new StreamBaseException("TimeStamp data types not supported by TensorFlow");
            }

            /**
             * TIMESTAMP data types not supported by TensorFlow
             * @param object   Input object that requires conversion
             * @param completeDataType dataType of input Object
             * @param shape    shape of the Object
             * @param tensorflowDataType dataType of expected output type of input Object
             * @return         Converted Output object
             * @throws StreamBaseException if conversion fails
             */
            @Override
            public Tensor<?> toTensorFlowField(Object object, CompleteDataType completeDataType, long[] shape, String tensorflowDataType) throws StreamBaseException {
                throw new StreamBaseException("TimeStamp data types not supported by TensorFlow");
            }
        });

        // Runs after every converter above is registered, at the end of the static block.
        converters.finishedRegistering();
    }
}
