/*
 * Parses one JDBC data source's settings into fields, either from an XML element or from a HOCON
 * config (a named entry of a group map, or a single source), and exposes them through the
 * DataSourceInfo getters. It then hands out connections in one of three modes chosen by those
 * settings: a single shared connection guarded by a lock, a pool that starts lazily on first use,
 * or a fresh connection per call. Every new connection goes through actuallyGetConnection, which
 * registers the driver on first use and records the connection in the connections list. Each
 * pooled connection gets a StatementCache keyed by that connection, and the release methods either
 * route connections and statements back to their caches or close them. A ConnectionManagerThread
 * may fill the pool to its initial size and expire idle connections, and a shutdown hook tears the
 * pool down through cleanupPool.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.DriverFactory;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSourceGroup;
import com.tibco.ep.streambase.configuration.jdbcdatasource.ZeroValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Internal parsed conf information about a jdbc data source.
 */
public class DataSourceInfoImpl implements DataSourceInfo {
    /**
     * These jdbc-* names are matched against the name attribute of param elements by the XML
     * constructor; a param whose name matches none of them is passed to the driver as a connection
     * property instead.
     */
    private static final String JDBC_TIMEOUT_PARAM = "jdbc-timeout";
    private static final String JDBC_QUERY_TIMEOUT_PARAM = "jdbc-query-timeout";
    private static final String JDBC_FETCH_SIZE_PARAM = "jdbc-fetch-size";
    private static final String JDBC_BATCH_SIZE_PARAM = "jdbc-batch-size";
    private static final String JDBC_BATCH_TIMEOUT_MS = "jdbc-batch-timeout-ms";
    private static final String JDBC_RETRY_SQLSTATE_PARAM = "jdbc-retry-sqlstate";
    private static final String JDBC_RECONNECT_REGEXP = "jdbc-reconnect-regexp";
    private static final String JDBC_DONT_RECONNECT_REGEXP = "jdbc-dont-reconnect-regexp";
    private static final String JDBC_RECONNECT_NUM = "jdbc-reconnect-attempts";
    private static final String JDBC_TYPECHECK_RECONECT_NUM = "jdbc-typecheck-reconnect-attempts";
    private static final String JDBC_RECONNECT_SLEEP = "jdbc-reconnect-sleep";
    private static final String JDBC_SHARE_CONNECTION_PARAM = "jdbc-share-connection";
    private static final String JDBC_USE_CONNECTION_POOL_PARAM = "jdbc-use-connection-pool";
    private static final String JDBC_MAXIMUM_CONNECTIONS_PARAM = "jdbc-max-pool-connections";
    private static final String JDBC_MINIMUM_CONNECTIONS_PARAM = "jdbc-min-pool-connections";
    private static final String JDBC_INITIAL_CONNECTIONS_PARAM = "jdbc-initial-pool-connections";
    private static final String JDBC_CONNECTION_WAIT_TIMEOUT_PARAM = "jdbc-wait-pool-connection-ms";
    private static final String JDBC_QUOTE_STRINGS_PARAM = "jdbc-quote-strings";
    private static final String JDBC_STORED_PROC_RETURN_TYPE = "jdbc-cursor-proc-return-type";
    private static final String JDBC_CONNECTION_TIMEOUT = "jdbc-connection-timeout";
    private static final String JDBC_ATTEMPT_TRANSACTION_ISOLATION = "jdbc-attempt-transaction-isolation";

    /** Value for reconnect attempts meaning no reconnects. */
    protected static final int JDBC_NO_RECONNECT = 0;
    // this is for internal use only
    /** Value for reconnect attempts meaning reconnect forever. */
    static final int JDBC_ALWAYS_RECONNECT = -1;

    /** Default number of reconnects if a typecheck time connection fails. */
    private static final int JDBC_DEFAULT_TYPECHECK_RECONNECT = JDBC_NO_RECONNECT;
    /** Default sleep time between reconnect attempts. */
    private static final int JDBC_DEFAULT_RECONNECT_SLEEP = 500;

    /** Path to user-specified additional driver arguments */
    private static final String ADDITIONAL_DRIVER_ARGS_PATH = "additionalDriverArguments";

    /**
     * In XML these are used differently: only INDEX_KEY is read as an attribute of a zero-value
     * param, and its text comes from the usual value attribute. In HOCON both name the fields of
     * each zeroValues entry.
     */
    private static final String INDEX_KEY = "index";
    private static final String VALUE_KEY = "value";

    // Paths within sb.conf, starting with the path to the JDBCDataSource
    // or JDBCDataSourceGroup element, and then the individual properties
    // of either one.
    private static final String JDBCDATASOURCE_PATH = "configuration.JDBCDataSource";
    /**
     * When this path exists, getDataSourcesFromConfig reads the jdbcDataSources map beneath it,
     * and each map key becomes one data source name.
     */
    private static final String JDBCDATASOURCEGROUP_PATH = "configuration.JDBCDataSourceGroup";
    /**
     * The entry key is appended to this path and passed to asConfig together with the entry's
     * value when a group member is built.
     */
    private static final String JDBCDATASOURCES_MAP_PATH = JDBCDATASOURCEGROUP_PATH + ".jdbcDataSources";

    // Paths within sb.conf for individual fields.
    private static final String URL_PATH = "serverURL";
    /**
     * Field names here are relative; initDataSourceInfoImpl prefixes them with an empty string for
     * group entries, or with the single-source path plus a dot, before looking them up.
     */
    private static final String DRIVER_PATH = "driverClassName";
    private static final String OPERATION_TIMEOUT_PATH = "operationTimeoutMilliseconds";
    private static final String QUERY_TIMEOUT_PATH = "queryTimeoutMilliseconds";
    private static final String FETCH_SIZE_PATH = "fetchSize";
    private static final String OPERATION_BATCH_SIZE_PATH = "operationBatchSize";
    private static final String BATCH_TIMEOUT_PATH = "batchTimeoutMilliseconds";
    private static final String RETRY_SQL_STATE_PATH = "retrySQLStateValues";
    private static final String SHARE_CONNECTION_PATH = "shareConnection";
    private static final String USE_CONNECTION_POOL_PATH = "useConnectionPool";
    private static final String MAX_CONNECTIONS_PATH = "maximumNumberOfConnections";
    private static final String MIN_CONNECTIONS_PATH = "minimumNumberOfConnections";
    private static final String INITIAL_CONNECTIONS_PATH = "initialNumberOfConnections";
    private static final String CONNECTION_WAIT_PATH = "connectionWaitMilliseconds";
    private static final String ATTEMPT_TRANSACTION_ISOLATION_PATH = "attemptTransactionIsolation";

    /**
     * Read only by the single-source constructor; group entries take their name from the map key.
     */
    private static final String NAME_PATH = "name";
    private static final String QUOTE_STRINGS_PATH = "quoteStrings";
    private static final String RECONNECT_REGEXPS_PATH = "reconnectRegexps";
    private static final String DONT_RECONNECT_REGEXPS_PATH = "dontReconnectRegexps";
    private static final String MAX_RECONNECT_ATTEMPTS_PATH = "maxReconnectAttempts";
    private static final String MAX_TYPECHECK_RECONNECT_ATTEMPTS_PATH = "maxTypeCheckReconnectAttempts";
    private static final String RECONNECT_SLEEP_PATH = "reconnectSleepMilliseconds";
    private static final String CONNECTION_TIMEOUT_PATH = "connectionTimeoutMilliseconds";
    private static final String USER_PATH = "userName";
    private static final String PASSWORD_PATH = "password";
    private static final String ZERO_VALUES_PATH = "zeroValues";

    // Not in sb.conf
    private static final String JDBC_USER_PROPERTY = "user";
    /**
     * Standard JDBC property keys for credentials, stored in props, which getDatabaseConnecton
     * hands to DriverManager.getConnection.
     */
    private static final String JDBC_PASSWORD_PROPERTY = "password";
    /**
     * Recognised only by the XML constructor; HOCON supplies the same overrides through the
     * zeroValues list.
     */
    private static final String JDBC_ZERO_VALUE_PARAM = "jdbc-zero-value";

    /**
     * Used when neither jdbc-timeout nor operationTimeoutMilliseconds is configured.
     */
    private static final int JDBC_TIMEOUT_DEFAULT = 15000; // ms, 15 sec
    /**
     * A zero query timeout becomes setQueryTimeout(0) on cached statements, which JDBC defines as
     * no limit.
     */
    private static final int JDBC_QUERY_TIMEOUT_DEFAULT = 0;
    /**
     * 1000 times 60 gives 60000 ms.
     */
    private static final long JDBC_BATCH_TIMEOUT_DEFAULT = 1000L * 60L; // 60 sec
    private static final int JDBC_BATCH_SIZE_DEFAULT = 0; // 0 = no batching

