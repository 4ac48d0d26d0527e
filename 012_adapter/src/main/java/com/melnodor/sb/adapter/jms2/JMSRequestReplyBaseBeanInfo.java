/*
 * Builds the request/reply operator's property list for the editor. It takes the inherited
 * descriptors and inserts, right after destinationType, a request destination chooser and an
 * optional reply timeout. The overrides tell the inherited builder that no destination name is
 * required, no status-port property is wanted, and a publish-nulls property is.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class JMSRequestReplyBaseBeanInfo extends JMSOperatorBaseBeanInfo {

	/**
	 * Must match the replyTimeoutInMS getter and setter pair on JMSRequestReplyBase so that
	 * introspection binds it.
	 */
	public static final String TIMEOUTMS_PROPERTY_NAME = "replyTimeoutInMS";

	public static final String REQDEST_NAME_TOOLTIP = "Destination to which to send requests, as defined in the JMS configuration editor";

	
	@Override
	protected boolean requiresDestinationName() {
		return false;
	}

	@Override
	protected boolean requiresStatusPortProperty() {
		//The status port cannot be disabled through a property
		return false;
	}
	@Override
	protected boolean requiresPublishNullsProperty(){
		return true;
	}
	
	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    	SBPropertyDescriptor[] props = super.getPropertyDescriptorsChecked();
    	
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
        // Keeps the inherited order; if no descriptor is named destinationType, the two extra
        // properties are never added.
        for (SBPropertyDescriptor prop : props) {
        	p.add(prop);
        	
        	//Insert the request destination and timeout properties right after the destination type
        	if ("destinationType".equals(prop.getName()))
        	{
        		try {
					// Choices are the destination names configured under the server selected by
					// serverName, and the link makes the chooser follow that property.
					p.add(
							new ConfigurationChooserPropertyDescriptor("destinationName",
																		"adapter-configuration/sb-jms-adapter-config/jms-servers/jms-server[@name=$serverName]/destinations/destination/@name",
																		JMSRequestReplyBase.class).
														        setLinkedPropertyNames(new String[] {
														        		"serverName"}).
						            displayName("Configured Destination Name For Requests").
						            setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG)).
						            description(REQDEST_NAME_TOOLTIP));
				} catch (XPathExpressionException e) {
					// A bad XPath is reported as an introspection failure carrying only its
					// message.
					throw new IntrospectionException(e.getLocalizedMessage());
				}
        		// Optional, so leaving it unset keeps the 5000 ms default quoted in the
        		// description.
        		p.add(new SBPropertyDescriptor(TIMEOUTMS_PROPERTY_NAME, JMSRequestReplyBase.class).
    		            displayName("Timeout For Replies (in ms)").
    		            description("Number of milliseconds to wait for the reply before timing out (default " + JMSRequestReplyBase.DEFAULT_REPLY_TIMEOUT + ").").
    		            optional());
        	}
        }

	    return p.toArray(new SBPropertyDescriptor[0]);
    }

}
