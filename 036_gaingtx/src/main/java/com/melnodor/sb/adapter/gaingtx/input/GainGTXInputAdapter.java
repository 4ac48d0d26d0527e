/*
 * Input adapter with no input ports and five output ports; a SessionManager does the connection
 * and message work. typecheck validates the properties and fixes the output schemas. init builds
 * the logger and registers a session manager and this runnable. run starts the optional profiling
 * thread, optionally connects, then idles until told to stop. suspend, resume, shutdown and
 * processTuple are forwarded to the manager. For profiling, receipt times are kept per tuple in a
 * concurrent map. Reporting a sending time removes the entry and queues the elapsed microseconds
 * on the ProfilingThread.
 */
package com.melnodor.sb.adapter.gaingtx.input;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.gaingtx.ProfilingThread;
import com.melnodor.sb.adapter.gaingtx.SessionManager;
import com.melnodor.sb.adapter.gaingtx.schemas.AsyncOrderStatusSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.ExecReportSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.MarketDataSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.StatusSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input adapter that delivers GAIN GTX market data, execution reports, status
 * and order status messages on its output ports, through a SessionManager.
 */

public class GainGTXInputAdapter extends InputAdapter implements Parameterizable, Runnable {
    public static final long serialVersionUID = 1255465286854L;

    /**
     * Starts as the framework logger and is replaced in init by one named after this operator.
     */
    public Logger logger;

    private String configFile;
    private String serverURL;
    private String userName;
    private String password;
    private String appName;
    private boolean useProxy;
    private String proxyHostName;
    private int proxyHostPort;
    private ProxyType proxyType;
    private String proxyUserName;
    private String proxyPassphrase;
    private LogLevel logLevel;
    private boolean connectOnStartup;
    private int reconnectRetries;
    private int reconnectInterval;
    private boolean isReportingProfilingData;
    private int profilingDataReportingInterval;

    public enum ProxyType {NONE, HTTP_CONNECT, HTTP_PROXY};
    private int inPorts = 0;
    private int outPorts = 5;
    /**
     * Output port indices. typecheck uses them to assign schemas, and the getters at the end
     * expose them.
     */
    private static final int MARKET_DATA_PORT      = 0;
    private static final int TRADE_EXEC_RPT_PORT   = 1;
    private static final int FEEDAPI_EXEC_RPT_PORT = 2;
    private static final int STATUS_PORT           = 3;
    private static final int ORDER_STATUS_PORT = 4;

    public static String ADAPTER_SHORT_NAME = "Gain GTX Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Gain GTX";

    SessionManager manager = null;
    /**
     * Receipt times in nanoseconds per tuple. It is filled only while profiling is enabled, and
     * each entry is removed when its sending time is reported.
     */
    private ConcurrentMap<Tuple, Long> receiptTimesMap = new ConcurrentHashMap<Tuple,Long>();
    private ProfilingThread profilingThread;