    // Oracle cursor type code, used as the default stored procedure return type.
    private static final int ORACLE_CURSOR_DATATYPE = -10;

    /**
     * Used when no wait is configured; a configured value of 0 instead makes getPooledConnection
     * block indefinitely for a returned connection.
     */
    private static final int JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT = 10000; // 10 secs

    /**
     * Supplies the class loader path used by ensureRegistered to load the driver class.
     */
    private final TypecheckEnv typecheckEnv;
    /**
     * Required by both parsing paths; every connection attempt, and the DriverManager lookup in
     * ensureRegistered, uses it.
     */
    private String uri;
    private String dataSourceName;
    /**
     * Connection properties passed to the driver on each open: unrecognised XML params, the
     * deciphered user and password, and HOCON additionalDriverArguments. The object is shared with
     * getProperties callers.
     */
    private final Properties props = new Properties();
    private String driverClass;

    /**
     * Becomes true once DriverManager either already knows a driver for the URI or has had the
     * wrapper registered; deregister does not reset it.
     */
    boolean registered = false;
    /**
     * True if this is a vertica driver. We need to know this so we can default
     * quoteStrings to true for vertica (can be overridden w/ jdbc-quote-strings
     * param though).
     */
    boolean vertica = false;
    /**
     * Assigned only when ensureRegistered registers the driver itself; it stays null when
     * DriverManager already had a driver that accepts the URI.
     */
    private Driver wrapperDriver; // Used at runtime only
    private boolean quoteStrings = false;

    /**
     * The default is ORACLE_CURSOR_DATATYPE; only the XML param jdbc-cursor-proc-return-type
     * changes it.
     */
    private int storedProcReturnType = ORACLE_CURSOR_DATATYPE;

    /**
     * Timeout in milliseconds; it is stored and returned here, and nothing in this class applies
     * it to a connection.
     */
    private int timeout = JDBC_TIMEOUT_DEFAULT;

    /**
     * Kept in milliseconds and converted to whole seconds, rounding up, whenever a cached
     * statement is handed out; for example 1500 ms becomes 2 s.
     */
    private long queryTimeoutMs = JDBC_QUERY_TIMEOUT_DEFAULT;
    private long batchTimeout = JDBC_BATCH_TIMEOUT_DEFAULT;
    /**
     * Left null unless configured, so callers can tell "not set" from an explicit value.
     */
    private Integer fetchSize;

    // 0 = no batching
    private int batchSize = JDBC_BATCH_SIZE_DEFAULT;

    /**
     * The XML path skips duplicate values, while the HOCON path appends every listed value as
     * given.
     */
    private final ArrayList<String> retrySQLStates = new ArrayList<String>();

    /**
     * Maps an integer index to a replacement string; a later entry with the same index replaces an
     * earlier one.
     */
    private final Map<Integer,String> zeroOverrides = new HashMap<Integer,String>();
    /**
     * In milliseconds; a positive value makes startPool run the manager thread, which closes
     * pooled connections that stay idle longer than this.
     */
    private long idleTimeout = 0; // 0 = no timeout

    /**
     * Defaults to true and can be switched off by either configuration format.
     */
    private boolean attemptTransactionIsolation = true;

    /** Reconnect regexes. */
    private final ArrayList<Pattern> reconnectRegexp = new ArrayList<Pattern>();

    /**
     * Checked before reconnectRegexp in isReconnectError; a match here vetoes a reconnect even
     * when a reconnect pattern would also match.
     */
    private final ArrayList<Pattern> dontReconnectRegexp = new ArrayList<Pattern>();

    /**
     * 0 means a single connection attempt, -1 means retry until success, and a positive n allows
     * up to n attempts in actuallyGetConnectionWithReconnect.
     */
    private int numReconnectAttempts = JDBC_NO_RECONNECT;
    /** Number of attempts to do at typecheck time. */
    private int numTypecheckReconnectAttempts = JDBC_DEFAULT_TYPECHECK_RECONNECT;

    /**
     * Milliseconds slept after each failed attempt, including the last one before the first error
     * is thrown.
     */
    private long reconnectSleep = JDBC_DEFAULT_RECONNECT_SLEEP;

    /**
     * getConnection checks shareConnections first; the XML constructor rejects configurations
     * where both are true.
     */
    private boolean shareConnections;
    private boolean useConnectionPool;
    /**
     * 0 (the default) means no cap, because openConnectionForPool enforces the limit only when it
     * is positive.
     */
    private int maximumPooledConnections;
    /**
     * The idle-expiry pass closes connections only while more than this many are open in total.
     */
    private int minimumPooledConnections;
    /**
     * Created in the background only when startPool finds this positive and isServer is true.
     */
    private int initialPooledConnections;
    private int connectionWaitTimeoutMs = JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT;

    /**
     * Set once through setRuntimeEnv; it supplies the executor for time-bounded validity checks
     * and the server test in isServer, and it may stay null.
     */
    private RuntimeEnv runtimeEnv;

    /**
     * Connections currently opened by this data source.
     */
    private final List<Connection> connections = new ArrayList<Connection>();

    /**
     * Serialises the check-and-reopen sequence in getSharedConnection so concurrent callers end up
     * with the same shared connection.
     */
    private Lock m_sharedConnectionLock = new ReentrantLock();

    /**
     * Volatile so startPool and cleanupPool can check it before taking m_lifecycleLock.
     */
    private volatile boolean m_poolStarted;
    /**
     * Serialises starting the manager thread and hook against cleanupPool's teardown.
     */
    private Object m_lifecycleLock = new Object();

    /**
     * Guarded by the connections monitor; it counts opens in progress so that concurrent callers
     * of openConnectionForPool together stay within maximumPooledConnections.
     */
    private int m_numberPendingConnections = 0;
    /**
     * Idle pooled connections. Returns go to the front and callers take from the front, so reuse
     * is last-in first-out; the oldest idle connection sits at the back, where the expiry pass
     * looks.
     */
    private LinkedBlockingDeque<PooledConnection> m_availableConnections = new LinkedBlockingDeque<PooledConnection>();
    /**
     * Holds an entry only for connections opened by openConnectionForPool; the statement getters
     * fall back to creating uncached statements for any other connection.
     */
    private ConcurrentHashMap<Connection, StatementCache> m_statementCaches = new ConcurrentHashMap<Connection, StatementCache>();
    // Set to non-null when a expiration thread is in use.
    private ConnectionManagerThread m_expiredConnectionThread;
    /**
     * Lets test code make isServer report true without a runtime environment.
     */
    private boolean m_whiteboxIsServer = false;

    /**
     * Parses the data sources from the config.
     * @param env  typecheck environment
     * @param config  configuration
     * @return  a list of data sources
     * @throws StreamBaseException  on configuration error
     */
    static List<DataSourceInfoImpl> getDataSourcesFromConfig( TypecheckEnv env, Config config )
            throws StreamBaseException
    {
        // Group members are added first, in the map's iteration order, then the single source if
        // present, so a configuration may yield both kinds or an empty list.
        List<DataSourceInfoImpl> dataSourceList = new ArrayList<>();

        if( config.hasPath(JDBCDATASOURCEGROUP_PATH) ) {
            Map<String,ConfigValue> dataSourceMap = 
                    HOCONHelpers.getMap( config, JDBCDataSourceGroup.class, JDBCDATASOURCES_MAP_PATH );
            // A null map from the helper simply contributes no sources.
            if( dataSourceMap != null ) {
                for( Map.Entry<String, ConfigValue> ent : dataSourceMap.entrySet() ) {
                    DataSourceInfoImpl dsi = new DataSourceInfoImpl( env, ent.getKey(), ent.getValue() );
                    dataSourceList.add( dsi );
                }
            }
        }

        if( config.hasPath(JDBCDATASOURCE_PATH) ) {
            DataSourceInfoImpl dsi = new DataSourceInfoImpl( env, config );
            dataSourceList.add( dsi );
        }

        return dataSourceList;
    }

