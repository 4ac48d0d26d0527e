/*
 * Converts values between StreamBase tuple fields and protobuf dynamic messages through a static
 * registry that holds one converter pair per StreamBase data type. Each converter picks its
 * conversion from the Java type of the protobuf field descriptor it is given, and returns null
 * when that Java type is not one it handles. The TUPLE converter walks a message's set fields or a
 * tuple's schema fields and hands each value to the converter registered for that field's type,
 * recursing into nested messages. The LIST converter does the same for each element. The static
 * block registers every pair and then calls finishedRegistering, and only the TIMESTAMP converter
 * reads the timestamp format string that every call passes along.
 */
package com.melnodor.sb.adapter.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;
import com.google.protobuf.WireFormat.JavaType;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Helper class that converts StreamBase to/from Protocol Buffers wire formats.
 */
public class ProtobufConverter {

    /** Generics helper for tuple to/from protobuf converters */
    public static final DataType.Registry<ProtobufFieldConverter> converters =
        new DataType.Registry<ProtobufFieldConverter>();

    static{
        // The DOUBLE converter works with protobuf double, float and int64 descriptors, so one
        // StreamBase double field can map to any of the three.
        converters.register
            (DataType.DOUBLE, new ProtobufFieldConverter(){
                // Reads a protobuf value for a double field and returns it without changing its
                // boxed type.
                @Override
                public Object fromProtobufField
                    (Object src, CompleteDataType completeDataType,
                        Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                        String timestampFormat)
                    throws StreamBaseException
                {
                    // A null value or a missing field descriptor gives null, which the caller uses
                    // as the field value.
                    if(src == null || parentFieldDescriptor == null){
                        return null;
                    }

                   // A repeated protobuf field arrives as a List: a one-element list such as [2.5]
                   // is unwrapped to 2.5, while a list of any other size, including an empty one,
                   // throws.
                   Object res = src;
                   if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                       res =  ((List<?>) src).get(0);
                   else if(src instanceof List)
                       throw new StreamBaseException("Input stream is a list but requiring a Double for field : " + parentFieldDescriptor.getName());

                   // The boxed protobuf value is returned as is, so a float descriptor yields a
                   // Float and an int64 descriptor a Long, not a Double. Any other descriptor type
                   // yields null.
                   if(!parentFieldDescriptor.getLiteJavaType().equals(JavaType.DOUBLE)
                           && !parentFieldDescriptor.getLiteJavaType().equals(JavaType.FLOAT)
                           && !parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG))
                       return null;

                    return res;
                }

                // Writes a StreamBase double into the Java type the descriptor asks for. The value
                // must be a Double, because each branch casts it.
                @Override
                public Object toProtobufField
                    (Object src, CompleteDataType completeDataType,
                        Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                        String timestampFormat)
                    throws StreamBaseException
                {
                    // A null value throws, unlike the read side, which maps null to null.
                    if(src == null){
                        throw new StreamBaseException("Protobuf float field cannot be set null");
                    }

                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.DOUBLE))
                        return (Double )src;
                    // A float field narrows the double to the nearest float, so 0.1 becomes the
                    // float closest to 0.1.
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.FLOAT))
                        return new Float(((Double) src).doubleValue());
                    // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3. A
                    // warning goes to standard error on every such call.
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG)){
                        System.err.println("Description asking for type long but tuple provided as double, the output tuple value will lose precision");
                        return (long)((double) (Double) src);
                    }
                    // Any other descriptor type gives null, and the TUPLE converter then leaves
                    // the protobuf field unset.
                    return null;
                }
            }
        );

        // The STRING converter maps only protobuf string descriptors and gives null for all other
        // types.
        converters.register
            (DataType.STRING, new ProtobufFieldConverter(){
                @Override
                public Object fromProtobufField
                    (Object src, CompleteDataType completeDataType,
                        Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                        String timestampFormat)
                    throws StreamBaseException
                {
                    // A null value or a missing field descriptor gives null.
                    if(src == null || parentFieldDescriptor == null){
                        return null;
                    }

                    // A one-element list is unwrapped, and a list of any other size throws, as in
                    // the other scalar converters.
                    Object res = src;
                    if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                        res =  ((List<?>) src).get(0);
                    else if(src instanceof List)
                        throw new StreamBaseException("Input stream is a list but requiring a String for field : " + parentFieldDescriptor.getName());

                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING))
                            return res.toString();
                    return null;
                }

                // Writes a tuple string into a protobuf string field.
                @Override
                public Object toProtobufField
                    (Object src, CompleteDataType completeDataType,
                        Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                        String timestampFormat)
                    throws StreamBaseException
                {
                   // The null check sits inside the STRING branch, so a null value for a
                   // non-string descriptor returns null instead of throwing.
                   if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING)){
                       if(src == null) {
                           throw new StreamBaseException("Protobuf String field cannot be set null");
                       }
                       return src.toString();
                   }
                    return null;
                }

            }
        );

        // The INT converter maps StreamBase ints to protobuf int32 fields only.
        converters.register(
                DataType.INT, new ProtobufFieldConverter(){
                    @Override
                    public Object fromProtobufField
                        (Object src, CompleteDataType completeDataType,
                            Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                            String timestampFormat)
                        throws StreamBaseException
                    {
                        // A null value or a missing field descriptor gives null.
                        if(src == null || parentFieldDescriptor == null){
                            return null;
                        }

                        // The same single-element list unwrapping applies as for doubles and
                        // strings.
                        Object res = src;
                        if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                            res =  ((List<?>) src).get(0);
                        else if(src instanceof List)
                            throw new StreamBaseException("Input stream is a list but requiring a Int for field : " + parentFieldDescriptor.getName());

                        // The cast unboxes an Integer, so any other boxed type here throws
                        // ClassCastException.
                        if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.INT))
                                return (int) res;
                        return null;
                    }

                    @Override
                    public Object toProtobufField
                            (Object src, CompleteDataType completeDataType,
                             Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                             String timestampFormat)
                            throws StreamBaseException
                    {
                        // The null check applies only to int32 descriptors, and the value must be
                        // an Integer.
                        if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.INT)){
                            if(src == null) {
                                throw new StreamBaseException("Protobuf int field cannot be set null");
                            }
                            return (int) src;
                        }
                        return null;
                    }

                }
            );

        // The TIMESTAMP converter stores timestamps as a millisecond count in int64 or double
        // fields, or as text in string fields using the timestampFormat pattern.
        converters.register(DataType.TIMESTAMP, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null value or a missing field descriptor gives null. Unlike the scalar
                // converters above, this converter does no list unwrapping.
                if(src == null || parentFieldDescriptor == null){
                    return null;
                }

                    // An int64 value is passed as the millisecond argument of Timestamp.msecs, and
                    // a double value goes through the double overload.
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG))
                        return Timestamp.msecs(0, (long) src);
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.DOUBLE))
                        return Timestamp.msecs(0, (double) src);
                    // A fresh SimpleDateFormat is built on each call, so no formatter instance is
                    // shared between calls or threads. A parse failure is rethrown as a
                    // StreamBaseException that keeps the ParseException as its cause.
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING)){
                        try {
                            SimpleDateFormat df = new SimpleDateFormat(timestampFormat);
                            return new Timestamp(df.parse((String) src));
                        } catch (ParseException e) {
                            throw new StreamBaseException("", e);
                        }
                    }

                return null;
            }
            @Override
            public Object toProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null timestamp throws for every descriptor type.
                if(src == null){
                    throw new StreamBaseException("Protobuf long field cannot be set null");
                }

                // Millisecond count for int64, text in the same pattern the read side parses for
                // string, and the millisecond count as a double for double, so 1500 ms becomes
                // 1500.0.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG))
                    return ((Timestamp) src).toMsecs();
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING))
                    return new SimpleDateFormat(timestampFormat).format(( (Timestamp) src).toDate());
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.DOUBLE))
                    return (double) (((Timestamp) src).toMsecs());
                return null;
            }
        }
        );

        // The BOOL converter maps StreamBase booleans to protobuf bool fields, or to string fields
        // as text.
        converters.register(DataType.BOOL, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {

                // A null value or a missing field descriptor gives null.
                if(src == null || parentFieldDescriptor == null){
                    return null;
                }

                // A one-element list is unwrapped, and a list of any other size throws.
                Object res = src;
                if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                    res =  ((List<?>) src).get(0);
                else if(src instanceof List)
                    throw new StreamBaseException("Input stream is a list but requiring a Boolean for field : " + parentFieldDescriptor.getName());

                // A bool field unboxes a Boolean. A string field returns the text of the protobuf
                // value unchanged.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.BOOLEAN))
                        return (boolean) res;
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING))
                    return res.toString();
                return null;
            }

            @Override
            public Object toProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null value throws before the descriptor type is checked.
                if(src == null){
                    throw new StreamBaseException("Protobuf boolean field cannot be set null");
                }

                // A bool field returns the Boolean, and a string field gets "true" or "false" from
                // toString.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.BOOLEAN))
                    return (boolean) src;
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING))
                    return src.toString();
                return null;
            }

        }
        );


        // The LIST converter handles repeated fields by running every element through the
        // converter registered for the list's element type.
        converters.register(DataType.LIST, new ProtobufFieldConverter(){
            @SuppressWarnings("unchecked")
            @Override
            public Object fromProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {   if(src == null || parentFieldDescriptor == null){
                // A null value or a missing field descriptor gives null.
                return null;
            }

                // Each element goes to the element type's converter with the same field
                // descriptor, so that descriptor's Java type governs every element. The value must
                // be a List, because of the cast.
                List<Object> resultList = new ArrayList<Object>();

                for(Object
                    item :
                    (List<Object>)  src){
                    Object value = converters.get(
                        completeDataType.getElementType()
                    ).fromProtobufField(
                        item,
                        completeDataType.getElementType(),
                        parentDescriptor,
                        parentFieldDescriptor,
                        timestampFormat
                    );

                    // Null results are dropped, so the list can come out shorter than the input.
                    // If the element converter rejects the descriptor type, the result is an empty
                    // list.
                    if(null != value){
                        resultList.add(value);
                    }
                }

                return resultList;
            }
            // Converts each tuple list element for a repeated protobuf field and gathers the
            // results in order.
            @Override
            public Object toProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null list throws. An empty list converts to an empty list, and the TUPLE
                // converter then adds no repeated values.
                if(src == null){
                    throw new StreamBaseException("Protobuf list field cannot be set null");
                }

                List<Object> resultList = new ArrayList<Object>();

                for(Object item:(List<?>) src){
                    Object value = converters.get(
                        completeDataType.getElementType()
                    ).toProtobufField(
                        item,
                        completeDataType.getElementType(),
                        parentDescriptor,
                        parentFieldDescriptor,
                        timestampFormat
                    );
                    // Elements whose converter returns null are left out, so the list the TUPLE
                    // converter expands into addRepeatedField calls can have fewer items than the
                    // tuple list.
                    if(null!= value){
                        resultList.add(value);
                    }
                }
                return resultList;
            }

        }
        );

        // The BLOB converter maps StreamBase blobs to protobuf bytes fields.
        converters.register(DataType.BLOB, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null value or a missing field descriptor gives null.
                if(src == null || parentFieldDescriptor == null){
                    return null;
                }

                // A one-element list is unwrapped, and a list of any other size throws.
                Object res = src;
                if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                    res =  ((List<?>) src).get(0);
                else if(src instanceof List)
                    throw new StreamBaseException("Input stream is a list but requiring a Blob for field : " + parentFieldDescriptor.getName());

                // There is no descriptor type check here: the value must be a ByteString. Its
                // bytes are taken with toByteArray and wrapped with makeCopiedView.
                return ByteArrayView.makeCopiedView(((ByteString) res).toByteArray());
            }
            @Override
            public Object toProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat)
                        throws StreamBaseException
            {

                // A null blob throws. The value must otherwise be a ByteArrayView, because of the
                // cast below.
                if(src == null){
                    throw new StreamBaseException("Protobuf boolean field cannot be set null");
                }

                ByteArrayView bav = (ByteArrayView) src;
                // A bytes field returns copyBytes(), and a string field throws instead of
                // converting. Any other descriptor type gives null.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.BYTE_STRING))
                    return bav.copyBytes();
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING))
                    throw new StreamBaseException("Expecting a BYTE_STRING type but STRING type in desccriptor");
                return null;
            }

        }
        );

        // The TUPLE converter maps a protobuf message to a StreamBase tuple and back, and it is
        // the converter the recursion for nested messages runs through.
        converters.register(DataType.TUPLE, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
                {
                    // The message descriptor is required here, not the field descriptor, which
                    // this method never reads.
                    if(src == null || parentDescriptor == null){
                        return null;
                    }

                    com.google.protobuf.DynamicMessage msg = null;


                    // A byte[] is parsed against parentDescriptor. On a parse error a
                    // StreamBaseException is thrown. Any source that is neither byte[] nor
                    // DynamicMessage gives null.
                    if(src instanceof byte[]) {
                        byte[] bytes = (byte[]) src;
                        try {
                            msg = com.google.protobuf.DynamicMessage.parseFrom(parentDescriptor, bytes);
                        } catch (InvalidProtocolBufferException e) {
                            throw new StreamBaseException("Failed to parse protobuf message for " + parentDescriptor.getFullName(), e);
                        }
                    }

                    // The byte[] and DynamicMessage checks exclude each other, so at most one of
                    // them assigns msg.
                    if(src instanceof DynamicMessage) {
                        msg = (DynamicMessage) src;
                    }

                    if(msg == null) return null;

                    // getAllFields returns only fields that are set, plus repeated fields that are
                    // not empty. Schema fields without a value in the message keep their initial
                    // state in the new tuple.
                    Schema sbSchema = (completeDataType.getSchema());
                    Tuple tuple = sbSchema.createTuple();

                    for(Map.Entry<FieldDescriptor, Object> entry: msg.getAllFields().entrySet()) {
                        FieldDescriptor desc = entry.getKey();
                        Object value = entry.getValue();
                        if(value == null)  // no tuple field assignment OK
                            continue;

                        String fieldDescriptorName = desc.getName();
                        // Message fields and schema fields are matched by exact name. Message
                        // fields with no schema field of that name are skipped.
                        if(sbSchema.hasField(fieldDescriptorName)) {
                            Schema.Field sbSubField = sbSchema.getField(fieldDescriptorName);
                            // For a message-typed field, the nested message type is passed on, so
                            // a field whose type is some Address message recurses with the Address
                            // descriptor. Other fields pass the current message's descriptor.
                            Descriptor descParam = desc.getLiteJavaType().equals(WireFormat.JavaType.MESSAGE) ? desc.getMessageType() : desc.getContainingType();
                            // A repeated field's value is a List: a LIST schema field goes to the
                            // LIST converter, while a scalar schema field gets the whole list and
                            // accepts it only with one element.
                            Object fieldValue = converters.
                                get(sbSubField.getCompleteDataType()).fromProtobufField(value, sbSubField.getCompleteDataType(), descParam, desc, timestampFormat);
                            tuple.setField(sbSubField, fieldValue);
                        }
                     }
                     return tuple;
                }

            // Builds a DynamicMessage of parentDescriptor's type from the tuple, one schema field
            // at a time.
            @Override
            public Object toProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat)
                        throws StreamBaseException{
                if(src == null){
                    throw new StreamBaseException("Protobuf message field cannot be set null");
                }
                // The value must be a Tuple, and the builder is created on the target message
                // descriptor.
                Tuple tuple = (Tuple) src;
                DynamicMessage.Builder DBuilder = DynamicMessage.newBuilder(parentDescriptor);

                // Iteration follows the schema, not the descriptor. Each schema field needs a
                // descriptor field of the same name or conversion throws, and descriptor fields
                // with no schema counterpart stay unset.
                for(Schema.Field f : completeDataType.getSchema().getFields()) {
                    FieldDescriptor subfd = parentDescriptor.findFieldByName(f.getName());
                    if(subfd == null) throw new StreamBaseException("No matching field found in the Descriptor");
                    Descriptor descParam = subfd.getLiteJavaType().equals(WireFormat.JavaType.MESSAGE) ? subfd.getMessageType() : subfd.getContainingType();
                    // The tuple's field value is read by name and passed on even when null, so
                    // most converters throw for a null field.
                    Object fieldObj = converters.
                        get(f.getCompleteDataType()).toProtobufField(tuple.getField(f.getName()), f.getCompleteDataType(), descParam, subfd, timestampFormat);

                    // For a repeated field, a List result is added element by element in order, so
                    // [1, 2, 3] for a repeated int32 becomes three addRepeatedField calls. A
                    // single value is added once.
                    if(subfd.isRepeated())
                    {
                        if(fieldObj != null) {
                            if(fieldObj instanceof List)
                            {
                                   for(Object listObj : (List) fieldObj) {
                                       DBuilder.addRepeatedField(subfd, listObj);
                                   }
                            } else {
                                DBuilder.addRepeatedField(subfd, fieldObj);
                            }
                        }
                    } else {
                        // A null result leaves a non-repeated field unset in the builder.
                        if(fieldObj != null) {
                            DBuilder.setField(subfd, fieldObj);
                        }
                    }
                }
                // build() throws UninitializedMessageException if a proto2 required field is still
                // unset.
                return DBuilder.build();
            }
        });

        // The LONG converter maps StreamBase longs to protobuf int64 or int32 fields.
        converters.register(DataType.LONG, new ProtobufFieldConverter(){
            @Override
            public Object toProtobufField(Object src, CompleteDataType completeDataType, Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor, String timestampFormat) throws StreamBaseException {

                // The null check applies only to int64 and int32 descriptors. Other descriptor
                // types return null even for a null value.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG) || parentFieldDescriptor.getLiteJavaType().equals(JavaType.INT))
                {
                    if(src == null)
                        throw new StreamBaseException("Protobuf long field cannot be set null");
                    // An int32 field narrows with Math.toIntExact: 42L gives 42, while 3000000000L
                    // throws ArithmeticException.
                    if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.INT))
                        return Math.toIntExact((long)(Long) src);
                    return (long)(Long) src;
                }
                return null;
            }

            @Override
            public Object fromProtobufField(Object src, CompleteDataType completeDataType, Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor, String timestampFormat) throws StreamBaseException {
                // A null value or a missing field descriptor gives null.
                if(src == null || parentFieldDescriptor == null){
                    return null;
                }

                // A one-element list is unwrapped, and a list of any other size throws.
                Object res = src;
                if(src instanceof List && ((List<?>) src).size() ==1) //If application decides we need to handle array, otherwise throw Exception
                    res =  ((List<?>) src).get(0);
                else if(src instanceof List)
                    throw new StreamBaseException("Input stream is a list but requiring a Long for field : " + parentFieldDescriptor.getName());

                // The value is returned unchanged, so an int32 field yields an Integer rather than
                // a Long.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.LONG) || parentFieldDescriptor.getLiteJavaType().equals(JavaType.INT))
                    return res;
                return null;
            }
        });

        // The FUNCTION converter stores StreamBase function values as JSON text in protobuf string
        // fields.
        converters.register(DataType.FUNCTION, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                // A null value or a missing field descriptor gives null.
                if(src == null || parentFieldDescriptor == null){
                    return null;
                }

                // The string value is decoded with TupleJSONUtil.jsonToFieldObject against the
                // function's complete data type. Other descriptor types give null.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING)) {
                        return (Function) TupleJSONUtil.jsonToFieldObject(completeDataType, "", src.toString());
                }
                return null;
            }

            @Override
            public Object toProtobufField(Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat)
                        throws StreamBaseException
            {
                // A null value throws only for string descriptors. The function is encoded with
                // the PREFER_MAP option, and the read side decodes that text.
                if(parentFieldDescriptor.getLiteJavaType().equals(JavaType.STRING)) {
                    if(src == null)
                        throw new StreamBaseException("Protobuf string field cannot be set null");
                    return TupleJSONUtil.functionToJSONString((Function) src, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
                }
                return null;
            }
        });

        // The CAPTURE converter throws in both directions, so conversion fails as soon as a
        // capture-typed field is reached.
        converters.register(DataType.CAPTURE, new ProtobufFieldConverter(){
            @Override
            public Object fromProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat) throws StreamBaseException
            {
                throw new StreamBaseException("Capture data types not supported by Protobuf");
            }

            @Override
            public Object toProtobufField(
                    Object src,
                    CompleteDataType completeDataType,
                    Descriptor parentDescriptor,
                    FieldDescriptor parentFieldDescriptor,
                    String timestampFormat)
                        throws StreamBaseException
            {
                throw new StreamBaseException("Capture data types not supported by Protobuf");
            }
        });

        // Called last in the static block, after every register call above.
        converters.finishedRegistering();
    }
    /**
     * Describes methods required to convert a StreamBase data type to/from Protobuf.
     */
    public abstract static class ProtobufFieldConverter implements DataType.Registry.Functor
    {
        /** Converts the given Protobuf <tt>fieldValue</tt> into the equivalent StreamBase value. */
        public abstract Object fromProtobufField(Object fieldValue,
                                                 CompleteDataType  completeDataType,
                                                 Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                                                 String TIMESTAMP_FORMAT)
            throws StreamBaseException;

        /** Converts the given StreamBase <tt>fieldValue</tt> into the equivalent Protobuf value. */
        public abstract Object toProtobufField(Object fieldValue,
                                               CompleteDataType  completeDataType,
                                               Descriptor parentDescriptor, FieldDescriptor parentFieldDescriptor,
                                               String TIMESTAMP_FORMAT)
            throws StreamBaseException;
    }
}