    // Constructors
    public GainGTXInputAdapter() {
        // Defaults: no config file, connect on startup, no proxy, zero retries with a 10 second
        // interval, profiling off with a 10000 message interval, and INFO logging.
        super();
        this.logger = getLogger();
        setPortHints(inPorts, outPorts);
        setDisplayName(ADAPTER_NAME);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setConfigFile("");
        setConnectOnStartup(true);
        setUseProxy(false);
        setProxyType(ProxyType.NONE);
        setReconnectRetries(0);
        setReconnectInterval(10);
        setIsReportingProfilingData(false);
        setProfilingDataReportingInterval(10000);
        setLogLevel(LogLevel.INFO);
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(inPorts, outPorts);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Any icon kind not listed gets null.
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_16x16.png");
        default:
            return null;
        }
    }

    /**
     * Checks in order: license; then either a readable config resource, or a server URL, user name
     * and password; application name always; proxy host and port only when useProxy is set;
     * reconnect interval only when retries are above zero. The output schemas are set last.
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Fail if the runtime license for GTX is bad.
        if (! LicenseHolder.allowFeature("Gain GTX adapters")) {
            throw new TypecheckException("A license is required to use the " +
                                         ADAPTER_NAME);
        }

        // The config resource is opened only to prove it exists and can be read, then closed at
        // once. An error while closing is ignored.
        if ((getConfigFile() != null) && !getConfigFile().isEmpty()) {
            InputStream configStream = null;
            try {
                configStream = getResourceContents(getConfigFile());
            } catch (ResourceNotFoundException e) {
                throw new TypecheckException(String.format("Can't find resource %s", getConfigFile()), e);
            } catch (StreamBaseException e) {
                throw new TypecheckException(String.format("Error reading resource %s", getConfigFile()), e);
            } finally {
                if (configStream != null) {
                    try {
                        configStream.close();
                    } catch (IOException e) { }
                }
            }
        } else {
            if ((getServerURL() == null) || getServerURL().isEmpty()) {
                throw new PropertyTypecheckException(this, "serverURL",
                                                     "Server URL must be set unless 'Configuration Properties File' is set");
            }
            try
            {
                // The URL object is built only for validation. A bare host name with no protocol
                // part raises MalformedURLException.
                new URL(getServerURL());
            } catch (MalformedURLException e) {
                throw new PropertyTypecheckException(this, "serverURL",
                                                     "Value of Server URL must be set to a valid URL");
            }
            if ((getUserName() == null) || getUserName().isEmpty()) {
                throw new PropertyTypecheckException(this, "userName",
                                                     "User Name must be set unless 'Configuration Properties File' is set");
            }
            if ((getPassword() == null) || getPassword().isEmpty()) {
                throw new PropertyTypecheckException(this, "password",
                                                     "Password must be set unless 'Configuration Properties File' is set");
            }
        }

        if ((getAppName() == null) || getAppName().isEmpty()) {
            throw new PropertyTypecheckException(this, "appName",
                                                 "Application Name must be set unless 'Configuration Properties File' is set");
        }

        if (getUseProxy()) {
            if ((getProxyHostName() == null) || getProxyHostName().isEmpty()) {
                throw new PropertyTypecheckException(this, "proxyHostName",
                                                     "Proxy Host Name must be set if 'Use Proxy' is enabled");
            }

            AdapterUtil.validateIPPortNumber(getProxyHostPort(), this, "proxyHostPort");
        }

        // Matches shouldEnableReconnectInterval. Retries 3 with interval 0 fails; retries 0 with
        // interval 0 passes.
        if (shouldEnableReconnectInterval() && getReconnectInterval() <= 0) {
            throw new PropertyTypecheckException(this, "reconnectInterval",
                                                 "Reconnect Interval should be set to a non-zero, positive value");
        }

        // The schema returned for each port is written back into the static SCHEMA field, which
        // all users of that schema class share. Port 2 reuses the execution report schema without
        // storing the result.
        MarketDataSchema.SCHEMA   = setOutputSchema(MARKET_DATA_PORT,      MarketDataSchema.SCHEMA);
        ExecReportSchema.SCHEMA   = setOutputSchema(TRADE_EXEC_RPT_PORT,   ExecReportSchema.SCHEMA);
                                    setOutputSchema(FEEDAPI_EXEC_RPT_PORT, ExecReportSchema.SCHEMA);
        StatusSchema.SCHEMA       = setOutputSchema(STATUS_PORT,           StatusSchema.SCHEMA);
        AsyncOrderStatusSchema.SCHEMA = setOutputSchema(ORDER_STATUS_PORT, AsyncOrderStatusSchema.SCHEMA);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Replaces the constructor's logger so that the configured level can be applied to this
        // operator's logger alone.
        logger = LoggerFactory.getLogger(getName());
        try {
            Operator.setLogLevel(logger, getLogLevel());
        } catch (StreamBaseException e) {
            // A failure to set the level is only logged, and startup goes on.
            logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getLogLevel()));
        }
        
        manager = SessionManager.addSessionManager(this);
        registerRunnable(this, true);
    }

    /**
     * Stops and joins the profiling thread before shutting down the manager. An interrupt during
     * the join is ignored.
     */
    @Override
    public void shutdown() {
        if (getIsReportingProfilingData() && (profilingThread != null)) {
            try {
                profilingThread.shutdown();
                profilingThread.join();
            }
            catch (InterruptedException ex) { }
        }

        if (manager != null) {
            manager.shutdown(this);
        }
    }

    @Override
    public void run() {
        if (getIsReportingProfilingData()) {
            // The thread is created only here, so profilingThread stays null while profiling is
            // disabled.
            profilingThread = new ProfilingThread(getName() + " profiling thread",
                                                  logger, getProfilingDataReportingInterval());
            profilingThread.start();
        }

        if (getConnectOnStartup()) {
            try {
                // A failed connect is swallowed, and the loop below still runs.
                manager.connect();
            } catch (StreamBaseException e) { }
        }

        // Wakes every 500 ms to recheck shouldRun. Interrupts do not end the loop.
        while (shouldRun()) {
            try {
                Thread.sleep(500);

                // Dormant; the session manager does the work.
            }
            catch (InterruptedException e) { }
        }
    }

    @Override
    public void resume() {
        if (manager != null) {
            manager.resume(this);
        }
    }
    @Override
    public void suspend() {
        if (manager != null) {
            manager.suspend(this);
        }
    }
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (manager != null) {
            manager.processTuple(inputPort, tuple);
        }
    }

    /**
     * Records only when profiling is on, so the map stays empty otherwise.
     */
    public void setLastMessageReceiptTime(Tuple tuple, long nanoTime) {
        if (getIsReportingProfilingData()) {
            receiptTimesMap.put(tuple, nanoTime);
        }
    }

    /**
     * A tuple with no stored receipt time is skipped. Example: receipt 1,000,000 ns and sending
     * 1,250,000 ns queue 250.0 microseconds.
     */
    public void setLastMessageSendingTime(Tuple tuple, long nanoTime) {
        Long receiptTime = receiptTimesMap.remove(tuple);
        if (receiptTime == null) {
            return;
        }
        profilingThread.timingQueue.add(new Double((nanoTime - receiptTime) / 1000.0));
    }
    
    /**
     * Uses the two times as given, with no map lookup or flag check. It relies on profilingThread,
     * which run creates only when profiling is enabled.
     */
    public void setLastMessageProcessingTime(Tuple tuple, long receiptNanoTime, long sendingNanoTime) {
        profilingThread.timingQueue.add(new Double((sendingNanoTime - receiptNanoTime) / 1000.0));
    }

    //
    // Bean Methods
    //
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }
    public String getServerURL() {
        return this.serverURL;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserName() {
        return this.userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return this.password;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppName() {
        return this.appName;
    }

    public void setConfigFile(String filename) {
        this.configFile = filename;
    }
    public String getConfigFile() {
        return this.configFile;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }
    public boolean getUseProxy() {
        return this.useProxy;
    }

    public void setProxyHostName(String proxyHostName) {
        this.proxyHostName = proxyHostName;
    }
    public String getProxyHostName() {
        return this.proxyHostName;
    }
    /**
     * These shouldEnable methods tie each proxy property's enabled state to useProxy.
     */
    public boolean shouldEnableProxyHostName() {
        return getUseProxy();
    }

    public void setProxyHostPort(int proxyHostPort) {
        this.proxyHostPort = proxyHostPort;
    }
    public int getProxyHostPort() {
        return this.proxyHostPort;
    }
    public boolean shouldEnableProxyHostPort() {
        return getUseProxy();
    }

    public void setProxyType(ProxyType proxyType) {
        this.proxyType = proxyType;
    }
    public ProxyType getProxyType() {
        return proxyType;
    }
    public boolean shouldEnableProxyType() {
        return getUseProxy();
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }
    public String getProxyUserName() {
        return proxyUserName;
    }

    public boolean shouldEnableProxyUserName() {
        return getUseProxy();
    }

    public void setProxyPassphrase(String proxyPassphrase) {
        this.proxyPassphrase = proxyPassphrase;
    }
    public String getProxyPassphrase() {
        return proxyPassphrase;
    }

    public boolean shouldEnableProxyPassphrase() {
        return getUseProxy();
    }

    public boolean getConnectOnStartup() {
        return connectOnStartup;
    }
    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public void setReconnectRetries(int reconnectRetries) {
        this.reconnectRetries = reconnectRetries;
    }
    public int getReconnectRetries() {
        return this.reconnectRetries;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }
    public int getReconnectInterval() {
        return this.reconnectInterval;
    }
    /**
     * True only for retries above zero. The same condition decides whether typecheck checks the
     * interval.
     */
    public boolean shouldEnableReconnectInterval() {
        return getReconnectRetries() > 0;
    }


    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public boolean getIsReportingProfilingData() {
        return isReportingProfilingData;
    }
    public void setIsReportingProfilingData(boolean isReportingProfilingData) {
        this.isReportingProfilingData = isReportingProfilingData;
    }

    public int getProfilingDataReportingInterval() {
        return profilingDataReportingInterval;
    }
    public void setProfilingDataReportingInterval(int profilingDataReportingInterval) {
        this.profilingDataReportingInterval = profilingDataReportingInterval;
    }
    /**
     * The reporting interval counts as enabled only while profiling is switched on.
     */
    public boolean shouldEnableProfilingDataReportingInterval() {
        return getIsReportingProfilingData();
    }

    //
    // Get the output port assignments
    //
    public int getMarketDataPort() {
        // These getters return the fixed indices declared above; the indices do not depend on
        // configuration.
        return MARKET_DATA_PORT;
    }
    public int getTradeExecReportPort() {
        return TRADE_EXEC_RPT_PORT;
    }
    public int getFirmFeedExecReportPort() {
        return FEEDAPI_EXEC_RPT_PORT;
    }
    public int getStatusPort() {
        return STATUS_PORT;
    }
    public int getAsyncOrderStatusPort() {
        return ORDER_STATUS_PORT;
    }
}
