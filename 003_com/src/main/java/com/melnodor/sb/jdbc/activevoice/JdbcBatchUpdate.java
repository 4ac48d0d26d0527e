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

/**
 * Implements JDBC batch update.
 * 1. Input tuples are copied into a queue of pending data
 * 2. When the batch size is reached, the pending data is written as one batch and committed
 * 3. If a batch timeout is configured, a background executor writes any partial batch
 *    once the timeout has passed since the last write.
 */
public abstract class JdbcBatchUpdate extends JdbcUpdate
{
    private final BatchBGExecutor batchExecutor;
    private final Object lock = new Object();
    private final Queue<DataClassBase> batchedData;
    private final Queue<DataClassBase> currentBatch;
    private final Queue<DataClassBase> scratchSpace;
    
    public JdbcBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, 
            DataSourceInfo dataSourceInfo, boolean useCallableStatements, 
            boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
		
		
		super(runtimeEnv, parallelModule, sql,dataSourceInfo, useCallableStatements,
		        usePrepareCall, originalDataSourceEncoding, queryTimeoutMs);
				
		int batchSize = dataSourceInfo.getBatchSize();
		Msg.debug("Batch size: {0}", batchSize);
		batchedData = new LinkedBlockingQueue<DataClassBase>();
		//currentBatch is only ever accessed through lock
		currentBatch = new ArrayBlockingQueue<DataClassBase>(batchSize);
		scratchSpace = new LinkedBlockingQueue<DataClassBase>();
		
