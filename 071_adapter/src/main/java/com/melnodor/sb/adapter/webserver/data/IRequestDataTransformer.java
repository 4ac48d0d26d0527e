package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

/**
 * 
 *         Input payload handlers handle the data that came into the WebServer.
 *         It handles converting HttpRequest data into a Tuple for submission to
 *         an Operator.
 */
public interface IRequestDataTransformer {

    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException;

    public void transformRequestData(IRequestDataTupleSender sender, Logger logger, Map<String, String> settings, Schema schema,
        HttpServletRequest httpServletRequest, Request baseRequest) throws StreamBaseException;
}
