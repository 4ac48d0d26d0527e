/*
 * Describes the three optional WebOutput properties (ID field, context path and timestamp format)
 * with display names and descriptions for the operator's property editor. Each parameter name must
 * match a getter/setter pair on WebOutput for the descriptor to bind.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;

public class WebOutputBeanInfo extends WebBaseBeanInfo {
	/**
	 * Must equal the idField bean property of WebOutput.
	 */
	public static final String ID_FIELD_PARAMETER_NAME = "idField";
	public static final String ID_FIELD_DISPLAY_NAME = "Id Field";
	public static final String ID_FIELD_DESCRIPTION = "The field of the incoming tuple which will "
                        + "be used to match to send to the web socket. If the field does not exist or "
	                    + "is null or empty the tuple is sent to all connected web sockets.";
    /**
     * Must equal the contextPath bean property of WebOutput; an empty value makes
     * WebSharedInstance derive the path from the operator name.
     */
    public static final String CONTEXT_PATH_PARAMETER_NAME = "contextPath";
    public static final String CONTEXT_PATH_DISPLAY_NAME = "Context Path";
    public static final String CONTEXT_PATH_DESCRIPTION = "The context path for this websockets endpoint, if empty the fully "
                        + "qualified container path of this operator will be used.";
    /**
     * Must equal the timestampFormat bean property, whose default on WebOutput is yyyy-MM-dd
     * HH:mm:ss.SSSZ.
     */
    public static final String TIMESTAMP_FORMAT_PARAMETER_NAME = "timestampFormat";
    public static final String TIMESTAMP_FORMAT_DISPLAY_NAME = "Timestamp Format";
    public static final String TIMESTAMP_FORMAT_DESCRIPTION = "The timestamp format used to convert timestamp fields to JSON.";
    
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The array order is the order in which the properties are listed. All three are optional,
		// so unset values keep WebOutput's defaults.
		return new SBPropertyDescriptor[] {
				new SBPropertyDescriptor(ID_FIELD_PARAMETER_NAME,
						WebOutput.class)
							.displayName(ID_FIELD_DISPLAY_NAME)
							.description(ID_FIELD_DESCRIPTION)
							.optional(),
				new SBPropertyDescriptor(CONTEXT_PATH_PARAMETER_NAME,
						WebOutput.class)
							.displayName(CONTEXT_PATH_DISPLAY_NAME)
							.description(CONTEXT_PATH_DESCRIPTION)
							.optional(),							
                new SBPropertyDescriptor(TIMESTAMP_FORMAT_PARAMETER_NAME,
                        WebOutput.class)
                            .displayName(TIMESTAMP_FORMAT_DISPLAY_NAME)
                            .description(TIMESTAMP_FORMAT_DESCRIPTION)
                            .optional()		                                                	
		};
	}
}
