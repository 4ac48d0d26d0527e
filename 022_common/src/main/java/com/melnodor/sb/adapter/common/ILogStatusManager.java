package com.melnodor.sb.adapter.common;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator.LogLevel;

import org.slf4j.Logger;

/**
 * Every overload below is shorthand for the eight-argument form at the end. In LogStatusManager,
 * one LogLevel is used for both the status port and the local log, a missing Throwable or Tuple is
 * passed as null, and a missing backgroundOperation is false. The date argument is only a second
 * text value: it prints after "Object:" in the log line and goes to the status port as is. Both
 * levels must be non-null, because the implementation switches on them and a switch on a null enum
 * throws NullPointerException. A bare null passed as the fifth argument of the five-argument forms
 * does not compile without a cast, since the Throwable and Tuple overloads share that position.
 */
@Deprecated
public interface ILogStatusManager
{
   /**
    * Returns the logger instance associated with this module
    */
   Logger getLogger();

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(
         LogLevel statusLogLevel, LogLevel logLevel, String status, String date, String errorDetails);

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, 
         String status, String date, String errorDetails, boolean backgroundOperation );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, Throwable problem );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, 
         String status, String date, String errorDetails, Throwable problem );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, Throwable problem, boolean backgroundOperation );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, Throwable problem, Tuple t );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(
         LogLevel statusLogLevel, LogLevel logLevel, String status, String date, String errorDetails, Throwable problem, Tuple t );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel,
         String status, String date, String errorDetails, Throwable problem, boolean backgroundOperation );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, Tuple t, boolean backgroundOperation );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel,
         String status, String date, String errorDetails, Tuple t, boolean backgroundOperation );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, boolean backgroundOperation );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, String errorDetails, Tuple t );
   
   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel,
         String status, String date, String errorDetails, Tuple t );

   /**
    * Send a new status via logging and the module's status port.
    *
    * @see #sendLogAndStatusOutput(LogLevel, LogLevel, String, String, String, Throwable, Tuple, boolean)
    */
   void sendLogAndStatusOutput( LogLevel logLevel, String status, String date, 
         String errorDetails, Throwable problem, Tuple t, boolean backgroundOperation );
   
   /**
    * Send a new status via logging and the module's status port.  Messages on the
    * status port can be sent either in synchronous mode or asynchronously.
    * @param statusLogLevel  logging level of the status port
    * @param logLevel  logging level of local logging
    * @param status first value of the status message
    * @param date second value of the status message
    * @param errorDetails third value of the status message
    * @param problem exception to be included in the log message
    * @param t Adapter input tuple to be included in the status tuple 
    * @param backgroundOperation if set, the status tuple is sent asynchronously
    */
   void sendLogAndStatusOutput(
         LogLevel statusLogLevel, LogLevel logLevel, String status, String date, 
         String errorDetails, Throwable problem, Tuple t, boolean backgroundOperation );
}
