/*
 * Routes one status message both to an slf4j logger and, when one is present, to a status port.
 * Each shorter overload fills in its defaults and delegates, directly or through another overload,
 * to the eight-argument method that does the work. The defaults are the same level for the port
 * and the log, a null problem and tuple, and synchronous sending. That method maps the port level
 * to a text label, logs at the log level, and then forwards to the port. The current timestamp is
 * added only when the manager was built with includeTimestamp set.
 */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator.LogLevel;

import org.slf4j.Logger;

@Deprecated
public class LogStatusManager implements ILogStatusManager
{
  private Logger logger;
  /**
   * May be null; the final overload then only logs.
   */
  private StatusPort statusPort;
  /**
   * Chooses which onStatus overload is called: with or without a Timestamp.now() argument.
   */
  private boolean includeTimestamp;

  public LogStatusManager(Logger logger, StatusPort statusPort, boolean includeTimestamp)
  {
    this.logger = logger;
    this.statusPort = statusPort;
    this.includeTimestamp = includeTimestamp;
  }

  @Override
  public Logger getLogger()
  {
    return logger;
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date, String errorDetails)
  {
    // One level is used for both the status port and the local log.
    sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, String date,
        String errorDetails)
  {
    sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, false);
  }
  
  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel,
        String status, String date, String errorDetails, boolean backgroundOperation )
  {
     // Neither a throwable nor an input tuple accompanies this status.
     sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, null, null, backgroundOperation );
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date, String errorDetails, Throwable t)
  {
    sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, t);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, String date,
        String errorDetails, Throwable t)
  {
    sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, t, null, false);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date, 
        String errorDetails, Throwable t, Tuple tuple)
  {
    sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, t, tuple);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, String date, 
        String errorDetails, Throwable t, Tuple tuple)
  {
    sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, t, tuple, false);
  }
  

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date,
                                     String errorDetails, Throwable t, boolean backgroundOperation)
  {
     // Resolves to the overload taking a Throwable and a boolean, which supplies a null tuple.
     sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, t, backgroundOperation);
  }
    
  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, String date,
                                     String errorDetails, Throwable exception, boolean backgroundOperation)
  {
     sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, exception, null, backgroundOperation);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, 
        String date, String errorDetails, Tuple tuple, boolean backgroundOperation)
  {
    sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, tuple, backgroundOperation);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, 
                                     String date, String errorDetails, Tuple tuple, boolean backgroundOperation)
  {
     sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, null, tuple, backgroundOperation);
  }
    
  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date, String errorDetails, boolean backgroundOperation)
  {
     // With two null arguments this resolves to the single-level overload taking Throwable, Tuple
     // and boolean, so both problem and tuple are null.
     sendLogAndStatusOutput(logLevel, status, date, errorDetails, null, null, backgroundOperation);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status, String date, String errorDetails, Tuple tuple)
  {
     sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, tuple);
  }
   
  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status, String date, String errorDetails, Tuple tuple)
  {
     sendLogAndStatusOutput(statusLogLevel, logLevel, status, date, errorDetails, null, tuple, false);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String status,
                                     String date, String errorDetails, Throwable problem, Tuple tuple, boolean async)
  {
     sendLogAndStatusOutput(logLevel, logLevel, status, date, errorDetails, problem, tuple, async);
  }

  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String status,
                                     String date, String errorDetails, Throwable problem, Tuple t, boolean async)
  {
     // Starts as "Info" so that any level not listed below still reaches the port as Info. Both
     // switches need non-null levels, since switching on a null enum throws NullPointerException.
     String statusPortLevel = "Info";
     switch ( statusLogLevel )
     {
     case INFO: statusPortLevel = "Info"; break;
     case TRACE:
     // ALL is reported to the port as Trace, the same as TRACE.
     case ALL: statusPortLevel = "Trace"; break;
     case WARN: statusPortLevel = "Warn"; break;
     case ERROR: statusPortLevel = "Error"; break;
     case DEBUG: statusPortLevel = "Debug"; break;
     // The empty label makes the check below skip the status port entirely.
     case OFF: statusPortLevel = ""; break;
     default:
        break;
     }
     // Write out to the log and to the module's status port
     switch (logLevel)
     {
     case DEBUG:
        // Each case checks whether its level is enabled first, so the message string is only
        // formatted when it will be written.
        if (logger.isDebugEnabled()) logger.debug(sformat(status, date, errorDetails)); break;
     case INFO:
        if (logger.isInfoEnabled()) logger.info(sformat(status, date, errorDetails)); break;
     // The logger has no ALL level, so ALL is logged at trace.
     case ALL:
        if (logger.isTraceEnabled()) logger.trace(sformat(status, date, errorDetails)); break;
     case TRACE:
        if (logger.isTraceEnabled()) logger.trace(sformat(status, date, errorDetails)); break;
     case WARN:
        if (logger.isWarnEnabled()) logger.warn(sformat(status, date, errorDetails)); break;
     case ERROR:
        // Only ERROR passes the throwable to the logger; at every other level the problem argument
        // is not logged.
        if (logger.isErrorEnabled()) logger.error(sformat(status, date, errorDetails), problem); break;
     // OFF and any unlisted level write nothing to the log, but the status port may still be sent
     // to.
     default:
     }
     // The port is skipped when none was given or the level mapped to the empty label (OFF).
     if ( null != statusPort && statusPortLevel.length() > 0 )
     {
        if ( includeTimestamp )
        {
           // The timestamp is taken at the moment of sending, not when the event occurred.
           statusPort.onStatus( statusPortLevel, status, date, errorDetails, Timestamp.now(), t, async);
        }
        else
        {
           statusPort.onStatus( statusPortLevel, status, date, errorDetails, t, async);
        }
     }
  }
  
  /**
   * status, date and errorDetails fill the Action, Object and Message slots. For example, "Open",
   * "a.txt" and "ok" give "Action: Open Object: a.txt Message: ok". A null argument prints as
   * "null".
   */
  private String sformat(String status, String date, String errorDetails)
  {
    return String.format("Action: %s Object: %s Message: %s", status, date, errorDetails);
  }

}
