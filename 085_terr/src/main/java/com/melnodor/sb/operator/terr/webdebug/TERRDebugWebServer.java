/*
 * Wraps one embedded Jetty HTTP server on a single port that serves the debug page and one
 * WebSocket endpoint per registered context path. The constructor adds the connector and the base
 * page servlet, and each addDebugHandler(String) then adds a WebSocket context and rebuilds the
 * handler set. Sockets register themselves per path through the synchronized add, remove and get
 * methods, which let at most one client connect per path at a time. startServer and stopServer
 * guard with the running flag so repeated calls do nothing.
 */
package com.melnodor.sb.operator.terr.webdebug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;

public class TERRDebugWebServer {

	/**
	 * Created once in the constructor and reused for the object's whole life, so after stopServer
	 * it is not restarted here.
	 */
	private Server server;
	private boolean running = false;
	private int port;
	
	private Logger logger;
	/**
	 * Holds the handler list in order: the page servlet first, then one WebSocket context per
	 * addDebugHandler call. It is the source that every setupHandlers call rebuilds from.
	 */
	private ArrayList<AbstractHandler>contentHandlers = new ArrayList<AbstractHandler>();
	/**
	 * Maps each context path to the connected sockets; addDebugHandler(String, TERRDebugWebSocket)
	 * keeps each list at zero or one entry.
	 */
	private Map<String,ArrayList<TERRDebugWebSocket>> webHandlers = new HashMap<String,ArrayList<TERRDebugWebSocket>>();
	/**
	 * Caches one servlet context per parent path, so endpoints "/app/a" and "/app/b" share the
	 * "/app" context.
	 */
	private Map<String,ServletContextHandler> pathHandlers = new  HashMap<String,ServletContextHandler>();
	/**
	 * Returned to the page servlet as is, so new endpoints show up in later "/StreamData" replies.
	 */
	private List<String>websocketEndpoints = new ArrayList<String>();
	
	/**
	 * The connector must exist before start, and the base handler must be installed so that the
	 * page is served even when no debug endpoints are added.
	 */
	public TERRDebugWebServer(int port,Logger logger) {
		this.port = port;
		this.logger = logger;
		server = new Server();
		setupConnectors();
		addBaseHandler();
	}
	
	public List<String> getWebsocketEndpoints() {
		return websocketEndpoints;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	private void setupConnectors(){
		
		HttpConfiguration http_config = new HttpConfiguration();
        ServerConnector http = new ServerConnector(server);
        http.setConnectionFactories(Arrays.asList(new ConnectionFactory[]{new HttpConnectionFactory(http_config)}));
        http.setPort(port);
        server.addConnector(http);

	}
	
	public void addBaseHandler(){
		
		ServletContextHandler servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath("/");
		ServletHolder servletHolder = new ServletHolder(new TERRDebugWebPageServlet(this,logger));
		ServletRegistration.Dynamic docreg = servletHolder.getRegistration();
		docreg.setMultipartConfig(new MultipartConfigElement(""));

		servletContextHandler.addServlet(servletHolder, "/*");
		contentHandlers.add(servletContextHandler);
		setupHandlers();
	}
	
	/**
	 * The path must contain "/", or substring(0, -1) throws. For "/app/op1" the parent is "/app",
	 * and for "/op1" it is "".
	 */
	private ServletContextHandler getServletContextHandler(String contextPath){
		
		String regcontext = contextPath.substring(0,contextPath.lastIndexOf("/"));
		ServletContextHandler servletContextHandler = null;
		if (pathHandlers.containsKey(regcontext)){
			servletContextHandler = pathHandlers.get(regcontext);
		}
		else {
			servletContextHandler = new ServletContextHandler();
			servletContextHandler.setContextPath(regcontext);
			pathHandlers.put(regcontext,servletContextHandler);
		}
		
		if (logger.isInfoEnabled())
			logger.info("Registering TERR Debug context path: "+ contextPath);
		return servletContextHandler;
	}
	
	/**
	 * Keeps the last segment with its slash, so "/app/op1" gives "/op1".
	 */
	private String getEndPointPath(String contextPath){
		
		return contextPath.substring(contextPath.lastIndexOf("/"),contextPath.length());
	}
	
	/**
	 * Each call adds a new context even for a path already added, and it records the path twice in
	 * the endpoint list.
	 */
	public void addDebugHandler(String contextPath) {
		
		ServletContextHandler servletContextHandler = getServletContextHandler(contextPath);
		String servletContext = getEndPointPath(contextPath);
		
		final TERRDebugWebSocketCreator webOutputWebSocketCreator = new TERRDebugWebSocketCreator(this,contextPath);

		// Create Web Socket.
		WebSocketHandler wsHandler = new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.setCreator(webOutputWebSocketCreator);
			}
		};
		
