package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.webserver.data.IResponseDataTransformer;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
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
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Web server wrapper
 * 
 */
public class WebServer {
    // Common schema fields
    public final static String VALUE_FIELD = "Value";
    
    public final static String KEY_FIELD = "Key";

    // Web request schema fields
    public final static String WEB_HTTP_HEADERS_SCHEMA = "HttpHeadersSchema";

    public final static String WEB_COOKIES_SCHEMA = "CookiesSchema";

    public final static String WEB_COOKIE_SCHEMA = "CookieSchema";

    public final static String HTTP_HEADERS_SCHEMA = "HttpHeadersSchema";

    public final static String HTTP_HEADER_SCHEMA = "HttpHeaderSchema";

    public final static String WEB_REQUEST_SCHEMA = "WebRequestSchema";

    public final static String HTTP_HEADERS_FIELD = "HttpHeaders";

    public final static String COOKIES_FIELD = "Cookies";

    public final static String PATH_VARIABLES_FIELD = "PathVariables";

    public final static String PATH_VARIABLES_SCHEMA = "PathVariableSchema";

    public final static String REMOTE_HOST_FIELD = "RemoteHost";

    public final static String REMOTE_PORT_FIELD = "RemotePort";

    public final static String COOKIES_COMMENT_FIELD = "Comment";

    public final static String COOKIES_DOMAIN_FIELD = "Domain";

    public final static String COOKIES_MAX_AGE_FIELD = "MaxAge";

    public final static String COOKIES_NAME_FIELD = "Name";

    public final static String COOKIES_PATH_FIELD = "Path";

    public final static String COOKIES_SECURE_FIELD = "Secure";

    public final static String COOKIES_HTTP_ONLY_FIELD = "HttpOnly";

    public final static String COOKIES_VALUE_FIELD = "Value";

    public final static String COOKIES_VERSION_FIELD = "Version";

    public final static String URI_FIELD = "URI";

    public final static String URL_FIELD = "URL";

    public final static String CONTENT_LENGTH_FIELD = "ContentLength";

    public final static String CONTENT_TYPE_FIELD = "ContentType";

    public final static String METHOD_FIELD = "Method";

    public final static String WEB_REQUEST_PARAMETERS_SCHEMA = "ParametersSchema";

    public final static String PARAMETERS_LIST_FIELD = "ParametersList";

    public final static String PARAMETERS_FIELD = "Parameters";

    public final static String WEB_REQUEST_FILES_SCHEMA = "FilesSchema";

    public final static String FILES_FIELD = "Files";

    public final static String FILE_NAME_FIELD = "Name";

    public final static String FILE_LOCAL_NAME_FIELD = "LocalFileName";

    public final static String FILE_FIELD_NAME_FIELD = "FieldName";

    public final static String FILE_CONTENT_TYPE_FIELD = "ContentType";

    public final static String FILE_SIZE_FIELD = "Size";

    public final static String BODY_FIELD = "Body";

    public final static String PARSED_DATA_FIELD = "ParsedData";

    // List of content handlers
    private ArrayList<AbstractHandler> contentHandlers = new ArrayList<AbstractHandler>();

    // The content paths being served
    private HashMap<String, IWebServerRequestAdapter> contentHandlerPaths = new HashMap<>();

    // The web server object
    private Server server;

    // Store of the current web requests
    private ConcurrentHashMap<String, WebObject> webRequests = new ConcurrentHashMap<String, WebObject>();

    // Store of the current web socket requests
    private ConcurrentHashMap<String, WebSocketObject> webSocketRequests = new ConcurrentHashMap<String, WebSocketObject>();

    // Keep track if the server is running
    private boolean running = false;

    // port and secure port for listening
    int port = 0;

    int securePort = 0;

