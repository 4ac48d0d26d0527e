/*
 * Buffers incoming rows and writes them to the database in JDBC batches rather than one statement
 * per input. Each input is copied into a pending queue. Once the queue reaches the data source's
 * batch size, or the background timer finds no write within the batch timeout, or shutdown runs,
 * the base retry loop calls execute. execute drains pending rows into batches of at most the batch
 * size, binds them, executes and commits each batch, and returns the row objects to a scratch pool
 * for reuse. Failures are passed to callHandleError rather than thrown.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class JdbcBatchUpdate extends JdbcUpdate {

    /**
     * Null when the batch timeout is zero or less; pending rows are then written only when a full
     * batch builds up or at shutdown.
     */
    private final BatchBGExecutor batchExecutor;
    /**
     * Guards currentBatch while it is filled, written and emptied, because execute runs on a
     * thread from the runtime executor.
     */
    private final Object lock = new Object();
    private final Queue<DataClassBase> batchedData;
    /**
     * Holds the rows being written; its capacity is the batch size, and execute stops filling it
     * at that size.
     */
    private final Queue<DataClassBase> currentBatch;
    /**
     * Holds row objects that have already been written, so copyInput can reuse them instead of
     * cloning every input.
     */
    private final Queue<DataClassBase> scratchSpace;

    public JdbcBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule,
            String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding,
            int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding, queryTimeoutMs);
        
        int batchSize = dataSourceInfo.getBatchSize();
        
        Msg.debug("Batch size: {0}", batchSize);
        
        batchedData = new LinkedBlockingQueue<DataClassBase>();
        // ArrayBlockingQueue rejects a capacity below one, so a batch size of zero or less makes
        // this constructor throw.
        currentBatch = new ArrayBlockingQueue<DataClassBase>(batchSize);
        scratchSpace = new LinkedBlockingQueue<DataClassBase>();
        
        if(getDataSourceInfo().getBatchTimeout() > 0) {
            batchExecutor = new BatchBGExecutor(parallelModule, getDataSourceInfo().getBatchTimeout());
        } else {
            batchExecutor = null;
        }
    }

    /**
     * Unlike the base run, one input only queues a row; nothing is executed and the connection is
     * not released unless the queue fills.
     */
    public void run(DataClassBase input) throws EvalException {
    	try {
            setStatementFromInput(input);
            produceOutputs(input);
    	} catch (Exception ex) {
    		throwEvalException(ex);
    	}
    }
    
    protected void setStatementFromInput(DataClassBase input)
    throws EvalException {
        // A null input is ignored. After a reconnect, retry passes back the null given to
        // execRetryLoop, so that call adds nothing. For example, with a batch size of 3, the third
        // input brings the size to 3 and triggers a write.
        if(input != null) {
            batchedData.add(copyInput(input));
            if (batchedData.size() >= getDataSourceInfo().getBatchSize()) {
                try {
                    execRetryLoop(null);
                } catch (Exception e) {
                    throwEvalException(e);
                }
            }
        }
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        final int batchSize = getDataSourceInfo().getBatchSize();
        // Repeats until nothing is pending, writing at most batchSize rows per pass; for example,
        // a batch size of 100 with 250 pending gives passes of 100, 100 and 50.
        do {
            synchronized (lock) {
                int index = 0;
                // Rows left in currentBatch by an attempt that is being retried stay at the front,
                // and only the remaining room is filled from pending data.
                while(!batchedData.isEmpty() && currentBatch.size() < batchSize) {
                    currentBatch.add(batchedData.poll());
                }
                for(DataClassBase dcb: currentBatch) {
                    addBatchItem(dcb);
                    index++;
                }
                executeBatch();
                Msg.debug("Wrote batch containing {0} items for {1}", index, this);
                if(batchExecutor != null) {
                    batchExecutor.wroteBatch();
                }
                // Moves the written rows into the scratch pool so later copies can reuse them.
                freeBatchSpace();
            }
        } while(!batchedData.isEmpty());
    }

    /**
     * The commit takes effect because initConnection turns auto-commit off; commit also releases a
     * pooled connection.
     */
    protected void executeBatch() throws SQLException, StreamBaseException {
        getPreparedStatement().executeBatch();
        commit();
    }

    protected void addBatchItem(DataClassBase input) throws SQLException,
            StreamBaseException {
        callSetStatement(input);
        getPreparedStatement().addBatch();
    }

    private void freeBatchSpace() {
        synchronized (lock) {
            scratchSpace.addAll(currentBatch);
            currentBatch.clear();
        }
    }

    /**
     * When the retry loop gives up, the current batch is moved to the scratch pool before
     * rethrowing, so those rows are not resubmitted on a later attempt.
     */
    @Override
    protected void throwExecException(Exception ex) throws Exception {
        freeBatchSpace();
        super.throwExecException(ex);
    }

    @Override
    protected void initConnection(Connection conn) throws SQLException {
        super.initConnection(conn);
        if (!getUseCallableStatements()) {
            conn.setAutoCommit(false);
        }
    }

    /**
     * Flushes pending rows before the base shutdown closes the statement and connection; a flush
     * failure is only logged.
     */
    @Override
    public void shutdown()
    {
        try {
            execRetryLoop(null);
        } catch (Exception e) {
            Msg.error(e);
        } finally {
            releaseConnection();
        }
        super.shutdown();
    }

    /**
     * Reports the error through callHandleError instead of throwing it, so run,
     * setStatementFromInput and the timer return normally after a failed write.
     */
    @Override
    protected void throwEvalException(Exception e) throws EvalException {
        if (e instanceof EvalException) {
            EvalException ee = (EvalException) e;
            callHandleError(ee);
        } else {
            EvalException evalException = new EvalException(e);
            callHandleError(evalException);
        }
    }
    
    /**
     * Takes a pooled object and assigns the input's values into it; the input is cloned with
     * clone_2 only when the pool is empty.
     */
    private DataClassBase copyInput(DataClassBase dcb) throws EvalException {
        DataClassBase ret = scratchSpace.poll();
        if(ret == null) {
            try {
                ret = dcb.clone_2();
            } catch (CloneNotSupportedException e) {
                throw new EvalException(e);
            }
        } else {
            ret.assignThis(dcb);
        }
        return ret;
    }
    
    /**
     * Reschedules itself on the parallel module, first at construction time plus the timeout, and
     * flushes pending rows once no batch has been written for at least the timeout.
     */
    private class BatchBGExecutor implements ModuleRunnable {
        private ParallelModule module;
        private long sleepTimeMS;
        private volatile long lastWriteTime = 0;

        public BatchBGExecutor(ParallelModule module, long sleepTimeMS) {
            super();
            this.sleepTimeMS = sleepTimeMS;
            this.module = module;
            this.lastWriteTime = System.currentTimeMillis();
            module.schedule(Timestamp.msecs(0, lastWriteTime + sleepTimeMS), this);
        }

        @Override
        public void run() throws EvalException {
            long nextTime;
            long delta = System.currentTimeMillis() - getLastWriteTime();
            Msg.debug2("BatchBGExecutor.run");
            
            if (delta >= sleepTimeMS) {
                try {
                    Msg.debug2("Writing batch");
                    if(!batchedData.isEmpty()) {
                        execRetryLoop(null);
                    }            
                } catch(Exception e) {
                    throwEvalException(e);
                } finally {
                    releaseConnection();
                }
                nextTime = System.currentTimeMillis() + sleepTimeMS;
            } else {
                // For example, with a 1000 ms timeout and the last write 400 ms ago, delta is 400,
                // so no flush happens and the next run is 600 ms from now, when the timeout would
                // elapse.
                nextTime = System.currentTimeMillis() + sleepTimeMS - delta;
            }
            module.schedule(Timestamp.msecs(0, nextTime), this);
        }
        
        /**
         * Called by execute after each batch, so the timer postpones its flush.
         */
        public synchronized void wroteBatch() {
            lastWriteTime = System.currentTimeMillis();
        }
        
        private synchronized long getLastWriteTime() {
            return lastWriteTime;
        }
    }

}
