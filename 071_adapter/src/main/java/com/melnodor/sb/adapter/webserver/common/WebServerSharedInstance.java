/*
 * Keeps the web servers shared by the operators: one server per port, the adapter whose call
 * created each server, and a lookup from request id to server. Operators get servers through the
 * port-based get and register in-flight requests by id with put, get and remove. The lifecycle
 * callbacks stop and restart all servers together. suspendObject records which ports actually
 * stopped so that resumeObject restarts only those, and shutdownObject stops every server and
 * empties the maps.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServerSharedInstance implements Operator.SharedObject {

    public static final String WebServerSharedInstanceKey = "704B6BAD-3690-4DFF-9229-3040127B0ADD";

    public final ConcurrentHashMap<String, WebServer> webserverForRequest = new ConcurrentHashMap<String, WebServer>();
    /**
     * Primary adapter of each server, meaning the one passed to the get call that created it; it
     * is handed back to startServer and stopServer.
     */
    public final ConcurrentHashMap<WebServer, IWebServerRequestAdapter> webserverPrimaryAdapter = new ConcurrentHashMap<WebServer, IWebServerRequestAdapter>();
    public final ConcurrentHashMap<Integer, WebServer> webserverForPort = new ConcurrentHashMap<Integer, WebServer>();

    /**
     * Ports whose server reported a successful stop during the last suspend; suspendObject fills
     * this set and resumeObject empties it.
     */
    private HashSet<Integer> serversSuspended = new HashSet<Integer>();

    public void put(String requestId, WebServer webServer) {
        // The first server registered for a request id is kept; a later put with the same id is
        // ignored rather than overwriting it.
        if(!webserverForRequest.containsKey(requestId))
            webserverForRequest.put(requestId, webServer);
    }

    public WebServer get(String requestId) {
        if(webserverForRequest.containsKey(requestId)) {
            return webserverForRequest.get(requestId);
        }

        // Unknown request ids yield null.
        return null;
    }

    /**
     * Returns the web server for the port, creating it with the given settings if none exists yet.
     */
    public WebServer get(IWebServerRequestAdapter primaryAdapter,
                         int port,
                         int acceptorThreads, int selectorThreads, boolean reuseAddress,
                         int lingerTime, int idleTimeoutMS,
                         int outputBufferSize, int requestHeaderSize, int responseHeaderSize,
                         boolean sendServerVersion, boolean sendDateHeader,
                         int securePort, String sslKeyStorePath,
                         String sslKeyStorePassword, String sslKeyStoreManagerPassword,
                         String sslTrustStorePath, String sslTrustStorePassword) throws StreamBaseException {
        // An existing server on the port is returned unchanged, so later callers' settings and
        // primaryAdapter are ignored; for example, a second caller on port 8080 with other thread
        // counts gets the server built with the first caller's values.
        if(webserverForPort.containsKey(port)) {
            return webserverForPort.get(port);
        } else {
            WebServer webServer = new WebServer(port,
                                                acceptorThreads,
                                                selectorThreads,
                                                reuseAddress,
                                                lingerTime, idleTimeoutMS,
                                                outputBufferSize, requestHeaderSize, responseHeaderSize,
                                                sendServerVersion, sendDateHeader,
                                                securePort, sslKeyStorePath,
                                                sslKeyStorePassword, sslKeyStoreManagerPassword,
                                                sslTrustStorePath, sslTrustStorePassword);
            webserverForPort.put(port, webServer);
            // Only the adapter whose call created the server is recorded as primary, for later use
            // when stopping and restarting it.
            webserverPrimaryAdapter.put(webServer, primaryAdapter);
            return webServer;
        }
    }

    public void remove(String requestId) {
        webserverForRequest.remove(requestId);
    }

    /**
     * Nothing happens at start; servers are created on demand by the port-based get.
     */
    @Override
    public void startObject() throws StreamBaseException {

    }

    @Override
    public void resumeObject() throws StreamBaseException {
        // Only servers stopped by the last suspend are restarted, and a port no longer in
        // webserverForPort is skipped.
        for(Integer port : serversSuspended) {
            if(webserverForPort.containsKey(port)) {
                WebServer webServer = webserverForPort.get(port);
                IWebServerRequestAdapter primaryAdapter = null;
                if(webserverPrimaryAdapter.containsKey(webServer))
                    primaryAdapter = webserverPrimaryAdapter.get(webServer);
                // primaryAdapter stays null when no primary adapter was recorded for this server.
                webServer.startServer(primaryAdapter, "start");
            }
        }

        // Cleared so that a second resume without a suspend in between restarts nothing.
        serversSuspended.clear();
    }

    @Override
    public void suspendObject() throws StreamBaseException {
        // Starts from an empty set so that only this suspend's results count.
        serversSuspended.clear();

        for(Map.Entry<Integer, WebServer> server : webserverForPort.entrySet()) {
            IWebServerRequestAdapter primaryAdapter = null;
            if(webserverPrimaryAdapter.containsKey(server.getValue()))
                primaryAdapter = webserverPrimaryAdapter.get(server.getValue());
            // A port is remembered only when stopServer returns true, so a server that did not
            // stop is not started again on resume.
            if(server.getValue().stopServer(primaryAdapter, "stop"))
                serversSuspended.add(server.getValue().port);
        }
    }

    @Override
    public void shutdownObject() throws StreamBaseException {
        for(Map.Entry<Integer, WebServer> server : webserverForPort.entrySet()) {
            IWebServerRequestAdapter primaryAdapter = null;
            if(webserverPrimaryAdapter.containsKey(server.getValue()))
                primaryAdapter = webserverPrimaryAdapter.get(server.getValue());
            // The stopServer result is ignored here because all maps are cleared afterwards
            // regardless.
            server.getValue().stopServer(primaryAdapter, "stop");
        }

        webserverForRequest.clear();
        webserverForPort.clear();
        webserverPrimaryAdapter.clear();
    }

}
