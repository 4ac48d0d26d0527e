package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

/**
 * 
 *         Response payload handlers handle outputting a tuple for the
 *         WebServer. It handles the writing of a Tuple data by an operator to
 *         the HttpResponse.
 */
public interface IResponseDataTransformer {

    public void validateSettings(Map<String, String> settings, Schema tupleSchema) throws TypecheckException;

    public void transformResponseData(Logger logger, Map<String, String> settings, HttpServletRequest httpServletRequest, Request request,
        HttpServletResponse httpServletResponse, Tuple tuple) throws StreamBaseException;

}
