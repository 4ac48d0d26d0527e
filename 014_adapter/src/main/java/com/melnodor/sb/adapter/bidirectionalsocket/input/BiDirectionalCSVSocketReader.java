/*
 * Configures a socket reader adapter whose data is parsed as CSV, storing every CSV option as a
 * string entry in the settings map inherited from the base class. The constructor seeds that map
 * from a fresh CSV transformer's defaults. Each getter and setter pair then converts between a
 * typed value and its stored string: booleans become "true" or "false", and enums become fixed
 * words. The two shouldEnable methods decide whether an option is enabled from the state of
 * another option in the same map.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.util.Util;

public class BiDirectionalCSVSocketReader extends BiDirectionalSocketReaderExtendedBase {

	public static final long serialVersionUID = 1381324201839L;
	private static String displayName = "TIBCO StreamBase Bi-Directional CSV Socket Reader";
	private static String shortDisplayName = "BiDirectional CSV Socket Reader";

	/* Transformer specific variables */
	private CSVDataTransformer dataTransformer;

	public BiDirectionalCSVSocketReader() {
		dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer";

		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional CSV Socket Reader Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies the reader allows for data to be read in from one or more sockets and then converted and sent downstream as a tuple.");

		try {
			dataTransformer = (CSVDataTransformer) createDataTransformer();
		} catch (StreamBaseException e) {
		}

		// Replaces the inherited map with the transformer's defaults, so any accessor called
		// before its setter returns the default value.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}

	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
		return new CSVDataTransformer();
	}

	/**
	 * The quote character is kept as unparsed text under the key "StringQuoteCharacter", which
	 * differs from this accessor's name.
	 */
	public String getQuoteChar() {
		return dataTransformerSettings.get("StringQuoteCharacter");
	}

	public void setQuoteChar(String quoteChar) {
		dataTransformerSettings.put("StringQuoteCharacter", quoteChar);
	}

	/**
	 * Reads the flag through Util.isTrueString; the setter below only ever stores "true" or
	 * "false".
	 */
	public boolean getUseDefaultCharset() {
		return Util.isTrueString(dataTransformerSettings
				.get("UseDefaultCharset"));
	}

	public void setUseDefaultCharset(boolean useDefaultCharset) {
		dataTransformerSettings.put("UseDefaultCharset",
				useDefaultCharset ? "true" : "false");
	}

	public String getCharset() {
		return dataTransformerSettings.get("Charset");
	}

	public void setCharset(String charset) {
		dataTransformerSettings.put("Charset", charset);
	}

	/**
	 * Returns true exactly when getUseDefaultCharset returns false, so the explicit charset is
	 * enabled only once the default charset is switched off.
	 */
	public boolean shouldEnableCharset() {
		return !Util.isTrueString(dataTransformerSettings
				.get("UseDefaultCharset"));
	}

	/**
	 * The delimiter is stored as entered under "FieldDelimiter"; no escape form is decoded in this
	 * class.
	 */
	public String getDelimiter() {
		return dataTransformerSettings.get("FieldDelimiter");
	}

	public void setDelimiter(String delimiter) {
		dataTransformerSettings.put("FieldDelimiter", delimiter);
	}

	/**
	 * Only the exact, case-sensitive stored word "Flatten" yields FLATTEN; any other stored word,
	 * "Nest" included, yields NEST.
	 */
	public CaptureTransformStrategy getCaptureTransformStrategy() {
		return dataTransformerSettings
				.get("CaptureTransformStrategy")
				.equals("Flatten") ? CaptureTransformStrategy.FLATTEN
				: CaptureTransformStrategy.NEST;
	}

	/**
	 * Any value other than FLATTEN, null included, is stored as "Nest", which the getter maps back
	 * to NEST.
	 */
	public void setCaptureTransformStrategy(CaptureTransformStrategy captureTransformStrategy) {
		dataTransformerSettings.put("CaptureTransformStrategy", ((captureTransformStrategy == CaptureTransformStrategy.FLATTEN) ? "Flatten" : "Nest"));
	}

	public String getTimestampFormat() {
		return dataTransformerSettings.get("TimestampFormat");
	}

	public void setTimestampFormat(String timestampFormat) {
		dataTransformerSettings.put("TimestampFormat",
				timestampFormat);
	}

	public boolean getLenientTimestampParsing() {
		return Util.isTrueString(dataTransformerSettings
				.get("LenientTimestampParsing"));
	}

	public void setLenientTimestampParsing(boolean lenientTimestampParsing) {
		dataTransformerSettings.put("LenientTimestampParsing",
						(lenientTimestampParsing ? "true" : "false"));
	}

	/**
	 * Uses the same mapping as the strategy getter: only "Discard" yields DISCARD, so
	 * "PopulateWithNulls" or any other stored word yields PROCESS_WITH_NULL.
	 */
	public CSVDataTransformer.IncompleteRecordsMode getIncompleteRecordsMode() {
		return dataTransformerSettings.get("IncompleteRecords").equals(
				"Discard") ? CSVDataTransformer.IncompleteRecordsMode.DISCARD
				: CSVDataTransformer.IncompleteRecordsMode.PROCESS_WITH_NULL;
	}

	/**
	 * Every mode other than DISCARD, null included, is stored as "PopulateWithNulls", the word the
	 * getter maps back to PROCESS_WITH_NULL.
	 */
	public void setIncompleteRecordsMode(CSVDataTransformer.IncompleteRecordsMode mode) {
		dataTransformerSettings.put(
				"IncompleteRecords",
				((mode == CSVDataTransformer.IncompleteRecordsMode.DISCARD) ? "Discard"
						: "PopulateWithNulls"));
	}

	public boolean getLogWarningForIncomplete() {
		return Util.isTrueString(dataTransformerSettings
				.get("LogWarning"));
	}

	public void setLogWarningForIncomplete(boolean logWarningForIncomplete) {
		dataTransformerSettings.put("LogWarning",
				(logWarningForIncomplete ? "true" : "false"));
	}

	public boolean isDiscardEmptyRecords() {
		return Util.isTrueString(dataTransformerSettings
				.get("DiscardEmptyRecords"));
	}

	public void setDiscardEmptyRecords(boolean discard) {
		dataTransformerSettings.put("DiscardEmptyRecords",
				(discard ? "true" : "false"));
	}

	/**
	 * Empty-record discarding is offered only when incomplete records are kept: with mode
	 * PROCESS_WITH_NULL this returns true, and with DISCARD it returns false.
	 */
	public boolean shouldEnableDiscardEmptyRecords() {
		return getIncompleteRecordsMode() != CSVDataTransformer.IncompleteRecordsMode.DISCARD;
	}
}
