/*
 * Shared object that coordinates all web input, input-response and output operators of a
 * container, looked up under a fixed key. create reads the configuration and builds the
 * WebStreamsServer once. registerOperator records each operator by fully qualified name. The first
 * startServer call has each recorded operator register its endpoint and then starts the server.
 * Output tuples and responses are passed to the server, with the context path taken from the
 * operator's setting or derived from its name.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSharedInstance implements Operator.SharedObject {
    /**
     * Fixed lookup key under which operators fetch this instance from the shared object manager.
     */
    public static final String WebControllerSharedInstanceKey = "6847DC92-B165-4487-90AC-0669672F6715";
    private WebStreamsConfig config = new WebStreamsConfig();
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private ConcurrentHashMap<String, WebInput> webInputAdapters=new ConcurrentHashMap<String, WebInput>();
    private ConcurrentHashMap<String, WebInputResponse> webInputResponseAdapters=new ConcurrentHashMap<String, WebInputResponse>();
    private ConcurrentHashMap<String, WebOutput> webOutputAdapters=new ConcurrentHashMap<String, WebOutput>();
    private WebStreamsServer webServer;
    public WebStreamsServer create(Operator op) throws StreamBaseException {
        // The configuration is read only while no server exists. If it is disabled, webServer
        // stays null and null is returned.
        if (webServer == null) {
            config.setupValuesFromConfig(op, logger);
            if (config.getEnabled()) {
            webServer=new WebStreamsServer(config, logger);
            }
        }
        return webServer;
    }
    // Operator name relative to its container, with dots turned into path separators
    public String nameToContextPath(Operator op){
        // The +1 skips the dot after the container name. For example, "default.sub.Out" in
        // container "default" becomes "sub.Out" and then "/sub/Out".
        String path=op.getFullyQualifiedName().substring(op.getContainerName().length()+1);
        return "/"+path.replace(".", "/");
    }
    public void sendTuple(WebOutput webOutput,Tuple tuple) throws Exception {
        // A non-empty context path set on the operator takes precedence over the name-derived
        // path.
        webServer.sendTuple(Util.isEmpty(webOutput.getContextPath())?nameToContextPath(webOutput):webOutput.getContextPath(),tuple,webOutput.getIdField(),webOutput.getTimestampFormat());
    }
    public void sendResponse(Tuple tuple,Tuple responseMetaData,String id, String timestampFormat) throws Exception {
        webServer.sendResponse(tuple,responseMetaData,id,timestampFormat);
    }
	public WebInputResponse getWebInputResponse(String path) {
		return webInputResponseAdapters.get(path);
	}
    public void registerOperator(WebBase operator) {
    	// Keyed by fully qualified name, so registering another operator with the same name
    	// replaces the earlier one.
    	if (operator instanceof WebInput) {
    		webInputAdapters.put(operator.getFullyQualifiedName(), (WebInput)operator);
        } else if (operator instanceof WebInputResponse) {
        	webInputResponseAdapters.put(operator.getFullyQualifiedName(), (WebInputResponse)operator);
        } else if (operator instanceof WebOutput) {
        	webOutputAdapters.put(operator.getFullyQualifiedName(), (WebOutput)operator);
        }
    }
    public boolean addInputHandler(WebInput webInput){
        // Returns false when the server is disabled, telling the caller its endpoint was not
        // registered.
        if (config.getEnabled()) {
            webServer.addInputHandler(webInput,Util.isEmpty(webInput.getContextPath())?nameToContextPath(webInput):webInput.getContextPath());
            return true;
        }
        return false;
    }
    public boolean addOutputHandler(WebOutput webOutput,Schema responseSchema){
        if (config.getEnabled()) {
            webServer.addOutputHandler(Util.isEmpty(webOutput.getContextPath())?nameToContextPath(webOutput):webOutput.getContextPath(),responseSchema);
            return true;
        }
        return false;
    }
    /**
     * Ensures endpoint registration and server start happen only once.
     */
    private AtomicBoolean initialStartup=new AtomicBoolean(true);
    public void startServer() throws Exception {
        if (config.getEnabled() && webServer != null && initialStartup.get()) {
        	// Cleared before the loops, so later calls do nothing even if this one throws partway.
        	initialStartup.set(false);
        	for(Map.Entry<String, WebInput> entry:webInputAdapters.entrySet()) {
        		entry.getValue().registerEndpoint();
        	}
        	for(Map.Entry<String, WebInputResponse> entry:webInputResponseAdapters.entrySet()) {
        		entry.getValue().registerEndpoint();
        	}
        	for(Map.Entry<String, WebOutput> entry:webOutputAdapters.entrySet()) {
        		entry.getValue().registerEndpoint();
        	}
        	// All endpoints are registered before the server starts.
        	webServer.startServer();
        }
    }
    public void stopServer() {
        if (webServer != null) {
            webServer.stopServer();
            // Cleared so a later create builds a new server.
            webServer = null;
        }
    }
    /**
     * The start, resume and suspend hooks do nothing; only shutdown acts.
     */
    @Override
    public void startObject() throws StreamBaseException {
    }
    @Override
    public void resumeObject() throws StreamBaseException {
    }
    @Override
    public void suspendObject() throws StreamBaseException {
    }
    @Override
    public void shutdownObject() throws StreamBaseException {
        stopServer();
    }
}