    /**
     * Constructor
     * 
     * @param port The port to listen for requests
     * @param acceptorThreads number of acceptor threads for incoming requests
     * @param selectorThreads number of selector threads for incoming requests
     * @param reuseAddress Do we allow for the reuse of the listen port
     * @param lingerTime The linger time before closing a connection
     * @param idleTimeoutMS The idle timeout for web connections
     * @param outputBufferSize The output buffer size for responses
     * @param requestHeaderSize The max size of the header for client requests, the header for GET is also the URI size so this value works as max size for a GET URI minus the header
     * @param responseHeaderSize THe max size for response headers, this affects the getting and setting of cookies
     * @param sendServerVersion Do we send back the web server version in responses
     * @param sendDateHeader Do we send back the current date header in responses
     * @param securePort the secure port to listen on
     * @param sslKeyStorePath The path to the key store
     * @param sslKeyStorePassword The password for the key store
     * @param sslKeyStoreManagerPassword The password for the key manager
     * @param sslTrustStorePath The path to the trust store 
     * @param sslTrustStorePassword The password for the trust manager
     * @throws StreamBaseException 
     */
    public WebServer(int port, int acceptorThreads, int selectorThreads, boolean reuseAddress, int lingerTime,
            int idleTimeoutMS, int outputBufferSize, int requestHeaderSize, int responseHeaderSize, boolean sendServerVersion,
            boolean sendDateHeader, int securePort, String sslKeyStorePath, String sslKeyStorePassword,
            String sslKeyStoreManagerPassword, String sslTrustStorePath, String sslTrustStorePassword) throws StreamBaseException {
        this.port = port;
        this.securePort = securePort;
        // With both thread counts at zero or below, Jetty's default thread pool is used. Otherwise
        // the pool is capped at acceptors + selectors (twice with a secure connector) + 1, which the
        // connectors need just to start, plus the pool minimum of 10 for request handling. For
        // example, 2 acceptors and 4 selectors give a maximum of 17.
        if (acceptorThreads <= 0 && selectorThreads <= 0) {
            server = new org.eclipse.jetty.server.Server();
        } else {
            server = new org.eclipse.jetty.server.Server(
                    new QueuedThreadPool((acceptorThreads + selectorThreads) * (securePort > 0 ? 2 : 1) + 1 + 10, 10)); // this needs (acceptor + selectorThreads + 1) threads to start
        }
        // Connectors are built once, here, while context handlers are only added later as adapters
        // register. Ports and SSL are therefore fixed for the life of this server.
        setupConnectors(acceptorThreads, selectorThreads, reuseAddress, lingerTime,
                idleTimeoutMS, outputBufferSize, requestHeaderSize, responseHeaderSize, sendServerVersion,
                sendDateHeader, securePort, sslKeyStorePath, sslKeyStorePassword,
                sslKeyStoreManagerPassword, sslTrustStorePath, sslTrustStorePassword);
        
    }

