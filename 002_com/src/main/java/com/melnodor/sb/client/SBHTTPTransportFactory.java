/*
 * Supplies the XML-RPC client with SBHTTPTransport instances that share the header map and SSL
 * socket factory given at construction.
 */
package com.melnodor.sb.client;

import com.melnodor.org.apache.xmlrpc.client.XmlRpcClient;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcTransport;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcTransportFactoryImpl;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class SBHTTPTransportFactory extends XmlRpcTransportFactoryImpl {

    private final Map<String,String> httpHeaders;
    private final SSLSocketFactory sslFactory;

    public SBHTTPTransportFactory(XmlRpcClient client, Map<String,String> additionalHTTPHeaders, SSLSocketFactory pSSLFactory) {
        super(client);
        this.httpHeaders = additionalHTTPHeaders;
        this.sslFactory = pSSLFactory;
    }

    /**
     * Builds a new transport on every call; the header map is passed on, not copied, so later
     * changes to it reach later requests.
     */
    public XmlRpcTransport getTransport() {
        return new SBHTTPTransport(super.getClient(), this.httpHeaders, sslFactory);
    }
}
