/*
 * Forces buffered Log4j file appenders behind an SLF4J logger to write out their pending output,
 * using reflection only, so the class holds no compile-time reference to Log4j types. The
 * one-argument flush finds the Log4j logger wrapped by the SLF4J adapter and passes it to the
 * two-argument flush. That overload walks the logger and each of its parents, briefly switching
 * every buffered file appender to immediate flush while one message is logged.
 */
package com.melnodor.sb.adapter.logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class Log4jFlusher {
    public static void flush(org.slf4j.Logger slf4jLogger) {
        try {
            Class loggerClass = null;
            try {
                // A missing adapter class means SLF4J is not bound to Log4j, so there is nothing
                // to flush and the method returns quietly.
                loggerClass = Class.forName("org.slf4j.impl.Log4jLoggerAdapter");
            }
            catch (ClassNotFoundException ex) {
                return;
            }
            if (loggerClass.isInstance(slf4jLogger)) {
                // Reads the adapter's private "logger" field, which holds the wrapped Log4j
                // logger; setAccessible is needed because the field is not public.
                Field loggerField = slf4jLogger.getClass().getDeclaredField("logger");
                loggerField.setAccessible(true);
                Object log4jLogger = loggerField.get(slf4jLogger);
                Class log4jFlusherClass = Class.forName("com.melnodor.sb.adapter.logger.Log4jFlusher");
                // Looks up the two-argument overload by its exact parameter types and invokes it
                // statically with a null receiver.
                Method flusherMethod = log4jFlusherClass.getDeclaredMethod("flush", org.slf4j.Logger.class, java.lang.Object.class);
                flusherMethod.invoke(null, slf4jLogger, log4jLogger);
            }
        }
        catch (Exception e) {
            // Any reflection failure, or an exception thrown by the overload, ends here and is
            // reported on the same logger instead of reaching the caller.
            slf4jLogger.warn(String.format("Error flushing log4j logger: %s", e.getMessage()), e);
        }
    }
    
    public static void flush(org.slf4j.Logger slf4jLogger, java.lang.Object log4jCategory) throws Exception {
        // The set is new on each call, including each recursive call for a parent, so it skips an
        // appender listed twice only within one category.
        Set<java.lang.Object> flushedFileAppenders = new HashSet<java.lang.Object>();
        Class log4jCategoryClass = Class.forName("org.apache.log4j.Category");
        Method getAllAppendersMethod = log4jCategoryClass.getDeclaredMethod("getAllAppenders");
        Enumeration allAppenders = (Enumeration)getAllAppendersMethod.invoke(log4jCategory);
        while (allAppenders.hasMoreElements()) {
            java.lang.Object appender = allAppenders.nextElement();
            Class fileAppenderClass = Class.forName("org.apache.log4j.FileAppender");
            if (fileAppenderClass.isInstance(appender)) {
                Class writerAppenderClass = Class.forName("org.apache.log4j.WriterAppender");
                Method getImmediateFlushMethod = writerAppenderClass.getDeclaredMethod("getImmediateFlush");
                Method setImmediateFlushMethod = writerAppenderClass.getDeclaredMethod("setImmediateFlush", Boolean.TYPE);
                // Appenders that already flush on every write have nothing buffered and are left
                // alone.
                boolean isImmediateFlush = (Boolean)getImmediateFlushMethod.invoke(appender);
                if (!isImmediateFlush && !flushedFileAppenders.contains(appender)) {
                    flushedFileAppenders.add(appender);
                    Class appenderSkeletonClass = Class.forName("org.apache.log4j.AppenderSkeleton");
                    Method getNameMethod = appenderSkeletonClass.getDeclaredMethod("getName");
                    String name = (String)getNameMethod.invoke(appender);
                    // With immediate flush on, the message logged below makes the appender write
                    // and flush its writer, pushing out earlier buffered lines too. The level is
                    // info if enabled, else warn, else error.
                    setImmediateFlushMethod.invoke(appender, true);
                    String flushMesssage = String.format("Flushing Log4j logger: '%s'", name);
                    if (slf4jLogger.isInfoEnabled()) {
                        slf4jLogger.info(flushMesssage);
                    }
                    else if (slf4jLogger.isWarnEnabled()) {
                        slf4jLogger.warn(flushMesssage);
                    }
                    else {
                        slf4jLogger.error(flushMesssage);
                    }
                    // Restores buffered mode, which is what every appender reaching this point
                    // had.
                    setImmediateFlushMethod.invoke(appender, false);
                }
            }
        }
        // Recursion up the parent chain reaches appenders attached to ancestor categories and
        // stops at the category whose parent is null.
        Method getParentMethod = log4jCategoryClass.getDeclaredMethod("getParent");
        java.lang.Object parentLog4jCategory = getParentMethod.invoke(log4jCategory);
        if (parentLog4jCategory != null) {
            flush(slf4jLogger, parentLog4jCategory);
        }
    }
}
