/*
 * Keeps one debug web server per port as an operator shared object, so operators that use the same
 * port share its server. Operator names are turned into context paths, and calls for ports with no
 * server do nothing or return null. Shutdown stops every server.
 */
package com.melnodor.sb.operator.terr.webdebug;

import com.gs.collections.impl.map.mutable.ConcurrentHashMap;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TERRDebugWebSharedInstance implements Operator.SharedObject{

	/**
	 * Fixed key under which operators share this object.
	 */
	public final static String SharedInstanceKey = "9EA71E5A-F4C3-4B61-9362-C4C0E88ED31C";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private ConcurrentHashMap<Integer,TERRDebugWebServer>webServers = new ConcurrentHashMap<Integer,TERRDebugWebServer>();
	
	/**
	 * Creates the server only for a new port. Later calls for the same port return the existing
	 * server, and the operator argument is not used.
	 */
	public TERRDebugWebServer create(Integer port,Operator op) throws StreamBaseException{
		
		if (!webServers.containsKey(port))
			webServers.put(port,new TERRDebugWebServer(port,logger));
		return webServers.get(port);
	}
	
	/**
	 * Dots become path segments, so "app.op1" maps to "/app/op1". The leading slash meets the
	 * server's need for a "/" in the path.
	 */
	public String nameToContextPath(String name){
		
		return "/" + name.replace(".", "/");
	}
	
	public void addDebugHandler(Integer port,String fullyQualifiedName){
		
		if (webServers.containsKey(port))
			webServers.get(port).addDebugHandler(nameToContextPath(fullyQualifiedName));		
	}
	
	public TERRDebugWebSocket getDebugHandler(Integer port,String fullyQualifiedName){
		
		if (webServers.containsKey(port))
			return webServers.get(port).getDebugHandler(nameToContextPath(fullyQualifiedName));
		return null;
	}

	public void startServer(Integer port){
		
		if (webServers.containsKey(port))
			webServers.get(port).startServer();
	}
	
	/**
	 * Removes the entry even when stopping fails, so a later create for that port builds a new
	 * server.
	 */
	public void stopServer(Integer port){
		
		if (webServers.containsKey(port))
		{
			webServers.get(port).stopServer();
			webServers.removeKey(port);
		}
	}
	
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
		// Copies the ports first because stopServer removes map entries during the loop.
		List<Integer>ports = new ArrayList<Integer>(webServers.keySet());
		for (Integer port:ports)
			stopServer(port);
	}

}
