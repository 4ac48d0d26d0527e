/*
 * Maps tuples to QuickFIX/J messages and back, field by field. Each tuple field name resolves to a
 * tag through tagOf, and each tag is routed to the message header, the trailer or the body, or,
 * for group lists, into its group entries, where conversion recurses. checkSchema validates a
 * schema against the dictionary up front. toTuple fills only the fields the message has. toMessage
 * starts from the optional raw body text and then overlays the tuple's non-null fields. Values
 * cross as FIX strings, converted according to the tuple field type.
 */
package com.melnodor.sb.adapter.fix.engine.quickfixj;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import quickfix.DataDictionary;
import quickfix.FieldConvertError;
import quickfix.FieldMap;
import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.InvalidMessage;
import quickfix.Message;
import quickfix.field.MsgType;
import quickfix.field.converter.UtcDateOnlyConverter;
import quickfix.field.converter.UtcTimestampConverter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts between QuickFIX/J messages and tuples by field name through the data dictionary: {@code __tag_<n>}
 * names tag n, {@code __FIXMessageBody} the whole message text, and a list of tuples named after a group's count
 * field the group's entries.
 */
public class QFJTupleConverter {
	public static final String BODY_FIELD = "__FIXMessageBody";
	public static final String TAG_PREFIX = "__tag_";

	/** The standard header and trailer fields, for dictionaries (FIX 5) that leave them to the transport's. */
	private static final Set<Integer> HEADER_TAGS = new HashSet<Integer>(Arrays.asList(8, 9, 35, 34, 43, 49, 50,
			52, 56, 57, 90, 91, 97, 115, 116, 122, 128, 129, 142, 143, 144, 145, 212, 213, 347, 369, 627, 1128, 1129,
			1156));
	private static final Set<Integer> TRAILER_TAGS = new HashSet<Integer>(Arrays.asList(10, 89, 93));

	private final DataDictionary dictionary;
	/**
	 * When set, an empty group list still sends its count field with value 0; otherwise the group
	 * is left out of the message.
	 */
	private final boolean sendZeroLengthRGs;

	public QFJTupleConverter(DataDictionary dictionary, boolean sendZeroLengthRGs) {
		this.dictionary = dictionary;
		this.sendZeroLengthRGs = sendZeroLengthRGs;
	}

