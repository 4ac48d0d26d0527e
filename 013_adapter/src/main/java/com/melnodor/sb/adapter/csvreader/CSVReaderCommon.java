/*
 * Holds the CSV parsing settings shared by CSV reader adapters and validates them before use. The
 * constructor routes its defaults through the setters. setDelimiter decodes "&#ddd;" and "\t"
 * forms into one character as soon as the value is set. typecheck then fixes the output schema on
 * port 0, checks the quote character and the decoded delimiter, builds the SimpleDateFormat and
 * checks the charset settings. makeTupleReader relies on those checks having passed. The static
 * factories build descriptors bound to this class, with an optional UI hint.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.TupleParser;
import com.melnodor.sb.adapter.common.csv.CSVTupleReader;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.util.CSV;

import java.beans.IntrospectionException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;

/**
 * Subclasses must supply getAdapterPrefix. processTuple does nothing here.
 */
public abstract class CSVReaderCommon extends InputAdapter {
	public static final String INCOMPLETE_RECORDS_MODE_PROPERTY_NAME = "incompleteRecordsMode";
	public static final String DISCARD_EMPTY_RECORDS_PROPERTY_NAME = "DiscardEmptyRecords";
	public static final String LOG_WARN_FOR_INCOMPLETE_PROPERTY_NAME = "logWarningForIncomplete";
    public static final String LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME = "lenientTimestampParsing";
    public static final String CHARSET_PROPERTY_NAME = "Charset";

	/**
	 * The default charset is used unless this is turned off; only then does _charset matter to the
	 * check in typecheck.
	 */
	private boolean _useDefaultCharset = true;
	private String _charset;

	private String _delimiter;
	private String _quoteChar;
	private String _timestampFormat;
    private boolean _lenientTimestampParsing = true;

	private Schema _schema;
	private boolean _displayAllTruncationWarnings;
	
	/**
	 * The default PROCESS_WITH_NULL matches discardIncomplete starting false. Only
	 * setIncompleteRecordsMode keeps the two in step, so changing one default means changing the
	 * other.
	 */
	private IncompleteRecordsMode _incompleteRecordsMode = IncompleteRecordsMode.PROCESS_WITH_NULL;
	private boolean _logWarningForIncomplete = false;
    private LogLevel logLevel = LogLevel.INFO;
	
	protected Logger logger = null;

	private boolean discardIncomplete = false;
	private boolean discardEmptyRecords = true;
	/**
	 * This stays null until typecheck succeeds in building it from _timestampFormat.
	 */
	private SimpleDateFormat _dateFormat;

    private static final SharedPropertyNames.CSVReader names = new SharedPropertyNames.CSVReader();

	/**
	 * The defaults go through the setters, so the delimiter "," passes setDelimiter's decoding
	 * unchanged. The timestamp pattern is only checked later in typecheck.
	 */
	public CSVReaderCommon() {
		setPortHints(0, 1);
		setDelimiter(",");
		setQuoteChar("\"");
		setTimestampFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	}

	public void processTuple(int inputPort, Tuple tuple) {
		// cannot get here
	}

	public void typecheck() throws TypecheckException {
		// The output schema is stored before any check, so it is set even when a later property
		// check throws.
		_schema = setOutputSchema(0, _schema);
		// the quote character may be empty (no quoting) or a single character
		if (getQuoteChar().length() > 1)
			throw new PropertyTypecheckException(this, names.QuoteChar.name, "Quote Character property must be no longer than one character");
		
		// This is checked after setDelimiter has decoded the value. For example, "&#9;" has
		// already become one tab character and passes. A reference that failed to parse, such as
		// "&#x;", is still four characters and is rejected here.
		if (_delimiter.length() != 1)
			throw new PropertyTypecheckException(this, names.Delimiter.name, "Delimiter property must be a single character [" + _delimiter + "]");
		
		try {
			// SimpleDateFormat throws IllegalArgumentException for a pattern with an unknown
			// letter, for example "yyyy-q". That error is reported against the Timestamp Format
			// property.
			_dateFormat = new SimpleDateFormat(getTimestampFormat());
		} catch (IllegalArgumentException e) {
			throw new PropertyTypecheckException(this, names.TimestampFormat.name, "Invalid Timestamp Format syntax: " + e);
		}

		// The charset settings are checked last, after every CSV parsing check has passed.
		SBSimpleBeanInfo.checkCharsetProps(this, _useDefaultCharset, _charset);
	}