    /**
     * This is called when a new adapter is started and a new context
     * 
     * @param adapter The adapter to register
     * @param webRequestSchema The web request schema which is a combination of all the web request data
     * @param webSocketAsyncWriteTimeoutMS The amount of time to wait for a write to complete
     * @param webSocketIdleTimeoutMS THe amount of time to wait before disconnecting idle web sockets
     * @param gzipMimeTypes If we want to apply the gzip handler to the content handler what mime types to use
     * @throws StreamBaseException 
     */
    public void registerWebServerRequestAdapter(IWebServerRequestAdapter adapter, Schema webRequestSchema,
            int webSocketAsyncWriteTimeoutMS, int webSocketIdleTimeoutMS, String gzipMimeTypes) throws StreamBaseException {
        String contextPath = adapter.getContextPath();
        // If there is a path variable then set the context path to be only the static path
        if (contextPath.contains("{")) {
            // Only the static prefix before the first path variable becomes the context path. For
            // example, "/api/{id}" is cut to "/api/" and then to "/api", while "/{id}" is cut to
            // "/" and kept as "/" because the root must stay non-empty.
            contextPath = contextPath.substring(0, contextPath.indexOf("{"));
            contextPath = contextPath.endsWith("/") && !contextPath.equals("/") ? contextPath.substring(0, contextPath.length() - 1) : contextPath;
        }
        
        // Make sure we don't allow two adapters to listen on the same path
        if (contentHandlerPaths.containsKey(contextPath)) {
            throw new StreamBaseException(MessageFormat.format("Adapter {0} and adapter {1} contain the same context path {2}", adapter.getAdapterName(), contentHandlerPaths.get(contextPath).getAdapterName(), contextPath));
        } else {
            contentHandlerPaths.put(contextPath, adapter);
        }

        // See if we are using web socket or not
        if (adapter.isWebSocket()) {
            AdapterWebSocketCreator adapterWebSocketCreator = new AdapterWebSocketCreator(new WebServerRequestAdapterData(
                    adapter, webRequestSchema, this));
            // The timeouts are captured here and only applied when Jetty calls configure on the
            // handler.
            WebSocketHandler wsHandler = new WebSocketHandler() {
                @Override
                public void configure(WebSocketServletFactory factory) {
                    factory.getPolicy().setAsyncWriteTimeout(webSocketAsyncWriteTimeoutMS);
                    factory.getPolicy().setIdleTimeout(webSocketIdleTimeoutMS);
                    factory.setCreator(adapterWebSocketCreator);
                }
            };
            ContextHandler contextHandler = new ContextHandler();
            contextHandler.setContextPath(contextPath);
            contextHandler.setHandler(wsHandler);
            // Allow requests with no path info after the context path
            contextHandler.setAllowNullPathInfo(true);
            contextHandler.setServer(server);
            contentHandlers.add(contextHandler);
        } else if (adapter.isMultipartFormData()) {
            ServletContextHandler servletContextHandler = new ServletContextHandler();
            servletContextHandler.setContextPath(contextPath);
            ServletHolder servletHolder = new ServletHolder(new FileUploadServlet(adapter, webRequestSchema, this));
            MultipartConfigElement multiPartConfigElement = new MultipartConfigElement("");
            servletHolder.getRegistration().setMultipartConfig(multiPartConfigElement);
            // Mapping to "/" sends every path under this context to the upload servlet.
            servletContextHandler.addServlet(servletHolder, "/");
            // Allow requests with no path info after the context path
            servletContextHandler.setAllowNullPathInfo(true);
            contentHandlers.add(servletContextHandler);
        } else {
            AdapterWebHandler adapterWebHandler = new AdapterWebHandler(adapter, webRequestSchema, this);
            ContextHandler contextHandler = new ContextHandler();
            // Allow requests with no path info after the context path
            contextHandler.setAllowNullPathInfo(true);
            contextHandler.setContextPath(contextPath);
            // Compression is added only when mime types are given. The gzip handler then wraps the
            // adapter handler, so the adapter writes plain output and the gzip handler compresses
            // it.
            if (Util.isEmpty(gzipMimeTypes)) {
                contextHandler.setHandler(adapterWebHandler);
            } else {
                // Set the GZIP handler to compress the outputs
                GzipHandler gzipHandler = new GzipHandler();
                gzipHandler.setIncludedMimeTypes(gzipMimeTypes);
                gzipHandler.setHandler(adapterWebHandler);
                contextHandler.setHandler(gzipHandler);
            }
            contextHandler.setServer(server);
            contentHandlers.add(contextHandler);
        }
        // Each registration rebuilds the whole collection from every handler added so far and
        // replaces the server's handler.
        setupHandlers();
    }

    /**
     * Create the handler collection
     */
    private void setupHandlers() {
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // Jetty's ContextHandlerCollection picks the context by request path, so "/" and "/api"
        // can be registered side by side as separate keys.
        contexts.setHandlers(contentHandlers.toArray(new Handler[0]));
        server.setHandler(contexts);
    }