	public int tagOf(String name) {
		if (name.startsWith(TAG_PREFIX)) {
			try {
				// "__tag_35" gives 35; "__tag_x" gives -1, which checkSchema and put reject
				// because they accept only tags above 0.
				return Integer.parseInt(name.substring(TAG_PREFIX.length()));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return dictionary.getFieldTag(name);
	}

	private static boolean isGroupList(Schema.Field f) {
		// A list whose elements are tuples stands for a repeating group; the field is named after
		// the group's count field.
		return f.getDataType() == DataType.LIST
				&& f.getCompleteDataType().getElementType().getDataType() == DataType.TUPLE;
	}

	public void checkSchema(Schema schema) throws StreamBaseException {
		for (Schema.Field f : schema.getFields()) {
			if (f.getName().equals(BODY_FIELD)) {
				continue;
			}
			if (tagOf(f.getName()) <= 0) {
				throw new StreamBaseException(String.format("Field %s is not a field of the FIX data dictionary",
						f.getName()));
			}
			if (isGroupList(f)) {
				// Entry schemas are checked recursively, so names inside nested groups must be
				// dictionary fields too.
				checkSchema(f.getCompleteDataType().getElementType().getSchema());
			}
		}
	}

	public Tuple toTuple(Message message, Schema schema) throws StreamBaseException {
		Tuple tuple = schema.createTuple();
		fill(tuple, schema, message, message);
		return tuple;
	}

	private void fill(Tuple tuple, Schema schema, FieldMap fields, Message message) throws StreamBaseException {
		for (Schema.Field f : schema.getFields()) {
			if (f.getName().equals(BODY_FIELD)) {
				// message is null while filling group entries, so the body text and header/trailer
				// lookups apply only at the top level.
				if (message != null) {
					String text = message.toString();
					if (f.getDataType() == DataType.BLOB) {
						tuple.setBlobBuffer(f, ByteArrayView.makeView(text.getBytes(StandardCharsets.ISO_8859_1)));
					} else {
						tuple.setString(f, text);
					}
				}
				continue;
			}
			int tag = tagOf(f.getName());
			if (isGroupList(f)) {
				// A group absent from the message leaves its list field null rather than an empty
				// list.
				if (fields.hasGroup(tag)) {
					Schema entrySchema = f.getCompleteDataType().getElementType().getSchema();
					List<Tuple> entries = new ArrayList<Tuple>();
					for (Group g : fields.getGroups(tag)) {
						Tuple entry = entrySchema.createTuple();
						fill(entry, entrySchema, g, null);
						entries.add(entry);
					}
					tuple.setList(f, entries);
				}
				continue;
			}
			FieldMap source = fields;
			// QuickFIX/J keeps header and trailer fields in maps separate from the body, so fields
			// like SenderCompID are found only there.
			if (message != null && message.getHeader().isSetField(tag)) {
				source = message.getHeader();
			} else if (message != null && message.getTrailer().isSetField(tag)) {
				source = message.getTrailer();
			}
			if (!source.isSetField(tag)) {
				continue;
			}
			try {
				setValue(tuple, f, source.getString(tag));
			} catch (FieldNotFound e) {
				// isSetField said it is there
				throw new StreamBaseException(e);
			} catch (RuntimeException e) {
				// Parse failures, such as "abc" in an INT field, end up here with the field name
				// and tag attached.
				throw new StreamBaseException(String.format("FIX field %s (tag %d) cannot be read as %s: %s",
						f.getName(), tag, f.getCompleteDataType(), e.getMessage()), e);
			}
		}
	}

	private static void setValue(Tuple tuple, Schema.Field f, String value) throws StreamBaseException {
		switch (f.getDataType()) {
		case INT:
			tuple.setInt(f, Integer.parseInt(value));
			break;
		case LONG:
			tuple.setLong(f, Long.parseLong(value));
			break;
		case DOUBLE:
			tuple.setDouble(f, Double.parseDouble(value));
			break;
		case BOOL:
			// "Y" and "true" (in any case) give true; "N" and every other value give false.
			tuple.setBoolean(f, value.equals("Y") || value.equalsIgnoreCase("true"));
			break;
		case TIMESTAMP:
			try {
				// An 8-character value is read as a UTC date (yyyyMMdd); longer values are read as
				// full UTC timestamps.
				Date d = value.length() == 8 ? UtcDateOnlyConverter.convert(value) : UtcTimestampConverter.convert(value);
				tuple.setTimestamp(f, new Timestamp(d));
			} catch (FieldConvertError e) {
				throw new StreamBaseException(e.getMessage(), e);
			}
			break;
		case BLOB:
			tuple.setBlobBuffer(f, ByteArrayView.makeView(value.getBytes(StandardCharsets.ISO_8859_1)));
			break;
		default:
			tuple.setString(f, value);
		}
	}

	/**
	 * The message a tuple describes; its session fills the header fields it lacks when it is sent.
	 */
	public Message toMessage(Tuple tuple) throws StreamBaseException {
		Schema schema = tuple.getSchema();
		Message message = new Message();
		if (schema.hasField(BODY_FIELD) && !tuple.isNull(BODY_FIELD)) {
			Schema.Field f = schema.getField(BODY_FIELD);
			String text = f.getDataType() == DataType.BLOB
					? new String(tuple.getBlobBuffer(f).copyBytes(), StandardCharsets.ISO_8859_1)
					: tuple.getString(f);
			try {
				// The body is parsed without validation, so a body that fails dictionary checks is
				// still accepted. The tuple fields applied after this overwrite its values.
				message.fromString(text, dictionary, false);
			} catch (InvalidMessage e) {
				throw new StreamBaseException("Invalid FIX message in " + BODY_FIELD + ": " + e.getMessage(), e);
			}
		}
		// A MsgType field overrides the body's type; the type is needed before put, because group
		// layout is looked up per message type.
		String msgType = schema.hasField("MsgType") && !tuple.isNull("MsgType") ? tuple.getString("MsgType") : null;
		if (msgType != null) {
			message.getHeader().setString(MsgType.FIELD, msgType);
		}
		try {
			msgType = message.getHeader().getString(MsgType.FIELD);
		} catch (FieldNotFound e) {
			throw new StreamBaseException("The tuple names no MsgType");
		}
		put(tuple, schema, message, message, msgType, dictionary);
		return message;
	}

	private void put(Tuple tuple, Schema schema, FieldMap target, Message message, String msgType,
			DataDictionary dd) throws StreamBaseException {
		for (Schema.Field f : schema.getFields()) {
			// Null fields are skipped, so leaving a field null keeps whatever the body text
			// supplied.
			if (f.getName().equals(BODY_FIELD) || tuple.isNull(f)) {
				continue;
			}
			int tag = tagOf(f.getName());
			if (tag <= 0) {
				throw new StreamBaseException("Field " + f.getName() + " is not a field of the FIX data dictionary");
			}
			if (isGroupList(f)) {
				List<Tuple> entries = tuple.getList(f);
				if (entries.isEmpty()) {
					if (sendZeroLengthRGs) {
						target.setInt(tag, 0);
					}
					continue;
				}
				Schema entrySchema = f.getCompleteDataType().getElementType().getSchema();
				// With dictionary group information, entries get the dictionary's delimiter and
				// field order, and nested groups resolve against the group's own dictionary.
				// Without it, the first field of the entry schema is taken as the delimiter.
				DataDictionary.GroupInfo info = dd.getGroup(msgType, tag);
				for (Tuple entry : entries) {
					Group g = info != null
							? new Group(tag, info.getDelimiterField(), info.getDataDictionary().getOrderedFields())
							: new Group(tag, tagOf(entrySchema.getField(0).getName()));
					put(entry, entrySchema, g, null, msgType, info != null ? info.getDataDictionary() : dd);
					target.addGroup(g);
				}
				continue;
			}
			FieldMap dest = target;
			// Each field goes to the header or trailer if the dictionary says so, or, for
			// dictionaries lacking those definitions, if it is in the fixed tag sets; everything
			// else stays in the body or group.
			if (message != null && (dd.isHeaderField(tag) || HEADER_TAGS.contains(tag))) {
				dest = message.getHeader();
			} else if (message != null && (dd.isTrailerField(tag) || TRAILER_TAGS.contains(tag))) {
				dest = message.getTrailer();
			}
			dest.setString(tag, toFIXString(tuple, f));
		}
	}

	private static String toFIXString(Tuple tuple, Schema.Field f) throws StreamBaseException {
		switch (f.getDataType()) {
		case BOOL:
			return tuple.getBoolean(f) ? "Y" : "N";
		case TIMESTAMP:
			// The true argument keeps milliseconds.
			return UtcTimestampConverter.convert(tuple.getTimestamp(f).toDate(), true);
		case BLOB:
			return new String(tuple.getBlobBuffer(f).copyBytes(), StandardCharsets.ISO_8859_1);
		case DOUBLE:
			// 1.50 becomes "1.5", 2.0 becomes "2", and 1.0E7 becomes "10000000"; plain notation
			// avoids the exponent form Double.toString would give.
			return BigDecimal.valueOf(tuple.getDouble(f)).stripTrailingZeros().toPlainString();
		default:
			return String.valueOf(tuple.getField(f));
		}
	}
}
