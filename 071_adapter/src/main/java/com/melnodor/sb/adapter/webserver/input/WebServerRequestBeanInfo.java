/*
 * Describes the configurable properties of the WebServerRequest adapter for a property editor.
 * Each property has a parameter name, a display label and a description, and most are marked
 * optional and placed on a tab. getPropertyDescriptorsChecked builds them into one array. The
 * array starts with a configuration chooser whose choices come from an XPath query over the
 * adapter configuration, followed by plain, enum-backed and table-style descriptors. A checked
 * XPath exception raised while building the array is rethrown as a RuntimeException.
 */
package com.melnodor.sb.adapter.webserver.input;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

import javax.xml.xpath.XPathExpressionException;

/**
 * Overrides just getPropertyDescriptorsChecked from SBSimpleBeanInfo.
 */
public class WebServerRequestBeanInfo extends SBSimpleBeanInfo {
    /**
     * Display names are the labels the editor shows. Two of them get three leading spaces when
     * used, so Command Field Name and Web Socket Read Data Type appear indented beneath the
     * control port and web socket entries.
     */
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String REQUEST_PARAMETER_NAME_DISPLAY_NAME = "Request Data Parameter Name";
    public static final String JSONP_CALLBACK_DISPLAY_NAME = "Request Callback Parameter Name";
    public static final String REQUEST_DATA_LOCATION_DISPLAY_NAME = "Request Data Location";
    public static final String REQUEST_DATA_OUTGOING_FIELDNAME_DISPLAY_NAME = "Request Data Outgoing Field Name";
    public static final String IS_WEBSOCKET_DISPLAY_NAME = "Web Socket";
    public static final String WEBSOCKET_READ_DATA_TYPE_DISPLAY_NAME = "Web Socket Read Data Type";
    public static final String MULTIPART_FORM_DATA_DISPLAY_NAME = "Multipart/Form-Data";
    public static final String FILE_STORAGE_PATH_DISPLAY_NAME = "File Storage Path";
    public static final String PORT_DISPLAY_NAME = "Port";
    public static final String ENABLED_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
    public static final String ENABLED_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    public static final String COMMAND_FIELD_DISPLAY_NAME = "Command Field Name";
    public static final String CONTEXT_PATH_DISPLAY_NAME = "Context Path";
    /**
     * The request id field entry has no optional call either, so it is one of the three entries
     * not marked optional.
     */
    public static final String REQUEST_ID_FIELD_NAME_DISPLAY_NAME = "Request Id Field Name";
    public static final String WEB_SERVER_CONFIG_ELEMENT_DISPLAY_NAME = "Web Server Config";
    public static final String PARAMETERS_SCHEMA_DISPLAY_NAME = "Parameters Schema";
    public static final String PARAMETERS_TIMESTAMP_FORMAT_DISPLAY_NAME = "Parameters Timestamp Format";
    public static final String REQUEST_DATA_SCHEMA_DISPLAY_NAME = "Request Data Schema";
    public static final String REQUEST_DATA_TRANSFORMER_CONTENT_TYPE_MAP_DISPLAY_NAME = "Request Data Transformer Content Type Map";
    public static final String REQUEST_DATA_TRANSFORMER_SETTINGS_DISPLAY_NAME = "Request Data Transformer Settings";

