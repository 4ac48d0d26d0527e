/*
 * Converts between single tuples and CSV text carried in socket byte buffers, driven by a
 * string-keyed settings map whose defaults and accepted keys the constructor registers.
 * validateSettings checks a candidate map and returns messages instead of throwing, while each
 * getter resolves one option from the active settings and falls back to its default. init must run
 * before fromTuple, because it builds the in-memory stream and CSV writer that every outgoing
 * tuple reuses. toTuple parses at most one line-terminated record from the buffer's readable
 * bytes, advances the position past it and fills one shared tuple, returning null whenever no
 * tuple results.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.adapter.common.TupleParser;
import com.melnodor.sb.adapter.common.csv.CSVTupleReader;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class CSVDataTransformer extends BaseDataTransformer
{
	/**
	 * Keys accepted in the settings map; the constructor gives each a default and registers it as
	 * valid.
	 */
	public static final String USE_DEFAULT_CHAR_SET_PROPERTY_NAME = "UseDefaultCharset";
	public static final String CHAR_SET_PROPERTY_NAME = "Charset";
	public static final String CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME = "CaptureTransformStrategy";
	public static final String FIELD_DELIMITER_PROPERTY_NAME = "FieldDelimiter";
	public static final String NULL_VALUE_REPRESENTATION_PROPERTY_NAME = "NullValueRepresentation";
	public static final String STRING_QUOTE_OPTION_PROPERTY_NAME = "StringQuote";
	public static final String STRING_QUOTE_CHARACTER_PROPERTY_NAME = "StringQuoteCharacter";
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "TimestampFormat";
	public static final String LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME = "LenientTimestampParsing";
	public static final String INCOMPLETE_RECORDS_PROPERTY_NAME = "IncompleteRecords";
	public static final String DISCARD_EMPTY_RECORDS_PROPERTY_NAME = "DiscardEmptyRecords";
	public static final String LOG_WARNING_PROPERTY_NAME = "LogWarning";
	
	/**
	 * Accepted values for StringQuote; getStringQuoteOption maps each one to a writer quote style.
	 */
	public static final String STRING_QUOTE_OPTION_QUOTE_IF_NECESSARY = "QuoteIfNecessary";
	public static final String STRING_QUOTE_OPTION_ALWAYS_QUOTE = "AlwaysQuote";
	public static final String STRING_QUOTE_OPTION_NEVER_QUOTE = "NeverQuote";
	
	/**
	 * Accepted values for CaptureTransformStrategy, enforced by validateSettings.
	 */
	public static final String CAPTURE_TRANSFORM_STRATEGY_OPTION_FLATTEN = "Flatten";
	public static final String CAPTURE_TRANSFORM_STRATEGY_OPTION_NEST = "Nest";

	/**
	 * Accepted values for IncompleteRecords; the getters treat any value other than Discard as
	 * populate-with-nulls.
	 */
	public static final String INCOMPLETE_RECORDS_OPTION_DISCARD = "Discard";
	public static final String INCOMPLETE_RECORDS_OPTION_POPULATE_WITH_NULLS = "PopulateWithNulls";
	
	/**
	 * Display form of the incomplete-record policy; toString gives a readable label, not the
	 * setting value, so the label cannot be put back into the settings map.
	 */
	public enum IncompleteRecordsMode {
		DISCARD("Discard"),
		PROCESS_WITH_NULL("Populate with nulls");
		
		private final String rep;
		IncompleteRecordsMode(final String rep) { this.rep = rep; }
		@Override
		public String toString() { return rep; }
	};
	
	/**
	 * Readable labels for the three quoting choices; the settings map itself uses the StringQuote
	 * option constants above.
	 */
	public enum StringQuoteOptionEnum {
		QUOTE_IF_NECESSARY("Quote if necessary"),
		ALWAYS_QUOTE("Always quote"),
		NEVER_QUOTE("Never quote");
		
		private final String rep;
		StringQuoteOptionEnum(final String rep) { this.rep = rep; }
		@Override
		public String toString() { return rep; }
	}
	
	/**
	 * Writer and its in-memory target, built once in init and reused by every fromTuple call.
	 */
	private TupleCSVOutputWriter tupleCSVOutputWriter;
	private ByteArrayOutputStream outStream;
	/**
	 * Replaced on each toTuple call, since each call wraps a fresh view of the buffer.
	 */
	private CSVTupleReader csvTupleReader; 
	/**
	 * Built on the first toTuple call from that call's schema and the format settings at that
	 * moment, then kept.
	 */
	private TupleParser parser;
	
	/**
	 * Fills the inherited defaults and valid-key collections with the same twelve keys, so every
	 * accepted key also has a fallback value. With no settings, output uses the platform charset,
	 * a comma delimiter, double quotes only where needed, and the text null for null values.
	 */
	public CSVDataTransformer(){
		defaults.put(USE_DEFAULT_CHAR_SET_PROPERTY_NAME, "true");
		defaults.put(CHAR_SET_PROPERTY_NAME, "");
		defaults.put(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME, CAPTURE_TRANSFORM_STRATEGY_OPTION_FLATTEN);
		defaults.put(FIELD_DELIMITER_PROPERTY_NAME, ",");
		defaults.put(STRING_QUOTE_CHARACTER_PROPERTY_NAME, "\"");
		defaults.put(NULL_VALUE_REPRESENTATION_PROPERTY_NAME, "null");
		defaults.put(STRING_QUOTE_OPTION_PROPERTY_NAME, STRING_QUOTE_OPTION_QUOTE_IF_NECESSARY);
		defaults.put(TIMESTAMP_FORMAT_PROPERTY_NAME, "yyyy-MM-dd HH:mm:ss.SSSZ");
		defaults.put(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME, "true");
		defaults.put(INCOMPLETE_RECORDS_PROPERTY_NAME, INCOMPLETE_RECORDS_OPTION_DISCARD);
		defaults.put(DISCARD_EMPTY_RECORDS_PROPERTY_NAME, "true");
		defaults.put(LOG_WARNING_PROPERTY_NAME, "false");

		validProperties.add(USE_DEFAULT_CHAR_SET_PROPERTY_NAME);
		validProperties.add(CHAR_SET_PROPERTY_NAME);
		validProperties.add(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME);
		validProperties.add(FIELD_DELIMITER_PROPERTY_NAME);
		validProperties.add(STRING_QUOTE_CHARACTER_PROPERTY_NAME);
		validProperties.add(NULL_VALUE_REPRESENTATION_PROPERTY_NAME);
		validProperties.add(STRING_QUOTE_OPTION_PROPERTY_NAME);
		validProperties.add(TIMESTAMP_FORMAT_PROPERTY_NAME);
		validProperties.add(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME);
		validProperties.add(INCOMPLETE_RECORDS_PROPERTY_NAME);
		validProperties.add(DISCARD_EMPTY_RECORDS_PROPERTY_NAME);
		validProperties.add(LOG_WARNING_PROPERTY_NAME);
	}
	
	@Override
	public void init(Map<String, String> settings, Logger logger, String host, int port, String streamName, boolean read)
	{
		// Must run first so the inherited settings are in place before the getters below read
		// them.
		super.init(settings, logger, host, port, streamName, read);
		
		// Initial capacity follows the transformer's buffer size; the stream still grows if a
		// tuple needs more.
		outStream = new ByteArrayOutputStream(getBufferSize());

		// Only the first character of the delimiter and quote settings is used, and
		// validateSettings requires each to be exactly one character; an empty charset name falls
		// back to the platform default.
		tupleCSVOutputWriter = new TupleCSVOutputWriter(
				outStream, 
				getFieldDelimiter().charAt(0), 
				getStringQuoteCharacter().charAt(0), false,
				getNullValueRepresentation(), 
				null,
				true,
				Util.isEmpty(getCharSet()) ? Charset.defaultCharset().name() : getCharSet());
	}
	
	/**
	 * Decodes incoming bytes with the configured charset, or with the platform default when the
	 * name is empty or the JVM does not support it, so a bad name changes the decoding instead of
	 * failing the read.
	 */
	private InputStreamReader getInputStreamReader(InputStream in){
		InputStreamReader inputStreamReader = null;
		
		if (getCharSet().length() > 0){
			try {
				inputStreamReader = new InputStreamReader(in, getCharSet());
			} 
			catch (UnsupportedEncodingException e) {
				inputStreamReader = new InputStreamReader(in);
			}
		}
		else{
			inputStreamReader = new InputStreamReader(in);
		}
		
		return inputStreamReader;
	}
	
	@Override
	public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader)
	{
		// Starts from the base class's problem set and adds one message per invalid key; absent
		// keys are not checked, since the getters then use defaults.
		Set<String> exceptions = super.validateSettings(settings, schema, isReader);
		
		// A null map yields null rather than an empty set.
		if (settings == null){
			return null;
		}
		
		// Stays false unless the key is present and reads true; it decides whether Charset is
		// checked below.
		boolean useDefaultCharSet = false;
		
		if (settings.containsKey(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)){
			boolean isValid = !Util.isEmpty(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)) &&
					(Util.isTrueString(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)) || Util.isFalseString(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)));

			if (!isValid) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(USE_DEFAULT_CHAR_SET_PROPERTY_NAME, new String[]{
						"true",
						"false"}));
			}
			
			useDefaultCharSet = (Util.isEmpty(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)) ? false : Util.isTrueString(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)));
		}
		
		// The explicit charset is checked only when the platform default is not chosen;
		// Charset.isSupported throws IllegalCharsetNameException for malformed names, so both
		// paths add the same message.
		if (settings.containsKey(CHAR_SET_PROPERTY_NAME) && !Util.isEmpty(settings.get(CHAR_SET_PROPERTY_NAME)) && !useDefaultCharSet){
			try{
				if (!Charset.isSupported(settings.get(CHAR_SET_PROPERTY_NAME))){
					exceptions.add(String.format("The setting %s is invalid or unsupported", CHAR_SET_PROPERTY_NAME));
				}
			}
			catch (IllegalCharsetNameException e){
				exceptions.add(String.format("The setting %s is invalid or unsupported", CHAR_SET_PROPERTY_NAME));
			}
		}
		
		if (settings.containsKey(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME)){
			if (!settings.get(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME).equals(CAPTURE_TRANSFORM_STRATEGY_OPTION_FLATTEN) &&
				!settings.get(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME).equals(CAPTURE_TRANSFORM_STRATEGY_OPTION_NEST)) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(CAPTURE_TRANSFORM_STRATEGY_PROPERTY_NAME, new String[]{
						CAPTURE_TRANSFORM_STRATEGY_OPTION_FLATTEN,
						CAPTURE_TRANSFORM_STRATEGY_OPTION_NEST}));
			}
		}
		
		// Exactly one character, because init and toTuple pass charAt(0) to the CSV writer and
		// reader.
		if (settings.containsKey(FIELD_DELIMITER_PROPERTY_NAME)){
			if (settings.get(FIELD_DELIMITER_PROPERTY_NAME).length() != 1) {
				exceptions.add(String.format("The setting %s must be a single character", FIELD_DELIMITER_PROPERTY_NAME));
			}
		}
		
		if (settings.containsKey(STRING_QUOTE_CHARACTER_PROPERTY_NAME)){
			if (settings.get(STRING_QUOTE_CHARACTER_PROPERTY_NAME).length() != 1){
				exceptions.add(String.format("The setting %s must be a single character", STRING_QUOTE_CHARACTER_PROPERTY_NAME));
			}
		}
		
		if (settings.containsKey(STRING_QUOTE_OPTION_PROPERTY_NAME)) {
			if (!settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_ALWAYS_QUOTE) &&
				!settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_NEVER_QUOTE) &&
				!settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_QUOTE_IF_NECESSARY)) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(STRING_QUOTE_OPTION_PROPERTY_NAME, new String[]{
						STRING_QUOTE_OPTION_ALWAYS_QUOTE, 
						STRING_QUOTE_OPTION_NEVER_QUOTE, 
						STRING_QUOTE_OPTION_QUOTE_IF_NECESSARY}));
			}
		}
		
		// An empty pattern reports only the missing-value message, since SimpleDateFormat accepts
		// an empty pattern; an unknown pattern letter makes the constructor throw
		// IllegalArgumentException.
		if (settings.containsKey(TIMESTAMP_FORMAT_PROPERTY_NAME)){
			if (settings.get(TIMESTAMP_FORMAT_PROPERTY_NAME).length() <= 0){
				exceptions.add(String.format("The setting %s must have a value", TIMESTAMP_FORMAT_PROPERTY_NAME));
			}
			
			try {
				new SimpleDateFormat(settings.get(TIMESTAMP_FORMAT_PROPERTY_NAME));
			} 
			catch (IllegalArgumentException e) {
				exceptions.add("Invalid Timestamp Format syntax: " + e);
			}
		}
		
		if (settings.containsKey(INCOMPLETE_RECORDS_PROPERTY_NAME)){
			if (!settings.get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_DISCARD)
					&& !settings.get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_POPULATE_WITH_NULLS)){
				exceptions.add(SocketCommon.formatInvalidOptionMessage(INCOMPLETE_RECORDS_PROPERTY_NAME, new String[]{
						INCOMPLETE_RECORDS_OPTION_DISCARD, 
						INCOMPLETE_RECORDS_OPTION_POPULATE_WITH_NULLS}));
			}
		}
		
		// Boolean keys must be non-empty and recognised by Util as true or false; anything else
		// produces a message listing both choices.
		if (settings.containsKey(DISCARD_EMPTY_RECORDS_PROPERTY_NAME)){
			boolean isValid = !Util.isEmpty(settings.get(DISCARD_EMPTY_RECORDS_PROPERTY_NAME)) && 
					(Util.isTrueString(settings.get(DISCARD_EMPTY_RECORDS_PROPERTY_NAME)) || Util.isFalseString(settings.get(DISCARD_EMPTY_RECORDS_PROPERTY_NAME)));

			if (!isValid) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(DISCARD_EMPTY_RECORDS_PROPERTY_NAME, new String[]{
						"true",
						"false"}));
			}
		}
		
		if (settings.containsKey(LOG_WARNING_PROPERTY_NAME)){
			boolean isValid = !Util.isEmpty(settings.get(LOG_WARNING_PROPERTY_NAME)) && 
					(Util.isTrueString(settings.get(LOG_WARNING_PROPERTY_NAME)) || Util.isFalseString(settings.get(LOG_WARNING_PROPERTY_NAME)));

			if (!isValid) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(LOG_WARNING_PROPERTY_NAME, new String[]{
						"true",
						"false"}));
			}
		}
		
		if (settings.containsKey(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME)){
			boolean isValid = !Util.isEmpty(settings.get(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME)) && 
					(Util.isTrueString(settings.get(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME)) || Util.isFalseString(settings.get(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME)));

			if (!isValid) {
				exceptions.add(SocketCommon.formatInvalidOptionMessage(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME, new String[]{
						"true",
						"false"}));
			}
		}
		
		return exceptions;
	}
	
	/**
	 * Prefers the active setting and otherwise returns the default comma, without validating the
	 * string; most getters below follow the same lookup.
	 */
	public String getFieldDelimiter() {
		if (settings != null && settings.containsKey(FIELD_DELIMITER_PROPERTY_NAME)) {
			return settings.get(FIELD_DELIMITER_PROPERTY_NAME);
		}
		else
		{
			return getDefaultSettings().get(FIELD_DELIMITER_PROPERTY_NAME);
		}
	}
	
	/**
	 * Maps the option string to the writer's quote style; a missing or unrecognised value gives
	 * QUOTE_IF_NECESSARY.
	 */
	public TupleCSVOutputWriter.StringQuoteStyle getStringQuoteOption() {
		if (settings != null && settings.containsKey(STRING_QUOTE_OPTION_PROPERTY_NAME)) {
			if (settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_ALWAYS_QUOTE)) {
				return TupleCSVOutputWriter.StringQuoteStyle.FORCE_QUOTES ;
			}
			else if (settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_NEVER_QUOTE)) {
				return TupleCSVOutputWriter.StringQuoteStyle.DO_NOT_QUOTE;
			}
			else if (settings.get(STRING_QUOTE_OPTION_PROPERTY_NAME).equals(STRING_QUOTE_OPTION_QUOTE_IF_NECESSARY)) {
				return TupleCSVOutputWriter.StringQuoteStyle.QUOTE_IF_NECESSARY;
			}
		}
		
		return TupleCSVOutputWriter.StringQuoteStyle.QUOTE_IF_NECESSARY;
	}
	
	public String getStringQuoteCharacter() {
		if (settings != null && settings.containsKey(STRING_QUOTE_CHARACTER_PROPERTY_NAME)) {
			return settings.get(STRING_QUOTE_CHARACTER_PROPERTY_NAME);
		}
		else
		{
			return getDefaultSettings().get(STRING_QUOTE_CHARACTER_PROPERTY_NAME);
		}
	}
	
	public String getNullValueRepresentation() {
		if (settings != null && settings.containsKey(NULL_VALUE_REPRESENTATION_PROPERTY_NAME)) {
			return settings.get(NULL_VALUE_REPRESENTATION_PROPERTY_NAME);
		}		
		else
		{
			return getDefaultSettings().get(NULL_VALUE_REPRESENTATION_PROPERTY_NAME);
		}
	}
	
	/**
	 * The default is true, so the platform charset is used unless UseDefaultCharset is explicitly
	 * false.
	 */
	public boolean getUseDefaultCharSet(){
		if (settings != null && settings.containsKey(USE_DEFAULT_CHAR_SET_PROPERTY_NAME)){
			return Util.isTrue(settings.get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME));
		}
		else{
			return Util.isTrue(getDefaultSettings().get(USE_DEFAULT_CHAR_SET_PROPERTY_NAME));
		}	
	}
	
	/**
	 * The flag wins over Charset. For example, UseDefaultCharset=false with Charset=UTF-16 gives
	 * UTF-16, while UseDefaultCharset=false with no Charset gives the empty default, which init
	 * and getInputStreamReader turn back into the platform charset.
	 */
	public String getCharSet(){
		if (getUseDefaultCharSet()){
			return Charset.defaultCharset().name();
		}
		else if (settings != null && settings.containsKey(CHAR_SET_PROPERTY_NAME)){
			return settings.get(CHAR_SET_PROPERTY_NAME);
		}
		else{
			return getDefaultSettings().get(CHAR_SET_PROPERTY_NAME);
		}	
	}
	
	/**
	 * Builds a new formatter on each call from the setting or the default pattern; a pattern that
	 * SimpleDateFormat rejects falls back to a fixed pattern instead of throwing.
	 */
	public SimpleDateFormat getTimestampFormat() {
		String formatString = getDefaultSettings().get(TIMESTAMP_FORMAT_PROPERTY_NAME);
		
		if (settings != null && settings.containsKey(TIMESTAMP_FORMAT_PROPERTY_NAME)) {
			formatString = settings.get(TIMESTAMP_FORMAT_PROPERTY_NAME);
		}
		
		try {
			return new SimpleDateFormat(formatString);
		} 
		catch (IllegalArgumentException iae) {
			return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSSZ");
		}
	}
	
	/**
	 * Any value other than exactly Discard, including a misspelling, selects PROCESS_WITH_NULL.
	 */
	public IncompleteRecordsMode getIncompleteRecordsMode() {
		if (settings != null && settings.containsKey(INCOMPLETE_RECORDS_PROPERTY_NAME)){
			return settings.get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_DISCARD) ? IncompleteRecordsMode.DISCARD : IncompleteRecordsMode.PROCESS_WITH_NULL;
		}
		else{
			return getDefaultSettings().get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_DISCARD) ? IncompleteRecordsMode.DISCARD : IncompleteRecordsMode.PROCESS_WITH_NULL;
		}
	}
	
	public boolean getDiscardEmptyRecords(){
		if (settings != null && settings.containsKey(DISCARD_EMPTY_RECORDS_PROPERTY_NAME)){
			return Util.isTrue(settings.get(DISCARD_EMPTY_RECORDS_PROPERTY_NAME));
		}		
		else{
			return Util.isTrue(getDefaultSettings().get(DISCARD_EMPTY_RECORDS_PROPERTY_NAME));
		}
	}
	
	/**
	 * Same test as getIncompleteRecordsMode, returned as a boolean; toTuple also uses it to drop
	 * empty records.
	 */
	public boolean getDiscardIncomplete(){
		if (settings != null && settings.containsKey(INCOMPLETE_RECORDS_PROPERTY_NAME)){
			return settings.get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_DISCARD);
		}		
		else{
			return getDefaultSettings().get(INCOMPLETE_RECORDS_PROPERTY_NAME).equals(INCOMPLETE_RECORDS_OPTION_DISCARD);
		}
	}
	
	/**
	 * Controls only the short-record warning in toTuple; transform failures are logged either way.
	 */
	public boolean getLogWarning(){
		if (settings != null && settings.containsKey(LOG_WARNING_PROPERTY_NAME)){
			return Util.isTrue(settings.get(LOG_WARNING_PROPERTY_NAME));
		}
		else{
			return Util.isTrue(getDefaultSettings().get(LOG_WARNING_PROPERTY_NAME));
		}
	}
	
	/**
	 * Read once, when toTuple first builds the parser.
	 */
	public boolean getLenientTimestampParsing(){
		if (settings != null && settings.containsKey(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME)){
			return Util.isTrue(settings.get(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME));
		}
		else{
			return Util.isTrue(getDefaultSettings().get(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME));
		}
	}

	@Override
	public Tuple toTuple(ByteBuffer readBuffer, Schema schema) {
		try{
			// One tuple is reused across calls: it is created on first use and cleared afterwards,
			// so the next call overwrites a returned tuple, and the caller must consume it first.
			if (cachedTuple == null) {
				cachedTuple = schema.createTuple();
			} 
			else {
				cachedTuple.clear();
			}			

			// Reads the bytes between the buffer's position and limit.
			final BufferedReader reader = new BufferedReader(getInputStreamReader(new ByteArrayInputStream(readBuffer.array(), readBuffer.position(), readBuffer.remaining())));
			
			// An empty quote character builds a reader without quoting; otherwise the first
			// character is used.
			if (getStringQuoteCharacter().length() > 0){
				csvTupleReader = new CSVTupleReader(reader, getFieldDelimiter().charAt(0), getStringQuoteCharacter().charAt(0));
			}
			else{
				csvTupleReader = new CSVTupleReader(reader, getFieldDelimiter().charAt(0));
			}
			
			// Tail mode: a record not yet ended by a line break gives null.
			final String[] strs = csvTupleReader.readRecord(true);
			
			// Returning here leaves the position unchanged, so the partial record stays in the
			// buffer and is read again once more bytes arrive. Otherwise the position advances by
			// the bytes the reader reports for this record; for example, position 10 and 6
			// reported bytes give 16, so the next call starts at the following record.
			if (strs == null){
				return null;
			}
			
			// consume only the bytes of the record just read
			readBuffer.position(readBuffer.position() + csvTupleReader.getLastReadRecordBytesRead());

			// The parser binds to the first call's schema and to the quote, delimiter, timestamp
			// and leniency settings of that moment, and is reused afterwards.
			if (parser == null) {
				CSV.FormatInfo formatInfo = new CSV.FormatInfo(getStringQuoteCharacter().charAt(0), getFieldDelimiter().charAt(0), null, getTimestampFormat(), getLenientTimestampParsing());
				parser = new TupleParser(schema, formatInfo);
			}
			
			// With the defaults both flags are true, so an empty record is dropped; it reaches the
			// parser only when IncompleteRecords is PopulateWithNulls and DiscardEmptyRecords is
			// false.
			if (strs.length == 0 && (getDiscardIncomplete() || getDiscardEmptyRecords())){
				return null;
			}
			
			// Example: a three-field schema receiving the record a,b logs a warning if LogWarning
			// is on, then is dropped under Discard or passed on short under PopulateWithNulls.
			// Records with more fields than the schema skip this check.
			if (strs.length < schema.getFieldCount()){
				if (getLogWarning()){
					logger.warn(String.format("Received input with less than the specified number of fields for connection %s. %s", 
							getClientString(),
							getDiscardIncomplete() ? "Discarding it." : "Populating with null."));
				}
				
				// Returns null so the incomplete record yields no tuple.
				if (getDiscardIncomplete()){
					return null;
				}
			}

			// Fills the cleared shared tuple from the field strings using the parser's format
			// info.
			parser.parseIntoTuple(strs, cachedTuple);

			return cachedTuple;
		}
		catch (Exception e){
			logger.warn(String.format("Unable to transform ByteBuffer to tuple for client %s.", getClientString()), e);
			return null;
		}
	}

	@Override
	public boolean fromTuple(Tuple inputTuple, ByteBuffer writeBuffer) {
		try {
			// Reset drops the previous tuple's bytes so only this tuple is copied out; flush
			// pushes the bytes the writer still holds into the stream before toByteArray reads it.
			outStream.reset();
			tupleCSVOutputWriter.write(inputTuple, getStringQuoteOption());
			tupleCSVOutputWriter.flush();
			
			final byte[] output = outStream.toByteArray();
			// If the buffer lacks room, put throws BufferOverflowException without copying
			// anything, which is caught and reported as false.
			writeBuffer.put(output, 0, output.length);
		}
		catch (Exception e) {
			logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", getClientString()), e);
			return false;
		}

		return true;
	}

	@Override
	public String getName() {
		return "CSV Converter";
	}
}
