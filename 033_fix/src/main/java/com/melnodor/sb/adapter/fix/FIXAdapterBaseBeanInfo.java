/*
 * getCommonDescriptors builds, in display order, the descriptors of the settings FIXAdapterBase
 * holds; each property name matches a getter and setter pair there. A venue's bean info calls it
 * with its own bean class and may append its own descriptors. Every property is optional except
 * the configuration file, which is optional only when the caller says sessions are optional.
 */
package com.melnodor.sb.adapter.fix;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * The properties every FIX adapter has.
 */
public abstract class FIXAdapterBaseBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Set by a venue whose SenderSubID is not the session's sub-id: the Use SenderSubID To Name Session property
	 * is then not offered.
	 */
	protected boolean _bIsSenderSubIDOverloaded = false;

	/**
	 * sessionsOptional suits an adapter that may use another adapter's sessions; this matches
	 * FIXAdapterBase.typecheck, which requires the configuration file only when the adapter owns
	 * its sessions.
	 */
	protected List<SBPropertyDescriptor> getCommonDescriptors(Class<?> beanClass, boolean sessionsOptional)
			throws IntrospectionException {
		List<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>();
		// The choices are the FIXEngine constants, shown through their toString display names; the
		// adapter's field defaults to QuickFIX/J.
		p.add(new JavaEnumPropertyDescriptor<FIXEngineManager.FIXEngine>("fixEngine", beanClass,
				FIXEngineManager.FIXEngine.class).displayName("FIX Engine")
				.description("The FIX engine that runs the sessions").optional());
		SBPropertyDescriptor config = new SBPropertyDescriptor("fixConfigFile", beanClass)
				.displayName("FIX Configuration File")
				.description("The FIX engine's session settings file (QuickFIX/J settings for QuickFIX/J)");
		p.add(sessionsOptional ? config.optional() : config);
		p.add(new SBPropertyDescriptor("appDataDictionary", beanClass).displayName("Application Data Dictionary")
				.description("The data dictionary naming the message fields; empty for the venue's default").optional());
		p.add(new SBPropertyDescriptor("fixAdminMessageInterceptor", beanClass)
				.displayName("Admin Message Interceptor")
				.description("Class that adjusts the admin messages (logon) of the sessions").optional());
		p.add(new SBPropertyDescriptor("fixAppMessageInterceptor", beanClass)
				.displayName("Application Message Interceptor")
				.description("Class that adjusts the application messages of the sessions").optional());
		p.add(new SBPropertyDescriptor("performUserLogon", beanClass).displayName("Perform User Logon")
				.description("Send a user logon request (UserRequest) after each session logon").optional());
		p.add(new SBPropertyDescriptor("isLoggingIncomingMessages", beanClass)
				.displayName("Log Incoming Messages").optional());
		p.add(new SBPropertyDescriptor("isLoggingOutgoingMessages", beanClass)
				.displayName("Log Outgoing Messages").optional());
		// Choices come from FIXAdapterBase.filterTypes; the adapter's field defaults to Exclude.
		p.add(new EnumPropertyDescriptor("incomingFilterType", beanClass, FIXAdapterBase.filterTypes)
				.displayName("Incoming Filter Type").optional());
		p.add(new SBPropertyDescriptor("incomingFilter", beanClass).displayName("Incoming Filter")
				.description("Comma-separated message types the incoming log includes or excludes").optional());
		p.add(new EnumPropertyDescriptor("outgoingFilterType", beanClass, FIXAdapterBase.filterTypes)
				.displayName("Outgoing Filter Type").optional());
		p.add(new SBPropertyDescriptor("outgoingFilter", beanClass).displayName("Outgoing Filter")
				.description("Comma-separated message types the outgoing log includes or excludes").optional());
		// The flag is read here, so a subclass must set it before calling this method.
		if (!_bIsSenderSubIDOverloaded) {
			p.add(new SBPropertyDescriptor("useSenderSubIDToNameSession", beanClass)
					.displayName("Use SenderSubID To Name Session").optional());
		}
		p.add(new SBPropertyDescriptor("sendZeroLengthRGs", beanClass).displayName("Send Zero-Length Groups")
				.description("Send the count field of an empty repeating group").optional());
		// Each call builds a new list, which the caller may extend.
		return p;
	}
}
