/*
 * Builds one tuple per request. For a POST, the whole body text is parsed loosely as JSON into the
 * tuple; for other methods the tuple is sent with no fields set. TimestampFormat and
 * NumericTimestampsAsInterval tune that parsing. validateSettings only checks that no other
 * setting names appear.
 */
package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

/**
 * 
 * The JSONRequestDataTransformer handles converting JSON incoming input request
 * data into a data to form a Tuple.
 */
public class JSONRequestDataTransformer extends BaseRequestDataTransformer {

    public static final String SETTING_TIMESTAMP_FORMAT = "TimestampFormat";
    public static final String SETTING_TIMESTAMP_AS_INTERVAL = "NumericTimestampsAsInterval";
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private static final boolean DEFAULT_TIMESTAMP_AS_INTERVAL = false;

    @Override
    protected List<String> getSettingNames() {
        return Arrays.asList(SETTING_TIMESTAMP_FORMAT, SETTING_TIMESTAMP_AS_INTERVAL);
    }

    private String getTimestampFormat(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_FORMAT)) {
            return settings.get(SETTING_TIMESTAMP_FORMAT);
        }

        return DEFAULT_TIMESTAMP_FORMAT;
    }

    private boolean getNumericTimestampsAsInterval(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_AS_INTERVAL)) {
            // Only "true", in any letter case, turns the option on; any other text means false.
            return Boolean.parseBoolean(settings.get(SETTING_TIMESTAMP_AS_INTERVAL));
        }

        return DEFAULT_TIMESTAMP_AS_INTERVAL;
    }

    @Override
    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException {
        // Setting values are not checked here, and the schema is not inspected.
        checkSettingNames(settings);
    }

    @Override
    public void transformRequestData(IRequestDataTupleSender sender, Logger logger, Map<String, String> settings, Schema schema,
        HttpServletRequest httpServletRequest, Request request) throws StreamBaseException {
        Tuple jsonTuple = schema.createTuple();

        // Needs a non-null base request, since its method decides whether the body is read.
        if (request.getMethod().equalsIgnoreCase("POST")) {
            try {
                // The body reaches the parser with its line breaks removed, because readHTTPData
                // joins the lines without separators.
                TupleJSONUtil.setTupleFromJSONLoose(jsonTuple, readHTTPData(httpServletRequest), getTimestampFormat(settings),
                    getNumericTimestampsAsInterval(settings));
            } catch (IOException e) {
                // Read failures are wrapped as StreamBaseException.
                throw new StreamBaseException(e);
            }
        }

        sender.sendTuple(jsonTuple);
    }

}
