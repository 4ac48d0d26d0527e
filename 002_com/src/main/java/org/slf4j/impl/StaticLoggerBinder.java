package org.slf4j.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.net.SocketAppender;
import ch.qos.logback.classic.selector.ContextJNDISelector;
import ch.qos.logback.classic.selector.ContextSelector;
import ch.qos.logback.classic.selector.DefaultContextSelector;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.util.OptionHelper;

import com.melnodor.sb.client.ClientProperties;

import org.slf4j.ILoggerFactory;
import org.slf4j.helpers.Util;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * This is the static binding class for the logging implementation to be used
 * with the SLF4J framework within the StreamBase system. This class is
 * responsible for instantiating a logback configuration that will be
 * consistent for all binaries, both internal and external.
 *
 * <p>The binding is determined by the implementation of this class on the
 * classpath. 
 * 
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * Boolean indicating whether to configure an SBLogCat console log plugin.
     * A log plugin can be configured using the system property
     * <code>streambase.log-console-port</code> (described under it) or
     * using this property and setting it to true. However if the port
     * property for the plugin is set then the plugin is enabled regardless
     * of this property.
     */
    public static final String USE_CONSOLE = "streambase.log-console";

    /**
     * System property used to configure SBLogCat console log plugin
     * to connect to onto a specific port for logging.
     * If it is unset but {@link #USE_CONSOLE} is set then a default port
     * is used; if both {@link #USE_CONSOLE}
     * and this property are unset then no plugin will be configured.
     */
    public static final String CONSOLE_PORT = "streambase.log-console-port";

    private ContextSelector contextSelector;

    final static String NULL_CS_URL = "http://logback.qos.ch/codes.html#null_CS";

    /**
     * The unique instance of this class.
     *
     */
    public static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * The SLF4J API finds the binding through this method.
     *
     * @return the unique instance of this class
     */
    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    /**
     * Reports the ContextSelector class name, even though getLoggerFactory returns a
     * LoggerContext.
     */
    private static final String loggerFactoryClassStr = ContextSelector.class
            .getName();

    /**
     * Runs once, when SINGLETON is built at class load, so every caller shares this one configured
     * context.
     */
    private StaticLoggerBinder() {
        initialize();
    }


    /**
     * Configure the SBLogCat log plugin using the given port.
     *
     * @param port port on which the plugin shall connect to.
     */
    private static void configureConsolePlugin(LoggerContext lc, Integer port) {
        // Default port used when no usable port is configured.
        if (port == null) {
            port = 4321;
        }

        SocketAppender appender = new SocketAppender();

        appender.setContext(lc);
        appender.setIncludeCallerData(true);
        appender.setRemoteHost("localhost");
        appender.setPort(port.intValue());
        // The appender is started before it is attached, so it is ready for events as soon as the
        // root logger holds it.
        appender.start();

        /* Attach to the root logger */
        Logger root = lc.getLogger("root");
        // Attached to the root logger so every logger in this context sends its events to the
        // plugin as well.
        root.addAppender(appender);
    }

    public void initialize() {
        // Any failure is only reported, leaving contextSelector null, so the first
        // getLoggerFactory call then throws IllegalStateException.
        try {
            LoggerContext lc = new LoggerContext();
            lc.setName("default");

            ConsoleAppender<ILoggingEvent> ca =
                new ConsoleAppender<ILoggingEvent>();
            ca.setContext(lc);
            ca.setName("console");
            ca.setTarget("System.err");

            String pattern = ClientProperties.Logging.LOG_PATTERN;
            PatternLayout pl = new PatternLayout();
            pl.setContext(lc);
            pl.setPattern(pattern);
            // The layout is started and set on the appender before ca.start(), so the appender
            // starts with a formatting layout.
            pl.start();
            ca.setLayout(pl);
            ca.start();

            // Configure new SBLogCat log plugin if either the
            // USE_CONSOLE property is set to true or if the
            // CONSOLE_PORT property is set
            boolean useConsole = Boolean.getBoolean(USE_CONSOLE) ||
                (System.getProperty(CONSOLE_PORT) != null);

            /* Enable the plugin if required */
            if (useConsole) {
                // Integer.getInteger yields null when the port property is absent or not a valid
                // integer, so the plugin then falls back to the default port.
                configureConsolePlugin(lc, Integer.getInteger(CONSOLE_PORT));
            }

            /* Set the log level (overriding any log configuration) to the
             * specified level. */
            String level;
            try {
                int l = ClientProperties.Logging.LOG_LEVEL;
                // Levels below -2 turn logging off and above 3 enable everything; 1 and 2 both map
                // to DEBUG, so only 3 reaches TRACE.
                if (l < -2) {
                    level = "OFF";
                }

                else if (l > 3) {
                    level = "ALL";
                }

                else {
                    switch (l) {
                        case -2:
                            level = "ERROR";
                            break;
                        case -1:
                            level = "WARN";
                            break;
                        case 0:
                            level = "INFO";
                            break;
                        case 1:
                            level = "DEBUG";
                            break;
                        case 2:
                            level = "DEBUG";
                            break;
                        case 3:
                            level = "TRACE";
                            break;
                        default:
                            level = "INFO";
                    }
                }
            } catch (NumberFormatException e) {
              // Any NumberFormatException while reading the configured level falls back to INFO.
              level = "INFO";
            }

            Logger rootLogger = lc.getLogger("root");
            // The root logger ends up with the console appender and, if enabled, the plugin
            // appender.
            rootLogger.addAppender(ca);
            rootLogger.setLevel(Level.toLevel(level));

            // logback.ContextSelector system property must be set
            // before context selector SHOULD be instantiated
            String contextSelectorStr = OptionHelper.getSystemProperty(
                    "logback.ContextSelector", null);

            // A logback.ContextSelector value other than "JNDI" also leaves contextSelector null,
            // with the same IllegalStateException later.
            if (contextSelectorStr == null) {
                contextSelector = new DefaultContextSelector(lc);
            } else if (contextSelectorStr.equals("JNDI")) {
                // if jndi is specified, use the appropriate context selector
                contextSelector = new ContextJNDISelector(lc);
            }

        } catch (Throwable t) {
            // we should never get here
            Util.report("Failed to instantiate ["
                    + LoggerContext.class.getName() + "]", t);
        }
    }

    public ILoggerFactory getLoggerFactory() {
        if (contextSelector == null) {
            throw new IllegalStateException(
                    "contextSelector cannot be null. See also " + NULL_CS_URL);
        }

        return contextSelector.getLoggerContext();
    }

    public String getLoggerFactoryClassStr() {
        return loggerFactoryClassStr;
    }

    /**
     * Returns the context selector that was used to select the
     * LoggerContext. The type returned should be a sub-class of
     * {@link ContextSelector}
     */
    public ContextSelector getContextSelector() {
        return contextSelector;
    }
}
