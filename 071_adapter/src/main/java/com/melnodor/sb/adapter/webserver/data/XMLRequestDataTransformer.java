/*
 * Parses the body of an HTTP POST as XML into a tuple of the given schema, then passes the tuple
 * to the sender. Requests with any other method skip parsing and send the newly created tuple as
 * is. The XML converter is created on the first POST and reused, so the timestamp format from that
 * call's settings stays fixed. The operator stored by setOperator is handed to each conversion.
 */
package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

public class XMLRequestDataTransformer extends BaseRequestDataTransformer {
    private XMLTupleConverter xmlTupleConverter;
    private Operator operator;

    public static final String SETTING_TIMESTAMP_FORMAT = "TimestampFormat";
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    
    @Override
    protected List<String> getSettingNames() {
        return Arrays.asList(new String[0]);
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    /**
     * A key that is present with a null value returns null, not the default pattern.
     */
    private String getTimestampFormat(Map<String, String> settings) {
        if (settings.containsKey(SETTING_TIMESTAMP_FORMAT)) {
            return settings.get(SETTING_TIMESTAMP_FORMAT);
        }
        return DEFAULT_TIMESTAMP_FORMAT;
    }
    
    @Override
    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException {
    }

    @Override
    public void transformRequestData(IRequestDataTupleSender sender, Logger logger, Map<String, String> settings,
            Schema schema,
            HttpServletRequest httpServletRequest, Request request) throws StreamBaseException {
        Tuple xmlTuple = schema.createTuple();
        if (request.getMethod().equalsIgnoreCase("POST")) {
            
            // The converter is cached on the instance, so settings passed on later calls are not
            // read again.
            if (xmlTupleConverter == null) {
                
                xmlTupleConverter = new XMLTupleConverter(logger, getTimestampFormat(settings));
            }
            
            try {
                // Reading the body can throw IOException, which is wrapped so callers only see
                // StreamBaseException.
                xmlTupleConverter.populateTuple(readHTTPData(httpServletRequest), xmlTuple, operator, 0);
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }
        
        sender.sendTuple(xmlTuple);
    }
}