		ContextHandler contextHandler = new ContextHandler();
		contextHandler.setContextPath(contextPath);
		contextHandler.setServer(server);
		contextHandler.setHandler(wsHandler);
		// Lets a request for the bare context path, with no trailing slash, reach the WebSocket
		// handler.
		contextHandler.setAllowNullPathInfo(true);

		contentHandlers.add(contextHandler);
		try {
			// A ServletException here is logged only, and the path is still recorded and the
			// handlers are still rebuilt.
			WebSocketUpgradeFilter wsfilter = WebSocketUpgradeFilter.configureContext(servletContextHandler);
			wsfilter.addMapping(new ServletPathSpec(servletContext), webOutputWebSocketCreator);
		} catch (ServletException e) {
			logger.error("Error setting up TERR Debug web socket for context {}: {}",contextPath,e.getMessage(), e);
		}
		websocketEndpoints.add(contextPath);
		setupHandlers();
	}
	
	public synchronized boolean addDebugHandler(String contextPath,TERRDebugWebSocket socket) {
		
		// Enforce Single User Constraint
		ArrayList<TERRDebugWebSocket>webOutputWebSockets = webHandlers.get(contextPath);
		if (webOutputWebSockets==null)
		{
			webOutputWebSockets = new ArrayList<TERRDebugWebSocket>();
			webHandlers.put(contextPath, webOutputWebSockets);
			webOutputWebSockets.add(socket);
			return true;
		}
		
		// An empty list remains after a client disconnects, so the next client can take the slot;
		// while a socket is in the list, any other gets false.
		if (webOutputWebSockets.size()==0)
		{
			webOutputWebSockets.add(socket);
			return true;
		}
		return false;
	}
	
	public synchronized void removeDebugHandler(String contextPath,TERRDebugWebSocket socket) {
		
		ArrayList<TERRDebugWebSocket>webOutputWebSockets = webHandlers.get(contextPath);
		if (webOutputWebSockets!=null)
			webOutputWebSockets.remove(socket);
	}
	
	/**
	 * Returns the connected socket for the path, or null if none is connected or the path was
	 * never used.
	 */
	public synchronized TERRDebugWebSocket getDebugHandler(String contextPath){
		
		if (webHandlers.containsKey(contextPath) && webHandlers.get(contextPath).size() > 0)
			return webHandlers.get(contextPath).get(0);
		return null;
	}
		
	/**
	 * Builds a fresh collection on every call because handlers are added one at a time. The last
	 * call determines what the server routes.
	 */
	private void setupHandlers(){
		
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.setHandlers(contentHandlers.toArray(new Handler[0]));
		server.setHandler(contexts);
	}
	
	/**
	 * If start throws, the error is logged and running stays false, so a later call tries again.
	 */
	public void startServer(){
		
		if (!running){
			try {
				server.start();
				running = true;
				if (logger.isInfoEnabled())
					logger.info(String.format("TERR Debug server started on port %s",port));
			} catch (Exception e) {
				running = false;
				logger.error(String.format("Error starting TERR Debug server on port %s: %s",port,e.getMessage()), e);
			}
		}
	}
	
	/**
	 * Clears running before stopping, so a failed stop logs the error and returns false, and the
	 * server is then treated as stopped.
	 */
	public boolean stopServer()
	{
		if (running){
			try {
				running = false;
				server.stop();
				server.join();
				return true;
			} catch (Exception e) {
				logger.error(String.format("Error stopping TERR Debug server on port %s: %s",port,e.getMessage()), e);
			}
		}
		return false;
	}
}
