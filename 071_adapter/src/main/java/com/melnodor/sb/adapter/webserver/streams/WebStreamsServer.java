package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.webserver.common.WebObject;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;

/** WebStreamsServer class will manage the web server, all http end point handlers
 * and all websocket connections, incoming and outgoing.
 */
public class WebStreamsServer {

    /** The Jetty server */
	private Server server;
	/** Flag to indicate whether the web server is running or not */
	private boolean running = false;
	/** Server configuration */
	private WebStreamsConfig config;
	/** Logging */
	private Logger logger;

	/** List of Jetty handlers register with the server. */
	private ArrayList<AbstractHandler> contentHandlers = new ArrayList<AbstractHandler>();
	/** All tracked web socket handler */
	private Map<String, ArrayList<WebOutputWebSocket>> webHandlers = new HashMap<String, ArrayList<WebOutputWebSocket>>();
	/** All tracked web socket upgrade filters */
	private Map<ServletContextHandler, WebSocketUpgradeFilter> webSocketUpgradeFilters = new HashMap<ServletContextHandler, WebSocketUpgradeFilter>();
	/** Map of all tracked context handlers and the registered input and output endpoints
	 * that are handled by that Jetty servlet context handler.  The key is the servlet context path */
	private Map<String,ServletContextHandler> pathHandlers = new HashMap<String, ServletContextHandler>();
	/** Map of the all the currently configured rest endpoint URIs and the shape of the data
	 * that is expected to be received by that rest end point. */
	private Map<String, Schema> restEndpoints = new HashMap<String, Schema>();
	/** Map of the all the currently configured web socket endpoint URIs and the shape
	 * of the data that will be published to that web socket end point. */
	private Map<String, Schema> websocketEndpoints = new HashMap<String, Schema>();

	/** Map of all open asynchronous requests on rest end points that are waiting for a response. */
    private ConcurrentHashMap<String, WebObject> serlvetResponses = new ConcurrentHashMap<String, WebObject>();

    /** Public constructor */
	public WebStreamsServer(WebStreamsConfig config, Logger logger) {
	    this.config = config;
	    this.logger = logger;
	    // A dedicated pool is used only when either thread count is positive. Its maximum is
	    // Jetty's default maximum plus the acceptor count plus the selector count, and its minimum
	    // is fixed at 10. Otherwise Jetty's default pool is used.
	    if ((config.getAcceptorThreads() > 0) || (config.getSelectorThreads() > 0)) {
	        QueuedThreadPool threadPool = new QueuedThreadPool();
	        threadPool.setMaxThreads(threadPool.getMaxThreads() + config.getAcceptorThreads() + config.getSelectorThreads());
	        threadPool.setMinThreads(10);
	        server = new Server(threadPool);
	    } else {
	        server = new Server();
	    }
	    // Connectors are set up before the base context is registered, and both happen during
	    // construction, so the server can start as soon as it is built.
	    setupConnectors();
	    addBaseHandler();
	}

	/** @return the logger for this server */
	public Logger getLogger() {
	    return logger;
	}

	/** @return the currently configured rest endpoints and the shape of the incoming data for each. */
	public Map<String,Schema> getRestEndpoints() {
	    return restEndpoints;
	}

    /** @return the currently configured web socket endpoints and the shape of the published data for each. */
	public Map<String,Schema> getWebsocketEndpoints() {
	    return websocketEndpoints;
	}

