/*
 * Runs a JDBC query on its own thread and turns each result row into a tuple, wrapping it with a
 * delivery timestamp and the owning SimThread before adding it to a queue shared with the
 * consumer. The constructor checks the stream schema, the time-stamp column used for time-based
 * rates and the driver class, and reports a failure by setting the generation context's task state
 * to 4 rather than throwing. run() connects, queries, converts rows, throttles against the buffer
 * size and polls for cancellation, marks the source drained at end of data, and closes every JDBC
 * resource in a finally block.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.util.JDBCToTupleUtil;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread to read from a JDBC source
 */
public class JDBCReader extends Thread {
    /**
     * Generation context shared with the simulation: it supplies the JDBC settings and buffer
     * size, and receives task state, errors and the count of lines read.
     */
    private FeedSimCmdLineGenerationContext fGenCtxt;

    private final com.melnodor.sb.feedsim.runner.FeedSimCmdLineRunner.FeedSimThread.SimThread simThread;

    /**
     * Unbounded queue shared with the consumer; any limit on its size comes only from the
     * buffer-size throttling in run().
     */
    private ConcurrentLinkedQueue<QueuedTuple> fDataSourceQueue;

    // Set for the Vhayu JDBC driver, which needs workarounds to behave like
    // the others.
    private boolean VhayuBugs = false;

    /**
     * Zero-based index of the timestamp field, set only when the rate method is time based.
     */
    int fTsCol;

    DataType fTsDataType;

    final Schema fSchema;

    public JDBCReader(FeedSimCmdLineRunner.FeedSimThread.SimThread simThread,
            ConcurrentLinkedQueue<QueuedTuple> DataSourceQueue) {
        this.simThread = simThread;
        fGenCtxt = simThread.getGenCtxt();
        fDataSourceQueue = DataSourceQueue;
        // The data-source flag is set before any check, so it stays set even when construction
        // ends early with an error.
        fGenCtxt.setIsFromDataSource(true);

        ProcessingOptions po = fGenCtxt.getTheStream()
                .getProcessingOptions();

        fSchema = (Schema) fGenCtxt.getTheStream()
                .getSBSchema();
        // The first TUPLE-typed field ends construction with state 4, skipping the timestamp check
        // and the driver load.
        for (int i = 0; i < fSchema.getFieldCount(); ++i) {
            if (fSchema.getField(i)
                    .getDataType() == DataType.TUPLE) {
                Msg.error(Msg.format("TUPLE data types not supported with JDBC data source"));
                fGenCtxt.setSimTaskState(4); // error
                return;
            }

        }

        // 2: time based data rate
        if (po.getDataGenRateMethod()
                .getValue() == 2) {
            fTsCol = po.getTimeStampColumn();
            // The option is one-based; a configured column 3 becomes field index 2.
            fTsCol--;
            fTsDataType = fSchema.getField(fTsCol)
                    .getDataType();
            // getTimeRateValue converts only DOUBLE and TIMESTAMP values into seconds, so any
            // other type is rejected here.
            if (fTsDataType != DataType.DOUBLE
                    && fTsDataType != DataType.TIMESTAMP) {
                Msg.error(Msg.format("Only data type Double and Timestamp support for time rate. Type {0} not supported.",
                        fTsDataType.toString()));
                fGenCtxt.setSimTaskState(4);
                return;
            }
        }

        try {
            // Loading the driver class lets it register with DriverManager before run() asks for a
            // connection.
            Class.forName(fGenCtxt.getJDBCClassName());
        } catch (ClassNotFoundException e) {
            fGenCtxt.setLastErrorMessage("Unable to load driver "
                    + fGenCtxt.getJDBCClassName());
            fGenCtxt.setLastException(e);
            fGenCtxt.setSimTaskState(4);
            return;
        }

        // The prefix match enables the workarounds: the isolation level is left unset and the flag
        // is passed to row conversion.
        if (fGenCtxt.getJDBCClassName()
                .startsWith("com.vhayu.")) {
            Msg.debug("Enabling Vhayu JDBC workarounds");
            VhayuBugs = true;
        }
    }

