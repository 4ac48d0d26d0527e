package com.melnodor.sb.unittest;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.op.CNowOp;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Default implementation of the {@link SBTestEnvironment} interface. This class returns the
 * engine configuration associated with the {@link #BaseTestEnvironment() no-arg constructor} (
 * {@link UnitTestProperties#SERVER_CONF_PATH} or specified in the
 * {@link #BaseTestEnvironment(String) path-based constructor}), and disables debugging
 * and dequeuers on internal substreams (&quot;hidden streams&quot;).
 */
public class BaseTestEnvironment implements SBTestEnvironment {

    /** Shared environment instance using the default server configuration path. */
    public static SBTestEnvironment DEFAULT_ENVIRONMENT = new BaseTestEnvironment();

    private final String path;
    private final Map<String, String> engineSystemProperties;
    /**
     * Starts as CNowOp.IMPL_DEFAULT. setNowImpl replaces it with no checks, and getNowImpl returns
     * whatever was last set.
     */
    private NowImplementation nowImpl = CNowOp.IMPL_DEFAULT;

    /**
     * Creates a new environment that will start the engine with the server configuration
     * contained in {@link UnitTestProperties#SERVER_CONF_PATH}.
     */
    public BaseTestEnvironment() {
        this(UnitTestProperties.SERVER_CONF_PATH);
    }

    /**
     * Creates a new environment that will start the engine with the server configuration
     * stored at the specified file path.
     * @param confFilePath the path to an sbd.conf file
     */
    public BaseTestEnvironment(final String confFilePath) {
        this(confFilePath, Collections.<String, String>emptyMap());
    }

    /**
     * Creates a new environment that will start the engine with the server configuration
     * stored at the specified file path.
     * @param confFilePath the path to an sbd.conf file
     * @param engineSystemProperties the engine system properties to set at startup
     */
    public BaseTestEnvironment(final String confFilePath, final Map<String, String> engineSystemProperties) {
        this.path = confFilePath;
        // The map is kept as passed, with no copy, so later changes by the caller show through
        // getEngineSystemProperties. The shorter constructors pass Collections.emptyMap.
        this.engineSystemProperties = engineSystemProperties;

    }

    @Override
    public boolean isIntermediateStreamDequeueEnabled() {
        // This is always false, so dequeuers on internal substreams stay off for every test using
        // this environment.
        return false;
    }

    @Override
    public boolean isAppDebuggingEnabled() {
        return false;
    }

    @Override
    public String getConf() throws StreamBaseException {
        // A path that Util.isEmpty treats as empty gives SBDConf.EMPTY_CONF and no file is read.
        if (Util.isEmpty(path)) {
            return SBDConf.EMPTY_CONF.serialize();
        }

        // The file is parsed again on every call, so edits to it reach later calls.
        return new SBDConf(new File(path)).serialize();
    }

    @Override
    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    @Override
    public void setNowImpl(NowImplementation nowImpl) throws StreamBaseException {
        this.nowImpl = nowImpl;
    }

    @Override
    public Map<String, String> getEngineSystemProperties() {
        return engineSystemProperties;
    }

}
