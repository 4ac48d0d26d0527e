/*
 * Defines the services an operator offers to its TERR instances. These are logging with a separate
 * enabled-check per level, console output inherited from ITerrConsoleOperator, and an executor
 * created per instance number. The operator also keeps an in-flight tuple count to decrease, sets
 * timing fields on tuples, and emits data tuples and combined log-and-status messages.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.ExecutorService;

/**
 * The main operator interface for TERR.
 *
 */
public interface ITerrOperator extends ITerrConsoleOperator {

    /**
     * Each is-enabled check pairs with the log method below it for the same level.
     */
    public boolean isLogInfoEnabled();

    public void logTerrInfo(String terrInfo);

    public boolean isLogDebugEnabled();

    public void logTerrDebug(String terrDebug);

    public boolean isLogErrorEnabled();

    public void logTerrError(String terrError);

    /**
     * The int argument is the instance number the executor is created for.
     */
    public ExecutorService createExecutorService(int terrInstance);

    public void decreaseTuplesInFlight();

    public void setTupleTimingFields(Tuple tuple, TerrTiming terrTiming) throws TupleException;

    public void sendDataTuple(Tuple tuple) throws StreamBaseException;

    public void sendLogAndStatusOutput(Operator.LogLevel warn, String name, String substring, String message,
            Throwable cause, Tuple tuple);

    public void sendLogAndStatusOutput(Operator.LogLevel info, Operator.LogLevel warn, String name, String substring,
            String message, Tuple tuple);
}
