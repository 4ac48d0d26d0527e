/*
 * Loads a field dictionary from CSV lines of the form type, ID, name, and answers name lookups by
 * message type and ID. Lines whose type is "static" fill one map and all other lines fill a base
 * map. Lookups for the static message type check the static map first and fall back to the base
 * map. A malformed line is logged and skipped, so it never stops loading, but an IOException while
 * reading ends the load early.
 */
package com.melnodor.sb.adapter.morningstar;

import com.melnodor.sb.adapter.morningstar.api.TapiDefTypes;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MSDictionary implements IMSDictionary {

	static final String DEFAULT_MS_FIELD_DICTIONARY =  "DefaultMSFieldDictionary.csv";
	
	public static final String SYMBOL_FIELD_NAME = "Symbol";
	public static final String SECURITY_TYPE_FIELD_NAME = "SecurityType";
	public static final String EXCHANGE_ID_FIELD_NAME = "ExchangeId";
	public static final String MARKET_CENTER_FIELD_NAME = "MarketCenter";

	public static final String[] DataPacketHeaderFieldNames = { SYMBOL_FIELD_NAME, SECURITY_TYPE_FIELD_NAME, EXCHANGE_ID_FIELD_NAME,
			MARKET_CENTER_FIELD_NAME };

	/**
	 * Both maps are keyed by field ID. A later line with the same ID replaces the earlier name and
	 * logs a warning.
	 */
	private HashMap<Integer, String> baseFieldMap = new HashMap<Integer, String>();
	private HashMap<Integer, String> staticFieldMap = new HashMap<Integer, String>();

	/**
	 * Reads the dictionary bundled as a class-path resource in this class's package.
	 */
	public MSDictionary() {
		this(MSDictionary.class.getResourceAsStream(DEFAULT_MS_FIELD_DICTIONARY));
	}

	public MSDictionary(InputStream dic) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(dic));
		// Double quote and comma are passed as the quoting and separator characters for each line.
		CSV.FormatInfo CSVFormat = new CSV.FormatInfo('\"', ',', "null", new SimpleDateFormat());
		// Starting with a non-null value lets the loop make its first read. count is bumped before
		// each read, so messages quote the 1-based line number.
		String line = "#";
		int count = 0;
		while (line != null) {
			try {
				count++;
				line = reader.readLine();
			} catch (IOException e) {
				Msg.debug(e);
				Msg.warn(Msg.format("Error parsing field dictionary on line number {0} ({1})", count, line), e);
				break;
			}

			// Blank lines and lines starting with # are treated as comments. The while test ends
			// the loop once readLine returns null.
			if (!Util.isEmpty(line) && !line.startsWith("#")) {
				String[] parsedFields;
				try {
					parsedFields = CSV.readCSVLine(line, CSVFormat);
				} catch (CSVParseException e) {
					Msg.debug(e);
					Msg.warn(Msg.format("Error parsing field dictionary on line number {0} ({1})", count, line), e);
					continue;
				}
				// A line must have exactly three columns, in TYPEINDEX, FIELDIDINDEX, NAMEINDEX
				// order: type, ID, name.
				if (parsedFields.length != 3) {
					Msg.warn(Msg.format("Wrong number of fields in field dictionary on line number {0} ({1})", count, line));
					continue;
				}
				int id = -1;
				// IDs with a 0x/0X prefix are hex, otherwise decimal
				try {
					int offset;
					// The prefix is searched for anywhere in the text, and the characters after it
					// are parsed in base 16. For example, "0x1A" gives 26, and "26" also gives 26.
					if ((offset = parsedFields[FIELDIDINDEX].indexOf("0x")) != -1
							|| (offset = parsedFields[FIELDIDINDEX].indexOf("0X")) != -1) {
						id = Integer.parseInt(parsedFields[FIELDIDINDEX].substring(offset + 2), 16);
					} else {
						id = Integer.parseInt(parsedFields[FIELDIDINDEX]);
					}
				} catch (NumberFormatException e) {
					Msg.warn(Msg.format("Could not parse ID number in field dictionary on line number {0} ({1})", count, line));
					continue;
				}

				String oldValue;
				// The type is compared case-insensitively, so "Static" and "STATIC" also go to the
				// static map. Any other type, including an empty one, goes to the base map.
				if ("static".equalsIgnoreCase(parsedFields[TYPEINDEX]))
					oldValue = staticFieldMap.put(id, parsedFields[NAMEINDEX]);
				else
					oldValue = baseFieldMap.put(id, parsedFields[NAMEINDEX]);

				if (oldValue != null) {
					Msg.warn(Msg.format("field ID {0} had field name {1} replaced with {2} on line number {3} ({4})", id,
							oldValue, parsedFields[NAMEINDEX], count, line));
				}
			}
		}
		// The reader is closed whether the loop ended at end of input or through the IOException
		// break.
		Util.close(reader);
	}

	private static final int TYPEINDEX = 0;
	private static final int FIELDIDINDEX = 1;
	private static final int NAMEINDEX = 2;

	/**
	 * Example: with 5 mapped to "Bid" in the base map and "Close" in the static map, a static
	 * message gets "Close" and any other type gets "Bid". An ID found in neither map, such as 42,
	 * gives "_42", never null.
	 */
	public String getFieldName(int type, int ID) {
		String name = null;
		if( type == TapiDefTypes.TF_MSG_TYPE.TF_MSG_TYPE_STATIC.value() )
		{
			name = staticFieldMap.get(ID);
			if(name == null) name = baseFieldMap.get(ID);
		}	
		else 
			name = baseFieldMap.get(ID);
	
		if (name != null)
			return name;
		else
			return ("_" + Integer.toString(ID));
	}

	/**
	 * Base names come before static names. A name present in both maps appears twice.
	 */
	public Collection<String> getNames() {
		ArrayList<String> retNames = new ArrayList<String>();
		retNames.addAll(baseFieldMap.values());
		retNames.addAll(staticFieldMap.values());
		return retNames;
	}
}