	protected CSVTupleReader makeTupleReader(Reader reader) {
		// This needs typecheck to have passed, so that the delimiter is one character and the
		// quote is at most one. An empty quote selects the reader with no quoting, where charAt(0)
		// would otherwise throw.
		return (getQuoteChar().length() > 0) ?
				new CSVTupleReader(reader, _delimiter.charAt(0), getQuoteChar().charAt(0)) :
				new CSVTupleReader(reader, _delimiter.charAt(0));
	}

	/**
	 * Subclasses can override this hook to return a different TupleParser for the same schema and
	 * format.
	 */
	protected TupleParser makeTupleParser(Schema schema, CSV.FormatInfo csvFormat) {
		return new TupleParser(schema, csvFormat);
	}
	
	public abstract String getAdapterPrefix();

	public boolean getUseDefaultCharset() {
		return _useDefaultCharset;
	}

	public void setUseDefaultCharset(boolean useDefault) {
		_useDefaultCharset = useDefault;
	}

	/**
	 * @return true if _useDefaultCharset == false
	 */
	public boolean shouldEnableCharset() {
		return !_useDefaultCharset;
	}

	public String getCharset() {
		return _charset;
	}

	public void setCharset(String charset) {
		this._charset = charset;
	}

	public String getQuoteChar() {
		return _quoteChar;
	}

	public void setQuoteChar(String quoteChar) {
		this._quoteChar = quoteChar;
	}

	/**
	 * Returns the decoded form, such as a real tab character, whereas getDelimiter returns the
	 * escaped text that setDelimiter accepts.
	 */
	public String getDelimiterInternal() {
		return _delimiter;
	}

    public String getDelimiter() {
        // Only a lone tab is turned back into "\t". Other decoded control characters come back as
        // the raw character, so getDelimiter and then setDelimiter gives a tab again.
        if (_delimiter != null && _delimiter.length() == 1 && _delimiter.charAt(0) == '\t') {
            return "\\t";
        }
        return _delimiter;
    }

	/**
	 * Accepts a literal character, "&#ddd;", or "\t". Examples: "&#124;" becomes '|', and "\t"
	 * (backslash followed by t) becomes a tab.
	 */
	public void setDelimiter(String delimiter) {
		// The raw text is stored first, so if decoding fails the undecoded string remains and
		// typecheck rejects it because its length is not 1.
		this._delimiter = delimiter;

		// A length over 3 requires at least one character between "&#" and ";". For example, "&#;"
		// is skipped, while "&#124;" yields sub "124" and becomes '|'.
		if (_delimiter.length() > 3 && _delimiter.startsWith("&#") && _delimiter.endsWith(";") ) {
			// decode control character from ascii rep
			String sub = _delimiter.substring(2, _delimiter.length()-1);
			try {
				// A non-numeric body, such as "&#x;", throws NumberFormatException, which is
				// swallowed. The cast keeps only the low 16 bits, so 65601 becomes 65601 - 65536 =
				// 65, which is 'A'.
				int ascii = Integer.parseInt(sub);
				char[] chars = new char[1];
				chars[0] = (char) ascii;
				_delimiter = new String(chars);
			} catch (Exception ex) { }
		} else if (_delimiter.equals("\\t")) {
			_delimiter = new String(new char[] { '\t' });
		}
	}

	public String getTimestampFormat() {
		return _timestampFormat;
	}

	public void setTimestampFormat(String timestampFormat) {
		// The pattern is stored without checking; a bad pattern only fails later in typecheck.
		this._timestampFormat = timestampFormat;
	}

	public boolean getLenientTimestampParsing() {
        return _lenientTimestampParsing;
    }

    public void setLenientTimestampParsing(boolean lenientTimestampParsing) {
        this._lenientTimestampParsing = lenientTimestampParsing;
    }

	public Schema getSchema() {
		return _schema;
	}

	public Schema getRuntimeSchema() {
		// The schema returned is the one in effect on output port 0 at runtime, which may differ
		// from the configured _schema.
		return getRuntimeOutputSchema(0);
	}

	public void setSchema(Schema schema) {
		// typecheck replaces this value with what setOutputSchema returns.
		this._schema = schema;
	}

	public boolean isDisplayAllTruncationWarnings() {
		return _displayAllTruncationWarnings;
	}

