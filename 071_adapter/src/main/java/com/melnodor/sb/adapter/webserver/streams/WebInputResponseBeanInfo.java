package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;

/**
 * The BeanInfo for the Web Input Response adapter.
 */
public class WebInputResponseBeanInfo extends WebBaseBeanInfo {

	/**
	 * The timestamp format parameter.
	 */
	public static final String TIMESTAMP_FORMAT_PARAMETER_NAME = "timestampFormat";

	/**
	 * The timestamp format parameter display name.
	 */
	public static final String TIMESTAMP_FORMAT_DISPLAY_NAME = "Timestamp Format";

	/**
	 * The timestamp format parameter description.
	 */
	public static final String TIMESTAMP_FORMAT_DESCRIPTION = "The timestamp format used to convert timestamp fields to JSON.";

	/**
	 * Only the timestamp format is exposed. It is optional, so it may be left unset and the
	 * adapter's constructor default applies.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		return new SBPropertyDescriptor[]{
			new SBPropertyDescriptor(TIMESTAMP_FORMAT_PARAMETER_NAME, WebInputResponse.class).displayName(TIMESTAMP_FORMAT_DISPLAY_NAME).description(TIMESTAMP_FORMAT_DESCRIPTION).optional()
		};
	}

}
