/*
 * Builds and owns a pool of LDAP connections. Each setting comes from a control tuple when that
 * tuple has a non-null value for it, and from the adapter's properties otherwise. A tuple arriving
 * on the single command input port with Command set to Connect or Disconnect drives the work.
 * Connect closes any existing pool, then resolves the security mode, server-selection strategy,
 * timeouts, pool sizes and bind request, and builds a new LDAPConnectionPool. init registers the
 * adapter under its fully qualified name with the shared object from LDAPBase, and
 * getConnectionPool hands the current pool, or null, to whoever looks it up there. Resume
 * reconnects from properties, suspend and shutdown close the pool, and every outcome is reported
 * as a status through the status port.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DisconnectHandler;
import com.unboundid.ldap.sdk.DisconnectType;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.FastestConnectServerSet;
import com.unboundid.ldap.sdk.FewestConnectionsServerSet;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.PostConnectProcessor;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.SASLUtils;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;

/**
 * Allows StreamBase applications to connect to LDAP.
 */
public class LDAPConnection extends LDAPBase {
    /**
     * Names the adapter shows to users. They are set once in the constructor.
     */
    private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for LDAP Connection";
    private static final String SHORT_DISPLAY_NAME = "LDAP Connection";

    // Field Names
    private static final String FIELD_COMMAND = "Command";
    /**
     * Field names read from the control tuple and from its nested Servers, Auth, Advanced and
     * Controls tuples. The create*Schema methods build the proposed schemas from these same
     * constants, so renaming one changes both the proposed schema and the lookup in connect and
     * getBindRequest.
     */
    private static final String FIELD_BIND_DN = "BindDN";
    private static final String FIELD_SERVERS = "Servers";
    private static final String FIELD_HOST = "Host";
    private static final String FIELD_PORT = "Port";
    private static final String FIELD_CONNECTION_TYPE = "ConnectionType";
    private static final String FIELD_SECURITY_TYPE = "SecurityType";
    private static final String FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG = "SecureCommunicationConfig";
    private static final String FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES = "IgnoreInvalidCertificates";
    private static final String FIELD_AUTH_TYPE = "AuthType";
    private static final String FIELD_PASSWORD = "Password";
    private static final String FIELD_ADVANCED = "Advanced";
    private static final String FIELD_ADVANCED_INITIAL_CONNECTIONS = "InitialConnections";
    private static final String FIELD_ADVANCED_MAX_CONNECTIONS = "MaxConnections";
    private static final String FIELD_ADVANCED_INITIAL_CONNECT_THREADS = "InitialConnectThreads";
    private static final String FIELD_ADVANCED_CONNECT_TIMEOUT_MS = "ConnectTimeoutMS";
    private static final String FIELD_ADVANCED_RESPONSE_TIMEOUT_MS = "ResponseTimeoutMS";
    private static final String FIELD_ADVANCED_SEARCH_TIMEOUT_MS = "SearchTimeoutMS";
    private static final String FIELD_ADVANCED_ADD_TIMEOUT_MS = "AddTimeoutMS";
    private static final String FIELD_ADVANCED_COMPARE_TIMEOUT_MS = "CompareTimeoutMS";
    private static final String FIELD_ADVANCED_DELETE_TIMEOUT_MS = "DeleteTimeoutMS";
    private static final String FIELD_ADVANCED_MODIFY_TIMEOUT_MS = "ModifyTimeoutMS";
    private static final String FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS = "ModifyDNTimeoutMS";
    private static final String FIELD_AUTH = "Auth";
    private static final String FIELD_CONTROLS = "Controls";
    private static final String FIELD_CONTROL_OID = "OID";
    private static final String FIELD_CONTROL_CRITICAL = "Critical";
    private static final String FIELD_CONTROL_VALUE = "Value";

    // Outputs
    private static final String STATUS_INVALID_COMMAND = "Invalid Command";
    /**
     * Status names passed as the status argument of onStatus. Each one is paired with a key/value
     * array built from the STATUS_FIELD_* keys below.
     */
    private static final String STATUS_CONNECTION_CREATED = "Connection Created";
    private static final String STATUS_DISCONNECTED = "Disconnected";
    private static final String STATUS_CONNECTION_POOL_CREATED = "Connection Pool Created";
    private static final String STATUS_CONNECTION_POOL_CREATION_FAILED = "Connection Pool Creation Failed";

    // Status port fields
    private static final String STATUS_FIELD_ERROR = "Error";
    /**
     * Keys for the alternating key/value string arrays passed to onStatus. A key is always
     * followed by its value, and a null value is turned into "" before it goes into the array.
     */
    private static final String STATUS_FIELD_DIAGNOSTIC_MESSAGE = "DiagnosticMessage";
    private static final String STATUS_FIELD_RESULT_NAME = "ResultName";
    private static final String STATUS_FIELD_RESULT_CODE = "ResultCode";
    private static final String STATUS_FIELD_TUPLE = "Tuple";
    private static final String STATUS_FIELD_VALID_COMMANDS = "ValidCommands";
    private static final String STATUS_FIELD_CAUSE = "Cause";
    private static final String STATUS_FIELD_MESSAGE = "Message";
    private static final String STATUS_FIELD_DESCRIPTION = "Description";
    private static final String STATUS_FIELD_DISCONNECT_TYPE = "DisconnectType";
    private static final String STATUS_FIELD_NAME = "Name";
    private static final String STATUS_FIELD_ID = "Id";
    private static final String STATUS_FIELD_PORT = "Port";
    private static final String STATUS_FIELD_HOST = "Host";

    // Valid input commands
    private static final String COMMAND_CONNECT = "Connect";
    /**
     * Command values are matched ignoring case in processTuple, so "connect" and "CONNECT" both
     * open a pool.
     */
    private static final String COMMAND_DISCONNECT = "Disconnect";

    // Input ports
    public static short COMMAND_INPUT_PORT = 0;

    /**
     * Server-selection strategies for the pool. rep is the display text and also the only text
     * getConnectionTypeByName accepts, ignoring case. A tuple value of "fail over" therefore
     * selects FAIL_OVER, while the constant name "FAIL_OVER" is rejected with a TupleException.
     */
    public enum ConnectionType {
        ROUND_ROBIN("Round Robin"),
        FASTEST_CONNECTION("Fastest Connection"),
        FEWEST_CONNECTIONS("Fewest Connections"),
        FAIL_OVER("Fail Over");

