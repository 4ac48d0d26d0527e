/*
 * Describes the configurable properties of the WebServerResponse operator to the property
 * framework. getPropertyDescriptorsChecked builds one descriptor per property. Each descriptor is
 * keyed by a parameter-name constant, bound to WebServerResponse, and given the display name and
 * description from its paired constants. Every property is marked optional. The three table-style
 * properties carry UI hints that name their table columns and place them on the Response or HTTP
 * Headers tab, while the field-name properties and the log level get no tab.
 */
package com.melnodor.sb.adapter.webserver.output;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Property metadata for WebServerResponse; only the descriptor method is overridden, and
 * everything else is inherited from SBSimpleBeanInfo.
 */
public class WebServerResponseBeanInfo extends SBSimpleBeanInfo {

  // Properties
  public static final String REQUEST_ID_FIELD_PARAMETER_NAME = "RequestIdField";
  /**
   * Each PARAMETER_NAME constant is the property name handed to its descriptor, and each
   * DISPLAY_NAME constant is the label shown for it; the field-name parameters name a field of the
   * incoming tuple rather than hold the data itself.
   */
  public static final String REQUEST_ID_FIELD_DISPLAY_NAME = "Request Id Field Name";
  public static final String DATA_FIELD_PARAMETER_NAME = "DataField";
  public static final String DATA_FIELD_DISPLAY_NAME = "Data Field Name";
  public static final String HTTP_HEADERS_FIELD_PARAMETER_NAME = "HttpHeadersField";
  public static final String HTTP_HEADERS_FIELD_DISPLAY_NAME = "Http Headers Field Name";
  public static final String STATUS_CODE_FIELD_PARAMETER_NAME = "StatusCodeField";
  public static final String STATUS_CODE_FIELD_DISPLAY_NAME = "Status Code Field Name";
  public static final String CONTENT_TYPE_FIELD_PARAMETER_NAME = "ContentTypeField";
  public static final String CONTENT_TYPE_FIELD_DISPLAY_NAME = "Content Type Field Name";
  public static final String COOKIES_FIELD_PARAMETER_NAME = "CookiesField";
  public static final String COOKIES_FIELD_DISPLAY_NAME = "Cookies Field Name";
  /**
   * Unlike the field-name parameters above, this parameter and the two transformer parameters
   * below start with a lowercase letter; the string is passed exactly as written as the
   * descriptor's property name, so its case matters.
   */
  public static final String DEFAULT_HEADERS_PARAMETER_NAME = "defaultHeaders";
  public static final String DEFAULT_HEADERS_DISPLAY_NAME = "Default HTTP Headers";
  /**
   * Shown as a two-column table of accept-header regex and data transformer on the Response tab.
   */
  public static final String RESPONSE_DATA_TRANSFORMER_ACCEPT_TYPE_MAP_PARAMETER_NAME = "responseDataTransformerAcceptTypeMap";
  public static final String RESPONSE_DATA_TRANSFORMER_ACCEPT_TYPE_MAP_DISPLAY_NAME = "Response Data Transformer Accept Type Map";
  public static final String RESPONSE_DATA_TRANSFORMER_SETTINGS_PARAMETER_NAME = "responseDataTransformerSettings";
  public static final String RESPONSE_DATA_TRANSFORMER_SETTINGS_DISPLAY_NAME = "Response Data Transformer Settings";
  
  // Property Groups
  public static final String HTT_HEADERS_TAB_NAME = "HTTP Headers";
  public static final String RESPONSE_TAB_NAME = "Response";
  /**
   * Builds a new array on every call, so a caller can modify the result without affecting later
   * calls.
   */
  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    // The array follows the order the descriptors are listed in; the log level comes last and is
    // built with JavaEnumPropertyDescriptor, bound to the Operator.LogLevel enum.
    SBPropertyDescriptor[] p = {
        new SBPropertyDescriptor(REQUEST_ID_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(REQUEST_ID_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that is contains the request Id given by the associated request adapter.").optional(),
        new SBPropertyDescriptor(DATA_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(DATA_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that contains the data to send.").optional(),
        
        new SBPropertyDescriptor(HTTP_HEADERS_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(HTTP_HEADERS_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that contains any extra Http headers to be included in the response.  The field must be a list<tuple<string,string>> which represent the key value pairs of headers.").optional(),
        new SBPropertyDescriptor(STATUS_CODE_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(STATUS_CODE_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that contains the status code to be sent.  If this field is missing the standard status code of OK(200) will be sent.").optional(),
        new SBPropertyDescriptor(CONTENT_TYPE_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(CONTENT_TYPE_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that contains the content type to be sent.  If this field is missing the content type will be determined by the incoming data and the send data type.").optional(),
        new SBPropertyDescriptor(COOKIES_FIELD_PARAMETER_NAME, WebServerResponse.class)
            .displayName(COOKIES_FIELD_DISPLAY_NAME)
            .description("The field of the incoming tuple that contains the cookies to be sent.  Three schema versions are accepted"
                + " list<tuple<sting name,string value>>,"
                + " or list<tuple<sting name,string value, int maxAge>>,"
                + " or list<tuple<sting name,string value, int maxAge>>,"
                + " or list<tuple<sting name,string value,int maxAge,string comment,"
                + "string domain,boolean httpOnly,string path,boolean secure,int version>>")
            .optional(),
        new SBPropertyDescriptor(RESPONSE_DATA_TRANSFORMER_ACCEPT_TYPE_MAP_PARAMETER_NAME, WebServerResponse.class)
            .displayName(RESPONSE_DATA_TRANSFORMER_ACCEPT_TYPE_MAP_DISPLAY_NAME)
            .description("The map of response data transformers to accept headers.").setUIHints(UIHints.create()
                .setTableColumnNames("Accept Header Regex", "Data Transformer").setTab(RESPONSE_TAB_NAME)).optional(),
        new SBPropertyDescriptor(RESPONSE_DATA_TRANSFORMER_SETTINGS_PARAMETER_NAME, WebServerResponse.class)
            .displayName(RESPONSE_DATA_TRANSFORMER_SETTINGS_DISPLAY_NAME)
            .description("The settings for the response data transformers").setUIHints(UIHints.create().setTab(RESPONSE_TAB_NAME)
            .setTableColumnNames("Setting Name", "Setting Value")).optional(),
        new SBPropertyDescriptor(DEFAULT_HEADERS_PARAMETER_NAME, WebServerResponse.class)
            .displayName(DEFAULT_HEADERS_DISPLAY_NAME)
            .description("The default headers.").setUIHints(UIHints.create().setTableColumnNames("Header", "Value")
                .setTab(HTT_HEADERS_TAB_NAME)).optional(),
        new JavaEnumPropertyDescriptor("LogLevel", WebServerResponse.class, Operator.LogLevel.class)
            .optional().displayName("Log Level")
            .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
    };
    return p;
  }
}