	/** Create the server listeners for the secure and non-secure ports. */
	private void setupConnectors() {
		HttpConfiguration http_config = new HttpConfiguration();

		http_config.setSecureScheme("https");
		// The secure port is recorded on the shared configuration even when only the plain
		// listener is enabled.
		http_config.setSecurePort(config.getSecurePort());
		http_config.setOutputBufferSize(config.getOutputBufferSize());
		http_config.setRequestHeaderSize(config.getRequestHeaderSize());
		http_config.setResponseHeaderSize(config.getResponseHeaderSize());
		http_config.setSendServerVersion(config.getSendServerVersion());
		http_config.setSendDateHeader(config.getSendDateHeader());

		// A port of zero or less disables the plain listener, and likewise the secure listener
		// below. If both are disabled, the server has no connectors.
		if (config.getPort() > 0) {
			ServerConnector http = new ServerConnector(server, config.getAcceptorThreads(),  config.getSelectorThreads());
			http.setConnectionFactories(Arrays.asList(new ConnectionFactory[] { new HttpConnectionFactory(http_config) }));
			http.setPort(config.getPort());
			http.setIdleTimeout(config.getIdleTimeoutMS());
			http.setReuseAddress(config.getReuseAddress());
			http.setSoLingerTime(config.getLingerTime());
			server.addConnector(http);
		}

		if (config.getSecurePort() > 0) {
			SslContextFactory sslContextFactory = new SslContextFactory();
			// Empty settings are left unset so the SslContextFactory defaults apply.
			if (!Util.isEmpty(config.getSSLKeyStorePath())) {
				sslContextFactory.setKeyStorePath(config.getSSLKeyStorePath());
			}
			if (!Util.isEmpty(config.getSSLKeyStorePassword())) {
				sslContextFactory.setKeyStorePassword(config.getSSLKeyStorePassword());
			}
			if (!Util.isEmpty(config.getSSLKeyStoreManagerPassword())) {
				sslContextFactory.setKeyManagerPassword(config.getSSLKeyStoreManagerPassword());
			}

			if (!Util.isEmpty(config.getSSLTrustStorePath())) {
				sslContextFactory.setTrustStorePath(config.getSSLTrustStorePath());
			}
			if (!Util.isEmpty(config.getSSLTrustStorePassword())) {
				sslContextFactory.setTrustStorePassword(config.getSSLTrustStorePassword());
			}

			// Exclude weak / insecure ciphers
			sslContextFactory.setExcludeCipherSuites(
				"SSL_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_DSS_WITH_DES_CBC_SHA",
				"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
				"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

			// This copies the plain configuration so the buffer and header sizes are shared. The
			// customizer then marks requests arriving over TLS as secure.
			HttpConfiguration https_config = new HttpConfiguration(http_config);
			https_config.addCustomizer(new SecureRequestCustomizer());

			// SSL Connector
			ServerConnector sslConnector = new ServerConnector(server,
					new ConnectionFactory[] {
							new SslConnectionFactory(sslContextFactory,
									HttpVersion.HTTP_1_1.asString()),
							new HttpConnectionFactory(https_config) });
			sslConnector.setPort(config.getSecurePort());
			sslConnector.setIdleTimeout(config.getIdleTimeoutMS());
			sslConnector.setReuseAddress(config.getReuseAddress());
			sslConnector.setSoLingerTime(config.getLingerTime());

			server.addConnector(sslConnector);
		}
	}

	/** Register the base "/" context on the server.  This base context handler
	 * serves web pages through a WebPageServlet.
	 */
    public void addBaseHandler() {
        ServletContextHandler servletContextHandler = new ServletContextHandler();
        servletContextHandler.setContextPath("/");
        // Registering "/" here lets getServletContextHandler reuse this context for root-level
        // endpoints.
        pathHandlers.put("/", servletContextHandler);
        ServletHolder servletHolder = new ServletHolder(new WebPageServlet(this, logger));
        // This enables multipart request parsing for the servlet. The empty location leaves
        // temporary files in the container's default location.
        servletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        servletContextHandler.addServlet(servletHolder, "/*");
        contentHandlers.add(servletContextHandler);
        setupHandlers();
    }

    /** Create or get a Jetty servlet context the given context.
     * @param contextPath The path of the context to create
     * @return existing or new Jetty servlet context handler
     */
    private ServletContextHandler getServletContextHandler(String contextPath) {
        //This is a bit of a simplification that allows us to have REST Input and Output endpoints
        //being handled on the same context while maintaining flexibility to be able to register an
        //additional endpoint on a nested context path if needed.
        String regcontext = contextPath.substring(0, contextPath.lastIndexOf("/"));
        // An endpoint directly under the root maps to the "/" context that addBaseHandler created,
        // so it shares that handler with the page servlet.
        if (regcontext.length() == 0) {
            regcontext = "/";
        }
        ServletContextHandler servletContextHandler;
        if(pathHandlers.containsKey(regcontext)){
            servletContextHandler = pathHandlers.get(regcontext);
        } else {
            servletContextHandler = new ServletContextHandler();
            servletContextHandler.setContextPath(regcontext);
            // A newly created context is only tracked here. The caller must add it to
            // contentHandlers and call setupHandlers before it serves requests.
            pathHandlers.put(regcontext, servletContextHandler);
        }
        if(logger.isDebugEnabled()) logger.debug("Registering context path: " + contextPath);
        return servletContextHandler;
    }

    /** Return the servlet end point URI
     * @param contextPath The context path we will use
     * @return the servlet end point URI
     */
    private String getEndPointPath(String contextPath) {
        return contextPath.substring(contextPath.lastIndexOf("/"), contextPath.length());
    }

	/** Register an input end point on the server.
	 * @param webInput WebInput stream adapter handling this end point
	 * @param contextPath context of the end point
	 */
	public void addInputHandler(WebInput webInput, String contextPath) {
	    // A slash is prefixed only when the path has none at all, so "api/in" is kept as given and
	    // splits into "api" and "/in".
	    if (contextPath.indexOf("/") < 0) {
	        contextPath = "/" + contextPath;
	    }
	    ServletContextHandler servletContextHandler = getServletContextHandler(contextPath);
        String servletContext = getEndPointPath(contextPath);
        // The servlet is given output schema 0, while restEndpoints records the input schema.
        ServletHolder servletHolder = new ServletHolder(new WebInputServlet(this, webInput, logger, webInput.getOutputSchema(0)));
        servletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        servletContextHandler.addServlet(servletHolder, servletContext);
        contentHandlers.add(servletContextHandler);
        restEndpoints.put(contextPath, webInput.getInputSchema());
        // The whole handler collection is rebuilt from contentHandlers on every registration.
        setupHandlers();
	}

	/** Register an end point on the server that will publish data using web sockets
	 * @param contextPath context of the end point
	 * @param schema Schema of tuples that will be published to any of the connected web sockets.
	 */
	public void addOutputHandler(String contextPath, Schema schema) {
	    if (contextPath.indexOf("/") < 0) {
	        contextPath = "/" + contextPath;
	    }
        ServletContextHandler servletContextHandler = getServletContextHandler(contextPath);
        String servletContext = getEndPointPath(contextPath);

		final WebOutputWebSocketCreator webOutputWebSocketCreator = new WebOutputWebSocketCreator(this, contextPath);

        WebSocketHandler wsHandler = new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setAsyncWriteTimeout(config.getWebSocketAsyncWriteTimeoutMS());
                factory.getPolicy().setIdleTimeout(config.getWebSocketIdleTimeoutMS());
                factory.setCreator(webOutputWebSocketCreator);
            }
        };
        ContextHandler contextHandler = new ContextHandler();
        contextHandler.setContextPath(contextPath);
        contextHandler.setServer(server);
        contextHandler.setHandler(wsHandler);

