package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.tibco.ftl.FTL;
import com.tibco.ftl.FTLException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This is just a pojo that decouples the shared object from the RTL code
 * themselves.
 */
public class FTLLibraryLogLevel implements Operator.SharedObject {

    /**
     * @return the most verbose of the given levels
     */
    public static Level getTheMostVerboseLevel(Level... levels) {
        // Starting at OFF means nulls or no arguments yield OFF. For example, (null, INFO, WARN)
        // gives INFO.
        Level mostVerboseLevel = Level.OFF;
        for (Level level : levels) {
            if (level != null && level.intLevel() > mostVerboseLevel.intLevel()) mostVerboseLevel = level;
        }
        return mostVerboseLevel;
    }

    /**
     * intLevel orders the levels by verbosity: higher is more verbose.
     */
    public enum Level {
        OFF(0), SEVERE(1), WARN(2), INFO(3), VERBOSE(4), DEBUG(5);

        private int          val;

        private Level(int value) {
            this.val = value;
        }

        public int intLevel() {
            return this.val;
        }
        
        private static Map<Level, String> toStringMap = new HashMap<>();
        static {
            toStringMap.put(OFF, "off");
            toStringMap.put(SEVERE, "severe");
            toStringMap.put(WARN, "warn");
            toStringMap.put(INFO, "info");
            toStringMap.put(VERBOSE, "verbose");
            toStringMap.put(DEBUG, "debug");
        }
        
        /**
         * This string is passed to FTL.setLogLevel, e.g. VERBOSE gives "verbose".
         */
        public String getRTLCode() {
            return toStringMap.get(this);
        }
    }
    
    //
    // Instance fields
    //
    
    private Level level = null;
    /**
     * Stays null until the first call that changes the level. The log message uses this to print
     * "set" versus "change from".
     */
    private String adapterName = null;
    
    //
    // Nothing to do...
    //
    
    @Override
    public void startObject() throws StreamBaseException {
        // intentional no-op
    }

    @Override
    public void resumeObject() throws StreamBaseException {
        // intentional no-op
    }

    @Override
    public void suspendObject() throws StreamBaseException {
        // intentional no-op
        
    }

    @Override
    public void shutdownObject() throws StreamBaseException {
        // intentional no-op
    }

    /**
     * A convenience method so that all we need to do is pass an operator to the shared log level instance...that way we
     * won't get too many nested try catches in parameters
     */
    public static void setLevel(Operator operator, Logger logger, Level ftlLibraryLogLevel) throws Exception {
        // FTL.setLogLevel is a static, library-wide setting, so all adapters in the container
        // share one instance under this key.
        Operator.SharedObjectManager sharedObjectManager = operator.getRuntimeEnvironment().getSharedObjectManager();
        String key = Constants.FTL_ADAPTER_SHARED_LOG_LEVEL_OBJECT_KEY;
        FTLLibraryLogLevel ftlLogLevel = (FTLLibraryLogLevel) sharedObjectManager.getSharedObject(key);
        if (ftlLogLevel == null) {
            ftlLogLevel = new FTLLibraryLogLevel();
            sharedObjectManager.registerSharedObject(key, ftlLogLevel);
        }
        ftlLogLevel.setLevel(logger, ftlLibraryLogLevel, operator.getFullyQualifiedName());
    }

    /**
     * If it has not been set before, we set it to the given level; otherwise we check to see if the given level is a
     * higher level than we currently have. If it is, we update it.
     * @return the more verbose log level between the parameter and what was already set. Therefore, if this method 
     *          returns something different than the parameter, then it did not set the level.
     */
    public synchronized Level setLevel(Logger logger, Level logLevel, String adapterName) throws FTLException {
        // Synchronized so that adapters calling concurrently compare against a consistent level.
        // The level only ever becomes more verbose: with DEBUG current and INFO requested, DEBUG
        // stays and nothing is called.
        Level newLevel = FTLLibraryLogLevel.getTheMostVerboseLevel(this.level, logLevel);
        // If the level is unchanged, nothing is logged and FTL is not called.
        if (!newLevel.equals(this.level)) {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("FTL library log level %s to '%s' by adapter '%s'",
                        this.adapterName == null ? "set" : String.format("change from '%s'", this.level), newLevel,
                        adapterName));
            }
            this.level = logLevel;
            this.adapterName = adapterName;
            FTL.setLogLevel(newLevel.getRTLCode());
        }
        return newLevel;
    }

    /**
     * @return name of the Adapter who set the log level for the entire sbapp, null if nobody
     */
    public String getAdapterName() {
        return adapterName;
    }
}
