/*
 * Decorates another XML-RPC handler by editing the schema XML it returns: the first result element
 * is parsed, each field element is adjusted or checked, and the document is serialized into a new
 * response. A response that reports an error is returned unchanged without any parsing. An unsized
 * string field gets ProxyProperties.STRING_FIELD_SIZE. When a set of allowed types is supplied,
 * the first field whose known type falls outside it stops the conversion with a
 * ProtocolConversionException.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.proxy.ProxyProperties;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validates each field in a returned schema for protocol compatibility. Also,
 * assigns the STRING_FIELD_SIZE to string fields that did not declare a size.
 */
public class CheckMutateFieldsUserHandler extends BaseXmlRpcHandler {
    /**
     * Does the real work; this class reports the same command and only rewrites what it returns.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;
    /**
     * These are the data types allowed for the client's protocol family; the check is skipped when
     * Util.isEmpty reports the set empty.
     */
    private final Set<DataType> validTypes;
    /**
     * Used here only to name the protocol family in the incompatibility message.
     */
    private final int clientVersion;

    public CheckMutateFieldsUserHandler(StreamBaseServer server,
            int clientVersion, Set<DataType> validTypes, XmlRpcManager.XmlRpcHandler baseHandler){
        super(server);
        this.baseHandler = baseHandler;
        this.validTypes = validTypes;
        this.clientVersion = clientVersion;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
    throws StreamBaseException {

        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId,
                request, basicAuth);

        XmlRpcResponseProcessor.XmlRpcResponse newResponse;
        // A nonzero error code or a non-empty error message marks a failed call, and its response
        // reaches the client untouched.
        if (baseResponse.getErrorCode() != 0 ||
                !Util.isEmpty(baseResponse.getErrorMessage())) {
            return baseResponse;
        }

        try {
            // The result is taken as an array whose first element is the schema as an XML string.
            Object[] origRes = (Object[]) baseResponse.getResult();
            String origResString = (String) origRes[0];
            Document parsed = Xml.parseString(origResString);

            // getElementsByTagName matches every descendant field element in document order,
            // including nested ones.
            NodeList fieldNodes = parsed.getElementsByTagName("field");
            for (int i = 0; i < fieldNodes.getLength(); i++) {
                Node field = fieldNodes.item(i);
                if (field instanceof Element) {
                    Element el = (Element) field;
                    String dataType = el.getAttribute("type");
                    // For example, a field with type="STRING" and no size gains a size attribute
                    // set to STRING_FIELD_SIZE, while a string field that already has a size keeps
                    // it.
                    if (dataType.equalsIgnoreCase("string") &&
                            !el.hasAttribute("size")) {
                        el.setAttribute("size",
                                Integer.toString(ProxyProperties.STRING_FIELD_SIZE));
                    }
                    // Test for protocol compatibility
                    if (!Util.isEmpty(validTypes)) {
                        // forName returning null leaves a type it does not recognise unchecked
                        // rather than rejected.
                        DataType thisType = DataType.forName(dataType);
                        if (thisType != null && ! validTypes.contains(thisType)) {
                            String fieldName = el.getAttribute("name");
                            // The first unsupported field ends the whole conversion, so no
                            // response is built from a partly checked schema.
                            throw new ProtocolConversionException(Msg.format(
                                    "Field: {0}: datatype: ({1}) is not supported in protocol family: {2}",
                                    fieldName,
                                    thisType,
                                    Protocol.idToName(clientVersion)));
                        }
                    }
                }
            }
            // The serialized document holds every size attribute that was added, and it is wrapped
            // in a new response rather than the base one.
            String mutatedRes = Xml.serialize(parsed, true);
            newResponse =
                new XmlRpcManager.XmlRpcResponseImpl(mutatedRes);
            return newResponse;
        } catch (DOMException e) {
            throw new ProtocolConversionException(Msg.format(
                    "Unable to convert request method {0}", getMethod()), e);
        } catch (XmlRpcException e) {
            throw new ProtocolConversionException(Msg.format(
                    "Unable to convert request method {0}", getMethod()), e);
        }
    }
}
