/*
 * Declares the reflection error messages as public static patterns that the other classes pass to
 * MessageFormat; the static block hands this class to MessageBundle.initializeMessages once, when
 * the class is first initialized.
 */
package com.tibco.ep.dtm.management.reflect;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle for the DTM management reflection messages.
 */
public class DtmReflectMessageBundle extends MessageBundle
{
	//// Messages ////
	public static String TARGET_DESERIALIZATION;
	public static String TARGETS_DESERIALIZATION;
	public static String COMMAND_DIFFERENCE;
	public static String COMMAND_MISSING;
	public static String TARGET_MISSING;
	public static String HELP_FETCH_FAILED;
	public static String INVALID_TYPE;
	//// End Messages ////

	static
	{
		MessageBundle.initializeMessages(DtmReflectMessageBundle.class);
	}
}
