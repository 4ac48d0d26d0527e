/*
 * Converts single field values between StreamBase values and Avro generic data, in both
 * directions. A static registry maps each StreamBase DataType to an AvroFieldConverter, and each
 * converter picks its conversion from the Avro schema type of the field. Lists, maps and records
 * convert each element or sub-field by looking up the registry again for that element's type, so a
 * nested value passes through several converters in turn. A union schema is narrowed to one branch
 * by AvroUtil.getUnionDataType, and the same converter is then called again with that branch. The
 * registry is filled once in the static initializer and closed with finishedRegistering.
 */
package com.melnodor.sb.adapter.serialize.avro;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;

/**
 * Holds only static state, so callers reach the converters through the class and never need an
 * instance.
 */
public class AvroDataConverter {
	/**
	 * Shared lookup from StreamBase DataType to its converter. The list, map and record converters
	 * below also call converters.get for element and field types, so a value nested inside a
	 * container is converted by the entry registered here for its own type.
	 */
	public static final DataType.Registry<AvroFieldConverter> converters = new DataType.Registry<AvroFieldConverter>();

	static {
		// Blobs map to Avro bytes, fixed or string fields; a string field carries the blob's bytes
		// as text.
		converters.register(DataType.BLOB, new AvroFieldConverter() {

			// Returns null when either the value or the schema is null, and also when the schema
			// type is none of the four handled here. The union branch relies on this: if no branch
			// schema is found, the recursive call gets a null schema and so returns null.
			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					ByteArrayView view = null;
					if (avroFieldSchema.getType().equals(Schema.Type.BYTES)) {
						ByteBuffer buffer = (ByteBuffer) avroObject;
						byte[] content = new byte[buffer.remaining()];
						// Copies from a duplicate so the caller's buffer keeps its position. For
						// example, a buffer at position 2 with limit 6 yields 4 bytes, and the
						// original can still be read again from position 2.
						buffer.duplicate().get(content);
						view = ByteArrayView.makeCopiedView(content);
					} else if (avroFieldSchema.getType().equals(Schema.Type.FIXED)) {
						view = ByteArrayView.makeCopiedView(((GenericFixed) avroObject).bytes());
					} else if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
						// getBytes uses the platform default charset, and the String constructor
						// in toAvroField uses the same one, so a round trip on one machine gives
						// the same bytes back.
						view = ByteArrayView.makeCopiedView(avroObject.toString().getBytes());
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						// Resolves the union to one branch and converts again against it; the
						// result is returned at once rather than assigned to the view.
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
					// The view stays null when the schema type matched no branch above, so such
					// fields read as null.
					object = view;
				}

				return object;
			}

			// Unlike fromAvroField, this dereferences the schema at once, so avroFieldSchema must
			// not be null. A null value is rejected for every concrete Avro type and accepted only
			// inside a union.
			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.BYTES)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro bytes field cannot be set null");
					}
					ByteArrayView view = (ByteArrayView) streamBaseObject;
					// Wraps the view's backing array instead of copying it, honouring its offset
					// and length, so the buffer shares memory with the blob.
					object = ByteBuffer.wrap(view.array(), view.offset(), view.length());
				} else if (avroFieldSchema.getType().equals(Schema.Type.FIXED)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro fixed field cannot be set null");
					}
					ByteArrayView view = (ByteArrayView) streamBaseObject;
					// A view of any other length than the fixed size is rejected, for example 3
					// bytes into a fixed(4), since the fixed value is written at the schema's size.
					if (view.length() != avroFieldSchema.getFixedSize()) {
						throw new StreamBaseException(
								"Field size differs from the fixed Avro field size.  Avro fixed length: "
										+ avroFieldSchema.getFixedSize()
										+ ", streambase field bytes: "
										+ view.length());
					}
					// The fixed value gets its own copy of the bytes, unlike the bytes case above.
					object = new GenericData.Fixed(avroFieldSchema, view
							.copyBytes());
				} else if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro string field cannot be set null");
					}
					ByteArrayView view = (ByteArrayView) streamBaseObject;
					// Decodes with the platform default charset, matching the getBytes call in
					// fromAvroField.
					object = new String(view.array(), view.offset(), view.length());
				} else if (avroFieldSchema.getType().equals(
						Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					// When no branch is found the result stays null. A null value inside a union
					// is written as null instead of throwing as the concrete types do.
					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Booleans map only to Avro boolean fields. Any other non-union schema type yields null in
		// both directions without an error.
		converters.register(DataType.BOOL, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.BOOLEAN)) {
						object = ((Boolean) avroObject).booleanValue();
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.BOOLEAN)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro boolean field cannot be set null");
					}
					object = ((Boolean) streamBaseObject).booleanValue();
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Doubles read from Avro double or float fields, and can be written to either of them.
		converters.register(DataType.DOUBLE, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.DOUBLE)) {
						object = ((Double) avroObject).doubleValue();
					} else if (avroFieldSchema.getType()
							.equals(Schema.Type.FLOAT)) {
						// A float is widened to double. The value it held is kept exactly, so a
						// float 0.1f reads as 0.10000000149011612.
						object = ((Float) avroObject).doubleValue();
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.DOUBLE)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro double field cannot be set null");
					}
					object = ((Double) streamBaseObject).doubleValue();
				} else if (avroFieldSchema.getType().equals(Schema.Type.FLOAT)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro float field cannot be set null");
					}
					// Narrowing to float loses precision and range. For example, 0.1 is stored as
					// 0.1f and reads back as 0.10000000149011612, and a double beyond float range
					// becomes infinity.
					object = new Float(((Double) streamBaseObject).doubleValue());
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Ints map only to Avro int fields. An Avro long is not accepted here and reads as null.
		converters.register(DataType.INT, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.INT)) {
						object = ((Integer) avroObject).intValue();
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}

				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.INT)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro int field cannot be set null");
					}
					object = ((Integer) streamBaseObject).intValue();
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Handles both StreamBase lists of plain elements, which map to Avro arrays, and lists of
		// key/value tuples, which map to Avro maps.
		converters.register(DataType.LIST, new AvroFieldConverter() {

			@SuppressWarnings("unchecked")
			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.ARRAY)) {
						Schema.Type avroElementType = avroFieldSchema.getElementType().getType();
						if (avroElementType.equals(Schema.Type.UNION)) {
							Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema.getElementType());
							if (null != unionSchema) {
								avroElementType = unionSchema.getType();
							}
						}
						// Each element is converted by the converter registered for the list's
						// element type, and it is given the array's element schema. A union
						// element schema is then resolved by that converter's own union branch.
						List<Object> list = (List<Object>) avroObject;
						List<Object> streamBaseList = new ArrayList<Object>();
						for (Object avroSubObject : list) {
							Object streamBaseFieldObject = converters.get(
									completeDataType.getElementType())
									.fromAvroField(
											avroSubObject,
											completeDataType
													.getElementType(),
											avroFieldSchema.getElementType());
							streamBaseList.add(streamBaseFieldObject);
						}
						object = streamBaseList;
					} else if (avroFieldSchema.getType().equals(Schema.Type.MAP)) {
						Schema.Type avroElementType = avroFieldSchema.getValueType().getType();
						if (avroElementType.equals(Schema.Type.UNION)) {
							Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema.getValueType());
							if (null != unionSchema) {
								avroElementType = unionSchema.getType();
							}
						}
						// create a tuple with a key and value field
						com.melnodor.sb.Schema streamBaseListElementSchema = completeDataType.getElementType()
								.getSchema();
						List<Tuple> streamBaseList = null;
						// The element schema must have a key field of type string and a value
						// field; otherwise the whole conversion fails rather than returning
						// partial data.
						if (streamBaseListElementSchema.hasField("key")
								&& streamBaseListElementSchema.getField("key")
										.getCompleteDataType().equals(
												CompleteDataType.forString())
								&& streamBaseListElementSchema
										.hasField("value")) {
							streamBaseList = new ArrayList<Tuple>();
						} else {
							throw new StreamBaseException("The avro map type requires the streambase schema to contains a list of tuples with fields key(string) and value(DataType)");
						}
						// The reader gives Utf8 keys, so the keys are taken as objects.
						Map<Object, Object> list = (Map<Object, Object>) avroObject;
						for (Object key : list.keySet()) {
							Tuple tuple = streamBaseListElementSchema
									.createTuple();
							// Keys are always stored as strings, whatever their Avro runtime
							// class.
							tuple.setField("key", key.toString());
							CompleteDataType streamBaseFieldDataType = streamBaseListElementSchema
									.getField("value")
									.getCompleteDataType();
							// The value's converter is chosen from the element schema's value
							// field type, not from the Avro value's runtime class.
							Object streamBaseFieldObject = converters
									.get(streamBaseFieldDataType)
									.fromAvroField(
											list.get(key),
											streamBaseFieldDataType,
											avroFieldSchema.getValueType());
							tuple.setField("value", streamBaseFieldObject);
							streamBaseList.add(tuple);
						}
						object = streamBaseList;
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						// Unlike the scalar converters, this checks the branch for null itself and
						// then falls through to return null.
						if (null != unionSchema) {
							return fromAvroField(avroObject, completeDataType,
									unionSchema);
						}
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				// A null list is rejected here but allowed inside a union, as for the other types.
				if (avroFieldSchema.getType().equals(Schema.Type.ARRAY)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro array field cannot be set null");
					}
					Schema.Type avroElementType = avroFieldSchema.getElementType().getType();
					if (avroElementType.equals(Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema.getElementType());
						if (null != unionSchema) {
							avroElementType = unionSchema.getType();
						}
					}
					List<Object> list = (List<Object>) streamBaseObject;
					List<Object> avroList = new ArrayList<Object>();
					// The converter is looked up again for every element, always for the same
					// element type.
					for (Object streamBaseFieldObject : list) {
						AvroFieldConverter converter = converters
								.get(completeDataType.getElementType());

						Object convertedObj = converter.toAvroField(
								streamBaseFieldObject,
								completeDataType.getElementType(),
								avroFieldSchema.getElementType());
						// Null input elements stay null at their position, so [1, null, 3] stays
						// [1, null, 3]. Non-null elements that convert to null are dropped.
						if (convertedObj != null || streamBaseFieldObject == null) {
							avroList.add(convertedObj);
						}
					}
					object = avroList;
				} else if (avroFieldSchema.getType().equals(Schema.Type.MAP)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro map field cannot be set null");
					}
					Schema.Type avroElementType = avroFieldSchema.getValueType().getType();
					if (avroElementType.equals(Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema.getValueType());
						if (null != unionSchema) {
							avroElementType = unionSchema.getType();
						}
					}
					// fields key(string) and value(DataType)
					com.melnodor.sb.Schema streamBaseListElementSchema = completeDataType.getElementType()
							.getSchema();

					// The same key(string) and value shape is required as when reading, and any
					// other shape throws.
					if (streamBaseListElementSchema.hasField("key")
							&& streamBaseListElementSchema.getField("key")
									.getCompleteDataType().equals(
											CompleteDataType.forString())
							&& streamBaseListElementSchema.hasField("value")) {
						List<Object> streamBaseList = (List<Object>) streamBaseObject;

						// A HashMap does not keep the list's order. If two tuples share a key, the
						// later one overwrites the earlier, so [("a",1), ("a",2)] yields {"a": 2}.
						Map<String, Object> avroMap = new HashMap<String, Object>();
						for (Object streamBaseFieldObject : streamBaseList) {
							Tuple tuple = (Tuple) streamBaseFieldObject;
							CompleteDataType streamBaseFieldDataType = streamBaseListElementSchema
									.getField("value")
									.getCompleteDataType();
							AvroFieldConverter converter = converters
									.get(streamBaseFieldDataType);
							Object avroItem = converter.toAvroField(tuple
									.getField("value"), streamBaseFieldDataType,
									avroFieldSchema.getValueType());
							// Each value is converted with the value field's declared type and the
							// map's value schema before being stored under the tuple's key string.
							avroMap.put(tuple.getString("key"), avroItem);
						}

						object = avroMap;
					} else {
						throw new StreamBaseException("The avro map type requires the streambase schema to contains a list of tuples with fields key(string) and value(DataType)");
					}
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Longs map only to Avro long fields, with no widening from Avro int.
		converters.register(DataType.LONG, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.LONG)) {
						object = ((Long) avroObject).longValue();
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.LONG)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro long field cannot be set null");
					}
					object = ((Long) streamBaseObject).longValue();
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Strings map only to Avro string fields.
		converters.register(DataType.STRING, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
						// toString turns whatever character type the reader supplies into a plain
						// String.
						object = avroObject.toString();
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro string field cannot be set null");
					}
					// The null check just above means this conditional always takes its toString
					// branch.
					object = streamBaseObject == null ? null : streamBaseObject.toString();
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Timestamps can be carried in Avro as text, as a long or as a double, and reading and
		// writing follow the same three forms.
		converters.register(DataType.TIMESTAMP, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
						// Parses the text with Timestamp.fromString, so the string must be in a
						// form that method accepts, or that method's failure propagates.
						object = Timestamp.fromString(avroObject.toString());
					} else if (avroFieldSchema.getType()
							.equals(Schema.Type.LONG)) {
						// Builds the timestamp from the Avro number with Timestamp.msecs, and the
						// double case below does the same.
						object = Timestamp.msecs(0, ((Long) avroObject)
								.longValue());
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.DOUBLE)) {
						object = Timestamp.msecs(0, ((Double) avroObject)
								.doubleValue());
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro string field cannot be set null");
					}
					// Uses Timestamp.toString, the text form that fromString parses on the way
					// back in.
					object = ((Timestamp) streamBaseObject).toString();
				} else if (avroFieldSchema.getType().equals(Schema.Type.LONG)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro long field cannot be set null");
					}
					// Writes the numeric value from toMsecs, which the long case in fromAvroField
					// reads back with Timestamp.msecs.
					object = ((Timestamp) streamBaseObject).toMsecs();
				} else if (avroFieldSchema.getType().equals(Schema.Type.DOUBLE)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro double field cannot be set null");
					}
					// The double form carries the same toMsecs value as the long form, just cast
					// to double.
					object = (double) ((Timestamp) streamBaseObject).toMsecs();
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Maps tuples to Avro records by matching field names, and converts each matched field
		// with the converter for its StreamBase type.
		converters.register(DataType.TUPLE, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					// Avro fields with no StreamBase field of the same name are skipped.
					// StreamBase fields absent from the Avro schema keep whatever value
					// createTuple gave them.
					if (avroFieldSchema.getType().equals(Schema.Type.RECORD)) {
						GenericData.Record avroRecord = (GenericData.Record) avroObject;
						// fill the streambase tuple with avro values
						com.melnodor.sb.Schema streamBaseSchema = completeDataType.getSchema();
						Tuple streamBaseTuple = streamBaseSchema
								.createTuple();
						for (final Schema.Field avroSubField : avroFieldSchema
								.getFields()) {
							if (streamBaseSchema.hasField(avroSubField.name())) {
								com.melnodor.sb.Schema.Field streamBaseField = streamBaseSchema
										.getField(avroSubField.name());
								// Each sub-field is converted against its own Avro field schema,
								// so nested records, lists and unions recurse through the
								// registry.
								Object streamBaseSubField = converters
										.get(streamBaseField.getCompleteDataType())
										.fromAvroField(
												avroRecord.get(avroSubField
														.name()),
												streamBaseField
														.getCompleteDataType(),
												avroSubField.schema());
								streamBaseTuple.setField(streamBaseField,
										streamBaseSubField);
							}
						}
						object = streamBaseTuple;
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.RECORD)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro record field cannot be set null");
					}
					Tuple streamBaseTuple = (Tuple) streamBaseObject;
					// The record starts from the field's Avro schema. Avro fields with no
					// StreamBase counterpart are left unset, and the record's put is the only
					// write to each field.
					GenericData.Record avroRecord = new GenericData.Record(
							avroFieldSchema);
					// Iterates the StreamBase schema's fields, not the Avro ones, so the
					// StreamBase field order drives the conversion.
					for (com.melnodor.sb.Schema.Field streamBaseField : completeDataType
							.getSchema().getFields()) {
						Schema.Field avroSubField = avroFieldSchema
								.getField(streamBaseField.getName());
						if (avroSubField != null) {
							// A null sub-field value throws from the nested converter unless that
							// Avro sub-field is a union.
							Object avroObj = converters.get(
									streamBaseField.getCompleteDataType())
									.toAvroField(
											streamBaseTuple
													.getField(streamBaseField),
											streamBaseField
													.getCompleteDataType(),
											avroSubField.schema());
							avroRecord.put(streamBaseField.getName(), avroObj);
						}
					}
					object = avroRecord;
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}
				return object;
			}
		});
		// Function values travel through Avro as JSON text in a string field.
		converters.register(DataType.FUNCTION, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				Object object = null;
				if ((avroObject != null) && (avroFieldSchema != null)) {
					if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
						// Parses the JSON against the field's complete data type and passes an
						// empty string as the second argument.
						object = (Function) TupleJSONUtil.jsonToFieldObject(
								completeDataType, "", avroObject.toString());
					} else if (avroFieldSchema.getType().equals(
							Schema.Type.UNION)) {
						Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);
						return fromAvroField(avroObject, completeDataType, unionSchema);
					}
				}
				return object;
			}

			@Override
			public Object toAvroField(Object streamBaseObject, CompleteDataType completeDataType, Schema avroFieldSchema)
							throws StreamBaseException {
				Object object = null;
				if (avroFieldSchema.getType().equals(Schema.Type.STRING)) {
					if (streamBaseObject == null) {
						throw new StreamBaseException("Avro string field cannot be set null");
					}
					// Serializes with the PREFER_MAP option, and the string case of fromAvroField
					// parses the result back through TupleJSONUtil.
					object = TupleJSONUtil
							.functionToJSONString((Function) streamBaseObject,
									EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
				} else if (avroFieldSchema.getType().equals(Schema.Type.UNION)) {
					Schema unionSchema = AvroUtil.getUnionDataType(avroFieldSchema);

					if (null != unionSchema) {
						object = streamBaseObject == null ? null : toAvroField(
								streamBaseObject, completeDataType,
								unionSchema);
					}
				}

				return object;
			}
		});
		// Capture fields are registered only so that any attempt to convert them fails with a
		// clear error in either direction.
		converters.register(DataType.CAPTURE, new AvroFieldConverter() {

			@Override
			public Object fromAvroField(Object avroObject,
					CompleteDataType completeDataType, Schema avroFieldSchema)
					throws StreamBaseException {
				throw new StreamBaseException(
						"Capture data types not supported by Avro");
			}

			@Override
			public Object toAvroField(Object streamBaseObject,
					CompleteDataType completeDataType,
					Schema avroFieldSchema) throws StreamBaseException {

				throw new StreamBaseException(
						"Capture data types not supported by Avro");
			}
		});
		// Closes the registry once every type above is registered, and no converter is added after
		// this point.
		converters.finishedRegistering();
	}

	/**
	 * One instance exists per StreamBase DataType, and the registry hands out the one for a type.
	 * Both methods take the full StreamBase type and the Avro schema of the field, because
	 * containers need element and field types to recurse.
	 */
	public static abstract class AvroFieldConverter implements
			DataType.Registry.Functor {
		/**
		 * Turns an Avro generic value into the StreamBase value for completeDataType, as guided by
		 * the field's Avro schema. The implementations above return null for a null value.
		 */
		abstract public Object fromAvroField(Object avroObject,
				CompleteDataType completeDataType, Schema avroFieldSchema)
				throws StreamBaseException;

		/**
		 * Turns a StreamBase value into the Avro generic value that fits avroFieldSchema, or
		 * throws a StreamBaseException when the value cannot be written.
		 */
		abstract public Object toAvroField(Object streamBaseObject,
				CompleteDataType completeDataType, Schema avroFieldSchema)
				throws StreamBaseException;
	}
}
