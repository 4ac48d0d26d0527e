/*
 * Lists the three editable properties of SMSCSimulator, port, systemId and password, each with a
 * display name and description. All three are optional, and the password is shown masked. The
 * property names must stay in step with SMSCSimulator's setters, whose values init and the bind
 * check read.
 */
package com.melnodor.sb.adapter.smpp;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class SMSCSimulatorBeanInfo extends SBSimpleBeanInfo {
	public static final String PORT_DISPLAY_NAME = "Port";
	public static final String PORT_DESCRIPTION = "Port number for the SMSC server to use.";
	public static final String PORT_PROPERTY_NAME = "port";
	
	public static final String SYSTEM_ID_DISPLAY_NAME = "System ID";
	public static final String SYSTEM_ID_DESCRIPTION = "The system id (username) for connecting to SMSC server.";
	public static final String SYSTEM_ID_PROPERTY_NAME = "systemId";
	public static final String PSW_DISPLAY_NAME = "Password";
	public static final String PSW_DESCRIPTION = "The password for connecting to SMSC server.";
	public static final String PSW_PROPERTY_NAME = "password";
	
	/**
	 * Builds a new array on each call. The descriptors take SMSCSimulator.class, so these names
	 * resolve against the simulator even though the constants repeat those in SMPPBeanInfo.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] { 
			     new SBPropertyDescriptor(PORT_PROPERTY_NAME, SMSCSimulator.class)
			     .displayName(PORT_DISPLAY_NAME).description(PORT_DESCRIPTION).optional(),     	 
			     new SBPropertyDescriptor(SYSTEM_ID_PROPERTY_NAME, SMSCSimulator.class)
			     .displayName(SYSTEM_ID_DISPLAY_NAME).description(SYSTEM_ID_DESCRIPTION).optional(),
			     new SBPropertyDescriptor(PSW_PROPERTY_NAME, SMSCSimulator.class)
			     .setUIHints(UIHints.create().setMaskStringDisplay(true))
			     .displayName(PSW_DISPLAY_NAME).description(PSW_DESCRIPTION).optional(),
				};
		return descriptors;
	}
}
