package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.util.Util;

/**
 * Socket adapter for converting tuples to CSV and writing them
 * out to one or more sockets
 */
public class BiDirectionalCSVSocketWriter extends BiDirectionalSocketWriterExtendedBase {
	
	public static final long serialVersionUID = 1381324201839L;
	
	static private String displayName = "TIBCO StreamBase Bi-Directional CSV Socket Writer";
	static private String shortDisplayName = "BiDirectional CSV Socket Writer";
	private CSVDataTransformer dataTransformer;
	
	/**
	 * Constructor
	 */
	public BiDirectionalCSVSocketWriter()
	{				
		super();
		// Set the base class type for the data transformer
		this.dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer";
		
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);		
		setDisplayDescription("The Bi-Directional CSV Socket Writer Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies, the writer allows for tuples to be converted to CSV and written out to one or more sockets.");

		// Create a data transformer and set the parameters for it
		try
		{
			// createDataTransformer is overridden below to return a CSVDataTransformer, so this
			// cast matches.
			dataTransformer = (CSVDataTransformer)createDataTransformer();
		}	catch(StreamBaseException e) { }
		// All CSV settings start from the transformer's defaults. Each getter below reads a key
		// from this map, and each setter overwrites that key as text.
		dataTransformerSettings = dataTransformer.getDefaultSettings();	}
	
	
	// Methods required by extending classes
	
	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException
	{
		return new CSVDataTransformer();
	}

	
	/**
	 * Determines if the default character encoding for the StreamBase server should be used
	 * when writing data to the socket, or if an explicit encoding should be used.
	 * @return
	 * 		True if the default encoding should be used, false if an explicit
	 * 		encoding should be used.
	 */
	public boolean getUseDefaultCharset()
	{
		// The setter stores this flag as the text "true" or "false".
		return Util.isTrueString(dataTransformerSettings.get("UseDefaultCharset"));
	}
	
	/**
	 * Sets if Streambase should use a default character encoding or if an explicit
	 * character encoding should be used.
	 */
	public void setUseDefaultCharset(boolean useDefaultCharset)
	{
		dataTransformerSettings.put("UseDefaultCharset", useDefaultCharset ? "true" : "false");
	}

	/**
	 * Gets the name of the character encoding that should be used to read the input socket.
	 */
	public String getCharset()
	{
		return dataTransformerSettings.get("Charset");
	}
	
	/**
	 * Sets the character encoding that should be used when reading from the input socket
	 */
	public void setCharset(String charset)
	{
		dataTransformerSettings.put("Charset", charset);
	}
	
	
	/**
	 * Reads the same "UseDefaultCharset" key as getUseDefaultCharset and returns the opposite
	 * result.
	 */
	public boolean shouldEnableCharset()
	{
		return !Util.isTrueString(dataTransformerSettings.get("UseDefaultCharset"));
	}

	/**
	 * Return the capture transform strategy that should be used for fields in this adapter.
	 */
	public CaptureTransformStrategy getCaptureTransformStrategy()
	{
		// Only the exact text "Flatten" gives FLATTEN; any other stored value, including "Nest",
		// gives NEST.
		return dataTransformerSettings.get("CaptureTransformStrategy").equals("Flatten") ? 
				CaptureTransformStrategy.FLATTEN : CaptureTransformStrategy.NEST;
	}

	/**
	 * Sets the capture transform strategy that should be used with nested fields
	 * @param captureTransformStrategy
	 * 		FLATTEN will convert nested fields to a capture capture_var_1_nested_field
	 * 		while NEST will nest fields in the capture capture.var_1.nested_field
	 */
	public void setCaptureTransformStrategy(
			CaptureTransformStrategy captureTransformStrategy) {
		// Any strategy other than FLATTEN is stored as "Nest", which the getter reads back as
		// NEST.
		dataTransformerSettings.put("CaptureTransformStrategy", 
				captureTransformStrategy == CaptureTransformStrategy.FLATTEN ? "Flatten" : "Nest");
	}

	/**
	 * Gets the delimiter used to one or more characters used to separate fields
	 */
	public String getDelimiter() {
		// The settings key is "FieldDelimiter", which differs from the "Delimiter" property name
		// this accessor pair exposes.
		return dataTransformerSettings.get("FieldDelimiter");
	}

	/**
	 * Sets the delimiter used to one or more characters used to separate fields.  
	 * For control characters, they should be entered using the &&&#nnn; format
	 * where nnn is the character's ascii value.  For example <TAB> should be
	 * entered as &&&#9;
	 */
	public void setDelimiter(String delimiter) {
		dataTransformerSettings.put("FieldDelimiter", delimiter);
	}

	
	/**
	 * Gets the character used to quote quoted fields.  
	 */
	public String getQuoteChar() {
		// The settings key is "StringQuoteCharacter", which differs from the "QuoteChar" property
		// name this accessor pair exposes.
		return dataTransformerSettings.get("StringQuoteCharacter");
	}

	/**
	 * Sets the character used to quote quoted fields. For control characters, 
	 * they should be entered using the &&&#nnn; format
	 */
	public void setQuoteChar(String quoteChar) {
		dataTransformerSettings.put("StringQuoteCharacter", quoteChar);
	}
	/**
	 * Gets the representation for a NULL field.  When a field is NULL, 
	 * the value in this property will be written to the output stream in 
	 * place of that field.  
	 */
	public String getNullValueRepresentation() {
		return dataTransformerSettings.get("NullValueRepresentation");
	}

	
	/**
	 * Sets the representation to use for a NULL field.  
	 */
	public void setNullValueRepresentation(String nullValueRepresentation) {
		dataTransformerSettings.put("NullValueRepresentation", nullValueRepresentation);
	}
	
	/**
	 * Method to return the enumeration for the string quote property
	 * @return
	 *		Enumeration value of the string quote property
	 */
	public CSVDataTransformer.StringQuoteOptionEnum getStringQuote() {
		// Text other than the three known values falls back to ALWAYS_QUOTE, the same as
		// "AlwaysQuote".
		if (dataTransformerSettings.get("StringQuote").equals("AlwaysQuote"))
			return CSVDataTransformer.StringQuoteOptionEnum.ALWAYS_QUOTE;
		else if (dataTransformerSettings.get("StringQuote").equals("NeverQuote"))
			return CSVDataTransformer.StringQuoteOptionEnum.NEVER_QUOTE;
		else if (dataTransformerSettings.get("StringQuote").equals("QuoteIfNecessary"))
			return CSVDataTransformer.StringQuoteOptionEnum.QUOTE_IF_NECESSARY;
		else
			return CSVDataTransformer.StringQuoteOptionEnum.ALWAYS_QUOTE;
	}

	/**
	 * The text written here must match the strings compared in getStringQuote. A null argument
	 * throws NullPointerException at the switch, and the default branch leaves the stored value
	 * unchanged.
	 */
	public void setStringQuote(CSVDataTransformer.StringQuoteOptionEnum stringQuoteOptions) {
		switch (stringQuoteOptions)
		{
		case ALWAYS_QUOTE:
			dataTransformerSettings.put("StringQuote", "AlwaysQuote");
			break;
		case NEVER_QUOTE:
			dataTransformerSettings.put("StringQuote", "NeverQuote");
			break;
		case QUOTE_IF_NECESSARY:
			dataTransformerSettings.put("StringQuote", "QuoteIfNecessary");
			break;
		default:
			break;
		}
	}
	
		
}
