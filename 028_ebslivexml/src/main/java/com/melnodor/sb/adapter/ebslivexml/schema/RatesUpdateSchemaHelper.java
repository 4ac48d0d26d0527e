/*
 * Turns one rates_update XML message into a Tuple with a type, a sequence number, date and time
 * timestamps and a list of nested update_element tuples. tupleFromMessage reads StAX events from a
 * shared reader and sends each child start tag to processElement. Each update_element child is
 * handed to UpdateElementSchemaHelper, which in turn uses UpdateElementDetailSchemaHelper, and
 * each level reads up to and including its own end tag so the parent can carry on from there. The
 * package-private processIntElement, processLongElement, processDoubleElement and
 * processTimestampElement methods are also called by the detail helper.
 */
package com.melnodor.sb.adapter.ebslivexml.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ebslivexml.SessionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class RatesUpdateSchemaHelper {

	private RatesUpdateSchemaHelper(){
	}

	public static final String XML_ID_CURRENTELEMENT = "rates_update";

	public final static String XML_ID_TYPE = "type";
	public final static String XML_ID_SEQUENCENUMBER = "sequence_number";
	public final static String XML_ID_MSGDATE = "msg_date";
	public final static String XML_ID_MSGTIME  = "msg_time";
	public final static String XML_ID_UPDATEELEMENT  = "update_element";

	/**
	 * The array order is the schema field order. The last field nests
	 * UpdateElementSchemaHelper.SCHEMA, so initialising this array first initialises that class
	 * and, through it, the detail schema.
	 */
	public static final Schema.Field[] FIELDS = {
			new Schema.Field(XML_ID_TYPE, CompleteDataType.forString()),
			new Schema.Field(XML_ID_SEQUENCENUMBER, CompleteDataType.forInt()),
			new Schema.Field(XML_ID_MSGDATE, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_MSGTIME, CompleteDataType.forTimestamp()),
			new Schema.Field(XML_ID_UPDATEELEMENT, CompleteDataType.forList(CompleteDataType.forTuple(UpdateElementSchemaHelper.SCHEMA)))
	};
	//Build the schema object.
	public static Schema SCHEMA = new Schema(null, FIELDS);
	/**
	 * Static initialisers run in textual order, so these index lookups work only because SCHEMA is
	 * declared above them; if they were moved above it, class initialisation would fail on a null
	 * schema.
	 */
	public static final int IDX_FIELD_TYPE = SCHEMA.getFieldIndex(XML_ID_TYPE);
	public static final int IDX_FIELD_SEQUENCENUMBER = SCHEMA.getFieldIndex(XML_ID_SEQUENCENUMBER);
	public static final int IDX_FIELD_MSGDATE = SCHEMA.getFieldIndex(XML_ID_MSGDATE);
	public static final int IDX_FIELD_MSGTIME = SCHEMA.getFieldIndex(XML_ID_MSGTIME);
	public static final int IDX_FIELD_UPDATEELEMENT = SCHEMA.getFieldIndex(XML_ID_UPDATEELEMENT);




	public static Tuple getTuple(){
		return SCHEMA.createTuple();
	}

	/**
	 * The reader must already be past the opening rates_update tag, because the loop stops at its
	 * matching end tag. sType is stored as given and is not read from the XML.
	 */
	public static Tuple tupleFromMessage(XMLEventReader reader, String sType) throws StreamBaseException{
		Tuple t = getTuple();
		List <Tuple> updateElements = new LinkedList<Tuple>();
		t.setString(IDX_FIELD_TYPE, sType);
		XMLEvent event = null;
		try {
			while(reader.hasNext()){
				event = reader.nextEvent();
				// The end tag is matched by local name, ignoring case. Nested update_element end
				// tags never reach this check because the child parser consumes them.
				if(event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase(XML_ID_CURRENTELEMENT)){
					//At the end of this element. Stop parsing and return my tuple;
					break;
				}

				if(event.isStartElement()){
					processElement(t, reader, event.asStartElement(), updateElements);
				}
				else{
					// Any event other than a child start tag, such as text or a comment between
					// tags, stops parsing here.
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
		catch (Exception e) {
			// This catches any Exception, including the StreamBaseException thrown just above and
			// a NumberFormatException from number parsing, and rethrows it with the position of
			// the last event read, or -1,-1 if no event was read.
			int line = -1, col= -1;
			if(event != null){
				line = event.getLocation().getLineNumber();
				col = event.getLocation().getColumnNumber();
			}
			String msg = String.format("Error parsing XML tag at line %d, col %d", line, col);
			throw new StreamBaseException(msg, e);
		}
		finally{
			// This runs even when parsing fails, so the update_element field is never left unset
			// on the tuple; with no update_element children it holds an empty list.
			t.setList(IDX_FIELD_UPDATEELEMENT, updateElements);			
		}

		return t;
	}


	/**
	 * Each branch consumes the child through its end tag. A repeated scalar tag overwrites the
	 * earlier value, while each update_element appends one more tuple to the list.
	 */
	private static void processElement(Tuple t, XMLEventReader reader, StartElement elem, List <Tuple> updateElements) throws XMLStreamException, StreamBaseException{
		String sName = elem.getName().getLocalPart();
		if(sName.equalsIgnoreCase(XML_ID_SEQUENCENUMBER)){
			processIntElement(reader, t, IDX_FIELD_SEQUENCENUMBER);
		}
		else if(sName.equalsIgnoreCase(XML_ID_MSGDATE)){
			processTimestampElement(reader, SessionManager.ebsDateFormat, t, IDX_FIELD_MSGDATE);
		}
		else if(sName.equalsIgnoreCase(XML_ID_MSGTIME)){
			processTimestampElement(reader, SessionManager.ebsTimeFormat, t, IDX_FIELD_MSGTIME);
		}
		else if(sName.equalsIgnoreCase(XML_ID_UPDATEELEMENT)){
			Tuple updateElement = UpdateElementSchemaHelper.tupleFromElement(reader);
			updateElements.add(updateElement);
		}

		else{
			String msg = String.format("Unrecognized XML tag <%s> at line %d, col %d", sName,elem.getLocation().getLineNumber(),elem.getLocation().getColumnNumber());
			throw new StreamBaseException(msg);				
		}
	}

	/**
	 * getElementText reads text-only content and consumes the end tag. Empty text leaves the field
	 * null; "42" sets 42, but " 42" throws an unchecked NumberFormatException to the caller.
	 */
	static void processIntElement(XMLEventReader reader, Tuple t, int fieldIdx) throws XMLStreamException, StreamBaseException{
		String sVal = reader.getElementText();
		if(sVal == null || sVal.isEmpty()){
			//field does not get set. remains null.
			return;
		}

		t.setInt(fieldIdx, Integer.parseInt(sVal));
	}

	/**
	 * Follows the same rules as processIntElement: empty text leaves the field null, and text that
	 * is not a number throws NumberFormatException.
	 */
	static void processLongElement(XMLEventReader reader, Tuple t, int fieldIdx) throws XMLStreamException, StreamBaseException{
		String sVal = reader.getElementText();
		if(sVal == null || sVal.isEmpty()){
			//field does not get set. remains null.
			return;
		}

		t.setLong(fieldIdx, Long.parseLong(sVal));
	}

	/**
	 * Follows the same rules as processIntElement, parsing with Double.parseDouble, so "1.5"
	 * becomes 1.5.
	 */
	static void processDoubleElement(XMLEventReader reader, Tuple t, int fieldIdx) throws XMLStreamException, StreamBaseException{
		String sVal = reader.getElementText();
		if(sVal == null || sVal.isEmpty()){
			//field does not get set. remains null.
			return;
		}

		t.setDouble(fieldIdx, Double.parseDouble(sVal));
	}

	/**
	 * The caller chooses the DateFormat: dates and times use separate SessionManager formats.
	 */
	static void processTimestampElement(XMLEventReader reader, DateFormat format, Tuple t, int fieldIdx) throws XMLStreamException, StreamBaseException{
		String sVal = reader.getElementText();
		if(sVal == null || sVal.isEmpty()){
			//field does not get set. remains null.
			return;
		}

		try {
			Timestamp tsVal = new Timestamp( format.parse(sVal));
			t.setTimestamp(fieldIdx, tsVal);

		} catch (ParseException e) {
			// The ParseException is replaced by a message quoting the raw text, without keeping it
			// as the cause.
			throw new StreamBaseException(String.format("Error parsing Timestamp string '%s'", sVal));
		}
	}

}
