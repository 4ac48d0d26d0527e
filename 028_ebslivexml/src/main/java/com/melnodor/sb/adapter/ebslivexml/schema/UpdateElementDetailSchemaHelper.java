/*
 * Turns one update_detail XML element into a flat Tuple of its price, amount, count, timestamp and
 * related fields. tupleFromElement loops over the child start tags, and processElement matches
 * each one, ignoring case, to a field. String fields are copied verbatim, numbers and timestamps
 * go through the parsers in RatesUpdateSchemaHelper, and the plural fields are split on blanks
 * into string lists by parseStringList. The type comes from the caller rather than from the
 * element content. UpdateElementSchemaHelper nests SCHEMA as the element type of its own list
 * field.
 */
package com.melnodor.sb.adapter.ebslivexml.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ebslivexml.SessionManager;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class UpdateElementDetailSchemaHelper {

	private UpdateElementDetailSchemaHelper(){
	}

	public static final String XML_ID_CURRENTELEMENT = "update_detail";
	public final static String XML_ID_TYPE = "type";
	public final static String XML_ID_AMOUNT= "amount";
	public final static String XML_ID_AMOUNTS= "amounts";
	public final static String XML_ID_BID = "bid";
	public final static String XML_ID_COUNT  = "count";
	public final static String XML_ID_ERROR = "error";
	public final static String XML_ID_INTERVAL = "interval";
	public final static String XML_ID_OFFER = "offer";
	public final static String XML_ID_PRICE = "price";
	public final static String XML_ID_PRICES = "prices";
	public final static String XML_ID_PRICEDATE = "price_date";
	public final static String XML_ID_PRICETIME = "price_time";
	public final static String XML_ID_TRADERCOUNT = "trader_count";
	public final static String XML_ID_TRADERCOUNTS = "trader_counts";
	public final static String XML_ID_UPDDATE = "upd_date";
	public final static String XML_ID_UPDTIME = "upd_time";
	public final static String XML_ID_VOLUME = "volume";
	public final static String XML_ID_PRICEATTR = "price_attr";


	/**
	 * Only count, interval, error, volume and the four date/time fields are typed; every other
	 * field, including price, bid and offer, stays the raw string from the XML.
	 */
	public static final Schema.Field[] FIELDS = {
			new Schema.Field(XML_ID_TYPE, CompleteDataType.forString()),
			new Schema.Field(XML_ID_AMOUNT, CompleteDataType.forString()),
			new Schema.Field(XML_ID_AMOUNTS, CompleteDataType.forList(CompleteDataType.forString())),
			new Schema.Field(XML_ID_BID, CompleteDataType.forString()),
			new Schema.Field(XML_ID_COUNT, CompleteDataType.forInt()),
			new Schema.Field(XML_ID_ERROR, CompleteDataType.forDouble()),
			new Schema.Field(XML_ID_INTERVAL, CompleteDataType.forInt()),
			new Schema.Field(XML_ID_OFFER, CompleteDataType.forString()),
			new Schema.Field(XML_ID_PRICE, CompleteDataType.forString()),
			new Schema.Field(XML_ID_PRICES, CompleteDataType.forList(CompleteDataType.forString())),
			new Schema.Field(XML_ID_PRICEDATE, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_PRICETIME, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_TRADERCOUNT, CompleteDataType.forString()),
			new Schema.Field(XML_ID_TRADERCOUNTS, CompleteDataType.forList(CompleteDataType.forString())),
			new Schema.Field(XML_ID_UPDDATE, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_UPDTIME, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_VOLUME, CompleteDataType.forDouble()),
			new Schema.Field(XML_ID_PRICEATTR, CompleteDataType.forString()),
	};

	//Build the schema object.
	public static Schema SCHEMA = new Schema(null, FIELDS);

	/**
	 * These lookups depend on SCHEMA being initialised above them, in textual order.
	 */
	public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex(XML_ID_TYPE);
	public static final int IDX_FIELD_AMOUNT = SCHEMA.getFieldIndex(XML_ID_AMOUNT);
	public static final int IDX_FIELD_AMOUNTS = SCHEMA.getFieldIndex(XML_ID_AMOUNTS);
	public static final int IDX_FIELD_BID = SCHEMA.getFieldIndex(XML_ID_BID);
	public static final int IDX_FIELD_COUNT = SCHEMA.getFieldIndex(XML_ID_COUNT);
	public static final int IDX_FIELD_ERROR = SCHEMA.getFieldIndex(XML_ID_ERROR);
	public static final int IDX_FIELD_INTERVAL = SCHEMA.getFieldIndex(XML_ID_INTERVAL);
	public static final int IDX_FIELD_OFFER = SCHEMA.getFieldIndex(XML_ID_OFFER);
	public static final int IDX_FIELD_PRICE = SCHEMA.getFieldIndex(XML_ID_PRICE);
	public static final int IDX_FIELD_PRICES = SCHEMA.getFieldIndex(XML_ID_PRICES);
	public static final int IDX_FIELD_PRICEDATE = SCHEMA.getFieldIndex(XML_ID_PRICEDATE);
	public static final int IDX_FIELD_PRICETIME = SCHEMA.getFieldIndex(XML_ID_PRICETIME);
	public static final int IDX_FIELD_TRADERCOUNT = SCHEMA.getFieldIndex(XML_ID_TRADERCOUNT);
	public static final int IDX_FIELD_TRADERCOUNTS = SCHEMA.getFieldIndex(XML_ID_TRADERCOUNTS);
	public static final int IDX_FIELD_UPDDATE = SCHEMA.getFieldIndex(XML_ID_UPDDATE);
	public static final int IDX_FIELD_UPDTIME = SCHEMA.getFieldIndex(XML_ID_UPDTIME);
	public static final int IDX_FIELD_VOLUME = SCHEMA.getFieldIndex(XML_ID_VOLUME);
	public static final int IDX_FIELD_PRICEATTR = SCHEMA.getFieldIndex(XML_ID_PRICEATTR);

	/**
	 * \p{Blank} matches only spaces and tabs, so a newline inside a list value does not split it.
	 */
	public static Pattern splitOnSpaces = Pattern.compile("\\p{Blank}+");

	public static Tuple getTuple(){
		return SCHEMA.createTuple();
	}

	/**
	 * Only XMLStreamException is wrapped with a location here. A StreamBaseException from an
	 * unknown tag or a bad timestamp, and a NumberFormatException from a bad count, reach the
	 * caller unchanged.
	 */
	public static Tuple tupleFromElement(XMLEventReader reader, String sType) throws StreamBaseException{
		Tuple t = getTuple();

		t.setString(IDX_FIELD_TYPE, sType);

		XMLEvent event = null;
		try {
			while(reader.hasNext()){
				event = reader.nextEvent();
				// The loop ends at the matching end tag, matched by local name and ignoring case,
				// and returns with the reader positioned just after it.
				if(event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase(XML_ID_CURRENTELEMENT)){
					//At the end of this element. Stop parsing and return my tuple;
					break;
				}

				if(event.isStartElement()){
					processElement(t, reader, event.asStartElement());
				}
				else{
					// Text, comments or any other event between child tags is rejected, just as in
					// the other helpers.
					String msg = String.format("Error parsing XML tag at line %d, col %d: Expecting opening tag or </%s> tag, got element of type %s", 
							event.getLocation().getLineNumber(),
							event.getLocation().getColumnNumber(),
							XML_ID_CURRENTELEMENT,
							SessionManager.getEventTypeString(event.getEventType())
							);
					throw new StreamBaseException(msg);
				}
			}//end while
		} 
		catch (XMLStreamException e) {
			// The position is that of the last event read, or -1,-1 if the reader failed before
			// any event was read.
			int line = -1, col= -1;
			if(event != null){
				line = event.getLocation().getLineNumber();
				col = event.getLocation().getColumnNumber();
			}
			String msg = String.format("Error parsing XML tag at line %d, col %d", line, col);
			throw new StreamBaseException(msg, e);
		}

		return t;
	}

	/**
	 * Each branch reads the child through its end tag. A repeated tag overwrites the earlier
	 * value, so the last occurrence wins.
	 */
	private static void processElement(Tuple t, XMLEventReader reader, StartElement elem) throws StreamBaseException, XMLStreamException{
		String sName = elem.getName().getLocalPart();
		// The check for an empty value keeps a bare element from storing an empty string; the
		// field stays null instead.
		if(sName.equalsIgnoreCase(XML_ID_AMOUNT)){
			//set amount field.
			String sVal = reader.getElementText();
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_AMOUNT, sVal);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_AMOUNTS)){
			//set amounts field
			String sVal = reader.getElementText();
			// For example, "100 200" gives ["100","200"]. Blank or empty text gives an empty list,
			// and the size check below then leaves the field null rather than setting an empty
			// list.
			List<String> values = parseStringList(sVal);
			if(values.size() > 0){
				t.setList(IDX_FIELD_AMOUNTS, values);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_BID)){
			//set bid field.
			String sVal = reader.getElementText();
			// The same null-on-empty rule applies to bid.
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_BID, sVal);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_COUNT)){
			//set count field.
			RatesUpdateSchemaHelper.processIntElement(reader, t, IDX_FIELD_COUNT);
		}
		else if (sName.equalsIgnoreCase(XML_ID_ERROR)){
			//set error field.
			RatesUpdateSchemaHelper.processDoubleElement(reader, t, IDX_FIELD_ERROR);
		}
		else if (sName.equalsIgnoreCase(XML_ID_INTERVAL)){
			//set interval field.
			RatesUpdateSchemaHelper.processIntElement(reader, t, IDX_FIELD_INTERVAL);
		}
		else if (sName.equalsIgnoreCase(XML_ID_OFFER)){
			//set offer field.
			String sVal = reader.getElementText();
			// The same null-on-empty rule applies to offer.
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_OFFER, sVal);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_PRICE)){
			//set price field.
			String sVal = reader.getElementText();
			// The price is kept as text, so "1.2345" keeps its trailing digits and formatting
			// exactly.
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_PRICE, sVal);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_PRICES)){
			//set prices field.
			String sVal = reader.getElementText();
			// Splits the text the same way as amounts; blank text leaves prices null.
			List<String> values = parseStringList(sVal);
			if(values.size() > 0){
				t.setList(IDX_FIELD_PRICES, values);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_PRICEDATE)){
			//set price date field.
			RatesUpdateSchemaHelper.processTimestampElement(reader, SessionManager.ebsDateFormat, t, IDX_FIELD_PRICEDATE);
		}
		else if (sName.equalsIgnoreCase(XML_ID_PRICETIME)){
			//set price time field.
			RatesUpdateSchemaHelper.processTimestampElement(reader, SessionManager.ebsTimeFormat, t, IDX_FIELD_PRICETIME);
		}
		else if (sName.equalsIgnoreCase(XML_ID_TRADERCOUNT)){
			//set trader count field.
			String sVal = reader.getElementText();
			// The singular trader_count is stored as a string, unlike count, which is parsed as an
			// int.
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_TRADERCOUNT, sVal);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_TRADERCOUNTS)){
			//set trader counts field.
			String sVal = reader.getElementText();
			// Splits the text the same way as amounts; blank text leaves trader_counts null.
			List<String> values = parseStringList(sVal);
			if(values.size() > 0){
				t.setList(IDX_FIELD_TRADERCOUNTS, values);
			}
		}
		else if (sName.equalsIgnoreCase(XML_ID_UPDDATE)){
			//set upd date field.
			RatesUpdateSchemaHelper.processTimestampElement(reader, SessionManager.ebsDateFormat, t, IDX_FIELD_UPDDATE);
		}
		else if (sName.equalsIgnoreCase(XML_ID_UPDTIME)){
			//set upd time field.
			RatesUpdateSchemaHelper.processTimestampElement(reader, SessionManager.ebsTimeFormat, t, IDX_FIELD_UPDTIME);
		}
		else if (sName.equalsIgnoreCase(XML_ID_VOLUME)){
			//set volume field.
			RatesUpdateSchemaHelper.processDoubleElement(reader, t, IDX_FIELD_VOLUME);
		}

		else if (sName.equalsIgnoreCase(XML_ID_PRICEATTR)){
			//set price attr field.
			String sVal = reader.getElementText();
			// The same null-on-empty rule applies to price_attr.
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_PRICEATTR, sVal);
			}
		}

		else{
			// An unknown child tag is an error; it is not skipped.
			String msg = String.format("Unrecognized XML tag <%s> at line %d, col %d", sName,elem.getLocation().getLineNumber(),elem.getLocation().getColumnNumber());
			throw new StreamBaseException(msg);				
		}
	}



	/**
	 * Never returns null: null or empty input gives an empty list. For example, " 1.1\t1.2" splits
	 * to "", "1.1", "1.2", and the empty leading token is dropped.
	 */
	private static List<String> parseStringList(String sVal){
		List<String> valueList = new LinkedList<String>();
		if(sVal != null && !sVal.isEmpty()){
			String [] values = splitOnSpaces.split(sVal);
			for(String val : values){
				if(val != null){
					// Trimming removes end characters that the split leaves behind, such as a
					// newline: "1.1\n 1.2" splits into "1.1\n" and "1.2", and the first becomes
					// "1.1". A newline in the middle of a token is kept.
					val = val.trim();
					if(!val.isEmpty()){
						valueList.add(val);
					}
				}
			}
		}
		return valueList;
	}

}
