/*
 * Sends a WITSML get-capabilities SOAP request and turns the reply into one output tuple on the
 * data port. createSOAPRequest builds a WMLS_GetCap body for the tuple's WITSML version, with its
 * SOAPAction header. When processSOAPRequest returns a response, performSOAPAction looks for the
 * WMLS_GetCapResponse element and takes the text of its CapabilitiesOut child. If that text is
 * present, the XML populator fills the output tuple, the input tuple is optionally attached as
 * passThrough, and the tuple is emitted. An empty result goes to fault handling, and any exception
 * becomes an ERROR status.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.witsml.data.ServerCapabilitiesQuery;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Server Capabilities WITSML SOAP Adapter. Connects to a WITSML Store and get's the
 * server capabilities.
 */
public class ServerCapabilities extends WitsmlInputBase
{
	private String displayName = "TIBCO StreamBase Adapter For WITSML STORE Server Capabilities";
	private String shortDisplayName = "WITSML Server Capabilities";
	/**
	 * Filled lazily on the first response rather than in the constructor, then reused for every
	 * later tuple.
	 */
	private Schema outputSchema;
	
	public ServerCapabilities()
	{
		setDisplayName(this.displayName);
		setShortDisplayName(this.shortDisplayName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnodor.sb.adapter.witsml.WitsmlBase#performSOAPAction(com.melnodor.sb.Tuple)
	 */
	@Override
	protected void performSOAPAction(Tuple t)
	{
		try
		{
			// A null response ends handling for this tuple with no data output; any reporting of
			// that case is left to processSOAPRequest.
			SOAPMessage soapResponse = processSOAPRequest(t, null);
			if(soapResponse == null)
				return;
			
            // Extract the content of the reply
            SOAPPart soapPart = soapResponse.getSOAPPart();
            SOAPEnvelope envelope = soapPart.getEnvelope();
            SOAPBody body = envelope.getBody();
           
            WitsmlBase.WITSMLVersion currentWitsmlVersion = getWitsmlVersion(t);
            
            // The response element is looked up first under the message URI with a trailing slash,
            // then under the bare URI, so servers using either namespace form are both matched.
            Iterator<?> iter = body.getChildElements(new QName(currentWitsmlVersion.getMessageURI() + "/", "WMLS_GetCapResponse"));
            if(iter==null || !iter.hasNext())
                iter = body.getChildElements(new QName(currentWitsmlVersion.getMessageURI(), "WMLS_GetCapResponse"));
            // Stays empty when there is no response element or no CapabilitiesOut child, and that
            // empty value sends the reply down the fault path below.
            String capabilitiesXML = "";
            if(iter.hasNext()) 
            {
                iter = ( (SOAPElement)iter.next()).getChildElements();
                
                // Every child is scanned, so if several CapabilitiesOut nodes appear, the text of
                // the last one wins.
                while(iter.hasNext())
                {
                    Node node = (Node)iter.next();
                    if(node.getNodeName().equals("CapabilitiesOut"))
                        capabilitiesXML = node.getTextContent();
                }
            }
            
            if(outputSchema == null)
            	outputSchema = getOutputSchema(DATA_OUT_PORT);
            Tuple outputTuple = this.outputSchema.createTuple();
            
            if(!Util.isEmpty(capabilitiesXML))
            {
				if(logger.isDebugEnabled())
					if(logger.isDebugEnabled())
						logger.debug("GetCap Response XML:\n" + capabilitiesXML);

				xmlTuplePopulator.populateTuple(capabilitiesXML, outputTuple, this, DATA_OUT_PORT);
            	
                
                // Written only when passthrough is on, because the output schema has a passThrough
                // field only in that case.
                if(getEnablePassthrough())
                	outputTuple.setTuple("passThrough", t);
                
                sendOutput(DATA_OUT_PORT, outputTuple);
            }
            else
            {
            	// A reply without capabilities text is handed to fault processing along with the
            	// input tuple.
            	processFaultResponse(t, soapResponse);
            }
		}
		catch(Exception e)
		{
			// The input tuple is attached to the status output only when that option is set.
			if(getIncludeInputSchemaInStatus())
				logStatusManager.sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Request", "", "Unable to process the server capabilities: " + e.getMessage(), e, t);
			else
				logStatusManager.sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Request", "", "Unable to process the server capabilities: " + e.getMessage(), e);
		}
	}
	
	@Override
	public SOAPMessage createSOAPRequest(Tuple t) throws Exception
	{
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();

		WitsmlBase.WITSMLVersion currentWitsmlVersion = getWitsmlVersion(t);
		SOAPEnvelope envelope = createSOAPEnvelope(soapPart, currentWitsmlVersion);
		
		SOAPBody soapBody = envelope.getBody();
		// The q1 prefix is bound to the version's message URI, the same namespace the response
		// lookup above uses.
		SOAPElement element =  soapBody.addChildElement("WMLS_GetCap", "q1", currentWitsmlVersion.getMessageURI());
		
		SOAPElement element2 = element.addChildElement("OptionsIn");
		// OptionsIn is explicitly typed as an XML Schema string via xsi:type.
		element2.addAttribute(new QName("xsi:type"), "xsd:string");
		element2.addTextNode("?");
		
		if(logger.isTraceEnabled())
			logger.trace("GetCap Request END");
		
		MimeHeaders headers = soapMessage.getMimeHeaders();
		// The action is the version's action URI with Store.WMLS_GetCap appended directly, with no
		// separator added.
		headers.addHeader("SOAPAction", currentWitsmlVersion.getActionURI() + "Store.WMLS_GetCap");
		
		// In SAAJ, saveChanges must run after the last edit so the headers and content are
		// committed before the message is sent.
		soapMessage.saveChanges();
		
		return soapMessage;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melnodor.sb.adapter.witsml.WitsmlBase#createQuery()
	 */
	@Override
	public WitsmlQueryBase createQuery()
	{
		return new ServerCapabilitiesQuery();
	}
}
