/*
 * Extends the XML-RPC HTTP transport so that each request carries caller-supplied HTTP headers
 * and, when a socket factory is given, opens its HTTPS connection through that factory.
 */
package com.melnodor.sb.client;

import com.melnodor.org.apache.xmlrpc.XmlRpcRequest;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcClient;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcClientException;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SBHTTPTransport extends XmlRpcSunHttpTransport {

    private final Map<String,String> httpHeaders;
    private final SSLSocketFactory sslFactory;
    
    public SBHTTPTransport(XmlRpcClient client, Map<String,String> additionalHTTPHeaders, SSLSocketFactory pSSLFactory) {
        super(client);
        this.httpHeaders = additionalHTTPHeaders;
        this.sslFactory = pSSLFactory;
    }

    @Override
    protected void initHttpHeaders(XmlRpcRequest req) throws XmlRpcClientException {
        super.initHttpHeaders(req);
        // The header map must not be null, because it is iterated here without a check; its
        // entries are added after the base headers.
        for(Map.Entry<String,String> entry : httpHeaders.entrySet()) {
            // header values may carry credentials, so they are not logged
            Msg.debug2("{0} = {1}", entry.getKey(), "***");
            setRequestHeader(entry.getKey(), entry.getValue());
        }
    }
    
    @Override
    protected URLConnection newURLConnection(URL pURL) throws IOException {
        URLConnection conn = super.newURLConnection(pURL);
        // A null factory leaves the connection as the superclass built it. With a factory set, the
        // URL must be https; the assertion checks this only when assertions are enabled, and
        // otherwise a plain connection fails the cast.
        if (null != sslFactory) {
            assert conn instanceof HttpsURLConnection : "Connection type is not https when it should be";
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;
            sslConn.setSSLSocketFactory(sslFactory);
        }
        return conn;
    }
}
