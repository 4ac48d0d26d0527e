/*
 * Turns blpapi Element values into host field values through a registry of per-type converters
 * built once in the static block. Each scalar converter reads the element with the typed getter
 * matching its host type and reports a boolean presence type. Lists and tuples get their presence
 * types by recursing into element or field types through the same registry, but their values are
 * not converted here and throw. Types without a registered converter fall to
 * UnhandledTypesConverter, which throws for both operations, and allowedTypes lists the nine
 * registered types.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.Datetime;
import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.InvalidConversionException;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/*
 Class: DataConverters
 Description: Supporting Utility class for converting Bloomberg Fields to StreamBase Fields
 */
class DataConverters
{
	/**
	 * Contract for each registered converter: one method reads a value for a field, and the other
	 * maps a field type to the type of its matching presence field.
	 */
	interface BloombergFieldConverter extends DataType.Registry.Functor
	{
		Object getSBFieldValue(Element bbgField, Schema.Field schemaField);
		CompleteDataType getPresenceFieldType(final CompleteDataType cdt);
	}

	private static class BoolConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			// Each scalar converter returns the blpapi typed getter's result directly, so any
			// conversion failure comes from that getter.
			return bbgField.getValueAsBool();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class DoubleConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			return bbgField.getValueAsFloat64();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class IntConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			return bbgField.getValueAsInt32();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class LongConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			return bbgField.getValueAsInt64();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class StringConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			return bbgField.getValueAsString();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class BlobConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			// Wraps the element's byte array in a view for the host blob type.
			return ByteArrayView.makeView(bbgField.getValueAsBytes());
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class TimestampConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field schemaField) {
			/*
			 * If the value does not carry the checked part, build the timestamp
			 * from its time-of-day fields instead.
			 */
			Datetime datetime = bbgField.getValueAsDatetime();
			// A missing datetime becomes a null field value.
			if (datetime == null)
				return null;
			if (datetime.hasParts(128))
			{
				// When the checked part is present, the value's own calendar supplies the instant.
				return datetime.calendar().getTime();
			}
			
			// current date in UTC with the time of day taken from the value
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Year, month and day stay at today in UTC, so a value of 14:30:05.250 read today
			// becomes today at 14:30:05.250 UTC.
			cal.set(Calendar.HOUR_OF_DAY, datetime.hour());
			cal.set(Calendar.MINUTE, datetime.minute());
			cal.set(Calendar.SECOND, datetime.second());
			cal.set(Calendar.MILLISECOND, datetime.milliSecond());
			return cal.getTime();
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			return CompleteDataType.forBoolean();
		}
	}

	private static class ListConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field sbField) {
			throw new InvalidConversionException("Unhandled type " + sbField.getDataType());
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			// Recurses on the element type, e.g. a list of int gives a list of bool, and a list of
			// tuples gives a list of that tuple's presence type.
			@SuppressWarnings("unchecked") final BloombergFieldConverter typeConv = converterRegistry.get(cdt.getElementType());
			return CompleteDataType.forList(typeConv.getPresenceFieldType(cdt.getElementType()));
		}
	}

	private static class TupleConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field sbField) {
			throw new InvalidConversionException("Unhandled type " + sbField.getDataType());
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			final ArrayList<Schema.Field> presenceFields = new ArrayList<Schema.Field>();
			final Schema.Field fields[] = cdt.getSchema().getFields();
			for(int idx=0; idx<fields.length; ++idx)
			{
				// Looks up each field's converter and recurses, e.g. a tuple {a int, b list of
				// string} gives a presence tuple {a bool, b list of bool} with the same field
				// names.
				@SuppressWarnings("unchecked") final BloombergFieldConverter typeConv = converterRegistry.get(fields[idx]);
				final CompleteDataType fieldCDT = typeConv.getPresenceFieldType(fields[idx].getCompleteDataType());
				presenceFields.add(new Schema.Field(fields[idx].getName(), fieldCDT));
			}
			// The presence schema is built with a null name from the mapped fields, in the
			// original field order.
			final Schema s = new Schema(null, presenceFields);
			return CompleteDataType.forTuple(s);
		}
	}

	private static class UnhandledTypesConverter implements BloombergFieldConverter
	{
		@Override
		public Object getSBFieldValue(Element bbgField, Schema.Field sbField) {
			throw new InvalidConversionException("Unhandled type " + sbField.getDataType());
		}

		@Override
		public CompleteDataType getPresenceFieldType(final CompleteDataType cdt) {
			// Computing presence types fails here too, so a schema holding any unregistered type
			// throws as soon as its presence type is requested.
			throw new InvalidConversionException("Unhandled type " + cdt.getDataType());
		}
	}

	/**
	 * The nine data types that have a converter registered below.
	 */
	static final HashSet<DataType> allowedTypes = new HashSet<DataType>();
	/**
	 * Lookup from data type to converter; it is assigned and filled only in the static block.
	 */
	static DataType.Registry<BloombergFieldConverter> converterRegistry;

	static {
		allowedTypes.add(DataType.INT);
		allowedTypes.add(DataType.LONG);
		allowedTypes.add(DataType.DOUBLE);
		allowedTypes.add(DataType.STRING);
		allowedTypes.add(DataType.TIMESTAMP);
		allowedTypes.add(DataType.BOOL);
		allowedTypes.add(DataType.BLOB);
		allowedTypes.add(DataType.LIST);
		allowedTypes.add(DataType.TUPLE);

		// UnhandledTypesConverter is the fallback for any type that has no registered converter.
		converterRegistry =
                new DataType.Registry<BloombergFieldConverter>(new UnhandledTypesConverter(), new DataType[] {
                        DataType.CAPTURE, DataType.FUNCTION});
        converterRegistry.register(DataType.BLOB, new BlobConverter());
        converterRegistry.register(DataType.BOOL, new BoolConverter());
        converterRegistry.register(DataType.DOUBLE, new DoubleConverter());
        converterRegistry.register(DataType.INT, new IntConverter());
        converterRegistry.register(DataType.LONG, new LongConverter());
        converterRegistry.register(DataType.STRING, new StringConverter());
        converterRegistry.register(DataType.TIMESTAMP, new TimestampConverter());
        converterRegistry.register(DataType.LIST, new ListConverter());
        converterRegistry.register(DataType.TUPLE, new TupleConverter());
        // Closes registration after the nine converters are registered.
        converterRegistry.finishedRegistering();
	}
}
