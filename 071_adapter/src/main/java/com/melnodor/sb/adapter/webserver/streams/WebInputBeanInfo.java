/*
 * Declares the four optional WebInput properties: context path, linked Web Input Response path,
 * request metadata output and timestamp format. Each descriptor pairs a parameter-name constant
 * with WebInput and takes its display name and description from the matching constants. The
 * override builds its own array and adds nothing from WebBaseBeanInfo, whose list is empty.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;

public class WebInputBeanInfo extends WebBaseBeanInfo {

  /**
   * Parameter name strings are passed unchanged as descriptor property names, and each group of
   * three constants belongs to one property.
   */
  public static final String CONTEXT_PATH_PARAMETER_NAME = "contextPath";
  public static final String CONTEXT_PATH_DISPLAY_NAME = "Context Path";
  public static final String CONTEXT_PATH_DESCRIPTION = "The context path for this REST endpoint, if empty the fully qualified path of this operator will be used.";
  
  /**
   * When this is set, WebInput adds a response id field to its output and resolves the named
   * adapter as a sibling during registerEndpoint; when it is empty, no link is made.
   */
  public static final String LINKED_WEB_OUTPUT_PATH_PARAMETER_NAME = "linkedWebOutputPath";
  public static final String LINKED_WEB_OUTPUT_PATH_DISPLAY_NAME = "Linked Web Input Response";
  public static final String LINKED_WEB_OUTPUT_PATH_DESCRIPTION = "The linked web input response adapter to use to complete a REST response via event flow.\n"+
                                                                  "If this value is not set a default REST response is sent for each REST call.";
  
  /**
   * Turning this on makes WebInput place an SB_RequestData tuple field ahead of the input fields.
   */
  public static final String OUTPUT_REQUEST_METADATA_PARAMETER_NAME = "outputRequestMetadata";
  public static final String OUTPUT_REQUEST_METADATA_DISPLAY_NAME = "Output Request Metadata";
  public static final String OUTPUT_REQUEST_METADATA_DESCRIPTION = "If enabled a field will be output with each tuple which contains the http request metadata.";
  
  /**
   * Setting this makes WebInput rebuild its date formatter from the new pattern.
   */
  public static final String TIMESTAMP_FORMAT_PARAMETER_NAME = "timestampFormat";
  public static final String TIMESTAMP_FORMAT_DISPLAY_NAME = "Timestamp Format";
  public static final String TIMESTAMP_FORMAT_DESCRIPTION = "The timestamp format used to convert timestamp fields";
  
  
  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
        new SBPropertyDescriptor(CONTEXT_PATH_PARAMETER_NAME, WebInput.class).displayName(CONTEXT_PATH_DISPLAY_NAME)
            .description(CONTEXT_PATH_DESCRIPTION).optional(), 
        new SBPropertyDescriptor(LINKED_WEB_OUTPUT_PATH_PARAMETER_NAME, WebInput.class).displayName(LINKED_WEB_OUTPUT_PATH_DISPLAY_NAME)
        .description(LINKED_WEB_OUTPUT_PATH_DESCRIPTION).optional(),
        new SBPropertyDescriptor(OUTPUT_REQUEST_METADATA_PARAMETER_NAME, WebInput.class).displayName(OUTPUT_REQUEST_METADATA_DISPLAY_NAME)
        .description(OUTPUT_REQUEST_METADATA_DESCRIPTION).optional(),
        new SBPropertyDescriptor(TIMESTAMP_FORMAT_PARAMETER_NAME, WebInput.class).displayName(TIMESTAMP_FORMAT_DISPLAY_NAME)
        .description(TIMESTAMP_FORMAT_DESCRIPTION).optional()
    };
    return p;
  }
}