    /**
     * Parameter names identify each property. Each one is passed to a descriptor together with
     * WebServerRequest.class, so changing a value here changes which adapter property is
     * described, not just its label.
     */
    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String REQUEST_PARAMETER_NAME_PARAMETER_NAME = "requestParameterName";
    public static final String JSONP_CALLBACK_PARAMETER_NAME = "jsonpCallbackName";
    /**
     * Backs an enum-valued descriptor over WebServerRequest.RequestDataLocation, and that
     * descriptor is also marked deprecated.
     */
    public static final String REQUEST_DATA_LOCATION_PARAMETER_NAME = "requestDataLocation";
    public static final String REQUEST_DATA_OUTGOING_FIELDNAME_PARAMETER_NAME = "requestDataOutgoingFieldName";
    /**
     * The web socket flag, its indented read data type and the multipart flag lead the entries
     * placed on the Request tab.
     */
    public static final String WEBSOCKET_PARAMETER_NAME = "WebSocket";
    /**
     * Its choices are the constants of WebServerRequest.WebSocketReadDataType.
     */
    public static final String WEBSOCKET_READ_DATA_TYPE_PARAMETER_NAME = "WebSocketReadDataType";
    public static final String MULTIPART_FORM_DATA_PARAMETER_NAME = "MultipartFormData";
    /**
     * The file storage path sits on the Request tab next to the multipart flag, and its
     * description ties it to uploaded files.
     */
    public static final String FILE_STORAGE_PATH_PARAMETER_NAME = "FileStoragePath";
    public static final String PORT_PARAMETER_NAME = "Port";
    public static final String ENABLED_CONTROL_PORT_PARAMETER_NAME = "EnableControlPort";
    public static final String ENABLED_STATUS_PORT_PARAMETER_NAME = "EnableStatusPort";
    /**
     * The description ties this field to the incoming control tuple, and its indented label places
     * it under Enable Control Port.
     */
    public static final String COMMAND_FIELD_PARAMETER_NAME = "CommandField";
    public static final String CONTEXT_PATH_PARAMETER_NAME = "ContextPath";
    public static final String REQUEST_ID_FIELD_NAME_PARAMETER_NAME = "RequestIdFieldName";
    /**
     * Bound to the configuration chooser rather than to a plain descriptor; its choices come from
     * the XPath query in getPropertyDescriptorsChecked.
     */
    public static final String WEB_SERVER_CONFIG_ELEMENT_PARAMETER_NAME = "webServerConfigElement";
    /**
     * The timestamp format and the parameters schema are the only entries grouped on the
     * Parameters tab; every other tabbed entry goes on the Request tab.
     */
    public static final String PARAMETERS_TIMESTAMP_FORMAT_PARAMETER_NAME = "parametersTimestampFormat";
    public static final String PARAMETERS_SCHEMA_PARAMETER_NAME = "parametersSchema";
    /**
     * The request data schema sits on the Request tab, apart from the parameters schema on the
     * Parameters tab.
     */
    public static final String REQUEST_DATA_SCHEMA_PARAMETER_NAME = "requestDataSchema";
    /**
     * Shown as a two-column table headed Content Type Regex and Data Transformer, so each row
     * pairs a content type pattern with a transformer.
     */
    public static final String REQUEST_DATA_TRANSFORMER_CONTENT_TYPE_MAP_PARAMETER_NAME = "requestDataTransformerContentTypeMap";
    /**
     * Also shown as a two-column table, headed Setting Name and Setting Value, so each row is one
     * name-value pair.
     */
    public static final String REQUEST_DATA_TRANSFORMER_SETTINGS_PARAMETER_NAME = "requestDataTransformerSettings";

    /**
     * Tab names are passed to UIHints.setTab. No tab is set for the configuration chooser, request
     * id field, context path, control port, command field, status port or log level.
     */
    public static final String REQUEST_TAB_NAME = "Request";
    public static final String PARAMETERS_TAB_NAME = "Parameters";
    
