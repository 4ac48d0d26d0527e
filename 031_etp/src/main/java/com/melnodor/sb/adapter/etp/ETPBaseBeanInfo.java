/*
 * Describes the properties that the ETP operators offer for editing: a server definition chooser,
 * an optional Connect On Startup flag and an optional log level. Each subclass names the operator
 * class that every descriptor is bound to. A subclass also decides, through
 * shouldAddConnectOnStartup, whether the startup flag is shown.
 */
package com.melnodor.sb.adapter.etp;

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

public abstract class ETPBaseBeanInfo extends SBSimpleBeanInfo {
	
	public static final String SERVER_TAB_NAME="Server";
	/**
	 * The property names must match bean accessors on the operator. For example, etpServerID pairs
	 * with getEtpServerID and setEtpServerID in ETPBase, and logLevel pairs with getLogLevel and
	 * setLogLevel.
	 */
	public static final String SERVER_PROPERTY_NAME="etpServerID";
	public static final String SERVER_PROPERTY_DISPLAY_NAME="ETP Server definition";
	public static final String SERVER_PROPERTY_DESCRIPTION="The name of the ETP server definition (as specified in StreamBase configuration) to which to connect.";
	
	public static final String AUTOCONNECT_PROPERTY_NAME="connectOnStartup";
	public static final String AUTOCONNECT_PROPERTY_DISPLAY_NAME="Connect On Startup";
	public static final String AUTOCONNECT_PROPERTY_DESC="Connect to the server when the application starts";

	public static final String LOG_LEVEL_PROPERTY_NAME="logLevel";
	public static final String LOG_LEVEL_PROPERTY_DISPLAY_NAME="Log Level";
	public static final String LOG_LEVEL_PROPERTY_DESCRIPTION="Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	
	/**
	 * Returns the operator class whose properties these descriptors describe; each subclass pairs
	 * itself with one operator.
	 */
	protected abstract Class<?> getBeanInfoClass();
	
	/**
	 * Defaults to false, so only subclasses that override it, such as ETPControlBeanInfo, show the
	 * Connect On Startup property.
	 */
	protected boolean shouldAddConnectOnStartup()
	{
		return false;
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
	{
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
		
		try
		{
			// The chooser gets an XPath that selects the id value of each server-definition
			// section. ETPConfigurationMgr.getServerDefinition matches that same key, ignoring
			// case, at typecheck, so a chosen name resolves to a configured server.
			p.add(new ConfigurationChooserPropertyDescriptor(SERVER_PROPERTY_NAME,"adapter-configuration/section[@name='server-definition']/setting[@name='id']/@val", getBeanInfoClass()).displayName("ETP Server Definition").setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG)).description("The name of the ETP server definition to which to connect"));
		}catch(XPathExpressionException xpee)
		{
			// Only the message of the XPath error is carried over, because the
			// IntrospectionException here is built from a string.
			throw new IntrospectionException(xpee.getLocalizedMessage());
		}
		
		// the connect on startup property is only offered by operators that ask for it
		if(shouldAddConnectOnStartup())
			p.add(new SBPropertyDescriptor(AUTOCONNECT_PROPERTY_NAME,getBeanInfoClass()).displayName(AUTOCONNECT_PROPERTY_DISPLAY_NAME).description(AUTOCONNECT_PROPERTY_DESC).optional());

		p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,getBeanInfoClass(),Operator.LogLevel.class).displayName(LOG_LEVEL_PROPERTY_DISPLAY_NAME).description(LOG_LEVEL_PROPERTY_DESCRIPTION).optional());
		
		
				
		// The descriptors keep the order they were added in: server first, then the optional flag,
		// then the log level.
		return p.toArray(new SBPropertyDescriptor[0]);
	}

}
