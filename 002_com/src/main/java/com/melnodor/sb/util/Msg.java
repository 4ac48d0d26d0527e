package com.melnodor.sb.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.melnodor.sb.client.ClientProperties;

/**
 * Message formatting and logging facade. Patterns follow {@link MessageFormat} ({0}, {1}, ''quoted'').
 * Messages are logged through SLF4J to the logger of the calling class. A message given with no arguments is
 * logged as it stands; with arguments it is formatted first. A trailing {@link Throwable} argument that the
 * pattern does not refer to is logged as the exception of the event.
 * <p>
 * debug2 is the more verbose debug level: on when the logger's TRACE is on, or its DEBUG is on and the
 * configured log level (streambase.log-level) is 2 or more.
 */
public final class Msg {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private Msg() {
    }

    /** Formats pattern with args as {@link MessageFormat} does. */
    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    /**
     * Formats a piece of source code (StreamSQL, Java): as {@link #format}, but every argument is put in as
     * its plain string, so numbers get no grouping or locale digits.
     */
    public static String formatSourceCode(String pattern, Object... args) {
        Object[] strings = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = String.valueOf(args[i]);
        }
        return MessageFormat.format(pattern, strings);
    }

    private static Logger logger() {
        Class<?> caller = WALKER.walk(s -> s.<Class<?>>map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c != Msg.class).findFirst().orElse(Msg.class));
        return LoggerFactory.getLogger(caller);
    }

    private enum Level { DEBUG, INFO, WARN, ERROR }

    private static void log(Logger log, Level level, String pattern, Object[] args) {
        Throwable t = null;
        String text = pattern;
        if (args != null && args.length > 0) {
            MessageFormat mf = new MessageFormat(pattern == null ? "null" : pattern);
            Object last = args[args.length - 1];
            if (last instanceof Throwable && mf.getFormatsByArgumentIndex().length < args.length) {
                t = (Throwable) last;
            }
            text = mf.format(args);
        }
        switch (level) {
            case DEBUG: log.debug(text, t); break;
            case INFO: log.info(text, t); break;
            case WARN: log.warn(text, t); break;
            default: log.error(text, t); break;
        }
    }

    private static String text(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /** @return whether debug messages are logged */
    public static boolean debug() {
        return logger().isDebugEnabled();
    }

    public static void debug(Throwable t) {
        Logger log = logger();
        if (log.isDebugEnabled()) {
            log.debug(text(t), t);
        }
    }

    public static void debug(String pattern, Object... args) {
        Logger log = logger();
        if (log.isDebugEnabled()) {
            log(log, Level.DEBUG, pattern, args);
        }
    }

    private static boolean debug2(Logger log) {
        return log.isTraceEnabled() || (log.isDebugEnabled() && ClientProperties.Logging.LOG_LEVEL >= 2);
    }

    /** @return whether verbose (level 2) debug messages are logged */
    public static boolean debug2() {
        return debug2(logger());
    }

    public static void debug2(Throwable t) {
        Logger log = logger();
        if (debug2(log)) {
            log.debug(text(t), t);
        }
    }

    public static void debug2(String pattern, Object... args) {
        Logger log = logger();
        if (debug2(log)) {
            log(log, Level.DEBUG, pattern, args);
        }
    }

    /** Logs at debug level if debug is true, else at warn level. */
    public static void debugOrWarn(boolean debug, String pattern, Object... args) {
        Logger log = logger();
        if (!debug) {
            log(log, Level.WARN, pattern, args);
        } else if (log.isDebugEnabled()) {
            log(log, Level.DEBUG, pattern, args);
        }
    }

    /** @return whether info messages are logged */
    public static boolean info() {
        return logger().isInfoEnabled();
    }

    public static void info(Throwable t) {
        logger().info(text(t), t);
    }

    public static void info(String pattern, Object... args) {
        log(logger(), Level.INFO, pattern, args);
    }

    /** Notices are logged at info level. */
    public static void notice(Throwable t) {
        logger().info(text(t), t);
    }

    public static void notice(String pattern, Object... args) {
        log(logger(), Level.INFO, pattern, args);
    }

    public static void warn(Throwable t) {
        logger().warn(text(t), t);
    }

    public static void warn(String pattern, Object... args) {
        log(logger(), Level.WARN, pattern, args);
    }

    public static void error(Throwable t) {
        logger().error(text(t), t);
    }

    public static void error(String pattern, Object... args) {
        log(logger(), Level.ERROR, pattern, args);
    }
}
