package com.melnodor.sb.client;

import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <P>A {@link StreamBaseURI} is a container for StreamBase Server URIs used to identify a StreamBase Server over the network. A uri contains a hostname and port number, as well as a container name, and also additional parameters as described below.<P>
 * 
 * <P>A {@link StreamBaseURI} usually contains the following components (optional items are indicated with <b>[square brackets]</b>)
 * <PRE>
 * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
 * </PRE><P>
 * For example, to describe a simple connection on localhost, port 10000, connecting to the default container:
 * <pre>sb://localhost:10000/default</pre> or, using shorter defaults, <pre>sb://localhost/default</pre> or, even shorter:
 * <pre>sb://localhost</pre><P>
 * 
 * You may specify the {@link StreamBaseURI} to the {@link StreamBaseClient} in many ways:
 * <UL>
 * <LI><pre>StreamBaseClient client = new SbiClient();
 * client.connect("sb://localhost:10000/default");</pre>
 * <LI><pre>StreamBaseClient client = new SbiClient("sb://localhost:10000/default");</pre>
 * <LI><pre>StreamBaseClient client = new SbiClient();
 * client.connect(new StreamBaseUri("sb://localhost:10000/default"));</pre>
 * </UL>
 * <P>
 * The list of possible StreamBaseURI parameters is:
 * <TABLE BORDER=1 CELLSPACING=0 CELLPADDING=5>
 * <TR>
 * <TD>Parameter Name
 * <TD>Description
 * </TR>
 * <TR>
 * <TD>user
 * <TD>To provide the <EM>username</EM> to the StreamBase server, for authentication. If one of <CODE>user</CODE> or <CODE>password</CODE> is passed, both must be passed.
 * </TR>
 * <TR>
 * <TD>password
 * <TD>(WARNING: Plaintext password) To provide the <EM>password</EM> to the StreamBase server, for authentication. If one of <CODE>user</CODE> or <CODE>password</CODE> is passed, both must be passed.
 * </TR>
 * <TR>
 * <TD>keystore
 * <TD>Path to the keystore file, or resource inside the classpath to a keystore file. Only applicable
 * when the SSL uri scheme is used (<CODE>sbs://</CODE>), to connect to an SSL-enabled host.
 * For a Client to work with an SSL-enabled host:
 * <UL>
 * <LI>The SSL enabled host must export its certificate to a keystore file, using <pre>keytool -exportcert</pre> consult the Ops and Services documentation for further details.
 * <LI>The Java Keystore corresponding to that certificate must be imported into the Client, using <pre>keytool -import</pre> consult the keytool documentation for further details. 
 * 
 * <LI>An example command for doing these two steps, to connect to a StreamBase Server running in SSL mode on hostname "test.example.com" would be:
 * <pre>
 * keytool -keystore mykeystore -exportcert -alias test -file exportcert
 * Password for keystore:
 * test
 * keytool -keystore myclient -import -keypass newpass -alias test -file exportcert
 * Password for keystore:
 * Enter the password to be stored for a new entry:
 * Re-enter new password:
 * </pre>
 * <LI>You may then use <pre>sbs://test.example.com:10000/default;keystore=mykeystore;keypass=newpass</pre> as the URI to connect to the SSL-enabled host
 * <LI>The keystore password, if specified, is also required, using <CODE>keypass</CODE> parameter.
 * </UL>
 * </TR>
 * <TR>
 * <TD>keypass
 * <TD>(WARNING: Plaintext keystore password) If a keystore has been specified, also specify its password. If this option is specified, it is <b>REQUIRED</b> that you specify a secure SSL URI (starts with <pre>sbs://</pre>).
 * </TR>
 * <TR>
 * <TD>sb_stream
 * <TD>When applying the URI to a {@link StreamBaseSyncManClient} connection, one can also request to subscribe to a
 * single StreamBase stream. If <CODE>sb_stream</CODE> is specified, the given StreamBase stream will be the
 * only stream subscribed to. For example, a URI of 
 * <pre>
 * sb://test.example.com/default.mystream
 * </pre>
 * will connect to the default container on the SyncMan running on port 10000 of the machine "test.example.com", and will only retrieve data flowing over myStream. For example,
 * <pre>
 * StreamBaseClient client = new SbiClient();
 * client.connect("sb://test.example.com/default;sb_stream=mystream");
 * </pre>
 * </TR>
 * <TR>
 * <TD>host2<br>port2
 * <TD>Optional named parameters to provide a backup host and port that StreamBase Studio will cycle through if it cannot connect to the first host. The common use case is to provide the host and port of a Directory server as host2 and port2, so that the Studio can be configured with the name of a container only (no host or port) and a list of backup Directory servers from which to get the correct and most up-to-date host and port. The parameter NAMES are "host2" (no capital H!) and "port2" (no capital P!). The VALUES of these parameters are the host names and port numbers of the Directory server or servers that can be used as backups.
 * <TR>
 * </TABLE>
 * <P>
 */
public final class StreamBaseURI {
    // update these variables according to URI_PATTERN if it changes
    /**
     * Scheme to be used when SSL is not enabled. This string is defined as a constant as it is used in multiple places.
     */
    private static final String URI_SCHEME_INSECURE = "sb";
    /**
     * Scheme to be used when SSL IS enabled. This string is defined as a constant as it is used in multiple places.
     */
    private static final String URI_SCHEME_SECURE = "sbs";
    /**
     * Generic pattern to use when validating StreamBaseUris. Needs to be in sync with the following appropriate constants.
     */
    private static final String URI_PATTERN = "^((sb|sbs)://([^:/;]+))?(:(\\d+))?(/[^;/]+)?/?(;(.*))?$";
    /**
     * Scheme of the whole URI. Either sb or sbs.
     */
    private static final int URI_GROUP_SCHEME = 2;
    /**
     * Hostname of the whole URI
     */
    private static final int URI_GROUP_HOST = 3;
    /**
     * Colon and port number (if it exists).
     */
    private static final int URI_GROUP_COLON_PORT = 4;
    /**
     * Port number of the whole URI
     */
    private static final int URI_GROUP_PORT = 5;
    /**
     * Container name (including the leading / if it exists).
     */
    private static final int URI_GROUP_CONTAINER = 6;
    /**
     * Leading semicolon and parameters (if they exist).
     */
    @SuppressWarnings("unused")
    private static final int URI_GROUP_SEMI = 7;
    /**
     * Parameters
     */
    private static final int URI_GROUP_PARAMS = 8;

    /**
     * Default port number. If the user does not provide a port number as part of a StreamBaseUri, this value will be used.
     */
    public static final int DEFAULT_PORT = 10000;
    /**
     * Default host name. If the user does not provide a host name as part of a StreamBaseUri, this value will be used.
     */
    public static final String DEFAULT_HOST = "localhost";
    /**
     * Default Container name. Although all StreamBase Servers must define a default container, users may wish to isolate their work within a
     * container of their choosing.
     */
    public static final String DEFAULT_CONTAINER = "default";
    /**
     * Name of the System container.
     */
    public static final String SYSTEM_CONTAINER = "system";
    /**
     * Empty Container name. If the user does not provide a container name as part of a StreamBaseUri, this value will be used.
     */
    public static final String NO_CONTAINER = "";
    /**
     * Default URI to use. If none is explicitly provided, or set in the environment, this value will be used.
     */
    public static final StreamBaseURI DEFAULT_URI = new StreamBaseURI(DEFAULT_HOST, NO_CONTAINER, DEFAULT_PORT);
    /**
     * <P>User parameter name. Defined as a constant as it is used in multiple places.
     */
    public static final String USER_PARAM = "user";
    /**
     * Accepted in place of "user" and rewritten to it while parsing. It is therefore not listed in
     * _knownParams and never appears in a parsed URI's parameters.
     */
    private static final String USERNAME_PARAM = "username";

    /**
     * <P>Password parameter name. Defined as a constant as it is used in multiple places.
     * WARNING: Plaintext password!
     */
    public static final String PASSWORD_PARAM = "password";

    /**
     * Secondary host (used for HA clients).
     */
    public static final String SECONDARY_HOST_PARAM = "host2";

    /**
     * Secondary port (used for HA clients).
     * @see #SECONDARY_HOST_PARAM
     */
    public static final String SECONDARY_PORT_PARAM = "port2";

    /**
     * Keystore parameter name. Defined as a constant as it is used in multiple places.
     */
    public static final String KEYSTORE_PARAM = "keystore";

    /**
     * Keystore password parameter name. Defined as a constant as it is used in multiple places.
     * WARNING: Plaintext password!
     */
    public static final String KEYSTORE_PASS_PARAM = "keypass";

    /**
     * Stream subscription parameter name. Defined as a constant as it is used in multiple places.
     */
    public static final String STREAM_PARAM = "sb_stream";

    /**
     * Known parameters
     */
    private final Set<String> _knownParams = new HashSet<String>();
    {
        // This instance initializer runs before any constructor body, so _knownParams is filled
        // before the string constructor consults it.
        _knownParams.add(USER_PARAM);
        _knownParams.add(PASSWORD_PARAM);
        _knownParams.add(SECONDARY_HOST_PARAM);
        _knownParams.add(SECONDARY_PORT_PARAM);
        _knownParams.add(KEYSTORE_PASS_PARAM);
        _knownParams.add(KEYSTORE_PARAM);
        _knownParams.add(STREAM_PARAM);
    }

    /**
     * All fields are final and _params is unmodifiable, so an instance cannot change after
     * construction.
     */
    private final Map<String, String> _params;
    private final String _host;
    private final String _container;
    private final int _port;
    private final boolean _isSSL;

    /**
     * Constructor to build a StreamBaseUri from a string representation. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port#]</b>/<b>container</b>
     * </PRE>
     * Host name, port and container name are each optional; a host name can only be given together with the URI scheme (sbs:// or sb://). The following URIs are all valid:
     * <PRE>
     * :10001/default
     * /foo
     * sb://203.0.113.11:10002/foo
     * sb://foo.example.com
     * sb://foo.example.com:14789/container
     * sbs://bar.example.com:12343
     * sbs://foo/mycontainer
     * </PRE>
     * @param s
     * @throws URIException
     */
    public StreamBaseURI(String s) throws URIException {
        this(s, null);
    }

    /**
     * Constructor to build a StreamBaseUri from a string representation. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port#]</b>/<b>container</b>[.stream]
     * </PRE>
     * Host name, port and container name are each optional; a host name can only be given together with the URI scheme (sbs:// or sb://). The following URIs are all valid:
     * <PRE>
     * :10001/default
     * /foo
     * sb://203.0.113.11:10002/foo
     * sb://foo.example.com
     * sb://foo.example.com:14789/container
     * sbs://bar.example.com:12343
     * sbs://foo/mycontainer
     * sb://foo.example.com:23445/container.mystream
     * sbs://bar/container.mystream2
     * </PRE>
     * If a stream is specified, the SyncMan client will only interact with a single stream. This
     * is not valid for a StreamBase Server connection.
     * @param s StreamBaseURI string to parse into a StreamBaseURI
     * @throws URIException when any problem occurs parsing the given string
     * @param additionalValidParams An optional set of parameters that will be considered as valid when parsing
     * this URI. This lets users of our API use parameters not recognized as valid/standard by StreamBase.
     */
    public StreamBaseURI(String s, Set<String> additionalValidParams) throws URIException {
        // A TreeMap keeps keys sorted, so toString output does not depend on the order of
        // parameters in the input.
        Map<String, String> params = new TreeMap<String, String>();

        // Null or empty input is rejected before matching, so the matcher never sees null.
        if (Util.isEmpty(s)) {
            throw new URIException(s, "Empty URI");
        }

        Matcher m;

        if ((m = Pattern.compile(URI_PATTERN).matcher(s)).matches()) {

            final String scheme = m.group(URI_GROUP_SCHEME);
            // Without a scheme the URI is plain, so checkSSLParams will then reject a keystore
            // parameter.
            if (Util.isEmpty(scheme)) {
                _isSSL = false;
            } else {
                _isSSL = URI_SCHEME_SECURE.equalsIgnoreCase(scheme);

                if (!_isSSL && !URI_SCHEME_INSECURE.equalsIgnoreCase(scheme)) {
                    throw new URIException(s, Msg.format("unknown URI scheme {0}", scheme));
                }
            }

            final String hostString = m.group(URI_GROUP_HOST);
            if (Util.isEmpty(hostString)) {
                // A URI without a host, such as ":10001/default", resolves to localhost.
                _host = DEFAULT_HOST;
            } else {
                _host = hostString;
            }

            final String portString = m.group(URI_GROUP_PORT);
            if (Util.isEmpty(portString)) {
                _port = DEFAULT_PORT;
            } else {
                try {
                    // The pattern admits digits only, so this fails only when the number exceeds
                    // int range, e.g. "99999999999".
                    _port = Integer.parseInt(portString);
                }
                catch (NumberFormatException ignored) {
                    throw new URIException(s, "invalid port number");
                }
            }

            final String containerString = m.group(URI_GROUP_CONTAINER);
            if (Util.isEmpty(containerString)) {
                // A missing container stays empty; it is not replaced by "default".
                _container = NO_CONTAINER;
            } else {
                // TODO: consider moving this logic to StreamBaseSyncManClient somehow
                final int dotPos = containerString.indexOf('.');
                if (dotPos != -1) {
                    // Only the first dot splits, and the leading '/' is skipped:
                    // "/default.my.stream" gives container "default" and stream "my.stream". This
                    // entry is stored before the ";" parameters are read, so an explicit sb_stream
                    // parameter replaces it.
                    final String stream = containerString.substring(dotPos + 1);
                    params.put(STREAM_PARAM, stream);
                    _container = containerString.substring(1, dotPos);
                } else
                    _container = containerString.substring(1);
            }

            // Null means only the built-in names are accepted.
            if (additionalValidParams == null)
                additionalValidParams = _knownParams;
            final String paramsString = m.group(URI_GROUP_PARAMS);
            if (paramsString != null) {
                final String[] allParams = paramsString.split(";");
                for (int i = 0; i < allParams.length; i++) {
                    final String[] oneParam = allParams[i].split("=");
                    if (oneParam.length != 2) {
                        throw new URIException(s, "Malformed parameter: " + allParams[i]);
                    }
                    if (USERNAME_PARAM.equals(oneParam[0])) {
                        // "username" is accepted as an alias for the user parameter
                        oneParam[0] = USER_PARAM;
                    }
                    // Built-in names are always accepted. The caller's set can only add names; it
                    // cannot remove any.
                    if (!_knownParams.contains(oneParam[0])) {
                        if (!additionalValidParams.contains(oneParam[0])) {
                            throw new URIException(s, Msg.format("Unknown StreamBaseURI parameter {0}", oneParam[0]));
                        }
                    }

                    // A repeated key keeps its last value, and "user" and "username" count as the
                    // same key here.
                    params.put(oneParam[0], oneParam[1]);
                }
            }
        } else {
            throw new URIException(s, "Malformed URI");
        }

        // _params must be assigned before checkSSLParams, which reads the keystore values through
        // getParam.
        _params = Collections.unmodifiableMap(params);

        checkSSLParams(s);
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
     * </PRE>
     * @param host String representing the hostname of a system
     * @param container String representing the name of a container on that system
     * @param port Integer representing the listening port the StreamBase server running on that system (and container)
     */
    public StreamBaseURI(String host, String container, int port) {
        this(host, container, port, null);
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
     * </PRE>
     * @param host String representing the hostname of a system
     * @param port Integer representing the listening port the StreamBase server running on that system (and NO_CONTAINER)
     * @see #NO_CONTAINER
     */
    public StreamBaseURI(String host, int port) {
        this(host, NO_CONTAINER, port);
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
     * </PRE>
     * @param host String representing the hostname of a system
     * @param container String representing the name of a container on that system
     * @param port Integer representing the listening port the StreamBase server running on that system (and container)
     * @param user A username to pass to the StreamBase server for authentication. If one of <CODE>user</CODE> or <CODE>password</CODE> is passed, both must be passed.
     * @param password (WARNING: Plaintext password) A password to pass to the StreamBase server for authentication. If one of <CODE>user</CODE> or <CODE>password</CODE> is passed, both must be passed.
     */
    public StreamBaseURI(String host, String container, int port, String user, String password) {
        this(host, container, port, false, new TreeMap<String, String>() {
            {
                if (user != null) {
                    put(USER_PARAM, user);
                }
                if (password != null) {
                    put(PASSWORD_PARAM, password);
                }
            }
        });
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
     * </PRE>
     * @param host String representing the hostname of a system
     * @param container String representing the name of a container on that system
     * @param port Integer representing the listening port the StreamBase server running on that system (and container)
     * @param isSSL true if SSL is enabled (sbs://); false otherwise (sb://)
     * @param params map of parameters. Can be null. Can not contain null keys
     */
    public StreamBaseURI(String host, String container, int port, boolean isSSL, Map<String, String> params) {
        _host = host;
        _port = port;
        _isSSL = isSSL;
        _container = container;
        // The map is copied into a new TreeMap, so later changes to the caller's map are not seen.
        // A TreeMap with natural ordering rejects a null key with NullPointerException. No
        // keystore checks run on this path, unlike the string constructor.
        _params = (params == null ? Collections.<String, String> emptyMap() : Collections
                .unmodifiableMap(new TreeMap<String, String>(params)));
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/<b>container</b>
     * </PRE>
     * @param host String representing the hostname of a system
     * @param container String representing the name of a container on that system
     * @param port Integer representing the listening port the StreamBase server running on that system (and container)
     * @param params map of parameters. Can be null. Can not contain null keys
     */
    public StreamBaseURI(String host, String container, int port, Map<String, String> params) {
        this(host, container, port, false, params);
    }

    /**
     * Constructor to build a StreamBaseUri from component parts. A StreamBaseUri contains a hostname, port number, and container name, represented in StreamBaseUri string form like this:
     * <PRE>
     * sb://<b>hostname</b><b>[:port]</b>/
     * </PRE>
     * @param host String representing the hostname of a system
     * @param port Integer representing the listening port the StreamBase server running on that system and NO_CONTAINER
     * @param params map of parameters. Can be null. Can not contain null keys
     */
    public StreamBaseURI(String host, int port, Map<String, String> params) {
        this(host, NO_CONTAINER, port, params);
    }

    /**
     * Parse a list of StreamBase URIs. Currently this allows HA clusters only when connecting to multiple streambase servers in the same container.
     * Also, this allows multiple streambase URIs only in the form
     * "sb://localhost:10000/default,sb://localhost:10002/default,sb://localhost:10003/default[,...]" without spaces.
     * 
     * @param uris
     * @return list containing each parsed URI
     * @throws URIException if any problem parsing any uri, or if invalid cluster descriptor
     */
    public static java.util.List<StreamBaseURI> listFromString(String uris) throws URIException
    {
        List<StreamBaseURI> list = new ArrayList<StreamBaseURI>();
        for (String u : uris.split(","))
            list.add(new StreamBaseURI(u));

        if (list.size() > 1) {
            String container = list.get(0).getContainer();
            String host = list.get(0).getHost();
            int port = list.get(0).getPort();
            for (int i = 1; i < list.size(); i++) {
                if (!list.get(i).getContainer().equals(container)) {
                    throw new URIException(list.get(i).toString(), Msg.format("Must use the same container names, " + "\"{0}\" differs from \"{1}\"",
                                                                              container, list.get(i).getContainer()));
                }
                // The same host on a different port is allowed, and the scheme plays no part in
                // this check.
                if (host.equals(list.get(i).getHost()) && port == list.get(i).getPort()) {
                    throw new URIException(list.get(i).toString(), Msg.format("Can not connect multiple times to the same host/port, \"{0}\"", list.get(i)
                            .toString()));
                }
            }
        }
        return list;
    }

    /**
     * @return String representing complete uri
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder((_isSSL ? URI_SCHEME_SECURE : URI_SCHEME_INSECURE) + "://");
        out.append(_host);
        if (_port != DEFAULT_PORT) {
            out.append(':');
            out.append(_port);
        }
        out.append('/');
        out.append(_container);
        // Parameters come out in key order, e.g. ";keypass=p;keystore=k", whatever order they were
        // given in.
        for (Map.Entry<String, String> entry : _params.entrySet()) {
            out.append(';');
            out.append(entry.getKey());
            out.append('=');
            out.append(entry.getValue());
        }
        return out.toString();
    }

    /**
     * Get the base URI, not including any parameters. Useful for generating a StreamBaseClient connection for prompting for a user name and password.
     * 
     * @return the same scheme, host, container and port as <CODE>this</CODE> but with no parameters
     */
    public StreamBaseURI getBaseURI() {
        return new StreamBaseURI(_host, _container, _port, _isSSL, null);
    }

    /**
     * @return String representing hostname of uri
     */
    public String getHost() {
        return _host;
    }

    /**
     * @return String representing container name of uri
     */
    public String getContainer() {
        return _container;
    }

    /**
     * @return int representing port number of uri
     */
    public int getPort() {
        return _port;
    }

    /**
     * @param key the key for a parameter, to retrieve its value.
     * @return Null if parameter is not set, else its value.
     * @see #getParam(String)
     */
    public String getParameter(String key) {
        return _params.get(key);
    }

    /**
     * @param key the key for a parameter, to retrieve its value.
     * @return Null if parameter is not set, else its value.
     */
    public String getParam(String key) {
        return _params.get(key);
    }

    /**
     * @return Number of parameters
     */
    public int getNumParameters() {
        return _params.size();
    }

    /**
     * Get all parameters This collection is immutable. Attempts to modify it will throw {@link UnsupportedOperationException}.
     * 
     * @return The parameter map.
     */
    public Map<String, String> getParams() {
        return _params;
    }

    /**
     * @return User name, or null if none was provided in the URI.
     */
    public String getUser() {
        return getParam(USER_PARAM);
    }

    /**
     * @return (WARNING: Plaintext password) Password, or null if none was provided in the URI.
     */
    public String getPassword() {
        return getParam(PASSWORD_PARAM);
    }

    /**
     * @return path to Java Keystore file or keystore Java resource
     */
    public String getKeystore() {
        return getParam(KEYSTORE_PARAM);
    }

    /**
     * @return (WARNING: Plaintext password) password to keystore. Can be null
     */
    public String getKeystorePassphrase() {
        return getParam(KEYSTORE_PASS_PARAM);
    }

    /**
     * @return true if connection needs to use SSL
     */
    public boolean isSSL() {
        return _isSSL;
    }

    /**
     * <P>
     * Constructor to build a StreamBaseUri based on the URI represented in the Java system property {@value #URI_PROPERTY_NAME} or, if that is not set,
     * the system environment variable {@value #URI_ENVIRONMENT_VARIABLE}.
     * 
     * @see #URI_PROPERTY_NAME
     * @see #URI_ENVIRONMENT_VARIABLE
     * @return StreamBaseURI based on the value specified in the property or environment variable, or the default StreamBase Server address (
     *         <CODE>sb://localhost/</CODE>) if neither is defined
     * @throws URIException if there is a problem parsing the value of the property or environment variable string
     */
    public static StreamBaseURI fromEnvironment() throws URIException {
        return new StreamBaseURI(getURIFromEnvironment());
    }

    /**
     * <P>
     * Method to build a List of StreamBaseUris based on the URI represented in the Java system property {@value #URI_PROPERTY_NAME} or, if that is not set,
     * the system environment variable {@value #URI_ENVIRONMENT_VARIABLE}.
     * 
     * @see #URI_PROPERTY_NAME
     * @see #URI_ENVIRONMENT_VARIABLE
     * @see #listFromString(String)
     * @see #fromEnvironment()
     * @return List of StreamBaseURI based on the value specified in the property or environment variable, or the default StreamBase Server
     *         address (<CODE>sb://localhost/</CODE>) if neither is defined
     * @throws URIException if there is a problem parsing the value of the property or environment variable string
     */
    public static java.util.List<StreamBaseURI> listFromEnvironment() throws URIException {
        return listFromString(getURIFromEnvironment());
    }

    /**
     * @see #URI_PROPERTY_NAME
     * @see #URI_ENVIRONMENT_VARIABLE
     */
    private static String getURIFromEnvironment() {
        // Check property first
        String uri = Util.getSystemProperty(URI_PROPERTY_NAME);
        if (Util.isEmpty(uri)) {
            // If property was null or empty, check environment
            uri = System.getenv(URI_ENVIRONMENT_VARIABLE);
            if (Util.isEmpty(uri)) {
                // If environment was null or empty, use default
                uri = DEFAULT_URI.toString();
            }
        }
        return uri;
    }

    /**
     * {@value #URI_PROPERTY_NAME} is the Java system property you can set to specify the URI of a StreamBase server.
     * @see #fromEnvironment()
     */
    public static final String URI_PROPERTY_NAME = "streambase.uri";

    /**
     * {@value #URI_ENVIRONMENT_VARIABLE} is the operating system environment variable you can set to which specify the URI of a StreamBase server.
     * @see #fromEnvironment()
     */
    public static final String URI_ENVIRONMENT_VARIABLE = "STREAMBASE_SERVER";

    /**
     * @return The field value to be used for HTTP Basic Authentication, or null if user or password is not set.
     */
    public String getBasicAuthenticationString() {
        String user = getUser();
        String password = getPassword();
        // Both values must be present. The result is Base64 of "user:password", e.g. user "a" and
        // password "b" give "YTpi". Characters outside US-ASCII become '?' and do not survive the
        // encoding.
        if (user != null && password != null) {
            try {
                // option 8: encode without line breaks
                return Base64.encodeBytes((user + ":" + password).getBytes("US-ASCII"), 8);
            }
            catch (UnsupportedEncodingException e) {
                // US-ASCII is a charset every Java platform must support, so this is not expected
                // to be reached.
                throw new RuntimeException("US-ASCII encoding unavailable", e);
            }
        }
        return null;
    }

    private void checkSSLParams(String uri) throws URIException {
        final String keystore = getKeystore();
        final String keypass = getKeystorePassphrase();

        if (keypass != null && keystore == null) {
            throw new URIException(uri, Msg.format("Malformed URI. Can not use {0} parameter without {1} parameter", KEYSTORE_PASS_PARAM,
                    KEYSTORE_PARAM));
        }

        if (keystore != null && keypass == null) {
            throw new URIException(uri, "Malformed URI. Keystores without passwords are not supported");
        }

        if (!_isSSL && keystore != null) {
            throw new URIException(uri, Msg.format("Malformed URI: Can only use {0} parameter with secure sb protocol (sbs://)", KEYSTORE_PARAM));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof StreamBaseURI))
            return false;

        final StreamBaseURI other = (StreamBaseURI) obj;

        // All five parts take part. Host and container are compared case-sensitively, and an
        // omitted port equals an explicit 10000. An empty container and "default" make different
        // URIs.
        if (!(_host.equals(other._host) && _container.equals(other._container) && _port == other._port && _isSSL == other._isSSL && _params.equals(other._params)))
            return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(_host, _container, _port, _isSSL, _params);
    }

    static public boolean hasPrefix(String s) {
        // Only lowercase schemes are recognised, matching the parse pattern. A null argument
        // throws NullPointerException.
        if (s.startsWith("sb://") || s.startsWith("sbs://"))
            return true;
        else
            return false;
    }
}