        try {
            // Each servlet context gets one upgrade filter, created on first use. Later web socket
            // endpoints on the same context only add a path mapping to it.
            WebSocketUpgradeFilter wsfilter = webSocketUpgradeFilters.get(servletContextHandler);
            if (wsfilter == null) {
                wsfilter = WebSocketUpgradeFilter.configureContext(servletContextHandler);
                webSocketUpgradeFilters.put(servletContextHandler, wsfilter);
            }
            // The mapping uses the endpoint part relative to the context, such as "/ticks" under
            // context "/".
            wsfilter.addMapping(new ServletPathSpec(servletContext), webOutputWebSocketCreator);
        } catch (ServletException e) {
            // The failure is only logged. The endpoint is still recorded in websocketEndpoints and
            // the handlers are rebuilt.
            logger.error("Error setting up web socket configuration for context {}: {}", contextPath, e.getMessage(), e);
        }

        websocketEndpoints.put(contextPath, schema);
        if (!contentHandlers.contains(servletContextHandler)) {
            contentHandlers.add(servletContextHandler);
        }
        setupHandlers();
	}

	/** Register the new web socket in the list of web sockets for the given context interface.
	 * @param contextPath The context path of the end point being registered.
	 * @param socket The newly opened web socket.
	 */
	public void addWebHandler(String contextPath, WebOutputWebSocket socket) {
	    // Sockets are grouped by the full endpoint path, which is the same key sendTuple looks up.
	    synchronized (webHandlers) {
	        ArrayList<WebOutputWebSocket> webOutputWebSockets = webHandlers.get(contextPath);
	        if (webOutputWebSockets == null) {
	            webOutputWebSockets = new ArrayList<WebOutputWebSocket>();
	            webHandlers.put(contextPath, webOutputWebSockets);
	        }
	        webOutputWebSockets.add(socket);
	    }
	}

    /** Remove the web socket from the list of web sockets for the given context interface.
     * @param contextPath The context path of the end point being registered.
     * @param socket The newly opened web socket.
     */
    public void removeWebHandler(String contextPath, WebOutputWebSocket socket) {
        synchronized (webHandlers) {
            ArrayList<WebOutputWebSocket> webOutputWebSockets = webHandlers.get(contextPath);
            // An unknown path or socket is a no-op. An emptied list stays in the map.
            if (webOutputWebSockets != null) {
                webOutputWebSockets.remove(socket);
            }
        }
    }

    /** Create and register all context handlers on the server. */
	private void setupHandlers() {
		// A new collection replaces the server's handler each time, holding every entry currently
		// in contentHandlers in list order.
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.setHandlers(contentHandlers.toArray(new Handler[0]));
		server.setHandler(contexts);
	}

	/** Send a tuple to all registered consumers on the stipulated context path and filtered
	 * @param contextPath The context path to send the tuples to.
	 * @param tuple The Tuple to be sent.
	 * @param idField Optional field name. If supplied, iterate through all currently connected
	 * web sockets and send the tuple to the single end point if the value of this field in the
	 * tuple matches the id of that web socket.
	 * @param tsf timestamp format
	 */
	public void sendTuple(String contextPath, Tuple tuple, String idField, String tsf) throws Exception {
	    if (contextPath.indexOf("/") < 0) {
	        contextPath = "/" + contextPath;
	    }
	    // The key must match the path passed to addWebHandler. A path with no registered sockets
	    // sends nothing.
	    ArrayList<WebOutputWebSocket> webOutputWebSockets;
	    synchronized (webHandlers) {
	        webOutputWebSockets = webHandlers.get(contextPath);
	        if (webOutputWebSockets != null) {
	            webOutputWebSockets = new ArrayList<WebOutputWebSocket>(webOutputWebSockets);
	        }
	    }
	    if (webOutputWebSockets != null) {
	        String sendToId = null;
	        // Filtering by id needs idField to be non-empty, present in the schema and non-null in
	        // the tuple. Otherwise the tuple goes to every socket on the path. For example, with
	        // idField "user" and user = "42", only sockets whose id is "42" receive it. An empty
	        // id value also broadcasts to all.
	        if (!Util.isEmpty(idField) && tuple.getSchema().hasField(idField) && !tuple.isNull(idField)) {
	            sendToId = tuple.getString(idField);
	        }
	        for (WebOutputWebSocket socket : webOutputWebSockets) {
                if (Util.isEmpty(sendToId) || socket.getId().equals(sendToId)) {
                    socket.sendTuple(tuple, tsf);
                }
	        }
	    }
	}

	/** Parse the HTTP status code off the supplied tuple
    * @param responseMetaData the HTTP response meta data as a tuple
    * @return the HTTP status code as a int, or 200 when not supplied or unreadable
    */
    public int getResponseStatusCode(Tuple responseMetaData) {
        // A missing field, a null value or an unreadable value all give 200.
        if ((responseMetaData != null)
                && responseMetaData.getSchema().hasField("StatusCode")) {
            try {
                if (responseMetaData.isNull("StatusCode")) {
                    return HttpServletResponse.SC_OK;
                } else {
                    return responseMetaData.getInt("StatusCode");
                }
            } catch (NullValueException e) {
                logger.warn("Unable to get the status code to use from the incoming tuple", e);
            } catch (TupleException e) {
                logger.warn("Unable to get the status code to use from the incoming tuple", e);
            }
        }
        return HttpServletResponse.SC_OK;
    }

	/** The HttpHeaders field of a tuple contains a list of tuples. Each tuple in this list
	 * should contain a Key and a Value field. Thse are a custom set of header tuples.
    * @param webObject current active request that contains the response object
	 * @param responseMetaData meta data about the HTTP response being sent to the client.
	 */
	@SuppressWarnings("unchecked")
    public void addHttpHeadersFromTuple(WebObject webObject, Tuple responseMetaData) {
        if ((responseMetaData != null) && responseMetaData.getSchema().hasField("HttpHeaders")  ) {
            try {
                if (!responseMetaData.isNull("HttpHeaders") ) {
                    // Each element is cast to a Tuple with Key and Value fields. A null Key or
                    // Value is sent as an empty string. addHeader appends, so repeated keys
                    // produce repeated headers.
                    for (Object objHeader : responseMetaData.getList("HttpHeaders")) {
                        Tuple extraHeaderTuple = (Tuple) objHeader;
                        String key;
                        String value;
                        if (extraHeaderTuple.isNull("Key")) {
                            key = "";
                        } else {
                            key = extraHeaderTuple.getString("Key");
                        }
                        if (extraHeaderTuple.isNull("Value")) {
                            value = "";
                        } else {
                            value = extraHeaderTuple.getString("Value");
                        }
                        webObject.getResponse().addHeader(key, value);
                    }
                }
            } catch (NullValueException e) {
                // An exception stops the loop, and any headers already added stay on the response.
                logger.warn("Unable process the extra http headers from the incoming tuple", e);
            } catch (TupleException e) {
                logger.warn("Unable process the extra http headers from the incoming tuple", e);
            }
        }
    }

    /** The Cookies field of responseMetaData contains a List of Tuple.  Each Tuple in this list
     * should contain fields that represent the values expected for a javax.servlet.http.Cookie.
     * The Cookies field is optional and each Tuple inside the list is also optional.  The list
     * can be empty or contain Nulls and all values are available to be Null.
    * @param webObject current active request that contains the response object
     * @param responseMetaData the Tuple with a field called Cookies
     */
    @SuppressWarnings("unchecked")
    public void addCookiesFromTuple(WebObject webObject, Tuple responseMetaData) {
        if ((responseMetaData != null) && responseMetaData.getSchema().hasField("Cookies") ) {
            try {
                if (!responseMetaData.isNull("Cookies")) {
                    List<?> cookies = responseMetaData.getList("Cookies");
                    for (Object objCookie : cookies) {
                        // Null elements in the list are skipped, and a null Name or Value becomes
                        // an empty string.
                        if (objCookie != null) {
                            Tuple cookieTuple = (Tuple) objCookie;
                            String key;
                            String value;
                            if (cookieTuple.isNull("Name")) {
                                key = "";
                            } else {
                                key = cookieTuple.getString("Name");
                            }
                            if (cookieTuple.isNull("Value")) {
                                value = "";
                            } else {
                                value = cookieTuple.getString("Value");
                            }
                            // The name is trimmed, but the value is used as given.
                            Cookie cookie = new Cookie(key.trim(), value);
                            // Optional attributes are applied only when the field exists in the
                            // schema and is non-null.
                            if (cookieTuple.getSchema().hasField("MaxAge") && !cookieTuple.isNull("MaxAge")) {
                                cookie.setMaxAge( cookieTuple.getInt("MaxAge") );
                            }
                            if (cookieTuple.getSchema().hasField("Comment") && !cookieTuple.isNull("Comment")) {
                                cookie.setComment( cookieTuple.getString("Comment") );
                            }
                            if (cookieTuple.getSchema().hasField("Domain") && !cookieTuple.isNull("Domain")) {
                                cookie.setDomain( cookieTuple.getString("Domain") );
                            }
                            if (cookieTuple.getSchema().hasField("HttpOnly") && !cookieTuple.isNull("HttpOnly")) {
                                cookie.setHttpOnly( cookieTuple.getBoolean("HttpOnly"));
                            }
                            if (cookieTuple.getSchema().hasField("Path") && !cookieTuple.isNull("Path")) {
                                cookie.setPath( cookieTuple.getString("Path") );
                            }
                            if (cookieTuple.getSchema().hasField("Secure") && !cookieTuple.isNull("Secure")) {
                                cookie.setSecure( cookieTuple.getBoolean("Secure") );
                            }
                            if (cookieTuple.getSchema().hasField("Version") && !cookieTuple.isNull("Version")) {
                                cookie.setVersion( cookieTuple.getInt("Version") );
                            }
                            webObject.getResponse().addCookie(cookie);
                        }
                    }
                }
            } catch (NullValueException e) {
                // An exception stops the loop, and any cookies already added stay on the response.
                logger.warn("Unable process the extra cookies from the incoming tuple", e);
            } catch (TupleException e) {
                logger.warn("Unable process the extra cookies from the incoming tuple", e);
            }
        }
    }


    /** Send a tuple to the open response servlet that corresponds to the id given.  Once
    * the data has been sent, complete the open web request to free up resources.
    * @param tuple Tuple to send as JSON
    * @param responseMetaData metadata tuple containing optional status code, cookie and http header information.
    * @param id Id of the servlet object in the cache
    * @param tsf timestamp format
    */
    public void sendResponse(Tuple tuple, Tuple responseMetaData, String id, String tsf) throws Exception {
         // The entry is removed before anything is written, so each pending request is answered at
         // most once. A later tuple with the same id finds nothing and is only logged at debug
         // level.
         WebObject webObject = serlvetResponses.remove(id);
         if (webObject != null) {
             // Headers, cookies and status go before the body is printed, because the servlet
             // response ignores them once the writer output has committed it.
             addHttpHeadersFromTuple(webObject, responseMetaData);
             addCookiesFromTuple(webObject, responseMetaData);
             webObject.getResponse().setStatus(getResponseStatusCode(responseMetaData));
             webObject.getResponse().setContentType("application/json");
             webObject.getResponse().setCharacterEncoding("UTF-8");
             // PREFER_MAP shapes the JSON output of TupleJSONUtil for the response body.
             EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.PREFER_MAP);
             String output = TupleJSONUtil.toJSONString(tuple, options, tsf);
             if (getLogger().isTraceEnabled()) {
                 getLogger().trace("Sending tuple to REST response '{}': {}", webObject.getRequest().getRequestURI(), output);
             }
             webObject.getResponse().getWriter().print(output);
             // This ends the asynchronous request that was held open until the tuple arrived.
             webObject.complete();
         } else if(logger.isDebugEnabled()) {
             logger.debug(String.format("No linked response object found for id [%s] and tuple [%s]", id, tuple.toString(true)));
         }
    }

    /** Add a new reponse object to the list of pending web object responses.  Typically
    * we will add this object as an async request is initiated by the incoming web data.
    * @param key Matching key to use as the response key
    * @param webObject asyn context token and meta data
    */
    public void addSerlvetResponse(String key, WebObject webObject) {
        // An existing entry with the same key is replaced.
        serlvetResponses.put(key, webObject);
    }

    /** Remove the web object from the list of pending web object responses. This is typically
     * used if the consumer of the tuple is programmed to filter the tuple out and not send
     * any response to the user.
     * @param key Matching key to use as the response key
     */
     public void removeWebObject(String key) {
         serlvetResponses.remove(key);
     }

	/** Start the server running and enable handling of incoming and outgoing request endpoints */
	public void startServer() {
	    if (!running) {
	        try {
	            server.start();
	            // The flag is set only after a successful start, so repeat calls do nothing and a
	            // failed start can be retried.
	            running = true;
	            if (logger.isInfoEnabled()) {
	                if (config.getPort() > 0) {
	                    logger.info(String.format("Web stream server started on port %s", config.getPort()));
	                }
	                if (config.getSecurePort() > 0) {
	                    logger.info(String.format("Web stream server started on secure port %s", config.getSecurePort()));
	                }
	            }
	        } catch(Exception e) {
	            running = false;
	            // Only the plain port appears in this message, even when only the secure listener
	            // is configured.
	            logger.error(String.format("Error starting wen stream server on port %s: %s", config.getPort(), e.getMessage()), e);
	        }
	    }
	}

	/** Stop the server running and prevent more incoming and outgoing request endpoints.
	 * @return whether successfully stopped or not
	 */
	public boolean stopServer() {
	    if (running) {
	        try {
	            // The flag is cleared before stopping, so a failed stop still leaves the server
	            // marked as not running and returns false.
	            running = false;
	            server.stop();
	            // This waits for the server threads to finish before reporting success.
	            server.join();
	            return true;
	        } catch(Exception e) {
	            if (config.getPort() > 0) {
	                logger.error(String.format("Error stopping web stream server on port %s: %s", config.getPort(), e.getMessage()), e);
	            }
	            if (config.getSecurePort() > 0) {
	                logger.error(String.format("Error stopping web stream server on secure port %s: %s", config.getSecurePort(), e.getMessage()), e);
	            }
	            return false;
	        }
	    }
	    // Also returned when the server was not running.
	    return false;
	}

}