        private final String rep;
        ConnectionType(String rep) {
            this.rep = rep;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * Bind mechanisms. rep is both the string matched by getAuthTypeByName and, through toString,
     * the SASL mechanism name handed to SASLUtils.createBindRequest. So "cram-md5" selects
     * CRAMMD5_MECHANISM_NAME, while "CRAMMD5_MECHANISM_NAME" is not recognised.
     */
    public enum AuthType {
        SIMPLE("SIMPLE"),
        ANONYMOUS_MECHANISM_NAME("ANONYMOUS"),
        CRAMMD5_MECHANISM_NAME("CRAM-MD5"),
        DIGESTMD5_MECHANISM_NAME("DIGEST-MD5"),
        EXTERNAL_MECHANISM_NAME("EXTERNAL"),
        GSSAPI_MECHANISM_NAME("GSSAPI"),
        PLAIN_MECHANISM_NAME("PLAIN");

        private final String rep;
        AuthType(String rep) {
            this.rep = rep;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * Transport security. SSL wraps every socket with an SSL socket factory from the start. TLS
     * connects in plain text and then upgrades each connection with StartTLS in the post-connect
     * processor. NONE does neither.
     */
    public enum SecurityType {
        NONE("None"),
        SSL("SSL"),
        TLS("TLS");

        private final String rep;
        SecurityType(String rep) {
            this.rep = rep;
        }
        @Override
        public String toString() {
            return rep;
        }
    }
    /**
     * Maps each SASL option key to the auth types that use it. The key is lower camel case, for
     * example "authID", and is also the option name written into "name=value" option strings. The
     * shouldEnable* methods read this map. It is static, so all instances share it, and every
     * constructor call refills it with identical lists.
     */
    private static Map<String, List<AuthType>> authTypeOptions = new HashMap<>();

    /**
     * When true, resumed builds a pool from the properties even if none existed before.
     */
    private boolean connectAtStartup = true;
    /**
     * Records whether a pool was open when suspend ran, so resumed can restore a connection that
     * existed before the pause.
     */
    private boolean connectedAtSuspend = false;
    private ConnectionType connectionType = ConnectionType.ROUND_ROBIN;
    private SecurityType securityType = SecurityType.NONE;
    private String secureCommunicationConfig = "";
    private boolean ignoreInvalidCertificates = false;
    /**
     * The live pool, or null when disconnected. connect replaces it, and disconnect closes it and
     * sets it back to null. getConnectionPool hands it out as is, so callers can see null.
     */
    private LDAPConnectionPool connectionPool;

    /**
     * Raw property rows of [host, port] strings. typecheck parses them into the parallel arrays
     * hosts and ports, in which index x of one matches index x of the other.
     */
    private String[][] hostsAndPorts;
    /**
     * Default server list used whenever the control tuple has no usable Servers entries. It stays
     * null until typecheck parses hostsAndPorts.
     */
    private String[] hosts;
    private int[] ports;
    /**
     * Property defaults for pool sizing and timeouts in milliseconds; 300000 ms is five minutes
     * and 10000 ms is ten seconds. Per-connect values in the tuple's Advanced field override each
     * of them separately.
     */
    private int initialConnections = 1;
    private int maxConnections = 10;
    private int initialConnectThreads = 1;
    private int connectTimeoutMS = 10000;
    private int responseTimeoutMS = 300000;
    private int searchTimeoutMS = 300000;
    private int addTimeoutMS = 300000;
    private int compareTimeoutMS = 300000;
    private int deleteTimeoutMS = 300000;
    private int modifyTimeoutMS = 300000;
    private int modifyDnTimeoutMS = 300000;
    /**
     * Authentication property defaults. The sasl* fields feed addDefaultedOption as fallbacks when
     * the Auth tuple is absent or the matching field is null.
     */
    private AuthType authType = AuthType.SIMPLE;
    private String password = "";
    private String bindDN = "";
    private String saslAuthID = "";
    private String saslAuthzID = "";
    private String saslConfigFile = "";
    private boolean saslDebug = false;
    private String saslKDCAddress = "";
    private String saslProtocol = "";
    private String saslQualityOfProtection = "";
    private String saslRealm = "";
    private boolean saslRequireCache = false;
    private boolean saslRenewTGT = false;
    private String saslTicketCache = "";
    private String saslTrace = "";
    /**
     * Only boolean SASL property that defaults to true; getBindRequest also passes true as its
     * tupleDefault argument.
     */
    private boolean saslUseTicketCache = true;

    /**
     * Key of the password entry in authTypeOptions. Only shouldEnablePassword reads it, and the
     * Auth tuple's password field is read through FIELD_PASSWORD instead.
     */
    private static final String SASL_OPTION_PASSWORD = "PASSWORD";

    /**
     * Default constructor.
     */
    public LDAPConnection() {
        // Port counts for the framework; the input count of one matches getInputPortCounts and
        // COMMAND_INPUT_PORT.
        setPortHints(1, 1);
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayDescription("The Input Adapter for LDAP Connection allows StreamBase applications to connect to LDAP."); //$NON-NLS-1$
        // Fills the shared static option map. Running it again per instance puts equal lists under
        // the same keys, so the map's contents do not change.
        createAuthTypeOptionMap();
    }

    /**
     * Each key serves two purposes. It is the option name in "name=value" strings passed to
     * SASLUtils, and, after upperCaseFirstLetter, the Auth tuple field that can override it. For
     * example, "authID" is read from field "AuthID" and emitted as "authID=<value>". The lists
     * here must agree with the per-mechanism cases in getBindRequest.
     */
    private static void createAuthTypeOptionMap() {
        authTypeOptions.put("trace", Arrays.asList(AuthType.ANONYMOUS_MECHANISM_NAME));
        authTypeOptions.put("authID", Arrays.asList(AuthType.CRAMMD5_MECHANISM_NAME, AuthType.DIGESTMD5_MECHANISM_NAME, AuthType.GSSAPI_MECHANISM_NAME, AuthType.PLAIN_MECHANISM_NAME));
        authTypeOptions.put("authzID", Arrays.asList(AuthType.DIGESTMD5_MECHANISM_NAME, AuthType.GSSAPI_MECHANISM_NAME, AuthType.PLAIN_MECHANISM_NAME));
        authTypeOptions.put("realm", Arrays.asList(AuthType.DIGESTMD5_MECHANISM_NAME, AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("qop", Arrays.asList(AuthType.DIGESTMD5_MECHANISM_NAME, AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("configFile", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("debug", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("kdcAddress", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("protocol", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("renewTGT", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("requireCache", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("ticketCache", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put("useTicketCache", Arrays.asList(AuthType.GSSAPI_MECHANISM_NAME));
        authTypeOptions.put(SASL_OPTION_PASSWORD, Arrays.asList(AuthType.SIMPLE, AuthType.CRAMMD5_MECHANISM_NAME, AuthType.DIGESTMD5_MECHANISM_NAME, AuthType.GSSAPI_MECHANISM_NAME, AuthType.PLAIN_MECHANISM_NAME));
    }

    /**
     * Only the command port exists; processTuple ignores any other port index.
     */
    @Override
    public int getInputPortCounts() {
        return 1;
    }

    /**
     * Integer fields for pool sizing and per-operation timeouts. An empty mainName falls back to
     * "LDAPConnection" so that createProposedSchemaName still has a base to build the schema name
     * from.
     */
    protected Schema createAdvancedSchema(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "LDAPConnection";
        }

        ArrayList<Schema.Field> fields = new ArrayList<>();
        
        fields.add(new Schema.Field(FIELD_ADVANCED_INITIAL_CONNECTIONS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_MAX_CONNECTIONS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_INITIAL_CONNECT_THREADS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_CONNECT_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_RESPONSE_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_SEARCH_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_ADD_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_COMPARE_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_DELETE_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_MODIFY_TIMEOUT_MS,
                CompleteDataType.forInt()));
        fields.add(new Schema.Field(FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS,
                CompleteDataType.forInt()));

        return new Schema(AdapterUtil.createProposedSchemaName(mainName,
                "ControlAdvancedSchema"), fields);
    }

    /**
     * Capitalises only the first character, for example "authzID" becomes "AuthzID" and "qop"
     * becomes "Qop". An empty string would throw from substring, but every caller passes a
     * non-empty literal.
     */
    private String upperCaseFirstLetter(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Builds the Auth field names with upperCaseFirstLetter from the same keys that
     * addDefaultedOption uses, so schema fields and lookups cannot drift apart. Boolean SASL
     * options are typed boolean and the rest are strings, matching the two addDefaultedOption
     * overloads.
     */
    protected Schema createAuthSchema(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "LDAPConnection";
        }

        ArrayList<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_AUTH_TYPE,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_BIND_DN,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_PASSWORD,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("trace"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("authID"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("authzID"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("realm"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("qop"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("configFile"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("debug"),
                CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(upperCaseFirstLetter("kdcAddress"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("protocol"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("renewTGT"),
                CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(upperCaseFirstLetter("requireCache"),
                CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(upperCaseFirstLetter("ticketCache"),
                CompleteDataType.forString()));
        fields.add(new Schema.Field(upperCaseFirstLetter("useTicketCache"),
                CompleteDataType.forBoolean()));
        // A list, so several request controls can travel with one Auth tuple; getBindRequest turns
        // each entry into a Control.
        fields.add(new Schema.Field(FIELD_CONTROLS,
                CompleteDataType.forList(CompleteDataType.forTuple(
                        createControlsSchema(mainName)))));

        return new Schema(AdapterUtil.createProposedSchemaName(mainName,
                "ControlAuthSchema"), fields);
    }

    /**
     * One request control: OID, a criticality flag, and a string value that getBindRequest wraps
     * as an ASN.1 octet string.
     */
    protected Schema createControlsSchema(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "LDAPConnection";
        }

        ArrayList<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_CONTROL_OID,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_CONTROL_CRITICAL,
                CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_CONTROL_VALUE,
                CompleteDataType.forString()));

        return new Schema(AdapterUtil.createProposedSchemaName(mainName,
                "ControlControlsSchema"), fields);
    }

    /**
     * One server entry. getHosts and getPorts drop entries where either Host or Port is null, so
     * the two arrays they return stay the same length.
     */
    protected Schema createControlServersSchema(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "LDAPConnection";
        }

        ArrayList<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_HOST,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_PORT,
                CompleteDataType.forInt()));

        return new Schema(AdapterUtil.createProposedSchemaName(mainName,
                "ControlServersSchema"), fields);
    }

    /**
     * Top-level control tuple: the Command plus optional overrides, with Servers, Auth and
     * Advanced nested by reference to the schemas built above.
     */
    protected Schema createControlSchema(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "LDAPConnection";
        }

        ArrayList<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field(FIELD_COMMAND,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_CONNECTION_TYPE,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SECURITY_TYPE,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG,
                CompleteDataType.forString()));
        fields.add(new Schema.Field(FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES,
                CompleteDataType.forBoolean()));
        fields.add(new Schema.Field(FIELD_SERVERS,
                CompleteDataType.forList(CompleteDataType.forTuple(
                        createControlServersSchema(mainName)))));
        fields.add(new Schema.Field(FIELD_AUTH,
                CompleteDataType.forTuple(createAuthSchema(mainName))));
        fields.add(new Schema.Field(FIELD_ADVANCED,
                CompleteDataType.forTuple(createAdvancedSchema(mainName))));

        return new Schema(AdapterUtil.createProposedSchemaName(mainName,
                "ControlSchema"), fields);
    }

    /*
     * Returns the schemas proposed for the input port.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        // Nested schemas come first and the control schema that embeds them comes last. Each call
        // builds fresh Schema objects from mainName.
        return new Schema[] {
                createAdvancedSchema(mainName),
                createAuthSchema(mainName),
                createControlsSchema(mainName),
                createControlServersSchema(mainName),
                createControlSchema(mainName) };
    }

    /**
     * Validates the control port schema and the adapter properties.
     * 
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException {
        // call typecheck method from LDAPBase class
        super.typecheck();

        // Fields listed here may be absent from the input schema without failing validation, so a
        // schema containing only Command passes. Advanced subfields are named by dotted path.
        // connect and getBindRequest check hasField before reading any of these, so a missing
        // field falls back to the property.
        Set<String> optionalCommandFields = new HashSet<>(Arrays.asList(
                FIELD_CONNECTION_TYPE,
                FIELD_SECURITY_TYPE,
                FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG,
                FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES,
                FIELD_SERVERS,
                FIELD_AUTH,
                FIELD_ADVANCED,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_INITIAL_CONNECTIONS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_MAX_CONNECTIONS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_INITIAL_CONNECT_THREADS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_CONNECT_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_RESPONSE_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_SEARCH_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_ADD_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_COMPARE_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_DELETE_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_MODIFY_TIMEOUT_MS,
                FIELD_ADVANCED + "." + FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS
                ));

        // validate the control port schema against the expected schema
        AdapterUtil.validateSchema(this, "Control", createControlSchema(""),
                getInputSchema(COMMAND_INPUT_PORT),
                true, COMMAND_INPUT_PORT, "Control", optionalCommandFields, false, null);

        // Parses the property rows into the parallel hosts/ports arrays that connect uses when the
        // tuple gives no servers. An empty host fails, and so does a port that Integer.parseInt
        // rejects: "389" becomes 389, while "" or "ldap" raises the typecheck error. When
        // hostsAndPorts is null both arrays stay null, and a Connect without Servers then reports
        // "A server list is required".
        if (hostsAndPorts != null) {
            hosts = new String[hostsAndPorts.length];
            ports = new int[hostsAndPorts.length];
            for (int x = 0; x < hostsAndPorts.length; x++) {
                String host = hostsAndPorts[x][0];
                String port = hostsAndPorts[x][1];
                if (Util.isEmpty(host)) {
                    throw new PropertyTypecheckException(this, "hostsAndPorts", "Host must have a value");
                }

                hosts[x] = host;
                try {
                    ports[x] = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    throw new PropertyTypecheckException(this, "hostsAndPorts", "Port must have a valid numeric value");
                }
            }
        }

        // Property timeouts must be zero or more, and zero passes. The same values arriving in a
        // control tuple's Advanced field are not checked here and go straight to
        // LDAPConnectionOptions.
        if (getConnectTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "connectTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Connect Timeout MS"));
        }

        if (getResponseTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "responseTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Response Timeout MS"));
        }

        if (getSearchTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "searchTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Search Timeout MS"));
        }

        if (getAddTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "addTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Add Timeout MS"));
        }

        if (getCompareTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "compareTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Compare Timeout MS"));
        }

        if (getDeleteTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "deleteTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Delete Timeout MS"));
        }

        if (getModifyTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "modifyTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Modify Timeout MS"));
        }

        if (getModifyDnTimeoutMS() < 0) {
            throw new PropertyTypecheckException(this, "modifyDnTimeoutMS",
                    String.format("The %s must be greater than or equal to 0",
                            "Modify DN Timeout MS"));
        }
    }

    /**
     * After base initialisation the adapter registers itself under its fully qualified name. Code
     * holding the same shared object can then find this instance and reach its pool through
     * getConnectionPool.
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();

        getSharedObject().registerConnectionAdapter(getFullyQualifiedName(),
                this);
    }

    /**
     * Commands are matched ignoring case, and a null Command is treated as "" and reported as
     * invalid. For example, "Reconnect" produces an Invalid Command status carrying the bad value,
     * the valid list "Connect,Disconnect" and the whole tuple.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        if (inputPort == COMMAND_INPUT_PORT) {
            String command = tuple.isNull(FIELD_COMMAND) ? "" : tuple.getString(FIELD_COMMAND);
            if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
                connect(tuple);
            } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
                // Passing true makes disconnect emit a Disconnected status with empty connection
                // details when no pool is open; when a pool exists it is closed instead.
                disconnect(tuple, true);
            } else {
                getStatusPort().onStatus(STATUS_INVALID_COMMAND,
                        new String[] { FIELD_COMMAND,
                                       command,
                                       STATUS_FIELD_VALID_COMMANDS,
                                       String.join(",", COMMAND_CONNECT, COMMAND_DISCONNECT),
                                       STATUS_FIELD_TUPLE,
                                       tuple.toString() });
            }
        }
    }

    /**
     * Connects with a freshly created tuple of the input schema, whose fields start null, so every
     * setting falls back to the properties. A pool first built from a tuple's overrides is
     * therefore rebuilt from the properties after a suspend/resume cycle.
     */
    @Override
    public void resumed() {
        if (connectAtStartup || connectedAtSuspend) {
            connect(getInputSchema(COMMAND_INPUT_PORT).createTuple());
        }
    }

    /**
     * The pool state must be recorded before disconnect sets connectionPool to null; otherwise
     * resumed would always see false. Closing here emits no status because outputStatus is false.
     */
    @Override
    public void suspend() {
        connectedAtSuspend = connectionPool != null;
        disconnect(null, false);
    }

    /**
     * Closes any open pool silently; does nothing when there is none.
     */
    @Override
    public void shutdown() {
        disconnect(null, false);
    }

    /**
     * The pool runs processPreAuthenticatedConnection on each new connection before the bind and
     * processPostAuthenticatedConnection after it. The tuple and security type are captured, so
     * connections the pool opens later still use the settings of the Connect that created it. For
     * TLS, a fresh SSL context is built from getSSLUtil(tuple) for every connection and StartTLS
     * is requested before any credentials are sent.
     */
    private PostConnectProcessor getPostConnectProcessor(Tuple tuple, SecurityType postConnectSecurityType)
    {
        return new PostConnectProcessor() {

            @Override
            public void processPreAuthenticatedConnection(
                    com.unboundid.ldap.sdk.LDAPConnection connection)
                    throws LDAPException {
                if (postConnectSecurityType.equals(SecurityType.TLS)) {
                    try {
                        final ExtendedResult r = connection.processExtendedOperation(
                                new StartTLSExtendedRequest(getSSLUtil(tuple).createSSLContext()));
                        // A StartTLS reply other than SUCCESS is turned into an LDAPException
                        // carrying the server's result, so the pool treats that connection as
                        // failed.
                        if (r.getResultCode() != ResultCode.SUCCESS) {
                            throw new LDAPException(r);
                        }
                    } catch (LDAPException le) {
                        // The LDAPException branch must come before the general one. Otherwise a
                        // server-side failure would be wrapped again and lose its result code in
                        // favour of CONNECT_ERROR.
                        throw le;
                    } catch (Exception e) {
                        // Errors from building the SSL context, such as a missing trust store,
                        // become CONNECT_ERROR with the original as cause.
                        throw new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage(), e);
                    }
                }
            }

            // Runs once per successfully bound connection and emits Connection Created with its
            // address, port, connection id, name and the originating tuple. Null parts become ""
            // so the key/value array never holds null for them.
            @Override
            public void processPostAuthenticatedConnection(
                    com.unboundid.ldap.sdk.LDAPConnection connection)
                    throws LDAPException {
                String[] statusParams = new String[] {
                        STATUS_FIELD_HOST,
                        connection == null || connection.getConnectedAddress() == null ? "" : connection.getConnectedAddress(),
                        STATUS_FIELD_PORT,
                        connection == null ? "" : "" + connection.getConnectedPort(),
                        STATUS_FIELD_ID,
                        connection == null ? "" : "" + connection.getConnectionID(),
                        STATUS_FIELD_NAME,
                        connection == null || connection.getConnectionName() == null ? "" : connection.getConnectionName(),
                        STATUS_FIELD_TUPLE,
                        tuple == null ? "" : tuple.toString()
                };

                getStatusPort().onStatus(true, STATUS_CONNECTION_CREATED, statusParams);
            }

        };
    }

    private DisconnectHandler getDisconnectHandler(Tuple tuple)
    {
        // A new handler per Connect so each pool's disconnect reports carry the tuple that built
        // it.
        return new TupleDisconnectHandler(tuple);
    }

    /**
     * Public so other classes can format disconnect details the same way. Every null input becomes
     * "". When disconnect calls it with no connection, the result is Host "", Port "-1" and empty
     * DisconnectType, ResultCode and Description values. When a DisconnectType is given, its name,
     * numeric result code and description fill those three values.
     */
    public String[]
    getDisconnectStatusParameters(com.unboundid.ldap.sdk.LDAPConnection connection, String host, int port, DisconnectType disconnectType, String message, Throwable cause, Tuple tuple)
    {
        return new String[] {
                STATUS_FIELD_HOST,
                host == null ? "" : host,
                STATUS_FIELD_PORT,
                "" + port,
                STATUS_FIELD_ID,
                connection == null ? "" : "" + connection.getConnectionID(),
                STATUS_FIELD_NAME,
                connection == null || connection.getConnectionName() == null ? "" : connection.getConnectionName(),
                STATUS_FIELD_DISCONNECT_TYPE,
                disconnectType == null ? "" : disconnectType.name(),
                STATUS_FIELD_RESULT_CODE,
                disconnectType == null ? "" : "" + disconnectType.getResultCode(),
                STATUS_FIELD_DESCRIPTION,
                disconnectType == null ? "" : disconnectType.getDescription(),
                STATUS_FIELD_MESSAGE,
                message == null ? "" : message,
                STATUS_FIELD_CAUSE,
                cause == null ? "" : cause.getMessage(),
                STATUS_FIELD_TUPLE,
                tuple == null ? "" : tuple.toString()
        };
    }

    /**
     * Registered on the connection options, so it runs for disconnects of any pooled connection.
     * It reports at ERROR level with the cause wrapped in an Exception when a cause is given, and
     * at INFO level with no exception otherwise.
     */
    class TupleDisconnectHandler implements DisconnectHandler {
        private Tuple tuple;

        public TupleDisconnectHandler(Tuple tuple) {
            this.tuple = tuple;
        }

        public void handleDisconnect(
                com.unboundid.ldap.sdk.LDAPConnection connection, String host,
                int port, DisconnectType disconnectType, String message,
                Throwable cause) {
            String[] statusParams = getDisconnectStatusParameters(connection, host, port, disconnectType, message, cause, tuple);

            if (cause != null) {
                getStatusPort().onStatus(LogLevel.ERROR, true, new Exception(cause), STATUS_DISCONNECTED, statusParams);
            } else {
                getStatusPort().onStatus(LogLevel.INFO, true, null, STATUS_DISCONNECTED, statusParams);
            }
        }

    }

    /**
     * With no Auth tuple the property default is always added, even when empty: saslAuthID ""
     * gives "authID=". With an Auth tuple, the tuple value wins when non-null. When it is null,
     * the default is used only if non-empty, so an empty property leaves the option out entirely.
     * The field read is upperCaseFirstLetter(option), for example "Realm" for "realm".
     */
    private void addDefaultedOption(List<String> options, String defaultValue, Tuple optionsTuple, String option) throws NullValueException, TupleException {
        if (optionsTuple == null) {
            options.add(option + "=" + defaultValue);
        } else {
            String field = upperCaseFirstLetter(option);
            if (!optionsTuple.isNull(field)) {
                options.add(option + "=" + optionsTuple.getString(field));
            } else if (!Util.isEmpty(defaultValue)) {
                options.add(option + "=" + defaultValue);
            }
        }
    }

    /**
     * With no Auth tuple the property value is always written, for example "debug=false". With an
     * Auth tuple, the option is written only when the field is non-null, using the tuple's
     * boolean. A null field adds no entry at all, and in that case the property value is not used
     * either.
     */
    private void addDefaultedOption(List<String> options, boolean defaultValue, Tuple optionsTuple, String option, boolean tupleDefault) throws NullValueException, TupleException {
        if (optionsTuple == null) {
            options.add(option + "=" + Boolean.toString(defaultValue));
        } else {
            String field = upperCaseFirstLetter(option);
            if (!optionsTuple.isNull(field)) {
                options.add(option + "=" + Boolean.toString(optionsTuple.isNull(field) ? tupleDefault : optionsTuple.getBoolean(field)));
            }
        }
    }

    /**
     * Resolves mechanism, bind DN, password and request controls from the Auth tuple or the
     * properties, then adds the per-mechanism SASL options. SIMPLE returns a SimpleBindRequest
     * built from DN and password. Every other mechanism goes through SASLUtils.createBindRequest
     * with the rep name, the option strings and the controls. Example: AuthType "plain", AuthID
     * "u", AuthzID null and an empty saslAuthzID property give options ["authID=u"].
     */
    protected BindRequest getBindRequest(Tuple tuple) throws NullValueException, TupleException, LDAPException {
        Tuple authTuple = null;
        // authTuple stays null when there is no tuple, no Auth field or a null Auth value.
        // addDefaultedOption then emits every property default, including empty ones.
        if (tuple != null) {
            if (tuple.getSchema().hasField(FIELD_AUTH) && !tuple.isNull(FIELD_AUTH)) {
                authTuple = tuple.getTuple(FIELD_AUTH);
            }
        }

        // fields that need to have default values before passed to the
        // authtype specific configuration code
        String tupleBindDN = getBindDN();
        String tuplePassword = getPassword();
        AuthType tupleAuthType = getAuthType();
        List<String> options = new ArrayList<>();
        List<Control> controls = new ArrayList<>();

        if (authTuple != null) {
            // Each override needs the field in the schema and a non-null value. An unrecognised
            // AuthType string throws TupleException, which connect reports as a pool creation
            // failure.
            tupleAuthType = authTuple.getSchema().hasField(FIELD_AUTH_TYPE)
                    && !authTuple.isNull(FIELD_AUTH_TYPE)
                ? getAuthTypeByName(authTuple.getString(FIELD_AUTH_TYPE))
                : getAuthType();
            tupleBindDN = authTuple.getSchema().hasField(FIELD_BIND_DN) && !authTuple.isNull(FIELD_BIND_DN)
                ? authTuple.getString(FIELD_BIND_DN) : getBindDN();
            tuplePassword = authTuple.getSchema().hasField(FIELD_PASSWORD) && !authTuple.isNull(FIELD_PASSWORD)
                ? authTuple.getString(FIELD_PASSWORD) : getPassword();

            // Controls with a null or empty OID are skipped rather than rejected. A null Critical
            // counts as false, and a null Value yields a control with no value.
            if (authTuple.getSchema().hasField(FIELD_CONTROLS) && !authTuple.isNull(FIELD_CONTROLS)) {
                for (Object item : authTuple.getList(FIELD_CONTROLS)) {
                    final Tuple controlTuple = (Tuple) item;
                    String controlOID = controlTuple.isNull(FIELD_CONTROL_OID) ? "" : controlTuple.getString(FIELD_CONTROL_OID);
                    String controlValue = controlTuple.isNull(FIELD_CONTROL_VALUE) ? null : controlTuple.getString(FIELD_CONTROL_VALUE);
                    boolean controlCritical = controlTuple.isNull(FIELD_CONTROL_CRITICAL) ? false : controlTuple.getBoolean(FIELD_CONTROL_CRITICAL);

                    if (!Util.isEmpty(controlOID)) {
                        controls.add(new Control(controlOID, controlCritical, controlValue == null ? null : new ASN1OctetString(controlValue)));
                    }
                }
            }
        }

        // Each case adds exactly the options that authTypeOptions lists for that mechanism, except
        // PASSWORD, which is passed as the password argument instead.
        switch (tupleAuthType) {
            case ANONYMOUS_MECHANISM_NAME:
                // ANONYMOUS and EXTERNAL bind without a password, so any configured one is dropped
                // before reaching SASLUtils.
                tuplePassword = null;
                addDefaultedOption(options, getSaslTrace(), authTuple, "trace");
                break;
            case CRAMMD5_MECHANISM_NAME:
                addDefaultedOption(options, getSaslAuthID(), authTuple, "authID");
                break;
            case DIGESTMD5_MECHANISM_NAME:
                addDefaultedOption(options, getSaslAuthID(), authTuple, "authID");
                addDefaultedOption(options, getSaslAuthzID(), authTuple, "authzID");
                addDefaultedOption(options, getSaslRealm(), authTuple, "realm");
                addDefaultedOption(options, getSaslQualityOfProtection(), authTuple, "qop");
                break;
            case EXTERNAL_MECHANISM_NAME:
                tuplePassword = null;
                break;
            case GSSAPI_MECHANISM_NAME:
                addDefaultedOption(options, getSaslAuthID(), authTuple, "authID");
                addDefaultedOption(options, getSaslAuthzID(), authTuple, "authzID");
                addDefaultedOption(options, getSaslConfigFile(), authTuple, "configFile");
                addDefaultedOption(options, getSaslDebug(), authTuple, "debug", false);
                addDefaultedOption(options, getSaslKDCAddress(), authTuple, "kdcAddress");
                addDefaultedOption(options, getSaslProtocol(), authTuple, "protocol");
                addDefaultedOption(options, getSaslRealm(), authTuple, "realm");
                addDefaultedOption(options, getSaslQualityOfProtection(), authTuple, "qop");
                addDefaultedOption(options, getSaslRenewTGT(), authTuple, "renewTGT", false);
                addDefaultedOption(options, getSaslRequireCache(), authTuple, "requireCache", false);
                addDefaultedOption(options, getSaslTicketCache(), authTuple, "ticketCache");
                addDefaultedOption(options, getSaslUseTicketCache(), authTuple, "useTicketCache", true);
                break;
            case PLAIN_MECHANISM_NAME:
                addDefaultedOption(options, getSaslAuthID(), authTuple, "authID");
                addDefaultedOption(options, getSaslAuthzID(), authTuple, "authzID");
                break;
            // Reached only for SIMPLE. DN and password are passed as resolved, including empty
            // strings.
            default:
                return new SimpleBindRequest(tupleBindDN, tuplePassword);
        }

        // An empty or null password is passed as null. Otherwise the string is encoded with the
        // platform default charset by String.getBytes().
        return SASLUtils.createBindRequest(
            tupleBindDN,
            Util.isEmpty(tuplePassword) ? null : tuplePassword.getBytes(),
            tupleAuthType.toString(),
            options,
            controls.toArray(new Control[controls.size()]));
    }

    /**
     * A non-empty Servers list in the tuple replaces the property hosts entirely. Entries missing
     * Host or Port are dropped, and if none remain the method returns null instead of falling
     * back, so connect reports the missing server list. Example: [{h1,389},{null,636},{h3,null}]
     * gives ["h1"].
     */
    private String[] getHosts(Tuple tuple) throws TupleException {
        if ((tuple != null) && tuple.getSchema().hasField(FIELD_SERVERS) && !tuple.isNull(FIELD_SERVERS) && (tuple.getList(FIELD_SERVERS).size() > 0)) {
            List<Tuple> serverTuples = tuple.getList(FIELD_SERVERS);
            List<String> result = new ArrayList<>();
            for (int x = 0; x < serverTuples.size(); x++) {
                if (!serverTuples.get(x).isNull(FIELD_HOST) && !serverTuples.get(x).isNull(FIELD_PORT)) {
                    result.add(serverTuples.get(x).getString(FIELD_HOST));
                }
            }
            if (result.size() == 0) {
                return null;
            }
            return result.toArray(new String[result.size()]);
        }

        return hosts;
    }

    /**
     * Applies the same Host/Port null filter as getHosts, so index x here matches host x there.
     * The example [{h1,389},{null,636},{h3,null}] gives [389]. The Integer list is unboxed through
     * ArrayUtils.toPrimitive.
     */
    private int[] getPorts(Tuple tuple) throws TupleException {
        if ((tuple != null) && tuple.getSchema().hasField(FIELD_SERVERS) && !tuple.isNull(FIELD_SERVERS) && (tuple.getList(FIELD_SERVERS).size() > 0)) {
            List<Tuple> serverTuples = tuple.getList(FIELD_SERVERS);
            List<Integer> result = new ArrayList<>();
            for (int x = 0; x < serverTuples.size(); x++) {
                if (!serverTuples.get(x).isNull(FIELD_HOST) && !serverTuples.get(x).isNull(FIELD_PORT)) {
                    result.add(serverTuples.get(x).getInt(FIELD_PORT));
                }
            }
            if (result.size() == 0) {
                return null;
            }
            return ArrayUtils.toPrimitive(result.toArray(new Integer[result.size()]));
        }

        return ports;
    }

    /**
     * IgnoreInvalidCertificates from the tuple, or else the property, selects a trust-all manager
     * that accepts any server certificate. Otherwise the named secure communication client config
     * supplies trust store path, password and type. Empty password and type are passed as null,
     * and certificate validity dates are checked. Called once per SSL Connect and once per TLS
     * connection.
     */
    private SSLUtil getSSLUtil(Tuple tuple) throws NoSuchAlgorithmException, KeyStoreException, SecurityRuntimeException, NullValueException, TupleException {
        boolean tupleIgnoreInvalidCertificates =
            tuple != null && tuple.getSchema().hasField(FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES) && !tuple.isNull(FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES)
            ? tuple.getBoolean(FIELD_SECURITY_IGNORE_INVALID_CERTIFICATES)
                : getIgnoreInvalidCertificates();

        if (tupleIgnoreInvalidCertificates) {
            return new SSLUtil(new TrustAllTrustManager());
        }

        String tupleSecurityCommunicationConfig =
            tuple != null && tuple.getSchema().hasField(FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG) && !tuple.isNull(FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG)
            ? tuple.getString(FIELD_SECURITY_SECURE_COMMUNICATION_CONFIG)
                : getSecureCommunicationConfig();

        // The config name comes from the tuple or the property. A lookup failure surfaces as
        // SecurityRuntimeException, which connect reports for SSL and the post-connect processor
        // wraps as CONNECT_ERROR for TLS.
        final SecureCommunicationClientConfig secureCommunicationClientConfig =
                SecureCommunicationConfigRegistry.getInstance().getClientConfig(
                        tupleSecurityCommunicationConfig);

        String trustStore = secureCommunicationClientConfig.getTrustStore();
        String trustStorePassword = secureCommunicationClientConfig.getTrustStorePassword();
        String trustStoreFormat = secureCommunicationClientConfig.getTrustStoreType();
        boolean examineValidityDates = true;

        final TrustStoreTrustManager trustStoreTrustManager = new TrustStoreTrustManager(
                trustStore,
                Util.isEmpty(trustStorePassword) ? null : trustStorePassword.toCharArray(),
                Util.isEmpty(trustStoreFormat) ? null : trustStoreFormat,
                examineValidityDates);
        return new SSLUtil(trustStoreTrustManager);
    }

    /**
     * Matches against rep ignoring case, for example "tls" gives TLS. Any other value, including
     * the enum constant name in a different form, throws TupleException naming the bad value.
     */
    private SecurityType getSecurityTypeByName(String name) throws TupleException {
        for (SecurityType securityType : SecurityType.values()) {
            if (securityType.rep.equalsIgnoreCase(name)) {
                return securityType;
            }
        }
        throw new TupleException("Security Type not found: " + name);
    }

    /**
     * Same matching rule as getSecurityTypeByName, applied to mechanism names such as "GSSAPI" or
     * "digest-md5".
     */
    private AuthType getAuthTypeByName(String name) throws TupleException {
        for (AuthType authType : AuthType.values()) {
            if (authType.rep.equalsIgnoreCase(name)) {
                return authType;
            }
        }
        throw new TupleException("Auth Type not found: " + name);
    }

    /**
     * Same matching rule, applied to display names such as "round robin".
     */
    private ConnectionType getConnectionTypeByName(String name) throws TupleException {
        for (ConnectionType connectionType : ConnectionType.values()) {
            if (connectionType.rep.equalsIgnoreCase(name)) {
                return connectionType;
            }
        }
        throw new TupleException("Connection Type not found: " + name);
    }

    private void connect(Tuple tuple) {
        // The old pool is closed first without status. Any later failure in this method therefore
        // leaves the adapter with no pool, not the previous one.
        try {
            // Free up existing connections, if any
            disconnect(tuple, false);

            // Every setting below follows one rule: use the tuple's value when the tuple is
            // non-null, its schema has the field, and the value is non-null; otherwise use the
            // property.
            SecurityType tupleSecurityType =
                    tuple != null && tuple.getSchema().hasField(FIELD_SECURITY_TYPE) && !tuple.isNull(FIELD_SECURITY_TYPE)
                    ? getSecurityTypeByName(tuple.getString(FIELD_SECURITY_TYPE))
                    : getSecurityType();

            ConnectionType tupleConnectionType =
                    tuple != null && tuple.getSchema().hasField(FIELD_CONNECTION_TYPE) && !tuple.isNull(FIELD_CONNECTION_TYPE)
                    ? getConnectionTypeByName(tuple.getString(FIELD_CONNECTION_TYPE))
                    : getConnectionType();

            // Built from the resolved security type so that TLS connections get the StartTLS
            // upgrade. The processor is created before the pool, which invokes it for each
            // connection.
            PostConnectProcessor postConnectProcessor = getPostConnectProcessor(tuple, tupleSecurityType);

            LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();

            // Set on options shared by the whole server set, so every pooled connection reports
            // its disconnects with this Connect's tuple.
            connectionOptions.setDisconnectHandler(getDisconnectHandler(tuple));

            // Example: Advanced.ConnectTimeoutMS of 5000 gives 5000, and a null value or a missing
            // Advanced field gives the property, 10000 by default.
            int tupleConnectTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_CONNECT_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_CONNECT_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_CONNECT_TIMEOUT_MS)
                            : getConnectTimeoutMS();
            int tupleResponseTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_RESPONSE_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_RESPONSE_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_RESPONSE_TIMEOUT_MS)
                            : getResponseTimeoutMS();
            int tupleSearchTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_SEARCH_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_SEARCH_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_SEARCH_TIMEOUT_MS)
                            : getSearchTimeoutMS();
            int tupleAddTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_ADD_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_ADD_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_ADD_TIMEOUT_MS)
                            : getAddTimeoutMS();
            int tupleCompareTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_COMPARE_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_COMPARE_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_COMPARE_TIMEOUT_MS)
                            : getCompareTimeoutMS();
            int tupleDeleteTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_DELETE_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_DELETE_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_DELETE_TIMEOUT_MS)
                            : getDeleteTimeoutMS();
            int tupleModifyTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_MODIFY_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_MODIFY_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_MODIFY_TIMEOUT_MS)
                            : getModifyTimeoutMS();
            int tupleModifyDnTimeoutMS =
                    tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_MODIFY_DN_TIMEOUT_MS)
                            : getModifyDnTimeoutMS();

            // The general response timeout is set first, and then each listed operation type gets
            // its own value. An operation with its own setting uses that value, for example SEARCH
            // uses tupleSearchTimeoutMS.
            connectionOptions.setConnectTimeoutMillis(tupleConnectTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(tupleResponseTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.SEARCH, tupleSearchTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.ADD, tupleAddTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.COMPARE, tupleCompareTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.DELETE, tupleDeleteTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.MODIFY, tupleModifyTimeoutMS);
            connectionOptions.setResponseTimeoutMillis(OperationType.MODIFY_DN, tupleModifyDnTimeoutMS);

            // Only SSL gets a socket factory here. For NONE and TLS it stays null, and TLS is
            // upgraded after connecting by the post-connect processor.
            SocketFactory socketFactory = null;
            if (tupleSecurityType.equals(SecurityType.SSL)) {
                socketFactory = getSSLUtil(tuple).createSSLSocketFactory();
            }

            String[] connectHosts = getHosts(tuple);
            int[] connectPorts = getPorts(tuple);

            // Either array is null only when neither the tuple nor the properties gave a usable
            // server. The method reports the failure and returns, leaving connectionPool null.
            if ((connectHosts == null) || (connectPorts == null)) {
                getStatusPort().onStatus(
                        LogLevel.ERROR,
                        STATUS_CONNECTION_POOL_CREATION_FAILED,
                        new String[] {
                                STATUS_FIELD_ERROR,
                                "A server list is required",
                                STATUS_FIELD_TUPLE,
                                tuple.toString(),
                                STATUS_FIELD_RESULT_CODE,
                                "",
                                STATUS_FIELD_RESULT_NAME,
                                "",
                                STATUS_FIELD_DIAGNOSTIC_MESSAGE,
                                ""
                        });
                return;
            }

            ServerSet serverSet;
            // The default branch covers ROUND_ROBIN. All four strategies take the same hosts,
            // ports, socket factory and options.
            switch (tupleConnectionType) {
                case FASTEST_CONNECTION:
                    serverSet = new FastestConnectServerSet(connectHosts, connectPorts, socketFactory, connectionOptions);
                    break;
                case FAIL_OVER:
                    serverSet = new FailoverServerSet(connectHosts, connectPorts, socketFactory, connectionOptions);
                    break;
                case FEWEST_CONNECTIONS:
                    serverSet = new FewestConnectionsServerSet(connectHosts, connectPorts, socketFactory, connectionOptions);
                    break;
                default:
                    serverSet = new RoundRobinServerSet(connectHosts, connectPorts, socketFactory, connectionOptions);
                    break;
            }

            // Pool sizes follow the same override rule as the timeouts. Unlike the timeouts, they
            // have no getter fallback and read the fields directly.
            final int tupleInitialConnections = tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_INITIAL_CONNECTIONS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_INITIAL_CONNECTIONS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_INITIAL_CONNECTIONS) : initialConnections;
            final int tupleMaxConnections = tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_MAX_CONNECTIONS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_MAX_CONNECTIONS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_MAX_CONNECTIONS) : maxConnections;
            final int tupleInitialConnectThreads = tuple != null && tuple.getSchema().hasField(FIELD_ADVANCED) && !tuple.isNull(FIELD_ADVANCED) &&
                    tuple.getTuple(FIELD_ADVANCED).getSchema().hasField(FIELD_ADVANCED_INITIAL_CONNECT_THREADS) &&
                    !tuple.getTuple(FIELD_ADVANCED).isNull(FIELD_ADVANCED_INITIAL_CONNECT_THREADS)
                    ? tuple.getTuple(FIELD_ADVANCED).getInt(FIELD_ADVANCED_INITIAL_CONNECT_THREADS) : initialConnectThreads;
            // Built after the server set so that an auth error still goes through the same catch
            // blocks. A bad AuthType or Auth field surfaces as TupleException and a
            // bind-construction problem as LDAPException.
            BindRequest bindRequest = getBindRequest(tuple);

            // Logs only at debug level. The bind request string comes from the library's own
            // toString of the request.
            if (getStatusPort().getLogger().isDebugEnabled()) {
                // dump out arguments for debugging
                getStatusPort().getLogger().debug("Bind Request: " + (bindRequest == null ? "null" : bindRequest.toString()));
                getStatusPort().getLogger().debug("Server Set: " + (serverSet == null ? "null" : serverSet.toString()));
                getStatusPort().getLogger().debug("Initial Connections: " + tupleInitialConnections);
                getStatusPort().getLogger().debug("Max Connections: " + tupleMaxConnections);
                getStatusPort().getLogger().debug("Initial Connect Threads: " + tupleInitialConnectThreads);
            }

            // The trailing true asks the pool constructor to throw when it cannot establish its
            // initial connections, so a failed connect lands in the LDAPException branch and
            // connectionPool keeps its null from the earlier disconnect.
            connectionPool = new LDAPConnectionPool(
                    serverSet,
                    bindRequest,
                    tupleInitialConnections,
                    tupleMaxConnections,
                    tupleInitialConnectThreads,
                    postConnectProcessor,
                    true);

            // Reported once per pool, in addition to one Connection Created status per connection
            // from the post-connect processor.
            getStatusPort().onStatus(STATUS_CONNECTION_POOL_CREATED, new String[] { STATUS_FIELD_TUPLE, tuple.toString() });
        } catch (LDAPException e) {
            // Server and connection failures include the numeric result code, its name and the
            // server's diagnostic message.
            getStatusPort().onStatus(LogLevel.ERROR, e,
                    STATUS_CONNECTION_POOL_CREATION_FAILED,
                    new String[] {
                            STATUS_FIELD_ERROR,
                            e.getMessage(),
                            STATUS_FIELD_TUPLE,
                            tuple.toString(),
                            STATUS_FIELD_RESULT_CODE,
                            "" + e.getResultCode().intValue(),
                            STATUS_FIELD_RESULT_NAME,
                            "" + e.getResultCode().getName(),
                            STATUS_FIELD_DIAGNOSTIC_MESSAGE,
                            e.getDiagnosticMessage()
                    });
        } catch (TupleException | GeneralSecurityException | SecurityRuntimeException e) {
            // Tuple, trust-store and secure-config failures have no LDAP result. They are reported
            // with CONNECT_ERROR in its string form and empty name and diagnostic.
            getStatusPort().onStatus(LogLevel.ERROR, e,
                    STATUS_CONNECTION_POOL_CREATION_FAILED,
                    new String[] {
                            STATUS_FIELD_ERROR,
                            e.getMessage(),
                            STATUS_FIELD_TUPLE,
                            tuple.toString(),
                            STATUS_FIELD_RESULT_CODE,
                            "" + ResultCode.CONNECT_ERROR,
                            STATUS_FIELD_RESULT_NAME,
                            "",
                            STATUS_FIELD_DIAGNOSTIC_MESSAGE,
                            ""
                    });
        }
    }

    /**
     * Closing and clearing happen together so getConnectionPool never returns a closed pool. A
     * status is emitted only when there was nothing to close and the caller asked for one, which
     * only the Disconnect command does.
     */
    private void disconnect(Tuple tuple, boolean outputStatus) {
        if (connectionPool != null) {
            connectionPool.close();
            connectionPool = null;
        } else if (outputStatus) {
            String[] statusParams = getDisconnectStatusParameters(null, null, -1, null, null, null, tuple);
            getStatusPort().onStatus(LogLevel.INFO, true, null, STATUS_DISCONNECTED, statusParams);
        }
    }

    /**
     * Returns null whenever no pool is open, including before the first connect and after a failed
     * one, so callers must check.
     */
    public LDAPConnectionPool getConnectionPool() throws LDAPException {
        return connectionPool;
    }

    //Getter / Setter Methods
    public boolean getConnectAtStartup() {
        return connectAtStartup;
    }

    public void setConnectAtStartup(boolean connectAtStartup) {
        // Read only in resumed; it has no effect on a running adapter until the next resume.
        this.connectAtStartup = connectAtStartup;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        // Used when a control tuple has no ConnectionType; a tuple value replaces it for that
        // Connect only.
        this.connectionType = connectionType;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityType securityType) {
        // Also drives the shouldEnable* checks for the security properties below.
        this.securityType = securityType;
    }

    public String getSecureCommunicationConfig() {
        return secureCommunicationConfig;
    }

    public void setSecureCommunicationConfig(String secureCommunicationConfig) {
        // Names a secure communication client config that getSSLUtil looks up in the registry at
        // connect time.
        this.secureCommunicationConfig = secureCommunicationConfig;
    }

    /**
     * True when the secure communication config would be used: security is SSL or TLS and
     * certificates are not ignored. This matches getSSLUtil, which consults the config only in
     * that case.
     */
    public boolean shouldEnableSecureCommunicationConfig() {
        return securityType != SecurityType.NONE && !getIgnoreInvalidCertificates();
    }

    public boolean getIgnoreInvalidCertificates() {
        return ignoreInvalidCertificates;
    }

    public void setIgnoreInvalidCertificates(boolean ignoreInvalidCertificates) {
        // When true, getSSLUtil returns a trust-all manager and the secure communication config is
        // not read.
        this.ignoreInvalidCertificates = ignoreInvalidCertificates;
    }

    /**
     * The certificate setting matters only when SSL or TLS is chosen.
     */
    public boolean shouldEnableIgnoreInvalidCertificates() {
        return securityType != SecurityType.NONE;
    }

    public String[][] getHostsAndPorts() {
        return hostsAndPorts;
    }

    public void setHostsAndPorts(String[][] hostsAndPorts) {
        // Parsed into hosts and ports only by typecheck, so a value set afterwards has no effect
        // until the next typecheck.
        this.hostsAndPorts = hostsAndPorts;
    }

    // Advanced

    public int getInitialConnections() {
        return initialConnections;
    }

    public void setInitialConnections(int initialConnections) {
        // Not validated here or in typecheck; LDAPConnectionPool receives it as given.
        this.initialConnections = initialConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        // Upper bound handed to LDAPConnectionPool; a tuple's Advanced.MaxConnections replaces it
        // per Connect.
        this.maxConnections = maxConnections;
    }

    public int getInitialConnectThreads() {
        return initialConnectThreads;
    }

    public void setInitialConnectThreads(int initialConnectThreads) {
        // Number of threads the pool uses to open its initial connections, passed through
        // unchanged.
        this.initialConnectThreads = initialConnectThreads;
    }

    public int getConnectTimeoutMS() {
        return connectTimeoutMS;
    }

    public void setConnectTimeoutMS(int connectTimeoutMS) {
        // Must be zero or more to pass typecheck; a tuple override skips that check.
        this.connectTimeoutMS = connectTimeoutMS;
    }

    public int getResponseTimeoutMS() {
        return responseTimeoutMS;
    }

    public void setResponseTimeoutMS(int responseTimeoutMS) {
        // Applied first in connect, before the per-operation timeouts, so it covers every
        // operation type not set separately.
        this.responseTimeoutMS = responseTimeoutMS;
    }

    public int getSearchTimeoutMS() {
        return searchTimeoutMS;
    }

    public void setSearchTimeoutMS(int searchTimeoutMS) {
        // Overrides the general response timeout for SEARCH operations only.
        this.searchTimeoutMS = searchTimeoutMS;
    }

    public int getAddTimeoutMS() {
        return addTimeoutMS;
    }

    public void setAddTimeoutMS(int addTimeoutMS) {
        // Overrides the general response timeout for ADD operations only.
        this.addTimeoutMS = addTimeoutMS;
    }

    public int getCompareTimeoutMS() {
        return compareTimeoutMS;
    }

    public void setCompareTimeoutMS(int compareTimeoutMS) {
        // Overrides the general response timeout for COMPARE operations only.
        this.compareTimeoutMS = compareTimeoutMS;
    }

    public int getDeleteTimeoutMS() {
        return deleteTimeoutMS;
    }

    public void setDeleteTimeoutMS(int deleteTimeoutMS) {
        // Overrides the general response timeout for DELETE operations only.
        this.deleteTimeoutMS = deleteTimeoutMS;
    }

    public int getModifyTimeoutMS() {
        return modifyTimeoutMS;
    }

    public void setModifyTimeoutMS(int modifyTimeoutMS) {
        // Overrides the general response timeout for MODIFY operations only.
        this.modifyTimeoutMS = modifyTimeoutMS;
    }

    public int getModifyDnTimeoutMS() {
        return modifyDnTimeoutMS;
    }

    public void setModifyDnTimeoutMS(int modifyDnTimeoutMS) {
        // Overrides the general response timeout for MODIFY_DN operations only.
        this.modifyDnTimeoutMS = modifyDnTimeoutMS;
    }

    // Auth

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        // Mechanism used when the Auth tuple has no AuthType. Every shouldEnable* auth check below
        // reads this property, not any tuple value.
        this.authType = authType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Ignored for ANONYMOUS and EXTERNAL, which getBindRequest binds without a password.
        this.password = password;
    }

    public boolean shouldEnablePassword() {
        // True for SIMPLE, CRAM-MD5, DIGEST-MD5, GSSAPI and PLAIN, and false for ANONYMOUS and
        // EXTERNAL, matching where getBindRequest keeps the password.
        return authTypeOptions.get(SASL_OPTION_PASSWORD).contains(getAuthType());
    }

    public String getBindDN() {
        return bindDN;
    }

    public void setBindDN(String bindDN) {
        // Used as the bind DN for every mechanism unless the Auth tuple supplies BindDN.
        this.bindDN = bindDN;
    }

    public String getSaslAuthID() {
        return saslAuthID;
    }

    public void setSaslAuthID(String saslAuthID) {
        this.saslAuthID = saslAuthID;
    }

    public boolean shouldEnableSaslAuthID() {
        // True for CRAM-MD5, DIGEST-MD5, GSSAPI and PLAIN, the cases in getBindRequest that add
        // "authID".
        return authTypeOptions.get("authID").contains(getAuthType());
    }

    public String getSaslAuthzID() {
        return saslAuthzID;
    }

    public void setSaslAuthzID(String saslAuthzID) {
        this.saslAuthzID = saslAuthzID;
    }

    public boolean shouldEnableSaslAuthzID() {
        // True for DIGEST-MD5, GSSAPI and PLAIN, the cases that add "authzID".
        return authTypeOptions.get("authzID").contains(getAuthType());
    }

    public String getSaslConfigFile() {
        return saslConfigFile;
    }

    public void setSaslConfigFile(String saslConfigFile) {
        this.saslConfigFile = saslConfigFile;
    }

    public boolean shouldEnableSaslConfigFile() {
        // GSSAPI only, matching the single case in getBindRequest that adds "configFile".
        return authTypeOptions.get("configFile").contains(getAuthType());
    }

    public boolean getSaslDebug() {
        return saslDebug;
    }

    public void setSaslDebug(boolean saslDebug) {
        this.saslDebug = saslDebug;
    }

    public boolean shouldEnableSaslDebug() {
        // GSSAPI only; written as "debug=true" or "debug=false" when no Auth tuple is present.
        return authTypeOptions.get("debug").contains(getAuthType());
    }

    public String getSaslKDCAddress() {
        return saslKDCAddress;
    }

    public void setSaslKDCAddress(String saslKDCAddress) {
        this.saslKDCAddress = saslKDCAddress;
    }

    public boolean shouldEnableSaslKDCAddress() {
        // GSSAPI only, matching the "kdcAddress" option added in that case.
        return authTypeOptions.get("kdcAddress").contains(getAuthType());
    }

    public String getSaslProtocol() {
        return saslProtocol;
    }

    public void setSaslProtocol(String saslProtocol) {
        this.saslProtocol = saslProtocol;
    }

    public boolean shouldEnableSaslProtocol() {
        // GSSAPI only, matching the "protocol" option added in that case.
        return authTypeOptions.get("protocol").contains(getAuthType());
    }

    public String getSaslQualityOfProtection() {
        return saslQualityOfProtection;
    }

    public void setSaslQualityOfProtection(String saslQualityOfProtection) {
        this.saslQualityOfProtection = saslQualityOfProtection;
    }

    public boolean shouldEnableSaslQualityOfProtection() {
        // True for DIGEST-MD5 and GSSAPI, the two cases that add "qop".
        return authTypeOptions.get("qop").contains(getAuthType());
    }

    public String getSaslRealm() {
        return saslRealm;
    }

    public void setSaslRealm(String saslRealm) {
        this.saslRealm = saslRealm;
    }

    public boolean shouldEnableSaslRealm() {
        // True for DIGEST-MD5 and GSSAPI, the two cases that add "realm".
        return authTypeOptions.get("realm").contains(getAuthType());
    }

    public boolean getSaslRequireCache() {
        return saslRequireCache;
    }

    public void setSaslRequireCache(boolean saslRequireCache) {
        this.saslRequireCache = saslRequireCache;
    }

    public boolean shouldEnableSaslRequireCache() {
        // GSSAPI only; the value is written as "requireCache=<boolean>".
        return authTypeOptions.get("requireCache").contains(getAuthType());
    }

    public boolean getSaslRenewTGT() {
        return saslRenewTGT;
    }

    public void setSaslRenewTGT(boolean saslRenewTGT) {
        this.saslRenewTGT = saslRenewTGT;
    }

    public boolean shouldEnableSaslRenewTGT() {
        // GSSAPI only; the value is written as "renewTGT=<boolean>".
        return authTypeOptions.get("renewTGT").contains(getAuthType());
    }

    public String getSaslTicketCache() {
        return saslTicketCache;
    }

    public void setSaslTicketCache(String saslTicketCache) {
        this.saslTicketCache = saslTicketCache;
    }

    public boolean shouldEnableSaslTicketCache() {
        // GSSAPI only; an empty value with a null Auth field is left out of the options.
        return authTypeOptions.get("ticketCache").contains(getAuthType());
    }

    public String getSaslTrace() {
        return saslTrace;
    }

    public void setSaslTrace(String saslTrace) {
        this.saslTrace = saslTrace;
    }

    public boolean shouldEnableSaslTrace() {
        // ANONYMOUS only, the one case in getBindRequest that adds "trace".
        return authTypeOptions.get("trace").contains(getAuthType());
    }

    public boolean getSaslUseTicketCache() {
        return saslUseTicketCache;
    }

    public void setSaslUseTicketCache(boolean saslUseTicketCache) {
        this.saslUseTicketCache = saslUseTicketCache;
    }

    public boolean shouldEnableSaslUseTicketCache() {
        // GSSAPI only; the property defaults to true, so without an Auth tuple
        // "useTicketCache=true" is sent.
        return authTypeOptions.get("useTicketCache").contains(getAuthType());
    }
}
