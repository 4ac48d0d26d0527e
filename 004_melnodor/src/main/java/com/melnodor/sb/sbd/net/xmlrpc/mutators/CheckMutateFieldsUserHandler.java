/*
 * Wraps another handler and post-processes its successful XML result. The base handler runs first;
 * only a response with error code 0 and an empty error message is parsed, edited and serialized
 * into a new response, while other responses pass through unchanged. In the edit, a string field
 * without a size gets a default size, and a field of a recognised type outside the allowed set
 * makes the whole call fail. getMethod reports the wrapped handler's command, and clientVersion is
 * used only to name the protocol in that error.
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
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcResponseImpl;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckMutateFieldsUserHandler extends BaseXmlRpcHandler {
    /**
     * The wrapped handler whose command this one reports and whose result it rewrites.
     */
    private final XmlRpcHandler baseHandler;
    /**
     * Data types the client protocol accepts; when Util.isEmpty reports this set empty, the type
     * check is skipped and only string sizing applies.
     */
    private final Set<DataType> validTypes;
    /**
     * Protocol id, turned into a name by Protocol.idToName only for the unsupported-type message.
     */
    private final int clientVersion;

    public CheckMutateFieldsUserHandler(StreamBaseServer server, int clientVersion, Set<DataType> validTypes, XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
        this.validTypes = validTypes;
        this.clientVersion = clientVersion;
    }

    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        XmlRpcResponse baseResponse = baseHandler.process(httpPath, connectionId, request, basicAuth);
        if (baseResponse.getErrorCode() == 0 && Util.isEmpty(baseResponse.getErrorMessage())) {
            try {
                // The result is read as an Object array whose first element is the XML text.
                final String origRes = (String)((Object[]) baseResponse.getResult())[0];
                final Document parsed = Xml.parseString(origRes);

                // getElementsByTagName searches the whole document at any depth, so nested field
                // elements are visited too.
                final NodeList fieldNodes = parsed.getElementsByTagName("field");
                for (int i = 0; i < fieldNodes.getLength(); i++) {
                    final Node field = fieldNodes.item(i);
                    if (field instanceof Element) {
                        final Element el = (Element)field;
                        final String dataType = el.getAttribute("type");
                        // The type match ignores case, so "String" counts as well, and an existing
                        // size is kept; e.g. <field name="x" type="string"/> gains size set to
                        // ProxyProperties.STRING_FIELD_SIZE.
                        if (dataType.equalsIgnoreCase("string") && !el.hasAttribute("size")) {
                            el.setAttribute("size", Integer.toString(ProxyProperties.STRING_FIELD_SIZE));
                        }
                        if (!Util.isEmpty(validTypes)) {
                            // A type name that forName maps to null is not checked, so only
                            // recognised types can be rejected.
                            final DataType thisType = DataType.forName(dataType);
                            if (thisType != null && !validTypes.contains(thisType)) {
                                String fieldName = el.getAttribute("name");
                                // The first disallowed field ends processing with an exception, so
                                // no partly edited result is returned.
                                throw new ProtocolConversionException(Msg.format(
                                        "Field: {0}: datatype: ({1}) is not supported in protocol family: {2}",
                                        fieldName,
                                        thisType,
                                        Protocol.idToName(clientVersion)));
                            }
                        }
                    }
                }

                // The edited DOM is written back to a string and returned in a new response object
                // rather than the base one.
                final String mutatedRes = Xml.serialize(parsed, true);
                return new XmlRpcResponseImpl(mutatedRes);

            } catch (DOMException e) {
                // DOM editing errors and XmlRpcException from reading or parsing the result both
                // surface as ProtocolConversionException naming the method.
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}",getMethod()), e);
            } catch (XmlRpcException e) {
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}",getMethod()), e);
            }
        } else {
            return baseResponse;
        }
    }

}