    /**
     * Reads the name attribute, then walks the child nodes. Each uri and driver tag may appear at
     * most once, each param is dispatched by its name attribute, and any other element tag is
     * rejected; non-element children such as text are skipped.
     */
    DataSourceInfoImpl(TypecheckEnv env, Element elt) throws StreamBaseException {
        // Records that jdbc-quote-strings was given explicitly, so a uri tag appearing after it
        // does not replace that choice with the vertica default.
        boolean quoteStringsSet = false;

        this.typecheckEnv = env;

        this.dataSourceName = elt.getAttribute("name");
        Msg.debug("found data-source \"{0}\"", dataSourceName);
        // The name must pass Util.isValidIdentifier, or construction fails before any children are
        // read.
        if (!Util.isValidIdentifier(this.dataSourceName)) {
            throw new StreamBaseException(Msg.format("Invalid data-source name \"{0}\"",
                    this.dataSourceName));
        }

        for (Node c = elt.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                final Element celt = (Element) c;
                final String tagname = celt.getTagName();
                // Read for every element, since uri, driver and param all take their value from
                // this attribute.
                final String value = celt.getAttribute("value");

                if ("uri".equals(tagname)) {
                    if (this.uri != null) {
                        throw new StreamBaseException(
                                                      "Conf file can only have 1 <uri> tag per jdbc data-source");
                    }
                    this.uri = value;
                    // If jdbc-quote-strings comes after the uri tag, its own assignment overwrites
                    // this default anyway, so the explicit setting wins in either order.
                    if (uri.startsWith("jdbc:vertica:")) {
                        this.vertica = true;
                        if (!quoteStringsSet) {
                            this.quoteStrings = true;
                        }
                    }
                } else if ("driver".equals(tagname)) {
                    if (this.driverClass != null) {
                        throw new StreamBaseException(
                                                      "Conf file can only have 1 <driver> tag per jdbc data-source");
                    }
                    this.driverClass = value;
                } else if ("param".equals(tagname)) {
                    final String pname = celt.getAttribute("name");
                    // A NumberFormatException from any numeric param is turned into a
                    // StreamBaseException naming the value and param; a bad regular expression
                    // from Pattern.compile is not caught here and propagates as is.
                    try {
                        if (JDBC_TIMEOUT_PARAM.equals(pname)) {
                            this.timeout = Integer.parseInt(value);
                        } else if (JDBC_QUERY_TIMEOUT_PARAM.equals(pname)) {
                            // Parsed as an int and then widened, so values beyond the int range
                            // are rejected even though the field is a long.
                            this.queryTimeoutMs = Integer.parseInt(value);
                        } else if (JDBC_FETCH_SIZE_PARAM.equals(pname)) {
                            // Integer.valueOf gives a non-null fetchSize, which getFetchSize
                            // callers can tell apart from the unset null.
                            this.fetchSize = Integer.valueOf(value);
                        } else if (JDBC_BATCH_SIZE_PARAM.equals(pname)) {
                            this.batchSize = Integer.parseInt(value);
                        } else if (JDBC_BATCH_TIMEOUT_MS.equals(pname)) {
                            this.batchTimeout = Long.parseLong(value);
                        } else if (JDBC_RETRY_SQLSTATE_PARAM.equals(pname)) {
                            // A repeated retry state is stored once, so the list acts as an
                            // ordered set.
                            if (!retrySQLStates.contains(value)) {
                                retrySQLStates.add(value);
                            }
                        } else if (JDBC_SHARE_CONNECTION_PARAM.equals(pname)) {
                            // Boolean.valueOf never throws; any text other than true, in any
                            // letter case, yields false.
                            shareConnections = Boolean.valueOf(value);
                        } else if (JDBC_USE_CONNECTION_POOL_PARAM.equals(pname)) {
                            useConnectionPool = Boolean.valueOf(value);
                        } else if (JDBC_MAXIMUM_CONNECTIONS_PARAM.equals(pname)) {
                            maximumPooledConnections = Integer.parseInt(value);
                        } else if (JDBC_MINIMUM_CONNECTIONS_PARAM.equals(pname)) {
                            minimumPooledConnections = Integer.parseInt(value);
                        } else if (JDBC_INITIAL_CONNECTIONS_PARAM.equals(pname)) {
                            initialPooledConnections = Integer.parseInt(value);
                        } else if (JDBC_CONNECTION_WAIT_TIMEOUT_PARAM.equals(pname)) {
                            connectionWaitTimeoutMs = Integer.parseInt(value);
                        } else if (JDBC_QUOTE_STRINGS_PARAM.equals(pname)) {
                            this.quoteStrings = Boolean.valueOf(value);
                            quoteStringsSet = true;
                        } else if (JDBC_RECONNECT_REGEXP.equals(pname)) {
                            reconnectRegexp.add(Pattern.compile(value));
                        } else if (JDBC_DONT_RECONNECT_REGEXP.equals(pname)) {
                            dontReconnectRegexp.add(Pattern.compile(value));
                        } else if (JDBC_RECONNECT_NUM.equals(pname)) {
                            numReconnectAttempts = Integer.parseInt(value);
                        } else if (JDBC_TYPECHECK_RECONECT_NUM.equals(pname)) {
                            numTypecheckReconnectAttempts = Integer.parseInt(value);
                        } else if (JDBC_RECONNECT_SLEEP.equals(pname)) {
                            reconnectSleep = Long.parseLong(value);
                        } else if (JDBC_STORED_PROC_RETURN_TYPE.equals(pname)) {
                            storedProcReturnType = Integer.parseInt(value);
                        } else if (JDBC_CONNECTION_TIMEOUT.equals(pname)) {
                            // The jdbc-connection-timeout param feeds idleTimeout, the idle-expiry
                            // limit used by the pool, not a connect timeout.
                            idleTimeout = Integer.parseInt(value);
                        } else if (JDBC_ZERO_VALUE_PARAM.equals(pname)) {
                            // The index comes from its own attribute; a non-numeric index throws
                            // NumberFormatException, which the catch reports using the value
                            // attribute and the param name.
                            Integer index = new Integer(celt.getAttribute(INDEX_KEY));
                            Msg.debug("jdbc-zero-value index=" + index + " value =" + value);
                            zeroOverrides.put(index, value);
                        } else if (JDBC_ATTEMPT_TRANSACTION_ISOLATION.equals(pname)) {
                            this.attemptTransactionIsolation = Boolean.parseBoolean(value);
                        } else {
                            Msg.debug2("jdbc data-source param: " + pname + " = " + value);
                            // Every unrecognised param name becomes a driver property, so a
                            // misspelt jdbc-* name silently reaches the driver instead of failing.
                            props.setProperty(pname, value);
                        }
                    } catch (NumberFormatException e) {
                        throw new StreamBaseException(Msg.format(
                                "Invalid number format \"{0}\" for parameter {1}", value, pname));
                    }
                } else {
                    throw new StreamBaseException(
                                                  "Illegal tag in jdbc data-source sbconf section: "
                                                          + tagname);
                }
                // Logs the running state after each element, so the debug output traces how
                // settings accumulate in document order.
                Msg.debug("jdbc data-source; name: " + dataSourceName + " tag: " + tagname
                          + " value: " + value + " timeout: " + this.timeout + " fetchSize: "
                          + fetchSize + " batchSize: " + this.batchSize + "retrySQLStates: "
                          + retrySQLStates + "attemptTransactionIsolation: " + attemptTransactionIsolation);
            }
        }

        if (this.uri == null) {
            throw new StreamBaseException(Msg.format(
                    "required tag <uri> missing from jdbc data-source {0}", this.dataSourceName));
        }

        if (this.driverClass == null) {
            throw new StreamBaseException(Msg.format(
                    "required tag <driver> missing from jdbc data-source {0}", this.dataSourceName));
        }

        // Shared and pooled modes cannot both apply, because getConnection would silently prefer
        // sharing.
        if (this.shareConnections && this.useConnectionPool)
        {
            throw new StreamBaseException(Msg.format( "Only one of {0} and {1} can be set to true",
                    JDBC_SHARE_CONNECTION_PARAM, JDBC_USE_CONNECTION_POOL_PARAM) );
        }

