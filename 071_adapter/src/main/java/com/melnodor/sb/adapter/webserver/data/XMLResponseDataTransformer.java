/*
 * Writes a tuple as the XML body of an HTTP response. The tuple becomes the single field of a
 * one-field wrapper schema, is converted by XMLTupleConverter.buildXML against that field, and is
 * printed to the response writer. The wrapper schema, its field and the converter are built on the
 * first call and reused, so the first tuple's schema and the first call's settings fix them for
 * this instance. validateSettings checks only the setting names listed by getSettingNames.
 */
package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

public class XMLResponseDataTransformer extends BaseResponseDataTransformer {
    public static final String SETTING_TIMESTAMP_FORMAT = "TimestampFormat";
    public static final String SETTING_INCLUDE_NULL_LIST_VALUES = "IncludeNullListValues"; 
    public static final String SETTING_NULL_LIST_VALUE_REPRESENTATION = "NullListValueRepresentation";
    public static final String SETTING_WRAPPER_FIELD_NAME = "WrapperFieldName";

    private static final boolean DEFAULT_INCLUDE_NULL_LIST_VALUES = true;
    private static final String DEFAULT_NULL_LIST_VALUE_REPRESENTATION = "null";
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final String DEFAULT_WRAPPER_FIELD_NAME = "Response";

    private XMLTupleConverter xmlMessageBuilder = null;
    private Schema responseSchema;
    private Schema.Field responseField;

    private String getWrapperFieldName(Map<String, String> settings) {
        if (settings.containsKey(SETTING_WRAPPER_FIELD_NAME)) {
            return settings.get(SETTING_WRAPPER_FIELD_NAME);
        }
        return DEFAULT_WRAPPER_FIELD_NAME;
    }
    
    private String getTimestampFormat(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_FORMAT)) {
            return settings.get(SETTING_TIMESTAMP_FORMAT);
        }
        return DEFAULT_TIMESTAMP_FORMAT;
    }
    
    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so any other present value,
     * such as "yes", gives false rather than the default true.
     */
    private boolean getIncludeNullListValues(Map<String, String> settings) {
        if (settings.containsKey(SETTING_INCLUDE_NULL_LIST_VALUES)) {
            return Boolean.parseBoolean(settings.get(SETTING_INCLUDE_NULL_LIST_VALUES));
        }
        return DEFAULT_INCLUDE_NULL_LIST_VALUES;
    }
    
    private String getNullListValueRepresentation(Map<String, String> settings) {
        if (settings.containsKey(SETTING_NULL_LIST_VALUE_REPRESENTATION)) {
            return settings.get(SETTING_NULL_LIST_VALUE_REPRESENTATION);
        }
        return DEFAULT_NULL_LIST_VALUE_REPRESENTATION;
    }
    
    @Override
    protected List<String> getSettingNames() {
        return Arrays.asList(
                SETTING_TIMESTAMP_FORMAT,
                SETTING_INCLUDE_NULL_LIST_VALUES,
                SETTING_NULL_LIST_VALUE_REPRESENTATION,
                SETTING_WRAPPER_FIELD_NAME);
    }

    @Override
    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException {
        checkSettingNames(settings);
    }

    @Override
    public void transformResponseData(Logger logger, Map<String, String> settings,
            HttpServletRequest httpServletRequest, Request request, HttpServletResponse httpServletResponse,
            Tuple tuple) throws StreamBaseException {
        // A content type already set on the response is kept; application/xml is filled in only
        // when Util.isEmpty reports none.
        if (Util.isEmpty(httpServletResponse.getContentType())) {
            httpServletResponse.setContentType("application/xml");
        }
        
        //a bit hacky way to wrap the tuple to a response tuple
        if (responseSchema == null) {
            // The schema is named "" and has one field, named by the wrapper setting (default
            // Response), whose type is the first tuple's schema; later calls reuse it unchanged.
            responseSchema = new Schema("", new Schema.Field[] {new Schema.Field(getWrapperFieldName(settings), CompleteDataType.forTuple(tuple.getSchema()))});
            responseField = responseSchema.getField(getWrapperFieldName(settings));
        }
        
        if (xmlMessageBuilder == null) {
            // Only the timestamp format, the null-list flag and the null representation come from
            // settings; every other argument is a fixed literal.
            xmlMessageBuilder = new XMLTupleConverter(logger, getTimestampFormat(settings), true, getIncludeNullListValues(settings), getNullListValueRepresentation(settings), false, "", null, null, false, null, null, "", "");
        }
        
        Tuple xmlTuple = responseSchema.createTuple();
        // The wrapper name is looked up again here, so it must resolve to the same field name that
        // was used when the schema was built.
        xmlTuple.setTuple(getWrapperFieldName(settings), tuple);
        
        String xmlOutput = xmlMessageBuilder.buildXML(xmlTuple, responseField);
        try {
            // An IOException from getWriter is wrapped as StreamBaseException.
            httpServletResponse.getWriter().print(xmlOutput);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }
}