    /**
     * @param acceptorThreads number of acceptor threads to use for request processing
     * @param selectorThreads number of selector threads to use for request processing
     * @param reuseAddress Do we allow for the reuse of the listen port
     * @param lingerTime The linger time before closing a connection
     * @param idleTimeoutMS The idle timeout for web connections
     * @param outputBufferSize The output buffer size for responses
     * @param requestHeaderSize The max size of the header for client requests, the header for GET is also the URI size
     *            so this value works as max size for a GET URI minus the header
     * @param responseHeaderSize THe max size for response headers, this affects the getting and setting of cookies
     * @param sendServerVersion Do we send back the web server version in responses
     * @param sendDateHeader Do we send back the current date header in responses
     * @param securePort The secure port number if any if this is zero will disable secure port
     * @param sslKeyStorePath The key store path for the SSL connection
     * @param sslKeyStorePassword The password for the key store
     * @param sslKeyStoreManagerPassword The password for the key manager
     * @param sslTrustStorePath The path for the trust store
     * @param sslTrustStorePassword The password for the trust store
     * @throws StreamBaseException
     */
    private void setupConnectors(int acceptorThreads, int selectorThreads, boolean reuseAddress, int lingerTime, int idleTimeoutMS,
            int outputBufferSize, int requestHeaderSize, int responseHeaderSize, boolean sendServerVersion,
            boolean sendDateHeader, int securePort, String sslKeyStorePath, String sslKeyStorePassword,
            String sslKeyStoreManagerPassword, String sslTrustStorePath, String sslTrustStorePassword) throws StreamBaseException {

        // HTTP configuration
        HttpConfiguration http_config = new HttpConfiguration();
        // The secure scheme and port are set even when SSL is off. With a secure port of 0, no
        // secure connector exists for them to point at.
        http_config.setSecureScheme("https");
        http_config.setSecurePort(securePort);
        http_config.setOutputBufferSize(outputBufferSize);
        http_config.setRequestHeaderSize(requestHeaderSize);
        http_config.setResponseHeaderSize(responseHeaderSize);
        http_config.setSendServerVersion(sendServerVersion);
        http_config.setSendDateHeader(sendDateHeader);

        // Regular web connector
        ServerConnector http = new ServerConnector(server, acceptorThreads, selectorThreads);
        // This replaces the connector's default factory list with a single HTTP/1.1 factory that
        // carries the settings above.
        http.setConnectionFactories(Arrays.asList(new ConnectionFactory[] { new HttpConnectionFactory(http_config) }));
        http.setPort(this.port);
        http.setIdleTimeout(idleTimeoutMS);
        http.setReuseAddress(reuseAddress);
        http.setSoLingerTime(lingerTime);
        server.addConnector(http);

        // If we are setting up SSL as well
        if (securePort > 0) {
            // setup ssl
            SslContextFactory sslContextFactory = new SslContextFactory();
            try {
                // When SSL is on, both the key store and trust store paths are required. A
                // relative path must name a resource the context class loader can find, and that
                // resource must resolve to a file on the local file system.
                sslContextFactory.setKeyStorePath(getAbsolutePath(sslKeyStorePath));
                sslContextFactory.setTrustStorePath(getAbsolutePath(sslTrustStorePath));
            } catch (URISyntaxException e) {
                throw new StreamBaseException(e);
            }
            sslContextFactory.setKeyStorePassword(sslKeyStorePassword);
            sslContextFactory.setKeyManagerPassword(sslKeyStoreManagerPassword);
            sslContextFactory.setTrustStorePassword(sslTrustStorePassword);
            // Exclude weak cipher suites
            sslContextFactory.setExcludeCipherSuites(new String[] { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" });
            // https configuration
            HttpConfiguration https_config = new HttpConfiguration(http_config);
            // Requests arriving on the SSL connector are marked secure and report the https
            // scheme.
            https_config.addCustomizer(new SecureRequestCustomizer());

            // Do the SSL stuff for the server
            ServerConnector sslConnector = new ServerConnector(server, acceptorThreads, selectorThreads,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(https_config));
            sslConnector.setPort(securePort);
            sslConnector.setIdleTimeout(idleTimeoutMS);
            sslConnector.setReuseAddress(reuseAddress);
            sslConnector.setSoLingerTime(lingerTime);
            server.addConnector(sslConnector);
        }
    }

    private String getAbsolutePath(String sslPath) throws URISyntaxException {
        // An absolute path is used as given. A relative path is looked up as a class path resource
        // rather than against the working directory.
        if (Paths.get(sslPath).isAbsolute()) {
            return Paths.get(sslPath).toAbsolutePath().toFile().toString();
        } else {
            return Paths.get(Thread.currentThread().getContextClassLoader().getResource(sslPath).toURI()).toAbsolutePath().toFile().toString();
        }
    }

    /**
     * Start the web server
     * 
     * @param webServerRequestAdapter The Requestor to return a status message to
     * @param command The command from the adapter that caused this to be called
     */
    public void startServer(IWebServerRequestAdapter webServerRequestAdapter, String command) {
        // Calling this while running is a no-op. Failures are reported to the adapter and the log,
        // never thrown, so the caller only learns of them through status output.
        if (!running) {
            try {
                if (webServerRequestAdapter != null) {
                    // For example, port 8080 with secure port 8443 gives "Starting web server on
                    // port 8080 secure port 8443". With secure port 0, the secure part is left
                    // out.
                    String message = String.format("Starting web server on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    webServerRequestAdapter.sendStatusOutput("WebServer", "Command", command, message);
                    webServerRequestAdapter.getLogger().info(message);
                }
                // Start the server
                server.start();
                // The server is only marked running after start() returns, so a failed start
                // leaves it stopped and a later start can try again.
                running = true;
                if (webServerRequestAdapter != null) {
                    String message = String.format("Web server started on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    webServerRequestAdapter.sendStatusOutput("WebServer", "Command", command, message);
                    webServerRequestAdapter.getLogger().info(message);
                }
            } catch (Exception e) {
                running = false;
                if (webServerRequestAdapter != null) {
                    String error = String.format("Failed to start the web server on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    webServerRequestAdapter.sendStatusOutput("WebServer", "Error", command, error);
                    webServerRequestAdapter.getLogger().error(error, e);
                }
            }
        }
    }

    /**
     * Take down the web server
     * 
     * @param webServerRequestAdapter The Requestor to return a status message to
     * @param command The command from the adapter that caused this to be called
     * @return true if the server was stopped, false if it was not running or failed to stop
     */
    public boolean stopServer(IWebServerRequestAdapter webServerRequestAdapter, String command) {
        // Stop web server
        if (running) {
            try {
                if (webServerRequestAdapter != null) {
                    String message = String.format("Stopping web server on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    // The command must not be null. An empty command suppresses status tuples, but
                    // the message is still logged.
                    if (command.length() > 0) {
                        webServerRequestAdapter.sendStatusOutput("WebServer", "Command", command, message);
                    }
                    webServerRequestAdapter.getLogger().info(message);
                }
                // The flag is cleared before stopping, so a failed stop still counts as not
                // running and a later call returns false without trying again.
                running = false;
                server.stop();
                // join() waits for the server threads to finish, so the ports are released when
                // this returns normally.
                server.join();
                if (webServerRequestAdapter != null) {
                    String message = String.format("Web server stopped on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    if (command.length() > 0) {
                        webServerRequestAdapter.sendStatusOutput("WebServer", "Command", command, message);
                    }
                    webServerRequestAdapter.getLogger().info(message);
                }
                return true;
            } catch (Exception e) {
                if (webServerRequestAdapter != null) {
                    String error = String.format("Failed to shutdown the web server on port %s%s", port, securePort > 0 ? String.format(" secure port %s", securePort) : "");
                    if (command.length() > 0) {
                        webServerRequestAdapter.sendStatusOutput("WebServer", "Error", command, error);
                    }
                    webServerRequestAdapter.getLogger().error(error, e);
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set the HttpServletResponse headers from the configuration parameter or the tuple or both
     * 
     * @param responseAdapter The response adapter to use
     * @param response The response object
     * @param responseTuple The tuple to get information from
     */
    private void addExtraHttpHeadersFromTuple(IWebServerResponseAdapter responseAdapter, HttpServletResponse response, Tuple responseTuple) {
        Map<String, String> defaultHeaders = responseAdapter.getDefaultHeadersMap();
        Map<String, String> extraHeaders = responseAdapter.getExtraHttpHeadersFromTuple(responseTuple);
        // A default header is added unless the tuple gives a header map that has that name.
        // If the tuple gives no map at all, all default headers are added here.
        if (defaultHeaders != null) {
            for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
                if (extraHeaders == null || !extraHeaders.containsKey(header.getKey())) {
                    response.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (extraHeaders != null) {
            // addHeader appends instead of replacing, so a name already set on the response ends
            // up with both values.
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                response.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Add the cookies to the response object if there are any
     * 
     * @param responseAdapter The response adapter to use
     * @param response The response to add the cookies to
     * @param responseTuple The response tuple
     */
    private void addCookiesFromTuple(IWebServerResponseAdapter responseAdapter, HttpServletResponse response, Tuple responseTuple) {
        ArrayList<AdapterCookie> extraCookies = responseAdapter.getCookiesFromTuple(responseTuple);
        if (extraCookies != null) {
            for (AdapterCookie adapterCookie : extraCookies) {
                // The name is trimmed but the value is kept exactly as given. The servlet Cookie
                // constructor rejects names that are not valid tokens.
                Cookie cookie = new Cookie(adapterCookie.getName().trim(), adapterCookie.getValue());
                // Each attribute is set only when present, so absent ones keep the servlet Cookie
                // defaults.
                if (adapterCookie.getMaxAge() != null) {
                    cookie.setMaxAge(adapterCookie.getMaxAge());
                }
                if (adapterCookie.getComment() != null) {
                    cookie.setComment(adapterCookie.getComment());
                }
                if (adapterCookie.getDomain() != null) {
                    cookie.setDomain(adapterCookie.getDomain());
                }
                if (adapterCookie.getHttpOnly() != null) {
                    cookie.setHttpOnly(adapterCookie.getHttpOnly());
                }
                if (adapterCookie.getPath() != null) {
                    cookie.setPath(adapterCookie.getPath());
                }
                if (adapterCookie.getSecure() != null) {
                    cookie.setSecure(adapterCookie.getSecure());
                }
                if (adapterCookie.getVersion() != null) {
                    cookie.setVersion(adapterCookie.getVersion());
                }
                response.addCookie(cookie);
            }
        }
    }

    /**
     * This actually processes the tuple that has come in and writes the reply to the output
     * 
     * @param responseAdapter The adapter we have to use
     * @param requestId The unique request id
     * @param responseTuple The tuple with the data
     * 
     * @return false if data was sent on a web socket without closing it, true otherwise
     */
    public boolean processWebResponse(IWebServerResponseAdapter responseAdapter, String requestId, Tuple responseTuple) {
        if (responseAdapter != null) {
            if (responseAdapter.getLogger() != null && responseAdapter.getLogger().isTraceEnabled()) {
                responseAdapter.getLogger().trace(
                        String.format("Starting to respond to request id %s on thread %s", requestId, Thread.currentThread().getId()));
            }
            // Is this a web request that has been executed from an http document.
            WebObject webObject = getWebRequest(requestId);
            if (webObject != null) {
                // Handle the base request
                if (webObject.getBaseRequest() != null) {
                    // Marking the Jetty request handled stops Jetty from passing it to later
                    // handlers.
                    webObject.getBaseRequest().setHandled(true);
                }
                // Add any extra headers we want to the response
                addExtraHttpHeadersFromTuple(responseAdapter, webObject.getResponse(), responseTuple);
                // Add any cookies we want
                addCookiesFromTuple(responseAdapter, webObject.getResponse(), responseTuple);

                // The entry is removed before the body is written, so a second tuple with the same
                // id is no longer matched to this request.
                webRequests.remove(requestId);

                Integer statusCode = responseAdapter.getWebServerStatusCode(responseTuple);

                // A missing status code means 200 OK.
                webObject.getResponse().setStatus(statusCode == null ? HttpServletResponse.SC_OK : statusCode);
                try {
                    // See if there is data we need
                    DataType dataType = responseAdapter.getDataTypeFromResponseTuple(responseTuple);
                    if (dataType == null) {
                        responseAdapter.getLogger().warn(
                                "Failed to get the incoming tuple data type and was unable to write a response");
                        // Don't do anything on drop
                        webObject.complete();
                        return true;
                    }
                    // Content type precedence is the tuple's content type first, then the default
                    // "Content-Type" header, then a guess for string payloads only.
                    String contentType = "";
                    if (responseAdapter.getDefaultHeadersMap() != null
                            && responseAdapter.getDefaultHeadersMap().containsKey("Content-Type")) {
                        contentType = responseAdapter.getDefaultHeadersMap().get("Content-Type");
                    }
                    if (!Util.isEmpty(responseAdapter.getContentType(responseTuple))) {
                        contentType = responseAdapter.getContentType(responseTuple);
                    }
                    if (!Util.isEmpty(contentType)) {
                        webObject.getResponse().setContentType(contentType);
                    }
                    if (dataType == DataType.STRING) {
                        // Get the string data
                        String payload = responseAdapter.getStringDataFromResponseTuple(responseTuple);
                        // Guess content type
                        if (Util.isEmpty(contentType)) {
                            // The guess looks only at the first non-blank character. For example,
                            // "  {\"a\":1}" gives application/json, "<x/>" gives application/xml
                            // and "hello" gives text/html.
                            if (payload.trim().startsWith("[") || payload.trim().startsWith("{")) {
                                webObject.getResponse().setContentType("application/json");
                            } else if (payload.trim().startsWith("<")) {
                                webObject.getResponse().setContentType("application/xml");
                            } else {
                                webObject.getResponse().setContentType("text/html");
                            }
                        }
                        // Write it
                        webObject.getResponse().getWriter().print(payload);
                    } else if (dataType == DataType.BLOB) {
                        // Get the binary data
                        byte[] data = responseAdapter.getBinaryDataFromResponseTuple(responseTuple);
                        // Write it
                        webObject.getResponse().getOutputStream().write(data);
                    } else if (dataType == DataType.TUPLE) {
                        try {
                            // Transformer failures are logged here rather than thrown, so the
                            // request is still completed below.
                            processWebResponseByHeader(responseAdapter, requestId, responseTuple, webObject);
                        } catch (StreamBaseException e) {
                            responseAdapter.getLogger().error("Failed to write the response: " + e.getMessage(), e);
                        }
                    }
                } catch (IOException e) {
                    // These are recoverable errors, just log them
                    responseAdapter.getLogger().error("Failed to write the response", e);
                }
                // complete() is called after the body has been written, whether or not the write
                // succeeded.
                webObject.complete();
            } else if (requestId.length() > 0 && webSocketRequests.containsKey(requestId)) {
                WebSocketObject webSocketObject = webSocketRequests.get(requestId);
                // The data is sent before the status code is checked, so a closing tuple still
                // delivers its payload first.
                webSocketObject.getAdapterWebSocket().sendDataPacket(responseAdapter, responseTuple, webSocketObject);
                Integer statusCode = responseAdapter.getWebServerStatusCode(responseTuple);
                // A status code on the tuple closes the socket using that code. Without one, the
                // socket stays open and the caller gets false.
                if (statusCode != null) {
                    // We should close the WebSocket 
                    webSocketObject.getAdapterWebSocket().close(statusCode.intValue());
                } else {
                    // The web socket stays open
                    return false;
                }
            } else {
                // We should always have found one of them but probably dropped the tuple
                responseAdapter.getLogger().warn(String.format("Unabled to find associated request for requestId %s in order to process the response", requestId));
            }
        }
        // True is also returned when there is no response adapter, or when no matching request was
        // found.
        return true;
    }

    /**
     * Process the web response by the header information to determine the correct response data transformer
     * 
     * @param responseAdapter IWebServerResponseAdapter to get the information we need from
     * @param requestId The unique request id
     * @param responseTuple The response tuple with the data to respond with
     * @param webObject The WebObject with the information required to respond
     * @throws StreamBaseException
     */
    protected void processWebResponseByHeader(IWebServerResponseAdapter responseAdapter, String requestId, Tuple responseTuple,
            WebObject webObject) throws StreamBaseException {
        // Get the header name Accept header name and iterate through them to find the appropriate value
        @SuppressWarnings("unchecked")
        Enumeration<String> names = webObject.getRequest().getHeaderNames();
        // Only the first value of the first "Accept" header, matched without regard to case, is
        // used.
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (name.equalsIgnoreCase("Accept")) {
                // Get the Accept values
                String acceptValue = webObject.getRequest().getHeader(name);
                // Now match the value to one of the response data transformers
                for (String responseAcceptType : responseAdapter.getResponseDataTransformers().keySet()) {
                    // Each transformer key is a regular expression that must match the whole
                    // Accept value. For example, "application/json.*" matches "application/json,
                    // text/plain", but "json" does not. When several keys match, the map's
                    // iteration order decides which one wins.
                    if (Pattern.matches(responseAcceptType, acceptValue)) {
                        // Get the transformer to use on the data
                        IResponseDataTransformer responseDataTransformer = responseAdapter.getResponseDataTransformers().get(
                                responseAcceptType);
                        // Get the data we want to transform which is a tuple down inside a field inside of the response tuple
                        Tuple dataTuple = responseTuple.getTuple(responseAdapter.getDataField());
                        // Process the data
                        responseDataTransformer.transformResponseData(responseAdapter.getLogger(), responseAdapter
                                .getResponseDataTransformerSettings(responseDataTransformer.getClass().getSimpleName()),
                                webObject.getRequest(), webObject.getBaseRequest(), webObject.getResponse(), dataTuple);
                        return;
                    }
                }
            }
        }
        // Do we have a generic match all matcher. Just use the first one we find
        for (String responseAcceptType : responseAdapter.getResponseDataTransformers().keySet()) {
            if (responseAcceptType.equals(".*")) {
                IResponseDataTransformer responseDataTransformer = responseAdapter.getResponseDataTransformers().get(
                        responseAcceptType);
                // Get the data
                Tuple dataTuple = responseTuple.getTuple(responseAdapter.getDataField());
                // Process the data
                responseDataTransformer.transformResponseData(responseAdapter.getLogger(), responseAdapter
                        .getResponseDataTransformerSettings(responseDataTransformer.getClass().getSimpleName()),
                        webObject.getRequest(), webObject.getBaseRequest(), webObject.getResponse(), dataTuple);
                return;
            }
        }
    }

    /**
     * Add to the queue
     * 
     * @param webObject The web request adapter object
     */
    public void addWebRequest(WebObject webObject) {
        // A request id that is already present replaces the earlier entry.
        webRequests.put(webObject.getRequestId(), webObject);
    }

    /**
     * Retrieve a web request by id from the queue
     * 
     * @param requestId id of the request
     * @return the request object
     */
    public WebObject getWebRequest(String requestId) {
        // A null or empty id always yields null.
        if (!Util.isEmpty(requestId)) {
            if (webRequests.containsKey(requestId)) {
                return webRequests.get(requestId);
            }
        }
        return null;
    }

    /**
     * Add the web socket request to the concurrent hash map
     * 
     * @param webObject The WebObject we want to add to the management queue
     */
    public void addWebSocketRequest(WebSocketObject webObject) {
        // A request id that is already present replaces the earlier socket entry.
        webSocketRequests.put(webObject.getRequestId(), webObject);
    }
}
