/*
 * Configures a socket reader adapter whose data is handled by a length-based transformer, keeping
 * field names and numeric settings in the string settings map inherited from the base class. The
 * constructor seeds that map from a fresh transformer's defaults. String settings pass through
 * unchanged, while each numeric setting is written as decimal text and parsed back to an int on
 * every read. These accessors only store and retrieve values; none of them checks one setting
 * against another.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.LengthBasedDataTransformer;

public class BiDirectionalLengthBasedSocketReader extends BiDirectionalSocketReaderExtendedBase {
	public static final long serialVersionUID = 1381324201840L;
	private static String displayName = "TIBCO StreamBase Bi-Directional Length Based Socket Reader";
	private static String shortDisplayName = "BiDirectional Length Based Socket Reader";
	
	/* Transformer specific variables */
	private LengthBasedDataTransformer dataTransformer;
	
	public BiDirectionalLengthBasedSocketReader() {
		dataTransformerClass = "com.melnodor.sb.adapter.bidirectionalsocket.transform.LengthBasedDataTransformer";
		
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional Length Based Socket Reader Adapter was created to allow for two-way socket communication using a pair of adapters, one for reading, and one for writing. The two adapters work together by sharing the connections that are made. As the name implies the reader allows for data to be read in from one or more sockets and then converted and sent downstream as a string or blob.");
		
		try {
			dataTransformer = (LengthBasedDataTransformer)createDataTransformer();
		} catch (StreamBaseException e) {}
		
		// Replaces the inherited map with the transformer's defaults; the numeric getters below
		// parse those default strings until a setter overwrites an entry.
		dataTransformerSettings = dataTransformer.getDefaultSettings();
	}
	
	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
		return new LengthBasedDataTransformer();
	}
	
	/* Settings */
	
	public String getDataFieldName() {
		// Both field-name settings are stored unchanged as plain strings and are not parsed.
		return dataTransformerSettings.get("DataFieldName");
	}
	public void setDataFieldName(String dataFieldName) {
		dataTransformerSettings.put("DataFieldName", dataFieldName);
	}
	
	public String getReadLengthFieldName() {
		return dataTransformerSettings.get("ReadLengthFieldName");
	}
	public void setReadLengthFieldName(String readLengthFieldName) {
		dataTransformerSettings.put("ReadLengthFieldName", readLengthFieldName);
	}
	
	/**
	 * new Integer parses the stored text and auto-unboxing returns an int, so a stored "16" yields
	 * 16. A missing or non-numeric entry throws NumberFormatException when it is read, not when it
	 * is stored.
	 */
	public int getFixedLength() {
		return new Integer(dataTransformerSettings.get("FixedLength"));
	}
	public void setFixedLength(int FixedLength) {
		// Writes decimal text, so setFixedLength(16) stores "16" and the getter reads back the
		// same 16.
		dataTransformerSettings.put("FixedLength", new Integer(FixedLength).toString());
	}
	
	/**
	 * The pad byte stays a string and is not parsed here, unlike the neighbouring numeric
	 * settings.
	 */
	public String getFixedLengthPadByte() {
		return dataTransformerSettings.get("FixedLengthPadByte");
	}
	public void setFixedLengthPadByte(String FixedLengthPadByte) {
		dataTransformerSettings.put("FixedLengthPadByte", FixedLengthPadByte);
	}
	
	/**
	 * Follows the same store-as-text, parse-on-read pattern; any int round-trips, because toString
	 * and Integer parsing both use base ten.
	 */
	public int getReadMaxLength() {
		return new Integer(dataTransformerSettings.get("ReadMaxLength"));
	}
	public void setReadMaxLength(int ReadMaxLength) {
		dataTransformerSettings.put("ReadMaxLength", new Integer(ReadMaxLength).toString());
	}

	public int getReadLengthFieldOffset() {
		return new Integer(dataTransformerSettings.get("ReadLengthFieldOffset"));
	}
	public void setReadLengthFieldOffset(int ReadLengthFieldOffset) {
		dataTransformerSettings.put("ReadLengthFieldOffset", new Integer(ReadLengthFieldOffset).toString());
	}
	
	public int getLengthFieldLength() {
		return new Integer(dataTransformerSettings.get("LengthFieldLength"));
	}
	public void setLengthFieldLength(int LengthFieldLength) {
		dataTransformerSettings.put("LengthFieldLength", new Integer(LengthFieldLength).toString());
	}
	
	/**
	 * A negative adjustment such as -2 is stored as "-2" and parsed back to -2; nothing here
	 * restricts the sign.
	 */
	public int getReadLengthAdjustment() {
		return new Integer(dataTransformerSettings.get("ReadLengthAdjustment"));
	}
	public void setReadLengthAdjustment(int ReadLengthAdjustment) {
		dataTransformerSettings.put("ReadLengthAdjustment", new Integer(ReadLengthAdjustment).toString());
	}
	/**
	 * Follows the same pattern as the other numeric settings; no range check is applied when the
	 * value is stored.
	 */
	public int getReadInitialBytesToStrip() {
		return new Integer(dataTransformerSettings.get("ReadInitialBytesToStrip"));
	}
	public void setReadInitialBytesToStrip(int ReadInitialBytesToStrip) {
		dataTransformerSettings.put("ReadInitialBytesToStrip", new Integer(ReadInitialBytesToStrip).toString());
	}
}
