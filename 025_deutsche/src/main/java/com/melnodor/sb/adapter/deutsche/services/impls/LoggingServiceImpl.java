/*
 * Wraps the host adapter's SLF4J logger so that every message is written as "prefix: message". The
 * prefix is fixed at construction from the short display name, falling back to the display name
 * and then to an empty string. The debug and warn methods test the level first, so no formatting
 * work is done when that level is off; info and error always format.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;

/**
 * Implementation of the LoggingService facade.
 *
 */
public class LoggingServiceImpl extends BaseServiceImpl implements LoggingService {
    /**
     * With an empty prefix, messages begin with ": ".
     */
    private String shortDisplayName = "";

    /**
     * Simple class constructor.
     *
     * @param hostAdapter -
     *        Reference to the host adapter.
     */
    public LoggingServiceImpl(DBAdapter hostAdapter) {
        super(hostAdapter);
        // For example, a null short name and the display name "A1" turn debug("x") into "A1: x".
        shortDisplayName = hostAdapter.getShortDisplayName();
        if (shortDisplayName == null) {
            shortDisplayName = hostAdapter.getDisplayName();
            if (shortDisplayName == null) {
                shortDisplayName = "";
            }
        }
    }

    @Override
    public void init() { }

    /**
     * test to determine if debug messages are enabled.
     *
     * @return - true if yes.
     */
    @Override
    public boolean debug() {
        // Lets callers skip building costly debug text when debug is off.
        return logger.isDebugEnabled();
    }

    /**
     * Send a debug event to system log receiver.
     *
     * @param s - String to send.
     */
    @Override
    public void debug(String s) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s: %s", shortDisplayName, s));
        }
    }

    @Override
    public void debug(String s, Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s: %s", shortDisplayName, s), t);
        }
    }

    @Override
    public void error(String s) {
        logger.error(String.format("%s: %s", shortDisplayName, s));
    }

    @Override
    public void error(String s, Throwable t) {
        // The null tuple means no " with tuple " text is added.
        error(s, null, t);
    }

    @Override
    public void error(String s, Tuple withTuple, Throwable t) {
        StringBuilder sb = new StringBuilder();
        // For example, s "bad" with a tuple logs "A1: bad with tuple " followed by the tuple's
        // toString, along with the stack trace of t.
        sb.append(s);
        if (withTuple != null) {
            sb.append(" with tuple ");
            sb.append(withTuple);
        }
        logger.error(String.format("%s: %s", shortDisplayName, sb.toString()), t);
    }

    @Override
    public void info(String s) {
        logger.info(String.format("%s: %s", shortDisplayName, s));
    }

    @Override
    public void warn(String s) {
        if (logger.isWarnEnabled()) {
            logger.warn(String.format("%s: %s", shortDisplayName, s));
        }
    }
}