		// A background writer exists only for a positive batch timeout; otherwise partial batches
		// are written only at shutdown.
		if(getDataSourceInfo().getBatchTimeout() > 0) {
			batchExecutor = new BatchBGExecutor(parallelModule, getDataSourceInfo().getBatchTimeout());
		} else {
			batchExecutor = null;
		}
	}

	
	public void run(DataClassBase input) throws EvalException {
	    try {
	        setStatementFromInput(input);
	        produceOutputs(input);
	    } catch(Exception ex) {
	        throwEvalException(ex);		
	    } 
	}
	
	@Override
	protected void setStatementFromInput(DataClassBase input) throws EvalException {
		if(input != null) {
			// A copy is queued so the batch keeps this tuple's values regardless of later changes
			// to input.
			batchedData.add(copyInput(input));
			// A full batch is written on the calling thread; smaller remainders wait for the
			// background writer or shutdown.
			if(batchedData.size() >= getDataSourceInfo().getBatchSize()) {
				try {
					// null input because execution reads only the queued copies.
					execRetryLoop(null);
				} catch (Exception e) {
					//Reported through handle-error rather than thrown
					throwEvalException(e);
				}
			}
		}
	}
	
	@Override
	protected void execute() throws SQLException, StreamBaseException {
		int index;
		int batchSize = getDataSourceInfo().getBatchSize();
		
		// Repeats until pending data is drained, writing at most batchSize items per pass: with
		// batch size 100 and 250 pending, passes write 100, 100 and 50.
		do {
			synchronized(lock) {
				index = 0;
				//Fill the current batch from the pending data. If the batch is
				//already full, this while is a nop.
				while(!batchedData.isEmpty() && currentBatch.size() < batchSize) {
					currentBatch.add(batchedData.poll());
				}
				
				for(DataClassBase dcb : currentBatch) {
					//This will call callSetStatement to add the new item to the already prepared insert statement for the batch
					addBatchItem(dcb);
					index++;                    
				}
				executeBatch();
				Msg.debug("Wrote batch containing {0} items for {1}", index, this);
				if(batchExecutor != null) {
					batchExecutor.wroteBatch();
				}
				// Written tuples go to scratchSpace for copyInput to reuse.
				freeBatchSpace();
			}
		} while (!batchedData.isEmpty());
	}
	
    /**
     * Executes the batch of the prepared statement and commits.
     * Subclasses may override this to customize how a batch is written.
     * @throws SQLException 
     */
    protected void executeBatch() throws SQLException, StreamBaseException {
        getPreparedStatement().executeBatch();
        commit();
    }
    
    protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {
    	callSetStatement(input);
    	getPreparedStatement().addBatch();
    }
    
	private void freeBatchSpace() {
    	synchronized(lock) {
    		scratchSpace.addAll(currentBatch);
    		currentBatch.clear();
		}
	}	
	
	@Override
	protected void throwExecException(Exception ex) throws Exception {
		// When retrying ends in failure, the current batch's tuples move to the reuse pool and are
		// not written.
		freeBatchSpace();
		super.throwExecException(ex);
	}
	
	@Override
	protected void initConnection(Connection conn) throws SQLException
	{
	    super.initConnection( conn );
	    if ( !getUseCallableStatements() ) {
            // Auto-commit is off so each batch is committed as one transaction by executeBatch.
            conn.setAutoCommit(false);
	    }
	}
	
	// Execute anything left in the current batch and then quit
	@Override
	public void shutdown() {
		try {
			execRetryLoop(null);

		} catch (Exception e) {
			Msg.error(e);
		} finally {
			releaseConnection();		
		}
		super.shutdown();
	}

	@Override
	protected void throwEvalException(Exception e) throws EvalException {
		if(e instanceof EvalException) {
			// Errors go to handle-error instead of being thrown, so the caller and the timer keep
			// running.
			callHandleError((EvalException) e);
		} else {
			callHandleError(new EvalException(e));
		}
	}
	
	/**
	 * Make a copy of the current tuple, reusing a freed one if available.
	 * @param dcb the tuple to copy
	 * @return the copy
	 * @throws EvalException 
	 */
	private DataClassBase copyInput(DataClassBase dcb) throws EvalException {
		// A freed tuple is overwritten in place; a clone is made only when none is waiting.
		DataClassBase ret = scratchSpace.poll();
		if(ret == null) {
			try {
				ret = dcb.clone();
			} catch (CloneNotSupportedException e) {
				throw new EvalException(e);
			}
		} else {
			ret.assignThis(dcb);
		}
		return ret;
	}
	
	private class BatchBGExecutor implements ModuleRunnable {
		
		private ParallelModule module;
		private long sleepTimeMS;
		private volatile long lastWriteTime = 0;
		
		public BatchBGExecutor(ParallelModule module, long sleepTimeMS) {
			this.sleepTimeMS = sleepTimeMS;
			this.module = module;
			lastWriteTime = System.currentTimeMillis();
			// The first check comes one timeout after construction.
			module.schedule(Timestamp.msecs(0L, lastWriteTime + sleepTimeMS), this);
		}

		@Override
		public void run() throws EvalException {
			// Time since the last written batch, including batches written on the caller's thread.
			long delta = System.currentTimeMillis() - getLastWriteTime();
			Msg.debug2("BatchBGExecutor.run");
			long nextTime;
			// Writes only after a full timeout without a batch; with a 1000 ms timeout and a write
			// 400 ms ago, the next check is 600 ms from now.
			if(delta >= sleepTimeMS) {
				try {
					Msg.debug2("Writing batch");
					if(!batchedData.isEmpty()) {
						execRetryLoop(null);					
					}
				} catch (Exception e) {
					throwEvalException(e);
				} finally {
					// The connection is offered back after each timed write, whether or not it
					// succeeded.
					releaseConnection();
				}
				nextTime = (System.currentTimeMillis() + sleepTimeMS);
			} else {
				// Enough time hasn't passed since the last write
				nextTime = (System.currentTimeMillis() + sleepTimeMS) - delta;
			}
			module.schedule(Timestamp.msecs(0L, nextTime), this);
		}
		public synchronized void wroteBatch() {
			lastWriteTime = System.currentTimeMillis();
		}
		private synchronized long getLastWriteTime() {
			return lastWriteTime;
		}
		
	}
    
}