    /**
     * Builds a new descriptor array on each call; nothing is cached between calls.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        
        // A call in this block declares the checked XPathExpressionException caught below.
        // Catching it here means callers see a RuntimeException instead of a declared exception.
        try {
            //Build the configuration chooser
            ConfigurationChooserPropertyDescriptor configurationChooserPropertyDescriptor = new ConfigurationChooserPropertyDescriptor(WEB_SERVER_CONFIG_ELEMENT_PARAMETER_NAME,
                    "adapter-configuration/section[@name='webserver']/setting[@name='id']/@val", //XPath query string
                    WebServerRequest.class);//Class of the adapter this chooser applies to.
            // The query selects the val attribute of the setting named id in each
            // adapter-configuration section named webserver; those values are the configurations
            // the chooser offers.
            configurationChooserPropertyDescriptor.displayName(WEB_SERVER_CONFIG_ELEMENT_DISPLAY_NAME)
                .description("The web server configuration to use with this adapter.");
            // The long text width is set through getUIHints on the chooser itself rather than
            // through setUIHints, so no tab is assigned to it.
            configurationChooserPropertyDescriptor.getUIHints().setTextWidth(UIHints.TextWidthHint.LONG);
            
            
            // Descriptors are chained builder-style with displayName, description, setUIHints,
            // optional and, for request data location, deprecated. The chooser, request id field
            // name and context path are not marked optional; every other entry is. Three entries
            // are JavaEnumPropertyDescriptor instances whose choices come from the enum passed as
            // the third argument: WebSocketReadDataType, RequestDataLocation and
            // Operator.LogLevel. The order of this array is the order in which the descriptors are
            // returned.
            SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
                    configurationChooserPropertyDescriptor,

                    new SBPropertyDescriptor(REQUEST_ID_FIELD_NAME_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_ID_FIELD_NAME_DISPLAY_NAME)
                    .description("The name to use in the outgoing data tuple for sending the request Id."),

                    new SBPropertyDescriptor(CONTEXT_PATH_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(CONTEXT_PATH_DISPLAY_NAME)
                    .description("The Context Path that this adapter will handle for the web server.  " +
                    		"Context Path should be anything after the root web address, example http://localhost/test " +
                    		"would have a target /test.  " +
                    		"A Context Path can also be /* which means handle all requests not handled by another adapter."),

                    new SBPropertyDescriptor(ENABLED_CONTROL_PORT_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(ENABLED_CONTROL_PORT_DISPLAY_NAME)
                    .description("When enabled the adapter will allow incoming tuples to control the actions of this adapter.")
                    .optional(),
                    
                    new SBPropertyDescriptor(COMMAND_FIELD_PARAMETER_NAME, WebServerRequest.class)
                    .displayName("   " + COMMAND_FIELD_DISPLAY_NAME)
                    .description("The name of the field in the incoming control tuple that contains the command.")
                    .optional(),
                    
                    new SBPropertyDescriptor(ENABLED_STATUS_PORT_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(ENABLED_STATUS_PORT_DISPLAY_NAME)
                    .description("When enabled the adapter will send out informational data on the status port about various states of the adapter.")
                    .optional(),
                    
                    new SBPropertyDescriptor(WEBSOCKET_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(IS_WEBSOCKET_DISPLAY_NAME)
                    .description("Determines if this endpoint should be treated as a websocket.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),
                    
                    new JavaEnumPropertyDescriptor(WEBSOCKET_READ_DATA_TYPE_PARAMETER_NAME, WebServerRequest.class, WebServerRequest.WebSocketReadDataType.class)
                    .displayName("   " + WEBSOCKET_READ_DATA_TYPE_DISPLAY_NAME)
                    .description("Determines the type of data the will be read from the web socket connection.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(MULTIPART_FORM_DATA_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(MULTIPART_FORM_DATA_DISPLAY_NAME)
                    .description("Determines if this endpoint should process multipart/form-data (file uploads).")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(FILE_STORAGE_PATH_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(FILE_STORAGE_PATH_DISPLAY_NAME)
                    .description("The path to store upload files.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),

                    new SBPropertyDescriptor(REQUEST_DATA_OUTGOING_FIELDNAME_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_DATA_OUTGOING_FIELDNAME_DISPLAY_NAME)
                    .description("The name given to the field in the outgoing data tuple which will contain the web request data.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),

                    new JavaEnumPropertyDescriptor(REQUEST_DATA_LOCATION_PARAMETER_NAME, WebServerRequest.class, WebServerRequest.RequestDataLocation.class)
                    .displayName(REQUEST_DATA_LOCATION_DISPLAY_NAME)
                    .description("Indicates where in the incoming HTTP request the adapter should look for the data.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional()
                    .deprecated(),

                    new SBPropertyDescriptor(REQUEST_PARAMETER_NAME_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_PARAMETER_NAME_DISPLAY_NAME)
                    .description("The name given to the field in the outgoing data tuple which will contain the web request parameter data.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),


                    
                    new SBPropertyDescriptor(JSONP_CALLBACK_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(JSONP_CALLBACK_DISPLAY_NAME)
                    .description("The name given to the field in the outgoing data tuple which will contain the web request callback name, commonly used for JSONP requests.")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(PARAMETERS_TIMESTAMP_FORMAT_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(PARAMETERS_TIMESTAMP_FORMAT_DISPLAY_NAME)
                    .description("The timestamp format used for converting parameters set to a timestamp field in the parameters schema.")
                    .setUIHints(UIHints.create()
                            .setTab(PARAMETERS_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(PARAMETERS_SCHEMA_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(PARAMETERS_SCHEMA_DISPLAY_NAME)
                    .description("The schema used to map incoming parameters if available")
                    .setUIHints(UIHints.create()
                            .setTab(PARAMETERS_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(REQUEST_DATA_SCHEMA_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_DATA_SCHEMA_DISPLAY_NAME)
                    .description("The schema for request data parsing")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME))
                    .optional(),
                    
                    new SBPropertyDescriptor(REQUEST_DATA_TRANSFORMER_CONTENT_TYPE_MAP_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_DATA_TRANSFORMER_CONTENT_TYPE_MAP_DISPLAY_NAME)
                    .description("The map of request data transformers to content types")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME).setTableColumnNames(new String[] {"Content Type Regex", "Data Transformer"}))
                    .optional(),
                    
                    new SBPropertyDescriptor(REQUEST_DATA_TRANSFORMER_SETTINGS_PARAMETER_NAME, WebServerRequest.class)
                    .displayName(REQUEST_DATA_TRANSFORMER_SETTINGS_DISPLAY_NAME)
                    .description("The settings for the request data transformers")
                    .setUIHints(UIHints.create()
                            .setTab(REQUEST_TAB_NAME).setTableColumnNames(new String[] {"Setting Name", "Setting Value"}))
                    .optional(),
                    
                    new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, WebServerRequest.class, Operator.LogLevel.class)
                    .optional()
                    .displayName(LOG_LEVEL_DISPLAY_NAME)
                    .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
            };
            
            // The chooser comes first in the returned array, ahead of every plain descriptor.
            return descriptors;
        } catch (XPathExpressionException e) {
            // XPathExpressionException is rethrown unchecked, since the method declares only
            // IntrospectionException.
            throw new RuntimeException(e);
        }
        
    }
}
