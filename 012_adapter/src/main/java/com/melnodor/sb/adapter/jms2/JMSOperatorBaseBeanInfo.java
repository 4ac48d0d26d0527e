/*
 * Describes the JMS operators' editable properties to the designer. getPropertyDescriptorsChecked
 * builds the list in display order, and each descriptor binds by property name to a getter/setter
 * pair on JMSOperatorBase. Protected requiresX hooks let a subclass include or drop the
 * destination-type, destination-name, status-port, max-in-flight and publish-nulls descriptors.
 * getMaxMsgsPropDescription lets a subclass reword the in-flight help text. Server and destination
 * names are offered as choices read from the JMS adapter configuration by XPath.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class JMSOperatorBaseBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each name must match a get/set pair on JMSOperatorBase, for example serverName with
	 * getServerName/setServerName.
	 */
	public static final String SERVERNAME_PROPERTY_NAME = "serverName";
	public static final String DEST_TYPE_PROPERTY_NAME = "destinationType";
	public static final String DESTINATIONNAME_PROPERTY_NAME = "destinationName";
	public static final String PUBLISHNULLS_PROPERTY_NAME = "publishNulls";
	public static final String MAXINFLIGHT_PROPERTY_NAME = "maxMsgsInFlight";
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";
	public static final String STATUSPORT_PROPERTY_NAME = "enableStatusPort";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String PROPERTIES_SCHEMA_PROPERTY_NAME = "jmsPropertiesSchema";
	public static final String BODY_SCHEMA_PROPERTY_NAME = "jmsBodySchema";
	
	public static final String SERVER_NAME_TOOLTIP = "The name of the server to which to connect, as defined in the JMS configuration editor";
	public static final String DESTINATION_NAME_TOOLTIP = "Destination to which to connect, as defined in the JMS configuration editor (or, for dynamic subscriptions, the definition from which to get default values)";
	
	/**
	 * Subclasses override these hooks to change which descriptors are listed; the first three
	 * include their descriptor by default.
	 */
	protected boolean requiresDestinationType(){ return true; }
	protected boolean requiresDestinationName(){ return true; }
	protected boolean requiresStatusPortProperty(){ return true; }
	protected boolean requiresPublishNullsProperty(){ return false; } // defaults to false
	protected boolean requiresMaxMsgsProperty(){ return false; } // defaults to false
	protected String getMaxMsgsPropDescription(){ return "If set, this number represents the maximum number of messages to remain unacknowledged before back-pressure is applied. Only meaningful when using an explicit ACK mode."; }

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// LinkedList keeps insertion order, and that order is the order of the returned array.
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
		
		try{
			// The choices are the name attributes of every configured jms-server; this descriptor
			// is not marked optional.
			p.add(
				new ConfigurationChooserPropertyDescriptor(
					SERVERNAME_PROPERTY_NAME,
					"adapter-configuration/sb-jms-adapter-config/jms-servers/jms-server/@name",
					JMSOperatorBase.class)
				.displayName("Server Name")
				.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
				.description(SERVER_NAME_TOOLTIP));
		}catch(javax.xml.xpath.XPathExpressionException e){
			// This method declares only IntrospectionException, so an XPath error is rewrapped and
			// only its message is kept.
			throw new IntrospectionException(e.getLocalizedMessage());
		}

		if(requiresDestinationType()){
			p.add(
				new JavaEnumPropertyDescriptor(
					DEST_TYPE_PROPERTY_NAME,
					JMSOperatorBase.class,
					JMSOperatorBase.DestinationType.class)
				.displayName("Destination Definition")
				.description("Is the destination used by this adapter already defined in the JMS configuration editor or dynamically defined at runtime?")
				.optional());
		}
		
		if(requiresDestinationName()){
			try{
				// The XPath keeps only destinations under the server whose name equals the current
				// serverName value, and linking to SERVERNAME_PROPERTY_NAME ties this list to that
				// property.
				p.add(
					new ConfigurationChooserPropertyDescriptor(
						DESTINATIONNAME_PROPERTY_NAME,
						"adapter-configuration/sb-jms-adapter-config/jms-servers/jms-server[@name=$serverName]/destinations/destination/@name",
						JMSOperatorBase.class)
					.setLinkedPropertyNames(new String[]{ SERVERNAME_PROPERTY_NAME })
					.displayName("Configured Destination Name")
					.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG))
					.description(DESTINATION_NAME_TOOLTIP)
					.optional());
			}catch(javax.xml.xpath.XPathExpressionException e){
				throw new IntrospectionException(e.getLocalizedMessage());
			}
		}
		
		p.add(
			new SBPropertyDescriptor(
				CONNECT_ON_STARTUP_PROPERTY_NAME,
				JMSOperatorBase.class)
			.displayName("Connect On Startup")
			.description("If checked, the connection to the JMS server will be attempted immediately when the application starts")
			.optional());
		
		if(requiresStatusPortProperty()){
			p.add(
				new SBPropertyDescriptor(
					STATUSPORT_PROPERTY_NAME,
					JMSOperatorBase.class)
				.displayName("Enable Status Port")
				.description("If checked, a status port will be added to the adapter to receive error messages and other interesting events")
				.optional());
		}
		
		// When a subclass enables this, the help text comes from getMaxMsgsPropDescription, which
		// it can also override.
		if(requiresMaxMsgsProperty()){
			p.add(
				new SBPropertyDescriptor(
					MAXINFLIGHT_PROPERTY_NAME,
					JMSOperatorBase.class)
				.displayName("Max # Of Messages In Flight (unset == unlimited)")
				.description(getMaxMsgsPropDescription())
				.optional());
		}
		
		if(requiresPublishNullsProperty()){
			p.add(
				new SBPropertyDescriptor(
					PUBLISHNULLS_PROPERTY_NAME,
					JMSOperatorBase.class)
				.displayName("Publish Null Fields")
				.description("When NULL fields are encountered in the tuple, explicitly set the corresponding outgoing JMS message field to NULL as well rather than omitting it")
				.optional());
		}
	
		// The choices are the constants of Operator.LogLevel; init applies the chosen level to the
		// operator's logger.
		p.add(
			new JavaEnumPropertyDescriptor(
				LOG_LEVEL_PROPERTY_NAME, JMSOperatorBase.class,
				Operator.LogLevel.class)
			.displayName("Log Level")
			.description("Log level used by the operator. Operates independently of the top-level StreamBase log level value")
			.optional());
		
		// Both schema descriptors are added unconditionally and without optional(), as the server
		// name descriptor is.
		p.add(
			new SBPropertyDescriptor(
				BODY_SCHEMA_PROPERTY_NAME,
				JMSOperatorBase.class)
			.displayName("JMS Message Body Fields"));
		p.add(
			new SBPropertyDescriptor(
				PROPERTIES_SCHEMA_PROPERTY_NAME,
				JMSOperatorBase.class)
			.displayName("JMS Message Property Fields"));
		
		return p.toArray(new SBPropertyDescriptor[0]);
	}

}