        // By default, any error message triggers a reconnect.
        if (reconnectRegexp.size() == 0) {
            // With no configured pattern, ".*" matches any message, so every error not vetoed by
            // dontReconnectRegexp counts as a reconnect error.
            reconnectRegexp.add(Pattern.compile(".*"));
        }
    }

    /**
     * Builds a group member. The name is the map key, and the entry's value is turned into a
     * Config whose fields are read with no prefix.
     */
    DataSourceInfoImpl( TypecheckEnv env, String dataSourceName, ConfigValue dataSourceConfigValue )
            throws StreamBaseException
    {
        typecheckEnv = env;

        this.dataSourceName = dataSourceName;
        Config dataSourceConfig = HOCONHelpers.asConfig
                ( dataSourceConfigValue, JDBCDATASOURCES_MAP_PATH + "." + dataSourceName );

        // The prefix is empty because the converted Config is rooted at the entry itself.
        initDataSourceInfoImpl( dataSourceConfig, "" );
    }

    DataSourceInfoImpl( TypecheckEnv env, Config dataSource )
            throws StreamBaseException
    {
        typecheckEnv = env;

        // The name is required; the other fields are read with the full single-source path as
        // prefix, since this Config is the whole document.
        if( (this.dataSourceName = HOCONHelpers.getString( dataSource, NAME_PATH )) != null ) {
            Msg.debug("found data-source \"{0}\"", this.dataSourceName);
            initDataSourceInfoImpl( dataSource, JDBCDATASOURCE_PATH + "." );
        }
        else
        {
            throw new StreamBaseException( Msg.format(
                                           "internal error: data source is missing required {0} property", "name") );
        }
    }

    /**
     * Each optional field is fetched through a HOCONHelpers getter. A null result leaves the
     * field's default in place, while a value overwrites it. The URL and driver class are
     * required, and failing either aborts construction.
     */
    private void initDataSourceInfoImpl( Config dataSource, String fieldPrefix )
            throws StreamBaseException
    {
        // This flag is still false at the vertica check, because quoteStrings is read further
        // down; an explicit quoteStrings value then overwrites the vertica default.
        boolean quoteStringsSet = false;

        if( (uri = HOCONHelpers.getString( dataSource, JDBCDataSource.class, fieldPrefix + URL_PATH )) != null ) {

            // The URL may be stored in a form that maybeDecipher converts before the vertica
            // prefix test and all later use.
            uri = maybeDecipher(uri);

            if( uri.startsWith("jdbc:vertica:") ) {
                vertica = true;
                if( !quoteStringsSet )
                    quoteStrings = true;
            }

            if( (driverClass = HOCONHelpers.getString( dataSource, JDBCDataSource.class, fieldPrefix + DRIVER_PATH )) == null ) {
                throw new StreamBaseException(Msg.format(
                    "internal error: data source {0} is missing required {1} property",
                        dataSourceName, fieldPrefix + DRIVER_PATH));
            }

            Integer intValue;
            Long longValue;
            Boolean booleanValue;
            String stringValue;
            List<String> stringListValue;
            List<? extends Config> objectListValue;
            Map<String,ConfigValue> mapValue;

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + OPERATION_TIMEOUT_PATH )) != null ) {
                timeout = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + QUERY_TIMEOUT_PATH )) != null ) {
                queryTimeoutMs = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + FETCH_SIZE_PATH )) != null ) {
                fetchSize = intValue;
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + OPERATION_BATCH_SIZE_PATH )) != null ){
                batchSize =  intValue.intValue();
            }

            if( (longValue = HOCONHelpers.getLong( dataSource, JDBCDataSource.class, fieldPrefix + BATCH_TIMEOUT_PATH)) != null ) {
                batchTimeout = longValue.longValue();
            }

            // Every listed state is appended, so duplicates from this list are kept, unlike the
            // XML path.
            if( (stringListValue = HOCONHelpers.getStringList( dataSource, JDBCDataSource.class, fieldPrefix + RETRY_SQL_STATE_PATH )) != null ) {
                for( String retry : stringListValue ) {
                    retrySQLStates.add( retry );
                }
            }

            if( (booleanValue = HOCONHelpers.getBoolean( dataSource, JDBCDataSource.class, fieldPrefix + SHARE_CONNECTION_PATH)) != null ) {
                shareConnections = booleanValue.booleanValue();
            }

            if( (booleanValue = HOCONHelpers.getBoolean( dataSource, JDBCDataSource.class, fieldPrefix + USE_CONNECTION_POOL_PATH)) != null ) {
                useConnectionPool = booleanValue.booleanValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + MAX_CONNECTIONS_PATH)) != null ) {
                maximumPooledConnections = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + MIN_CONNECTIONS_PATH)) != null ) {
                minimumPooledConnections = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + INITIAL_CONNECTIONS_PATH)) != null ) {
                initialPooledConnections = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + CONNECTION_WAIT_PATH)) != null ) {
                connectionWaitTimeoutMs = intValue.intValue();
            }

            if( (booleanValue = HOCONHelpers.getBoolean( dataSource, JDBCDataSource.class, fieldPrefix + ATTEMPT_TRANSACTION_ISOLATION_PATH)) != null ) {
                attemptTransactionIsolation = booleanValue.booleanValue();
            }

            if( (booleanValue = HOCONHelpers.getBoolean( dataSource, JDBCDataSource.class, fieldPrefix + QUOTE_STRINGS_PATH)) != null ) {
                quoteStrings = booleanValue.booleanValue();
                quoteStringsSet = true;
            }

            // Each list element is its own Config holding an index and a value field.
            if( (objectListValue = HOCONHelpers.getConfigList( dataSource, JDBCDataSource.class, fieldPrefix + ZERO_VALUES_PATH)) != null ) {
                for( Config config : objectListValue ) {
                    // An entry that lacks either the index or the value is skipped without error.
                    if( (intValue = HOCONHelpers.getInt( config, ZeroValue.class, INDEX_KEY)) != null &&
                        (stringValue = HOCONHelpers.getString( config, ZeroValue.class, VALUE_KEY)) != null ) {

                        zeroOverrides.put( intValue, stringValue );
                    }
                }
            }

            // Patterns are appended in list order; an invalid pattern throws the unchecked
            // PatternSyntaxException out of the constructor.
            if( (stringListValue = HOCONHelpers.getStringList( dataSource, JDBCDataSource.class, fieldPrefix + RECONNECT_REGEXPS_PATH)) != null ) {
                for( String regexp : stringListValue ) {
                    reconnectRegexp.add( Pattern.compile(regexp) );
                }
            }

            if( (stringListValue = HOCONHelpers.getStringList( dataSource, JDBCDataSource.class, fieldPrefix + DONT_RECONNECT_REGEXPS_PATH)) != null ) {
                for( String regexp : stringListValue ) {
                    dontReconnectRegexp.add( Pattern.compile(regexp) );
                }
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + MAX_RECONNECT_ATTEMPTS_PATH)) != null ) {
                numReconnectAttempts = intValue.intValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + MAX_TYPECHECK_RECONNECT_ATTEMPTS_PATH)) != null ) {
                numTypecheckReconnectAttempts = intValue.intValue();
            }

            if( (longValue = HOCONHelpers.getLong( dataSource, JDBCDataSource.class, fieldPrefix + RECONNECT_SLEEP_PATH)) != null ) {
                reconnectSleep = longValue.longValue();
            }

            if( (intValue = HOCONHelpers.getInt( dataSource, JDBCDataSource.class, fieldPrefix + CONNECTION_TIMEOUT_PATH)) != null ) {
                idleTimeout = intValue.intValue();
            }

            // The user name is deciphered before being stored under the standard JDBC user key.
            if( (stringValue = HOCONHelpers.getString( dataSource, JDBCDataSource.class, fieldPrefix + USER_PATH)) != null ) {
                props.setProperty( JDBC_USER_PROPERTY, maybeDecipher(stringValue) );
            }

            // The password is stored under the standard JDBC password key after passing through
            // maybeDecipher.
            if( (stringValue = HOCONHelpers.getString( dataSource, JDBCDataSource.class, fieldPrefix + PASSWORD_PATH)) != null ) {
                stringValue = maybeDecipher(stringValue);
                props.setProperty( JDBC_PASSWORD_PROPERTY, maybeDecipher(stringValue) );
            }

            // These run after user and password are set, so an additional argument named user or
            // password replaces them; each value is deciphered before being stored.
            if( (mapValue = HOCONHelpers.getMap( dataSource, JDBCDataSource.class, fieldPrefix + ADDITIONAL_DRIVER_ARGS_PATH )) != null ) {
                for( Map.Entry<String, ConfigValue> ent : mapValue.entrySet() ) {
                    String paramName = ent.getKey();
                    String paramValue = HOCONHelpers.asString
                            ( ent.getValue(), fieldPrefix + ADDITIONAL_DRIVER_ARGS_PATH + "." + ent.getKey() );
                    Msg.debug2("jdbc data-source param: " + paramName + " = " + paramValue);
                    props.setProperty(paramName, maybeDecipher(paramValue));
                }
            }

            // By default, any error message triggers a reconnect.
            if (reconnectRegexp.size() == 0) {
                reconnectRegexp.add(Pattern.compile(".*"));
            }
        }
        else
        {
            // Reached when the URL is absent, which makes it a required field.
            throw new StreamBaseException( Msg.format(
                                           "internal error: data source {0} is missing required {1} property",
                                           dataSourceName, fieldPrefix + URL_PATH) );
        }
    }

    /**
     * Delegates to MasterSecretManager.decryptIfNeeded. If that throws SecurityRuntimeException,
     * the error is logged at debug level and the argument is returned unchanged. The annotation
     * silences a deprecation warning on this call.
     */
    @SuppressWarnings("deprecation")
    private String maybeDecipher(String arg) {
        try {
            return MasterSecretManager.getInstance().decryptIfNeeded(arg);
        } catch (SecurityRuntimeException e) {
            // ignore encryption errors and assume that stored value is plaintext
            Msg.debug(e);
            return arg;
        }
    }

    /**
     * Retrieves the JDBC URI.
     */
    @Override
    public String getURI() {
        return uri;
    }

    /**
     * Returns the driver properties for this data source.
     */
    @Override
    public Properties getProperties() {
        // Returns the live Properties object, so changes made by a caller affect every later
        // connection opened by this source.
        return props;
    }

    /**
     * Returns the Java class name of the JDBC Driver.
     */
    @Override
    public String getDriverClass() {
        return driverClass;
    }

    /**
     * Returns the connection open/close timeout value, in milliseconds.
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns the query timeout value, in milliseconds.
     */
    @Override
    public long getQueryTimeoutMs() {
        return queryTimeoutMs;
    }

    /**
     * Returns the data-source name.
     */
    @Override
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Returns the fetch size. null is treated as "do not set".
     */
    @Override
    public Integer getFetchSize() {
        return fetchSize;
    }

    /**
     * Returns the batch size. 0 is treated as "do not batch".
     */
    @Override
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Returns the batch timeout, the time a batched write must be flushed, in ms.
     */
    @Override
    public long getBatchTimeout() {
        return batchTimeout;
    }

    /**
     * Returns the list of SQL states that indicate a connection failure that
     * should trigger a retry.
     */
    @Override
    public List<String> getRetrySQLStates() {
        // Returns the internal list itself, not a copy.
        return retrySQLStates;
    }

    /**
     * Returns true if this data source uses a single, shared connection to the database (as encoded in the
     * StreamBase config file).
     */
    @Override
    public boolean shareConnections() {
        return shareConnections;
    }
    
    /**
     * Returns true if this data source uses a connection pool to the database
     * (as encoded in the StreamBase config file).
     */
    @Override
    public boolean poolConnections() {
        return useConnectionPool;
    }

    /**
     * Returns true if string values should be quoted for this data source.
     */
    @Override
    public boolean quoteStrings() {
        return quoteStrings;
    }

    @Override
    public int getMaximumPooledConnections()
    {
        return maximumPooledConnections;
    }

    @Override
    public int getMinimumPooledConnections()
    {
        return minimumPooledConnections;
    }

    @Override
    public int getInitialPooledConnections()
    {
        return initialPooledConnections;
    }

    @Override
    public int getConnectionWaitTimeoutMilliseconds()
    {
        return connectionWaitTimeoutMs;
    }

    @Override
    public int storedProcReturnType() {
        return storedProcReturnType;
    }

    @Override
    public Map getZeroOverrides() {
        // Returns the internal map itself, as a raw Map typed Integer to String.
        return zeroOverrides;
    }

    @Override
    public boolean isVertica() {
        return vertica;
    }

    @Override
    public Connection getConnection() throws StreamBaseException {
        // Uses the configured attempt count; typecheck callers can pass
        // numTypecheckReconnectAttempts to the overload instead.
        return getConnection(numReconnectAttempts());
    }

    @Override
    public Connection getConnection(int numReconnectAttempts) throws StreamBaseException {
        // The shared and pooled paths either return a connection or throw, so ret stays null only
        // when neither mode is configured, and each call then opens a new connection.
        Connection ret = null;
        if (shareConnections) {
            ret = getSharedConnection(numReconnectAttempts);
        } else if (useConnectionPool) {
            ret = getPooledConnection(numReconnectAttempts);
        }

        if (ret == null) {
            ret = actuallyGetConnectionWithReconnect(numReconnectAttempts);
        }

        return ret;
    }

    /**
     * Returns the connections currently opened by this data source.
     */
    @Override
    public List<Connection> getOpenConnections()
    {
        // Returns the live list that the open and release paths change under its own monitor;
        // iterating it without holding that monitor can race with those changes.
        return connections;
    }

    /**
     * Under the lock, the first recorded connection is reused while isValid says it is usable.
     * Otherwise it is closed, the list cleared, and a new connection opened, which
     * actuallyGetConnection appends as the new first element.
     */
    private Connection getSharedConnection(int numReconnectAttempts) throws StreamBaseException {
        assert shareConnections;

        m_sharedConnectionLock.lock();
        try {
            // Check for existing live shared connection
            if (!connections.isEmpty())
            {
                if (isValid(connections.get(0))) {
                    return connections.get(0);
                }
                else {
                    Util.close(connections.get(0));
                    // The whole list is cleared rather than one element removed, since in shared
                    // mode it is expected to hold only the shared connection.
                    connections.clear();
                }
            }

            // Can't reuse previously open connection , so set up a new one
            return actuallyGetConnectionWithReconnect(numReconnectAttempts);
        } finally {
            m_sharedConnectionLock.unlock();
        }
    }

    /**
     * Checks whether the connection is valid. Returns true if the connection
     * is not closed. False otherwise.
     *
     * @param conn
     * @return boolean
     */
    @Override
    public boolean isValid(Connection conn) {
        // A null connection is invalid. When the connection's class name ends in the suffix tested
        // below, a nonzero compiler timeout is set and a runtime environment exists, checkClosed
        // runs on the executor and is bounded by that timeout. A timeout, a failure or an
        // interrupt each count as invalid. Every other connection is checked inline.
        if (conn == null) {
            return false;
        }
        else if ((conn.getClass().getName().endsWith(".SybConnection"))
             && (CompilerProperties.getInstance().JDBC.TIMEOUT_CONN_IS_CLOSED_MS != 0)
             && (runtimeEnv != null)) {
            // For Sybase connections, run the check on a separate thread so that
            // it can be bounded by a timeout.
            Future<Boolean> future = runtimeEnv.getExecutorService().submit(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return checkClosed(conn);
                        }
                    }
            );

            try {
                // The wait is bounded by the compiler property, in milliseconds; for example a
                // value of 2000 gives up after two seconds and reports the connection invalid.
                return future.get(CompilerProperties.getInstance().JDBC.TIMEOUT_CONN_IS_CLOSED_MS,
                        TimeUnit.MILLISECONDS).booleanValue();
            }
            catch (TimeoutException e) {
                Msg.warn("Timed out trying to close the connection ",e);
                return false;
            }
            catch (ExecutionException e) {
                Msg.debug(e.getCause());
                return false;
            }
            catch (InterruptedException e) {
                return false;
            }
        }
        else {
            return checkClosed(conn);
        }
    }

    /**
     * Returns true when the connection is usable, despite the name. A closed connection, or one
     * whose getTransactionIsolation call throws SQLException or NullPointerException, yields
     * false.
     */
    private boolean checkClosed(Connection conn) {
        try {
            if (conn.isClosed()) {
                return false;
            }
            else {
                // A cheap call to the driver that makes a broken connection
                // fail here rather than later.
                conn.getTransactionIsolation();
                return true;
            }
        } catch (SQLException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void releaseConnection(Connection connection) {

        // Pooled connections go back to the idle deque, and unshared ones are closed. A shared
        // connection is left open, because getSharedConnection reuses it.
        if (useConnectionPool) {
            returnConnectionToPool(connection);
        }
        else if (!shareConnections) {
            actuallyReleaseConnection(connection);
        }
    }

    /**
     * Release all the resources associated with the connection
     * @param connection
     */
    @Override
    public void actuallyReleaseConnection(Connection connection) {
        // The statement cache entry is removed first and its statements closed, then the
        // connection is closed and dropped from the connections list under that list's monitor. A
        // null argument does nothing.
        if (connection != null) {
            m_availableConnections.remove(connection);
            StatementCache stmtCache = m_statementCaches.remove(connection);
            if (stmtCache!=null) {
                stmtCache.clear();
            }
            Msg.debug("Releasing connection {0}", connection);
            Util.close(connection);
            synchronized( connections ) {
                connections.remove(connection);
            }
            Msg.debug("Connection count: {0}", connections.size());
        }
    }

    /**
     * Check with the statement cache for a statement and if it exists
     * return it. Otherwise create a statement and return it.
     * @param connection
     * @return Statement
     * @throws SQLException
     */
    @Override
    public Statement getStatement(Connection connection) throws SQLException {
        // A pooled connection hands out its cached Statement with the query timeout applied in
        // whole seconds, for example 2500 ms becomes 3 s. Other connections get a fresh statement,
        // and no timeout is set on it here.
        Statement stmt = null;
        StatementCache stmtCache = m_statementCaches.get(connection);
        if (stmtCache != null) {
            stmt = stmtCache.getStatement();
            stmt.setQueryTimeout((int)Math.ceil(getQueryTimeoutMs() / 1000.0));
        }
        else {
            stmt = connection.createStatement();
        }
        return stmt;
    }

    /**
     * Check with the statement cache for a prepared statement and if it exists
     * return it. Otherwise create a prepared statement and return it.
     * @param connection
     * @param sql
     * @return PreparedStatement
     * @throws SQLException
     */
    @Override
    public PreparedStatement getPreparedStatement(Connection connection, String sql) throws SQLException {
        // Works like getStatement but keyed by the SQL text, so a pooled connection reuses the
        // prepared statement last released for the same SQL.
        PreparedStatement stmt = null;
        StatementCache stmtCache = m_statementCaches.get(connection);
        if (stmtCache != null) {
            stmt = stmtCache.getPreparedStatement(sql);
            stmt.setQueryTimeout((int)Math.ceil(getQueryTimeoutMs() / 1000.0));
        }
        else {
            stmt = connection.prepareStatement(sql);
        }
        return stmt;
    }

    /**
     * If the connection is pooled, then the given statement is put back into the pool of the
     * specified connection for later use.
     * Otherwise, the statement is closed immediately.
     * @param connection
     * @param stmt
     * @param sql
     */
    @Override
    public void releaseStatement(Connection connection, Statement stmt, String sql) {
        // CallableStatement is tested before PreparedStatement because it extends it; reversing
        // the order would file callable statements in the prepared cache. Statements on
        // connections without a cache are closed, and a null statement is ignored.
        StatementCache stmtCache = m_statementCaches.get(connection);
        if (stmtCache != null && stmt != null) {
            if (stmt instanceof java.sql.CallableStatement) {
                java.sql.CallableStatement cStmt = (java.sql.CallableStatement)stmt;
                assert cStmt != null;
                stmtCache.releaseCallableStatement(sql, cStmt);
            }
            else if (stmt instanceof java.sql.PreparedStatement) {
                java.sql.PreparedStatement pStmt = (java.sql.PreparedStatement)stmt;
                assert pStmt != null;
                stmtCache.releasePreparedStatement(sql, pStmt);
            }
            else {
                stmtCache.releaseStatement(stmt);
            }
        }
        else if (stmt!=null) {
            Util.close(stmt);
        }
    }

    /**
     * If connection pooling  is turned on, then perform the following:
     * (1) release the statement back into the pool
     * (2) return the connection to the connection pool.
     * @param connection
     * @param stmt
     * @param sql
     * @return true if pooled is turned on.
     */
    @Override
    public boolean releaseIfPooled(Connection connection, Statement stmt, String sql) {
        // Returns the connection only after its statement, so the statement is back in the cache
        // before another caller can take the connection.
        if (useConnectionPool) {
            releaseStatement(connection, stmt, sql);
            releaseConnection(connection);
        }
        return useConnectionPool;
    }

    /**
     * Check with the statement cache for a callable statement and if it exists
     * return it. Otherwise create a callable statement and return it.
     * @param connection
     * @param sql
     * @return CallableStatement
     * @throws SQLException
     */
    @Override
    public CallableStatement getCallableStatement(Connection connection, String sql) throws SQLException {
        // Works like getPreparedStatement, using the callable cache and prepareCall.
        CallableStatement stmt = null;
        StatementCache stmtCache = m_statementCaches.get(connection);
        if (stmtCache != null) {
            stmt = stmtCache.getCallableStatement(sql);
            stmt.setQueryTimeout((int)Math.ceil(getQueryTimeoutMs() / 1000.0));
        }
        else {
            stmt = connection.prepareCall(sql);
        }
        return stmt;
    }

    /**
     * With 0 attempts it makes one try and lets the error propagate. Otherwise each failure is
     * logged and followed by a sleep. For example, with 3 attempts that all fail, tries 0, 1 and 2
     * each log and sleep, and then the first exception is thrown. With -1 it loops until a
     * connection opens.
     */
    private Connection actuallyGetConnectionWithReconnect(int numReconnectAttempts) throws StreamBaseException {
        if (numReconnectAttempts == JDBC_NO_RECONNECT) {
            return actuallyGetConnection();
        }

        StreamBaseException except = null;
        int i = 0;
        while (numReconnectAttempts == JDBC_ALWAYS_RECONNECT
                || i < numReconnectAttempts) {
            try {
                return actuallyGetConnection();
            } catch (StreamBaseException e) {
                if (except == null) {
                    except = e;
                }
                Msg.error(Msg.format(
                                     "Exception while trying to establish JDBC connection, attempt {0}: {1}",
                                     i, e.getMessage()), e);
                Util.sleep(reconnectSleep());
            }
            i++;
        }
        throw except;
    }

    /**
     * Registers the driver on first use, opens the connection, turns on auto-commit and records it
     * in connections. An SQLException is rethrown with its message only; any other Throwable is
     * passed through DtmUtils.checkForTransactionException and attached as the cause.
     */
    private Connection actuallyGetConnection() throws StreamBaseException {
        Msg.debug(Msg.format("data-source: {0} uri: {1} driver class: {2}", dataSourceName, uri,
                             driverClass));
        ensureRegistered();

        Connection c = null;
        try {
            c = getDatabaseConnecton();
            c.setAutoCommit(true); // sb never commits!
            synchronized( connections ) {
                connections.add(c);
            }
            Msg.debug(Msg.format("Established JDBC Connection to {0}: {1} count={2}", uri, c,
                                 connections.size()));
            return c;
        } catch (SQLException e) {
            Msg.debug(e);
            Util.close(c);
            throw new StreamBaseException(Msg.format(
                                                     "SQLException while retrieving JDBC Connection: {0}", e.getMessage()));
        } catch (Throwable t) {
            Util.close(c);
            Throwable cause = DtmUtils.checkForTransactionException(t);
            throw new StreamBaseException("Unexpected exception while retrieving JDBC Connection",
                    cause);
        }
    }

    /**
     * Register the database driver if it is not already registered.
     * @throws StreamBaseException
     */
    protected void ensureRegistered() throws StreamBaseException {
        // DriverManager is asked first whether any driver accepts the URI; if one does, nothing is
        // loaded. Otherwise the class is loaded through the typecheck environment, instantiated,
        // wrapped by DriverFactory.makeDriver, and the wrapper is registered. Any failure in these
        // steps becomes a StreamBaseException.
        if (!registered) {
            // Check if driver is already loaded.
            try {
                DriverManager.getDriver(uri);
                registered = true;
            } catch (SQLException e1) {
                // do nothing - will try & register it below
            }
        }
        if (!registered) {
            try {
                final Class<?> c = typecheckEnv.loadClass(driverClass);
                final Driver d = (Driver) c.newInstance();
                wrapperDriver = DriverFactory.makeDriver(d);
                DriverManager.registerDriver(wrapperDriver);
                Msg.debug("Data source registered driver " + driverClass + " v "
                          + d.getMajorVersion() + "." + d.getMinorVersion() + " (instance "
                          + (wrapperDriver == null ? "null" : wrapperDriver.hashCode()) + ")");
            } catch (Exception e) {
                throw new StreamBaseException("Unable to load JDBC Driver class " + driverClass, e);
            }
            registered = true;
        }
    }

    /**
     * Hands wrapperDriver to DriverManager.deregisterDriver and clears it; registered stays true,
     * so a later ensureRegistered call does not register it again. Exceptions are logged as
     * warnings without the stack trace.
     */
    public void deregister() {
        if (registered) {
            try {
                DriverManager.deregisterDriver(wrapperDriver);
                if (Msg.debug()) {
                    Msg.debug("Data source deregistered driver " + driverClass + "(instance "
                            + (wrapperDriver == null ? null : wrapperDriver.hashCode()) + ")");
                }
                wrapperDriver = null;
            } catch (Exception e) {
                Msg.warn("Exception during jdbc driver deregistration: " + driverClass);
            }
        }
    }

    /**
    * Check if the exception message is such that a reconnect must be done and if yes, return true. Else, return false.
    * @param message
    * @return boolean
    */
    @Override
    public boolean isReconnectError(String message ){
        // Patterns use find, so they match anywhere in the message. For example, a message
        // "Connection reset by peer" with a no-reconnect pattern "reset" returns false even with
        // the default ".*" reconnect pattern. With no matches in either list the result is false.
        Msg.debug("exception message is: {0}", message);
        for (Pattern pat : dontReconnectRegexp) {
            Matcher m = pat.matcher(message);
            Msg.debug("Checking for nomatch pattern {0}", pat);
            if (m.find()) {
                return false;
            }
        }
        for (Pattern pat : reconnectRegexp) {
            Matcher m = pat.matcher(message);
            Msg.debug("Checking pattern {0}", pat.toString());
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    /**
    * Returns the number of times that a connection must be retried if it fails.
    * @return int
    */
    @Override
    public int numReconnectAttempts() {
        return numReconnectAttempts;
    }

    @Override
    public long reconnectSleep() {
        return reconnectSleep;
    }

    /**
    * Returns true if the connection must be retried on failure. Else, returns false.
    * @return boolean
    */
    @Override
    public boolean canReconnect() {
        // True for -1 (retry forever) and for any count other than 0.
        return numReconnectAttempts != JDBC_NO_RECONNECT;
    }

    @Override
    public String getEncodedText() {
        // Produces three key=value items: the data source name, batching (true when the batch size
        // is above 0), and supportsPrepare (false when vertica is set).
        final String DELIM = "; ";
        return Util.join(DELIM, new String[] { "dataSource=" + getDataSourceName(),
                "batching=" + (getBatchSize() > 0), "supportsPrepare=" + !isVertica() });
    }

    @Override
    public long getIdleTimeout() {
        return idleTimeout;
    }

    @Override
    public int numTypecheckReconnectAttempts() {
        return numTypecheckReconnectAttempts;
    }

    /**
     * The assertion allows only a single assignment; until this call, isServer relies on the
     * whitebox flag alone and isValid skips the time-bounded check.
     */
    public void setRuntimeEnv(RuntimeEnv runtimeEnv) {
        assert this.runtimeEnv == null;
        this.runtimeEnv = runtimeEnv;
    }

    @Override
    public boolean attemptTransactionIsolation() {
        return attemptTransactionIsolation;
    }

    /**
     * Create a new connection to the database.
     * @return Connection
     * @throws SQLException
     */
    protected Connection getDatabaseConnecton() throws SQLException {
        // Protected so a subclass can supply connections without DriverManager; every open in this
        // class goes through here.
        return DriverManager.getConnection(uri, props);
    }

    /**
     * Makes isServer report true, so startPool can start creating initial connections without a
     * server.
     */
    protected void whiteboxSetIsServer(boolean value) {
        m_whiteboxIsServer = value;
    }

    /**
     * Runs on the first pooled request. The manager thread is started only if idle expiry is on,
     * or if initial connections are wanted in a server. A shutdown hook is registered that calls
     * cleanupPool.
     */
    private void startPool() {
        if (m_poolStarted) {
            return;
        }
        m_poolStarted = true;

        synchronized (m_lifecycleLock) {
            boolean createInitialConnections = false;
            if (initialPooledConnections > 0 && isServer()) {
                createInitialConnections = true;
            }
            if ((idleTimeout > 0 || createInitialConnections) && m_expiredConnectionThread == null) {
                m_expiredConnectionThread = new ConnectionManagerThread(createInitialConnections);
                m_expiredConnectionThread.start();
            }
            // Close the pool's connections and stop the manager thread on shutdown.
            Msg.debug("Registering shutdown hook for data source " + dataSourceName);
            Shutdown.addShutdownHook(new Thread() {
                @Override
                public void run() {
                    Msg.debug("Running shutdown hook for data source " + dataSourceName);
                    cleanupPool();
                }
            });
        }
    }

    /**
     * Does nothing unless the pool was started. It signals the manager thread to stop and empties
     * the idle deque, then releases every recorded connection. It iterates a snapshot array
     * because actuallyReleaseConnection removes entries from the list during the loop. A failure
     * on one connection is logged and the loop moves on.
     */
    void cleanupPool() {
        if (! m_poolStarted) {
            return;
        }

        synchronized (m_lifecycleLock) {
            if (m_expiredConnectionThread != null) {
                m_expiredConnectionThread.done();
            }

            // This evicts all the pending connections.
            // We don't want any dangling connections.
            m_availableConnections.clear();

            // This closes all the connections
            for (Connection connection : connections.toArray(new Connection[0])) {
                try {
                    actuallyReleaseConnection(connection);
                }
                catch (Exception e) {
                    Msg.debug(e);
                }
            }

            m_poolStarted = false;
        }
    }

    /**
     * True when forced by the whitebox flag, or when the runtime environment reports a server.
     */
    private boolean isServer() {
        return m_whiteboxIsServer || (runtimeEnv != null && runtimeEnv.getStreamBaseServer() != null);
    }

    /**
     * Loops until it can return a connection. It first drains idle connections from the front,
     * discarding dead ones. Next it tries to open one within the cap, and otherwise it waits for a
     * returned connection. For example, with a cap of 2 and both connections in use, it waits up
     * to connectionWaitTimeoutMs and throws if none comes back; an interrupt restarts the loop.
     */
    private Connection getPooledConnection(int numReconnectAttempts) throws StreamBaseException {
        assert useConnectionPool;
        startPool();

        while (true) {
            // Always try with the available pooled connections
            PooledConnection pooledConn = null;
            Connection conn = null;
            while ((pooledConn  = m_availableConnections.pollFirst()) != null) {
                conn = pooledConn.getConnection();
                if (isValid(conn)) {
                    return conn;
                }
                else {
                    actuallyReleaseConnection(conn);
                }
            }

            // If no available connections, then open one if we can
            conn = openConnectionForPool(numReconnectAttempts);
            if (conn != null) {
                return conn;
            }

            // If we can't open one, then we must wait according to configured property
            try {
                // Wait forever
                if (connectionWaitTimeoutMs == 0) {
                    // A wait of 0 blocks until some caller returns a connection to the deque.
                    pooledConn = m_availableConnections.takeFirst();
                }
                else {
                    pooledConn = m_availableConnections.pollFirst(connectionWaitTimeoutMs, TimeUnit.MILLISECONDS);
                    if (pooledConn == null) {
                        throw new StreamBaseException(Msg.format(
                            "Connection not available from data source {0} after {1} milliseconds.",
                            dataSourceName, connectionWaitTimeoutMs));
                    }
                }

                conn = pooledConn.getConnection();
                if (isValid(conn)) {
                    return conn;
                }
                else {
                    actuallyReleaseConnection(conn);
                }
            }
            catch (InterruptedException e) {
                // keep trying
            }
        }
    }

    private Connection openConnectionForPool(int maxReconnectAttempts) throws StreamBaseException {
        Connection conn;

        // Count pending connections so that concurrent openers stay within the maximum
        synchronized (connections) {
            // For example, with a cap of 5, four open connections and one pending open, 1 + 4 >=
            // 5, so null tells the caller to wait instead.
            if (maximumPooledConnections > 0 &&
                m_numberPendingConnections + connections.size() >= maximumPooledConnections) {
                return null;
            }
            // The count is raised inside the monitor, but the open happens outside it, so a slow
            // driver does not block other threads that need the monitor.
            m_numberPendingConnections++;
            conn = null;
        }

        try {
            conn = actuallyGetConnectionWithReconnect(maxReconnectAttempts);
            // The cache is attached only after a successful open. On failure the exception
            // propagates after the finally block has decremented the pending count.
            m_statementCaches.put(conn, new StatementCache(conn));
        }
        finally {
            synchronized (connections) {
                m_numberPendingConnections--;
                assert m_numberPendingConnections >= 0;
            }
        }

        return conn;
    }

    /**
     * Resets auto-commit to true before the connection goes to the front of the deque for reuse.
     * If the reset throws, the connection is released and closed instead. A null argument is
     * ignored.
     */
    private void returnConnectionToPool(Connection conn) {
        try {
            if (conn != null) {
                conn.setAutoCommit(true);
                m_availableConnections.putFirst(new PooledConnection(conn));
            }
        }
        catch (Exception e) {
            // If we couldn't reset the connection, then maybe the connection is dead
            actuallyReleaseConnection(conn);
        }
    }

    /**
     * Counts idle connections waiting in the deque, not those handed out.
     */
    int getNumberOfAvailablePooledConnections()
    {
        return m_availableConnections.size();
    }

    /**
     * Pairs a connection with the time it was wrapped. Because returnConnectionToPool wraps it
     * afresh each time, the idle age counts from its latest return.
     */
    private static class PooledConnection {
        private Connection m_connection;
        private long m_insertionTimestamp = System.currentTimeMillis();

        PooledConnection(Connection connection) {
            this.m_connection = connection;
        }

        Connection getConnection() {
            return m_connection;
        }

        long getInsertionTimestamp() {
            return m_insertionTimestamp;
        }
    }

    /**
     * Each pooled connection has one spare slot for a plain Statement plus per-SQL maps of
     * prepared and callable statements. The getters remove what they hand out, so two users never
     * hold the same cached statement; the release methods put statements back.
     */
    private static class StatementCache {
        /**
         * Every statement handed out has its fetch size reset to 0, which JDBC treats as a
         * driver-chosen size, undoing any setting left by an earlier user.
         */
        private static final int DEFAULT_FETCH_SIZE = 0;

        StatementCache(Connection connection) {
            this.m_connection = connection;
        }

        /**
         * Empties the slot before use, so a concurrent caller creates a new statement instead of
         * sharing this one. A closed cached statement is replaced.
         */
        synchronized Statement getStatement() throws SQLException {
            Statement stmt = m_statement;
            m_statement = null;

            if (stmt!=null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt == null) {
                stmt = this.m_connection.createStatement();
            }

            stmt.setFetchSize(DEFAULT_FETCH_SIZE);

            return stmt;
        }

        /**
         * The first open statement released fills the empty slot. A different statement released
         * while the slot is full is closed, and closed statements are ignored.
         */
        void releaseStatement(Statement stmt)
        {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    if (m_statement == null) {
                        m_statement = stmt;
                    }
                    else if (stmt != m_statement) {
                        Util.close(stmt);
                    }
                }
            }
            catch (SQLException e) {
                Msg.debug(e);
            }
        }

        /**
         * Removing the entry hands ownership to the caller; a closed cached statement is replaced
         * by a new prepare of the same SQL.
         */
        PreparedStatement getPreparedStatement(String sql) throws SQLException {
            PreparedStatement stmt = m_preparedStatementCache.remove(sql);

            if (stmt!=null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt == null) {
                stmt = this.m_connection.prepareStatement(sql);
            }

            stmt.setFetchSize(DEFAULT_FETCH_SIZE);

            return stmt;
        }

        /**
         * When two users release statements for the same SQL, the later one takes the slot and the
         * earlier one is closed, so each SQL keeps at most one cached statement.
         */
        void releasePreparedStatement(String sql, PreparedStatement stmt) {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    PreparedStatement prevStmt = m_preparedStatementCache.put(sql, stmt);
                    if (prevStmt!=null && !prevStmt.isClosed()) {
                        prevStmt.close();
                    }
                }
            }
            catch (SQLException e) {
                Msg.debug(e);
            }
        }

        /**
         * Mirrors getPreparedStatement for callable statements, with the same removal rule.
         */
        CallableStatement getCallableStatement(String sql) throws SQLException {
            CallableStatement stmt = m_callableStatementCache.remove(sql);

            if (stmt!=null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt==null) {
                stmt = this.m_connection.prepareCall(sql);
            }

            stmt.setFetchSize(DEFAULT_FETCH_SIZE);

            return stmt;
        }

        /**
         * Mirrors releasePreparedStatement, keeping at most one cached callable statement per SQL
         * text.
         */
        void releaseCallableStatement(String sql, CallableStatement stmt) {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    CallableStatement prevStmt = m_callableStatementCache.put(sql, stmt);
                    if (prevStmt!=null && !prevStmt.isClosed()) {
                        prevStmt.close();
                    }
                }
            }
            catch (SQLException e) {
                Msg.debug(e);
            }
        }

        /**
         * Each map entry is removed through the iterator before its statement is closed, so
         * nothing left in the cache refers to a closed statement.
         */
        void clear() {
            if (m_statement!=null) {
                Util.close(m_statement);
                m_statement = null;
            }

            Iterator<Map.Entry<String, PreparedStatement>> it1 = m_preparedStatementCache.entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry<String, PreparedStatement> pair = it1.next();
                it1.remove();
                Util.close(pair.getValue());
            }

            Iterator<Map.Entry<String, CallableStatement>> it2 = m_callableStatementCache.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<String, CallableStatement> pair = it2.next();
                it2.remove();
                Util.close(pair.getValue());
            }
        }

        private final Connection m_connection;
        private Statement m_statement = null;
        private ConcurrentHashMap<String, PreparedStatement> m_preparedStatementCache = new ConcurrentHashMap<String, PreparedStatement>();
        private ConcurrentHashMap<String, CallableStatement> m_callableStatementCache = new ConcurrentHashMap<String, CallableStatement>();
    }

    /**
     * Inner class, so it reads the outer pool state directly and calls the outer open and release
     * methods.
     */
    private class ConnectionManagerThread extends Thread
    {
        private static final long DEFAULT_SLEEP_INTERVAL_MS = 1000L;

        public ConnectionManagerThread(boolean createInitialConnections)
        {
            // The thread name includes the data source name so each source's manager can be told
            // apart.
            super(dataSourceName + "_ConnectionManagerThread");
            // Initial connections are made only when the caller asked for them and the configured
            // count is positive.
            m_createInitialConnections = createInitialConnections && getInitialPooledConnections() > 0;
            m_expireIdleConnections = getIdleTimeout() > 0;
        }

        @Override
        public void run() {
            // First, each wake-up opens one initial connection, waiting about one second between
            // attempts. Once the target is reached, the thread moves to the expiry phase, if
            // enabled, or returns. For example, an initial count of 3 takes three iterations to
            // open, and the fourth ends the phase.
            long nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS;

            while (!m_done) {
                // Terminate if there is nothing to do
                if (! m_createInitialConnections && ! m_expireIdleConnections) {
                    return;
                }

                try {
                    if (m_createInitialConnections) {
                        // Connections opened by callers count toward the target, so the thread
                        // only tops up to the initial count.
                        int numConnections = DataSourceInfoImpl.this.connections.size();
                        if (numConnections > m_numInitialConnectionsAttempted) {
                            m_numInitialConnectionsAttempted = numConnections;
                        }

                        if (m_numInitialConnectionsAttempted < getInitialPooledConnections()) {
                            try {
                                // The counter rises before the attempt, so a failed open still
                                // uses up one of the initial slots; the failure is only logged.
                                m_numInitialConnectionsAttempted++;
                                Connection conn = openConnectionForPool(numReconnectAttempts());
                                // openConnectionForPool returns null when the cap is reached, and
                                // returnConnectionToPool ignores null.
                                returnConnectionToPool(conn);
                                Msg.debug(Msg.format("{0} created connection for the data source", getName()));
                            }
                            catch (Exception e) {
                                Msg.error(Msg.format("{0} failure creating connection for the data source", getName()), e);
                            }
                        }
                        else {
                            m_createInitialConnections = false;
                            Msg.debug(Msg.format("{0} done creating initial connections.", getName()));
                        }
                    }
                    else if (m_expireIdleConnections) {
                        // Idle expiry starts only after the initial connections are done, because
                        // the branches are exclusive.
                        nextSleepInterval = removeExpiredConnection();
                    }

                    // Waits on this thread object; done notifies the same object, so a stop
                    // request wakes the thread early.
                    Util.wait(this, nextSleepInterval);
                }
                catch (Throwable t) {
                    // log and rethrow
                    Msg.error(t);
                    // Rethrowing ends the thread, after which neither initial creation nor idle
                    // expiry continues.
                    throw t;
                }
            }
        }

        /**
         * Skips all work unless the total exceeds the minimum. It takes the oldest idle connection
         * from the back: an expired one is closed, and an unexpired one is put back with a sleep
         * long enough to reach its expiry. For example, a connection inserted at t=0 with a 30000
         * ms idle limit, checked at t=10000, gives 1000 + 20000 = 21000 ms.
         */
        private long removeExpiredConnection() {
            long nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS;

            // Optimize this for the "do nothing" case
            if (connections.size() > minimumPooledConnections) {
                PooledConnection pooledConn = m_availableConnections.pollLast();
                if (pooledConn != null) {
                    long expirationTimestamp = pooledConn.getInsertionTimestamp() + getIdleTimeout();
                    long now = System.currentTimeMillis();

                    if (expirationTimestamp > now) {
                        try {
                            m_availableConnections.putLast(pooledConn);
                            nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS + (expirationTimestamp - now);
                        }
                        catch (InterruptedException e) {
                            // putLast on this unbounded deque does not block, so the interrupt
                            // branch is not expected to run.
                            assert false;
                        }
                    }
                    else {
                        actuallyReleaseConnection(pooledConn.getConnection());
                    }
                }
            }

            return nextSleepInterval;
        }

        /**
         * Sets the stop flag and wakes the thread, so it exits at its next loop check instead of
         * finishing a long sleep.
         */
        public void done() {
            m_done = true;
            Util.notify(this);
        }

        private boolean m_done = false;
        private boolean m_createInitialConnections;
        private boolean m_expireIdleConnections;
        /**
         * The number of initial connections tried or already present; compared against
         * getInitialPooledConnections to decide when creation ends.
         */
        private int m_numInitialConnectionsAttempted;
    }
}
