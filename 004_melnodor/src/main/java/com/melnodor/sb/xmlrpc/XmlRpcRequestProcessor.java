package com.melnodor.sb.xmlrpc;

import com.melnodor.org.apache.xmlrpc.XmlRpcConfig;
import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.org.apache.xmlrpc.common.TypeFactory;
import com.melnodor.org.apache.xmlrpc.common.TypeFactoryImpl;
import com.melnodor.org.apache.xmlrpc.common.XmlRpcController;
import com.melnodor.org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import com.melnodor.org.apache.xmlrpc.common.XmlRpcWorkerFactory;
import com.melnodor.org.apache.xmlrpc.parser.XmlRpcRequestParser;
import com.melnodor.org.apache.xmlrpc.util.SAXParsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the body of an XML-RPC POST (a methodCall document) into an {@link XmlRpcRequest}.
 * Values are decoded by the XML-RPC library's parsers, without extensions, as the client
 * writes them.
 */
public class XmlRpcRequestProcessor {

    /** A parsed methodCall: the method name and its parameters in order. */
    public static class XmlRpcRequest {
        private final String methodName;
        private final List<Object> params;

        public XmlRpcRequest(String methodName, List<Object> params) {
            this.methodName = methodName;
            this.params = params;
        }

        public String getMethodName() {
            return methodName;
        }

        /** The list is the request's own, so a handler may replace parameters in place. */
        public List<Object> getParams() {
            return params;
        }

        public int getParameterCount() {
            return params.size();
        }

        public Object getParameter(int index) {
            return params.get(index);
        }
    }

    /** Stream configuration shared by the request parser and the response writer. */
    static final XmlRpcHttpRequestConfigImpl CONFIG = new XmlRpcHttpRequestConfigImpl();

    static final TypeFactory TYPE_FACTORY = new TypeFactoryImpl(new XmlRpcController() {
        @Override
        protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory() {
            return null;
        }

        @Override
        public XmlRpcConfig getConfig() {
            return CONFIG;
        }
    });

    static {
        CONFIG.setEncoding(XmlRpcHttpRequestConfigImpl.UTF8_ENCODING);
    }

    /**
     * @param source the request body, or null when the request had none
     * @throws XmlRpcException if the body is missing or is not a methodCall document
     */
    @SuppressWarnings("unchecked")
    public static XmlRpcRequest parse(InputSource source) throws XmlRpcException {
        if (source == null) {
            throw new XmlRpcException("XML-RPC request has no body");
        }
        XmlRpcRequestParser parser = new XmlRpcRequestParser(CONFIG, TYPE_FACTORY);
        XMLReader reader = SAXParsers.newXMLReader();
        reader.setContentHandler(parser);
        try {
            reader.parse(source);
        } catch (SAXException e) {
            throw new XmlRpcException("Failed to parse XML-RPC request: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new XmlRpcException("Failed to read XML-RPC request: " + e.getMessage(), e);
        }
        List<Object> params = parser.getParams() == null ? new ArrayList<Object>()
                                                         : new ArrayList<Object>(parser.getParams());
        return new XmlRpcRequest(parser.getMethodName(), params);
    }
}
