package com.melnodor.sb.xmlrpc;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import com.melnodor.org.apache.xmlrpc.serializer.XmlRpcWriter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes an {@link XmlRpcResponse} as a methodResponse document: the result array on success, or
 * a fault carrying the error code and message.
 */
public class XmlRpcResponseProcessor {

    /** The outcome of one XML-RPC command. An error code of 0 and no message mean success. */
    public interface XmlRpcResponse {
        int getErrorCode();

        String getErrorMessage();

        /** @return the result values, always an array */
        Object getResult() throws XmlRpcException;

        void setResult(Object result) throws XmlRpcException;
    }

    /** @return the methodResponse document for the response */
    public static String toXml(XmlRpcResponse response) throws XmlRpcException {
        if (response.getErrorCode() != 0 || response.getErrorMessage() != null) {
            return fault(response.getErrorCode(), response.getErrorMessage());
        }
        return write(response.getResult(), 0, null);
    }

    /** @return a methodResponse document holding a fault */
    public static String fault(int code, String message) throws XmlRpcException {
        return write(null, code, message == null ? "" : message);
    }

    private static String write(Object result, int code, String faultString) throws XmlRpcException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentHandler handler = new DefaultXMLWriterFactory().getXmlWriter(XmlRpcRequestProcessor.CONFIG, out);
        XmlRpcWriter writer = new XmlRpcWriter(XmlRpcRequestProcessor.CONFIG, handler, XmlRpcRequestProcessor.TYPE_FACTORY);
        try {
            if (faultString != null) {
                writer.write(XmlRpcRequestProcessor.CONFIG, code, faultString);
            } else {
                writer.write(XmlRpcRequestProcessor.CONFIG, result);
            }
            return out.toString(XmlRpcRequestProcessor.CONFIG.getEncoding());
        } catch (SAXException e) {
            throw new XmlRpcException("Failed to write XML-RPC response: " + e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
    }
}