    @Override
    public void run() {
        Msg.debug("Getting JDBC connection using '" + fGenCtxt.getJDBCURI()
                + "' ...");
        Connection jdbcConn = null;
        
        // A failed connect only records the exception; the null check below sets the message and
        // error state.
        try {
            jdbcConn = DriverManager.getConnection(fGenCtxt.getJDBCURI(),
                    fGenCtxt.getJDBCUserName(),
                    fGenCtxt.getJDBCPassword());
        } catch (SQLException e) {
            fGenCtxt.setLastException(e);
        }
        if (jdbcConn == null) {
            fGenCtxt.setLastErrorMessage(Msg.format("Could not get jdbcConnection for uri: {0}", fGenCtxt.getJDBCURI()));
            fGenCtxt.setSimTaskState(4);
            return;
        }
        Statement st = null;
        ResultSet rs = null;
        try {
        // Failing to set the isolation level is only a warning, and reading goes on at the
        // driver's default level.
        try {
        	// read committed isolation, except with the Vhayu driver
        	if (!VhayuBugs)
        		jdbcConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        } catch (SQLException e) {
			Msg.warn("Unable to set TRANSACTION_READ_COMMITTED isolation level", e);
		} 
        
        
        try {
            st = jdbcConn.createStatement();
            st.setFetchDirection(ResultSet.FETCH_FORWARD);
            // A fetch size of zero or less leaves the driver default in place.
            if (fGenCtxt.getJDBCFetchSize() > 0) // 0 means use driver default
                st.setFetchSize(fGenCtxt.getJDBCFetchSize()); 

            Msg.debug(fSchema.getName() + " Executing [" + fGenCtxt.getJDBCsql()
                    + "]"           
                    + (fGenCtxt.getJDBCFetchSize() > 0 ? " (fetch-size=" + fGenCtxt.getJDBCFetchSize() + ")" : ""));

            // A failed query leaves rs null, which the check below turns into state 4.
            rs = st.executeQuery(fGenCtxt.getJDBCsql()
                    );
        } catch (SQLException e) {
            fGenCtxt.setLastException(e);
        }

        if (rs == null) {
            fGenCtxt.setLastErrorMessage(Msg.format("Result null from query {0}", fGenCtxt.getJDBCsql()));
            fGenCtxt.setSimTaskState(4);
            return;
        }
        ResultSetMetaData rsmd = null;
        try {
            rsmd = rs.getMetaData();
        } catch (SQLException e) {
            fGenCtxt.setLastException(e);
            fGenCtxt.setLastErrorMessage(Msg.format("Error getting metadata for query {0}", fGenCtxt.getJDBCsql()));
            fGenCtxt.setSimTaskState(4);
			return;
		}
        if (rsmd == null) {
            fGenCtxt.setLastErrorMessage(Msg.format("Result set meta data null for query {0}", fGenCtxt.getJDBCsql()));
            fGenCtxt.setSimTaskState(4);
            return;
        }
        JDBCToTupleUtil.Filler[] fieldIndexToDataFiller = null;
        try {
            // One filler per schema field is built from the result metadata; on a mismatch the
            // error message lists the result-set field names so columns can be matched.
            fieldIndexToDataFiller = JDBCToTupleUtil.createDataFillers(fSchema, rsmd);
        }
        catch (StreamBaseException e) {
            fGenCtxt.setLastException(e);
            fGenCtxt.setLastErrorMessage(Msg.format("{0}: {1} (JDBC result set fields: {2})", 
                    fGenCtxt.getTheStream().getName(), e.getMessage(),
                    JDBCToTupleUtil.getResultSetFieldNames(rsmd)));
            fGenCtxt.setSimTaskState(4);
            return;
        }
        
        try {
            // loop counts rows down to the next buffer check and starts at the buffer size; a
            // buffer size of 0 turns throttling off.
            int loop = fGenCtxt.getTupleBufferSize();
            while (rs.next()) {
                // -----------------------------------------------------------
                // When the tuple buffer is full, wait until the queue drains
                // below the buffer size or the task is stopped.
                boolean fullSleep = false;
                // With buffer size 100, after 100 rows loop is reset to 100 minus the queue
                // length: a queue of 70 gives 30, so the next check comes 30 rows later, while a
                // queue of 100 or more gives 0 or less and the reader sleeps.
                if (fGenCtxt.getTupleBufferSize() != 0 && --loop <= 0) {
                    loop = fGenCtxt.getTupleBufferSize()
                            - fDataSourceQueue.size();
                    if (loop <= 0) {
                        fullSleep = true;
                    }
                }
                // Polls every 100 ms until the queue drops below the buffer size. State 3 ends the
                // read without marking the source drained, and an interrupt is ignored.
                while (fullSleep) {
                    try {
                        Thread.sleep(100);
                        if (fGenCtxt.getSimTaskState() == 3) {
                            Msg.debug("Cancelled, read "
                                    + fGenCtxt.getDataSourceLinesRead()
                                            .toString()
                                    + " lines.");
                            return;
                        }
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                    loop = fGenCtxt.getTupleBufferSize()
                            - fDataSourceQueue.size();
                    if (loop > 0)
                        fullSleep = false;
                }
                // Cancellation is also checked once per row, even when the buffer is not full.
                if (fGenCtxt.getSimTaskState() == 3) {
                    Msg.debug("Cancelled, read "
                            + fGenCtxt.getDataSourceLinesRead()
                                    .toString()
                            + " lines.");
                    return;
                }
                // -----------------------------------------------------------

                Tuple tuple = JDBCToTupleUtil.processOneRow(rs, fSchema, fieldIndexToDataFiller, VhayuBugs);

				double deliveryTS = 0.0;
                // The delivery timestamp stays 0.0 unless the rate is time based; in that mode the
                // first row's value can become the origin, recorded once through the first-read
                // flag.
                if (fGenCtxt.getTheStream()
                        .getProcessingOptions()
                        .getDataGenRateMethod()
                        .getValue() == 2) {
                    if (!fGenCtxt.isFirstDataSourceTimestampRead()
                            && fGenCtxt.getTheStream()
                                    .getProcessingOptions()
                                    .isUseFirstValueAsStartTime()) {
                        fGenCtxt.setDataSourceOrigin(getTimeRateValue(tuple));
                        fGenCtxt.setFirstDataSourceTimestampRead(true);
                    }
                    // The queued timestamp is the raw column value in seconds, not offset by the
                    // origin.
                    deliveryTS = getTimeRateValue(tuple);
                }

                QueuedTuple qt = new QueuedTuple(deliveryTS, tuple, simThread);
                fDataSourceQueue.add(qt);

                // The lines-read count is raised only after the tuple is enqueued, so it never
                // counts a row the consumer cannot see.
                fGenCtxt.incDataSourceLinesRead();
            }
            // An empty result set is only a notice; the source is still marked drained below.
            if (fGenCtxt.getDataSourceLinesRead().longValue() == 0) {
                Msg.notice(Msg.format("Result set was empty for {0}", new Object[]{fGenCtxt.getJDBCsql()}));
            }
            // The drained flag is set only when the result set ends normally; cancellation and
            // errors return without setting it.
            fGenCtxt.setIsDataSourceDrained(true);
            return;
        } catch (TupleException e) {
            fGenCtxt.setLastException(e);
        } catch (SQLException e) {
        	fGenCtxt.setLastException(e);
        }
        fGenCtxt.setLastErrorMessage(Msg.format("Error reading from result set for query {0}", fGenCtxt.getJDBCsql()));
        fGenCtxt.setSimTaskState(4);
        } finally {
            // Each close has its own try, so a failure closing the result set or statement does
            // not stop the later closes.
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
                Msg.warn("Unable to close JDBC result set", e);
            }
            try {
                if (st != null)
                    st.close();
            } catch (SQLException e) {
                Msg.warn("Unable to close JDBC statement", e);
            }
            try {
                jdbcConn.close();
            } catch (SQLException e) {
                Msg.warn("Unable to close JDBC connection", e);
            }
        }
    }


    /**
     * Returns seconds: a DOUBLE value unchanged, or a TIMESTAMP's milliseconds divided by 1000
     * (1500 ms gives 1.5). A null or unreadable field is logged and yields 0.0.
     */
    private double getTimeRateValue(final Tuple tuple) {
        double start = 0.0;
        try {
            if (fTsDataType == DataType.DOUBLE) {
                start = tuple.getDouble(fTsCol);
            }
            if (fTsDataType == DataType.TIMESTAMP) {
                start = tuple.getTimestamp(fTsCol)
                        .toMsecs() / 1000.0;
            }
        } catch (NullValueException e) {
            Msg.error(Msg.format("Problem using field {0} for time rate value", fSchema.getField(fTsCol)
                                .getName()),
                    e);
        } catch (TupleException e) {
            Msg.error(Msg.format("Problem using field {0} for time rate value", fSchema.getField(fTsCol)
                            .getName()),
                    e);
        }
        return start;
    }
}
