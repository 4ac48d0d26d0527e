/*
 * Turns lines of text into tuples by matching each whole line against a configurable regular
 * expression and parsing capture group i into schema field i. typecheck checks the properties and
 * builds the compiled pattern and the date format, and init relies on both of these. init then
 * builds the field parser and registers the subclass's run loop. Subclasses supply a
 * BufferedReader and call getNextTuple, which reads lines and passes each to decodeLine until one
 * yields a tuple or the stream ends. The format and timestamp setters discard the cached pattern
 * or date format, so a new value takes effect at the next typecheck.
 */
package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.DataType.Registry.Value;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.TupleParser;
import com.melnodor.sb.adapter.common.TupleParser.SetFieldException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.CSV;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public abstract class RegexReaderCommon extends InputAdapter implements
		Runnable {

	private boolean _useDefaultCharset = true;
	private String _charset;
	private String _format;
	private boolean _dropMismatches;
	private String _timestampFormat;
	private Schema _schema;
	protected LogLevel _logLevel = LogLevel.INFO;
	protected Logger _logger = getLogger();

	private Field[] _fields;
	private TupleParser _parser;

	private Pattern _compiledFormat;
	private SimpleDateFormat _dateFormat;

	/**
	 * Maps every listed type to true and CAPTURE and FUNCTION to false; typecheck rejects any
	 * schema field whose type maps to false.
	 */
	@SuppressWarnings("unchecked")
	private static Registry<Value<Boolean>> supportedDataTypes = new Registry<Value<Boolean>>(
			new Value<Boolean>(true), new DataType[] { DataType.BLOB,
					DataType.BOOL, DataType.DOUBLE, DataType.INT,
					DataType.LONG, DataType.STRING, DataType.TIMESTAMP,
					DataType.LIST, DataType.TUPLE });
	static {
		supportedDataTypes.register(EnumSet.of(DataType.CAPTURE,
				DataType.FUNCTION), new Value<Boolean>(false));
		supportedDataTypes.finishedRegistering();
	}

	/**
	 * Format starts empty, so typecheck fails until a format is set; mismatching lines are dropped
	 * unless told otherwise.
	 */
	public RegexReaderCommon() {
		setPortHints(0, 1);
		setFormat("");
		setDropMismatches(true);
		setTimestampFormat("MM/dd/yyyy hh:mm:ss aa");
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Replaces the logger made at field initialization with one at the configured log level.
		_logger = AdapterUtil.getLogger(this, getLogLevel());
		_fields = _schema.getFields();
		// Timestamp fields are parsed with the date format built in typecheck, so typecheck must
		// have run before init.
		_parser = new TupleParser(_schema, new CSV.FormatInfo('"', ',', null,
				_dateFormat, false));
		this.registerRunnable(this, true);
	}

	public abstract String getAdapterPrefix();

	@Override
	public void typecheck() throws TypecheckException {
		// The output schema is set first, so it is in place before any property check below can
		// fail.
		_schema = this.setOutputSchema(0, _schema);

		SBSimpleBeanInfo.checkCharsetProps(this, _useDefaultCharset, _charset);

		if (getFormat().equals("")) {
			throw new PropertyTypecheckException(this, "Format",
					"Format property must be specified");
		}
		if (getTimestampFormat().equals("")) {
			throw new PropertyTypecheckException(this, "TimestampFormat",
					"Timestamp Format property must be specified");
		}
		try {
			_compiledFormat = Pattern.compile(getFormat());
		} catch (PatternSyntaxException e) {
			throw new PropertyTypecheckException(this, "Format",
					"Invalid Format syntax: " + e.getDescription()
							+ " at character " + e.getIndex());
		}
		for (Field f : _schema.getFields()) {
			DataType theDataType = f.getDataType();
			Value<Boolean> val = supportedDataTypes.get(theDataType);
			if (!val.val) {
				throw new PropertyTypecheckException(
						this,
						"Schema",
						String
								.format(
										"Output schema field '%s' uses an unsupported data type for this adapter: '%s'",
										f.getName(), theDataType.getName()));
			}
		}
		// groupCount counts the pattern's capture groups whatever the input, so an empty string
		// serves. For example, (\d+),(\w+) has 2 groups and needs a two-field schema;
		// non-capturing (?:...) groups are not counted.
		if (_compiledFormat.matcher("").groupCount() != (_schema
				.getFieldCount())) {
			throw new PropertyTypecheckException(this, "Format",
					"Number of capture groups in Format do not match number of fields in schema");
		}
		try {
			_dateFormat = new SimpleDateFormat(getTimestampFormat());
		} catch (IllegalArgumentException e) {
			throw new PropertyTypecheckException(this, "TimestampFormat",
					"Invalid Timestamp Format: " + e.getMessage());
		}
	}

	/**
	 * Returns null only when readLine reports end of stream. A line that fails to match is skipped
	 * while DropMismatches is true; otherwise the caller gets a fresh tuple from createTuple, on
	 * which this method sets no field.
	 */
	Tuple getNextTuple(BufferedReader reader) throws IOException, TupleException {
		String data;
		while ((data = reader.readLine()) != null) {
			Tuple t = decodeLine(data);
			if (t == null && !this._dropMismatches) {
				t = getSchema().createTuple();
			}
			if (t != null)
				return t;
		}
		return null;
	}


	Tuple decodeLine(String line) throws TupleException {
		Matcher match = _compiledFormat.matcher(line);

		// matches requires the whole line to match, not just a prefix or a substring.
		if (!match.matches()) {
			return null;
		}
		Tuple t = _schema.createTuple();

		for (int ndx = 0; ndx < _fields.length; ndx++) {
			Field field = _fields[ndx];
			String data = match.group(ndx + 1);
			if (data == null) {
				t.setNull(field);
			} else {
				try {
					_parser.setFieldByType(data, t, field);
				} catch (SetFieldException e) {
					// unparseable values leave the field unset
				}
			}
		}
		return t;
	}

	public void setFormat(String format) {
		_format = format;
		// Cleared so that a stale pattern is never used; typecheck compiles the new one.
		_compiledFormat = null;
	}

	public boolean getUseDefaultCharset() {
		return _useDefaultCharset;
	}

	public void setUseDefaultCharset(boolean useDefault) {
		_useDefaultCharset = useDefault;
	}

	public boolean shouldEnableCharset() {
		return !_useDefaultCharset;
	}

	public String getCharset() {
		return _charset;
	}

	public void setCharset(String charset) {
		_charset = charset;
	}

	public String getFormat() {
		return _format;
	}

	public void setDropMismatches(boolean dropMismatches) {
		_dropMismatches = dropMismatches;
	}

	public boolean getDropMismatches() {
		return _dropMismatches;
	}

	public void setTimestampFormat(String timestampFormat) {
		_timestampFormat = timestampFormat;
		_dateFormat = null;
	}

	public String getTimestampFormat() {
		return _timestampFormat;
	}

	public void setSchema(Schema schema) {
		_schema = schema;
	}

	public Schema getSchema() {
		return _schema;
	}

	public LogLevel getLogLevel() {
		return this._logLevel;
	}

	public void setLogLevel(LogLevel theLevel) {
		this._logLevel = theLevel;
	}

}
