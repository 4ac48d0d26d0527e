/*
 * Reports whether a licensed feature is allowed, looked up by feature name through
 * LicenseHolder.allowFeature. XML-RPC callers receive a Boolean, while JMX callers receive the
 * text "Enabled" or "Disabled".
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.license.LicenseHolder;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class CHECK_LICENSEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String>
{
    public CHECK_LICENSEHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException
    {
        // Exactly one parameter, the feature name, is accepted.
        expectParameters(request, 1);
        String featureName = (String) request.getParams().get(0);

        boolean supported = LicenseHolder.allowFeature(featureName);
        return new XmlRpcManager.XmlRpcResponseImpl(Boolean.valueOf(supported));
    }
    
    /**
     * JMX support
     */
    @Override
    public String processJMX(String request) throws StreamBaseException
    {
    	// Maps the same check to a status string instead of a Boolean.
    	return LicenseHolder.allowFeature(request) ? "Enabled" : "Disabled";
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.CHECK_LICENSE;
    }
}
