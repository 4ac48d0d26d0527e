package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

/**
 * 
 * The JSONResponseDataTransformer handles writing outputs to Http consumers in
 * JSON.
 */
public class JSONResponseDataTransformer extends BaseResponseDataTransformer {

    /**
     * Constant for specifying the data output format of Date/Time field types.
     * <p>The expected property type is java.lang.String. Defaults to "yyyy-MM-dd HH:mm:ss.SSSZ".</p>
     * @see #getTimestampFormat(java.util.Map)
     */
    public static final String SETTING_TIMESTAMP_FORMAT = "TimestampFormat";

    /**
     * The constant for specifying if timestamps should be output as
     * milliseconds since epoch as a numeric value
     * <p>The expected property type is boolean or string. Defaults to false.</p>
     */
    public static final String SETTING_TIMESTAMP_AS_LONG = "TimestampAsLong";

    /**
     * Include or exclude fields with a null value
     * <p>The expected property type is boolean or string. Defaults to false.</p>
     */
    public static final String SETTING_INCLUDE_NULL_FIELDS = "IncludeNullFields";

    /**
     * Constant for specifying the java type that sub tuples be serialized as
     * while serializing tuples to JSON string. Allowed values are "<code>Map</code>"
     * and "<code>List</code>".
     * <p>The expected property type is java.lang.String. Defaults to map.</p>
     */
    public static final String SETTING_SERIALIZED_SUB_TUPLES_TYPE = "SerializedSubTupleType";

    private static final boolean DEFAULT_INCLUDE_NULL_FIELDS = false;
    private static final boolean DEFAULT_TIMESTAMP_AS_LONG = false;
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final String DEFAULT_SERIALIZED_SUB_TUPLES_TYPE = "Map";

    @Override
    protected List<String> getSettingNames() {
        return Arrays.asList(SETTING_TIMESTAMP_FORMAT, SETTING_TIMESTAMP_AS_LONG, SETTING_INCLUDE_NULL_FIELDS, SETTING_SERIALIZED_SUB_TUPLES_TYPE);
    }

    private String getTimestampFormat(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_FORMAT)) {
            return settings.get(SETTING_TIMESTAMP_FORMAT);
        }

        return DEFAULT_TIMESTAMP_FORMAT;
    }

    private boolean getIncludeNullFields(Map<String, String> settings) {
        if (settings.containsKey(SETTING_INCLUDE_NULL_FIELDS)) {
            return Boolean.parseBoolean(settings.get(SETTING_INCLUDE_NULL_FIELDS));
        }

        return DEFAULT_INCLUDE_NULL_FIELDS;
    }

    private boolean getTimestampAsLong(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_AS_LONG)) {
            return Boolean.parseBoolean(settings.get(SETTING_TIMESTAMP_AS_LONG));
        }

        return DEFAULT_TIMESTAMP_AS_LONG;
    }

    private String getSerializedSubTupleType(Map<String, String> settings) {
        if (settings.containsKey(SETTING_SERIALIZED_SUB_TUPLES_TYPE)) {
            return settings.get(SETTING_SERIALIZED_SUB_TUPLES_TYPE);
        }

        return DEFAULT_SERIALIZED_SUB_TUPLES_TYPE;
    }

    private EnumSet<TupleJSONUtil.Options> createJSONOptions(Map<String, String> settings) {
        EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
        //remove the one so we can add others
        options.clear();
        if (getIncludeNullFields(settings)) {
            options.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
        }

        if (getTimestampAsLong(settings)) {
            options.add(TupleJSONUtil.Options.TIMESTAMP_AS_LONG);
        }

        String encodeSubType = getSerializedSubTupleType(settings);

        if (encodeSubType.equalsIgnoreCase("Map")) {
            options.add(TupleJSONUtil.Options.PREFER_MAP);
        } else if (encodeSubType.equalsIgnoreCase("List")) {
            options.add(TupleJSONUtil.Options.PREFER_LIST);
        }

        return options;
    }

    @Override
    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException {
        checkSettingNames(settings);
    }

    @Override
    public void transformResponseData(Logger logger, Map<String, String> settings, HttpServletRequest httpServletRequest, Request baseRequest,
        HttpServletResponse httpServletResponse, Tuple tuple) throws StreamBaseException {

        if (Util.isEmpty(httpServletResponse.getContentType())) {
            httpServletResponse.setContentType("application/json");
        }

        String json = TupleJSONUtil.toJSONString(tuple, createJSONOptions(settings), getTimestampFormat(settings));
        try {
            httpServletResponse.getWriter().print(json);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }
}