	public void setDisplayAllTruncationWarnings(boolean allTruncationWarnings) {
		this._displayAllTruncationWarnings = allTruncationWarnings;
	}

	public DateFormat getDateFormat() {
		return _dateFormat;
	}

	public IncompleteRecordsMode getIncompleteRecordsMode() {
		return _incompleteRecordsMode;
	}

	public void setIncompleteRecordsMode(IncompleteRecordsMode mode) {
		_incompleteRecordsMode = mode;
		// Derives the cached discard flag from the mode, so discardIncomplete() needs no enum
		// comparison. A null mode gives false, the same as PROCESS_WITH_NULL.
		discardIncomplete = (mode == IncompleteRecordsMode.DISCARD);
	}
	
	public boolean discardIncomplete() {
		return discardIncomplete;
	}
	
	public boolean getLogWarningForIncomplete() {
		return _logWarningForIncomplete;
	}
	
	public void setLogWarningForIncomplete(boolean logWarning) {
		_logWarningForIncomplete = logWarning;
	}

	public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    /**
     * toString returns the display text, for example "Populate with nulls", instead of the
     * constant name.
     */
    public enum IncompleteRecordsMode {
		DISCARD("Discard"),
		PROCESS_WITH_NULL("Populate with nulls");
		
		IncompleteRecordsMode(String representation) {
			this.rep = representation;
		}
		
		@Override
		public String toString() {
			return rep;
		}
		
		private final String rep;
	}

	public boolean isDiscardEmptyRecords() {
		return discardEmptyRecords;
	}

	public void setDiscardEmptyRecords(boolean discard) {
		this.discardEmptyRecords = discard;
	}
	
	public boolean shouldEnableDiscardEmptyRecords() {
		// The Discard Empty Records setting only applies when incomplete records are kept, not
		// when they are discarded.
		return getIncompleteRecordsMode() != IncompleteRecordsMode.DISCARD;
	}
	
	/**
	 * Each factory binds its property to CSVReaderCommon.class. A null hint skips setUIHints, so
	 * CSVReaderBeanInfo can place the entry on a tab or leave it untabbed.
	 */
	public static SBPropertyDescriptor createIncompleteRecordsModePropertyDesc(UIHints hint) throws IntrospectionException {
		SBPropertyDescriptor desc = new JavaEnumPropertyDescriptor(INCOMPLETE_RECORDS_MODE_PROPERTY_NAME, CSVReaderCommon.class, IncompleteRecordsMode.class)
		.optional()
		.displayName("Incomplete Records")
		.description("Should records with less than the required number of fields be discarded or processed with null values");
		if (hint != null) {
			desc.setUIHints(hint);
		}
		return desc;
	}
	
	public static SBPropertyDescriptor createDiscardEmptyRecordsPropertyDesc(UIHints hint) throws IntrospectionException {
		SBPropertyDescriptor desc = new SBPropertyDescriptor(DISCARD_EMPTY_RECORDS_PROPERTY_NAME, CSVReaderCommon.class)
		.optional()
		.displayName("        Discard Empty Records")
		.description("Should empty records be discarded or should a tuple with all null fields be sent?");
		if (hint != null) {
			desc.setUIHints(hint);
		}
		return desc;
	}

	public static SBPropertyDescriptor createLogWarningForIncompletePropertyDesc(UIHints hint) throws IntrospectionException {
		SBPropertyDescriptor desc = new SBPropertyDescriptor(LOG_WARN_FOR_INCOMPLETE_PROPERTY_NAME, CSVReaderCommon.class)
		.optional()
		.displayName("        Log Warning")
		.description("Specifies if a warning should be logged when incomplete record entries are encountered");
		if (hint != null) {
			desc.setUIHints(hint);
		}
		return desc;
	}

    public static SBPropertyDescriptor createLenientTimestampParsingPropertyDesc(UIHints hint) throws IntrospectionException {
        SBPropertyDescriptor desc = new SBPropertyDescriptor(LENIENT_TIMESTAMP_PARSING_PROPERTY_NAME, CSVReaderCommon.class)
        .optional()
        .displayName("    Lenient Parsing")
        .description("Attempt to parse timestamp values that do not conform to the specified format?");
        if (hint != null) {
            desc.setUIHints(hint);
        }
        return desc;
    }

}
