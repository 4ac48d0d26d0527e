/*
 * Parses one update_element XML element into a Tuple holding a description string and a list of
 * update_detail tuples. tupleFromElement is called by RatesUpdateSchemaHelper once the start tag
 * has been read, and then reads events until the matching end tag. processElement stores the
 * description, or reads the type attribute of each update_detail and hands the shared reader to
 * UpdateElementDetailSchemaHelper, which consumes that child through its own end tag.
 */
package com.melnodor.sb.adapter.ebslivexml.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ebslivexml.SessionManager;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class UpdateElementSchemaHelper {

	private UpdateElementSchemaHelper(){
	}
	public static final String XML_ID_CURRENTELEMENT = "update_element";
	public final static String XML_ID_DESCRIPTION = "description";
	public final static String XML_ID_UPDATEDETAIL = "update_detail";
	/**
	 * The nested field type is the detail helper's SCHEMA, so that class is initialised first.
	 */
	public static final Schema.Field[] FIELDS = {
			new Schema.Field(XML_ID_DESCRIPTION, CompleteDataType.forString()),
			new Schema.Field(XML_ID_UPDATEDETAIL, CompleteDataType.forList(CompleteDataType.forTuple(UpdateElementDetailSchemaHelper.SCHEMA)))
	};

	//Build the schema object.
	public static Schema SCHEMA = new Schema(null, FIELDS);
	
	public static final int IDX_FIELD_DESCRIPTION = SCHEMA.getFieldIndex(XML_ID_DESCRIPTION);
	public static final int IDX_FIELD_UPDATEDETAIL = SCHEMA.getFieldIndex(XML_ID_UPDATEDETAIL);

	
	public static Tuple getTuple(){
		return SCHEMA.createTuple();
	}
	
	/**
	 * As in the other helpers, the reader must be past the opening update_element tag, and any
	 * event other than a child start tag or the closing tag throws.
	 */
	public static Tuple tupleFromElement(XMLEventReader reader) throws StreamBaseException{
		Tuple t = getTuple();
		List <Tuple> updateDetails = new LinkedList<Tuple>();
		XMLEvent event = null;
		try {
			while(reader.hasNext()){
				event = reader.nextEvent();
				if(event.isEndElement() && event.asEndElement().getName().getLocalPart().equalsIgnoreCase(XML_ID_CURRENTELEMENT)){
					//At the end of this element. Stop parsing and return my tuple;
					break;
				}
				
				if(event.isStartElement()){
					processElement(t, reader, event.asStartElement(), updateDetails);
				}
				else{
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
			// Only XMLStreamException is wrapped here; StreamBaseException from a child propagates
			// unchanged.
			int line = -1, col= -1;
			if(event != null){
				line = event.getLocation().getLineNumber();
				col = event.getLocation().getColumnNumber();
			}
			String msg = String.format("Error parsing XML tag at line %d, col %d", line, col);
			throw new StreamBaseException(msg, e);
		}
		finally{
			// This runs on success and on failure, so the detail list is always set; it is empty
			// when no update_detail children appear.
			t.setList(IDX_FIELD_UPDATEDETAIL, updateDetails);
		}
		
		return t;
	}

	
	/**
	 * Detail tuples are appended in document order. A repeated description overwrites the earlier
	 * one, and empty text leaves it null.
	 */
	private static void processElement(Tuple t, XMLEventReader reader, StartElement elem, List <Tuple> updateDetails) throws XMLStreamException, StreamBaseException{
		String sName = elem.getName().getLocalPart();
		if(sName.equalsIgnoreCase(XML_ID_DESCRIPTION)){
			//set description field.
			String sVal = reader.getElementText();
			if(sVal != null && !sVal.isEmpty()){
				t.setString(IDX_FIELD_DESCRIPTION, sVal);
			}
		}
		else if(sName.equalsIgnoreCase(XML_ID_UPDATEDETAIL)){
			//get the type attribute. 
			String sType = elem.getAttributeByName(SessionManager.typeAttribute).getValue();
			
			// The type attribute read above must be present on each update_detail. The detail
			// parser then consumes the reader through </update_detail> before control comes back
			// to this loop.
			Tuple elementDetail = UpdateElementDetailSchemaHelper.tupleFromElement(reader, sType);
			updateDetails.add(elementDetail);
		}
		else{
			String msg = String.format("Unrecognized XML tag <%s> at line %d, col %d", sName,elem.getLocation().getLineNumber(),elem.getLocation().getColumnNumber());
			throw new StreamBaseException(msg);				
		}
	}

}
