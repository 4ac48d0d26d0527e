/*
 * Reads rows from a database query on its own thread, turns each row into a tuple of the stream
 * schema, and appends it with a delivery time to a shared concurrent queue. The constructor
 * validates the schema and loads the driver class. It reports failure by setting error details and
 * task state 4 on the shared generation context. run then opens the connection, executes the SQL,
 * maps result columns to schema fields, and queues one tuple per row, pausing while the queue
 * holds the configured buffer size. The context also carries the lines-read count, the drained
 * flag and the first-timestamp origin that this reader updates.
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

public class JDBCReader extends Thread {
	
	private FeedSimCmdLineGenerationContext fGenCtxt;
	
	final private FeedSimCmdLineRunner.FeedSimThread.SimThread simThread;
	
	private ConcurrentLinkedQueue<QueuedTuple> fDataSourceQueue;
	
	/**
	 * Set in the constructor when the driver class name has a particular prefix; it skips setting
	 * the isolation level and is passed to row conversion.
	 */
	private boolean VhayuBugs = false;
	
	/**
	 * Zero-based index of the field used as the time rate value; assigned only when the rate
	 * method value is 2.
	 */
	int fTsCol;
	DataType fTsDataType;
	
	final Schema fSchema;
	
	public JDBCReader(
			FeedSimCmdLineRunner.FeedSimThread.SimThread simThread, 
			ConcurrentLinkedQueue<QueuedTuple> DataSourceQueue) {

		this.simThread = simThread;
		this.fGenCtxt = simThread.getGenCtxt();			

		this.fDataSourceQueue = DataSourceQueue;
		
		// Set before any check below, so it holds even when construction fails.
		this.fGenCtxt.setIsFromDataSource(true);
		ProcessingOptions po = fGenCtxt.getTheStream()
			.getProcessingOptions();

		fSchema = (Schema)fGenCtxt.getTheStream().getSBSchema();

		// make sure no TUPLE data fields exist in the schema.
		for (int i = 0; i < fSchema.getFieldCount(); i++)
		{
			// A single TUPLE field anywhere ends construction with task state 4, and the time-rate
			// check and driver load are skipped.
			if (fSchema.getField(i).getDataType() == DataType.TUPLE)
			{
				Msg.error(Msg.format(
						"TUPLE data types not supported with JDBC data source"
						));
				fGenCtxt.setSimTaskState(4);
				return;
			}
		}
		
		// time rate method
		if (po.getDataGenRateMethod().getValue() == 2) 
		{
			fTsCol = (int)po.getTimeStampColumn();
			// The configured column is one-based; a setting of 3 becomes field index 2.
			fTsCol -= 1;
			fTsDataType = fSchema.getField(fTsCol).getDataType();
			if (fTsDataType != DataType.DOUBLE && fTsDataType != DataType.TIMESTAMP) {
				Msg.error(Msg.format("Only data type Double and Timestamp support for time rate. Type {0} not supported.",
						fTsDataType.toString()));
				fGenCtxt.setSimTaskState(4);
				return;
			}
		}
				
		try
		{
			// Loading the class by name lets the driver register with DriverManager before run
			// asks it for a connection.
			Class.forName(fGenCtxt.getJDBCClassName());
		} catch (ClassNotFoundException e)
		{
			fGenCtxt.setLastErrorMessage("Unable to load driver " + fGenCtxt.getJDBCClassName());
			fGenCtxt.setLastException(e);
			fGenCtxt.setSimTaskState(4);
			return;
		}
		
		if (fGenCtxt.getJDBCClassName().startsWith("com.vhayu."))
		{
			Msg.debug("Enabling Vhayu JDBC workarounds");
			VhayuBugs = true; 
		}
	}


	public void run() {

		Msg.debug("Getting JDBC connection using '" + fGenCtxt.getJDBCURI() + "' ...");
		Connection jdbcConn = null;

		try {
			jdbcConn = DriverManager.getConnection(
					fGenCtxt.getJDBCURI(),
					fGenCtxt.getJDBCUserName(),
					fGenCtxt.getJDBCPassword());

		} catch (SQLException e) {
			fGenCtxt.setLastException(e); 
			// return later, it will be logged.
		}

		// A failed connection leaves jdbcConn null, so this one check covers both a thrown
		// exception, already stored above, and a null return.
		if (jdbcConn == null) {
			fGenCtxt.setLastErrorMessage(Msg.format(
					"Could not get jdbcConnection for uri: {0}",   fGenCtxt.getJDBCURI() ));
			fGenCtxt.setSimTaskState(4);
			return;
		}


		Statement st = null;
		ResultSet rs = null;
		// The outer try makes the finally close the result set, statement and connection on every
		// path once the connection is open, including the early returns below.
		try {

		try {
			if (! this.VhayuBugs)
				jdbcConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} catch (SQLException e) {			
			Msg.warn("Unable to set TRANSACTION_READ_COMMITTED isolation level",e );
		}

		double deliveryTS = 0;
		try {
			st = jdbcConn.createStatement();

			st.setFetchDirection(ResultSet.FETCH_FORWARD);		
			// A fetch size of zero or less leaves the driver's default in place.
			if (fGenCtxt.getJDBCFetchSize() > 0) {
				st.setFetchSize(fGenCtxt.getJDBCFetchSize());
			}

			Msg.debug(fSchema.getName() + " Executing ["+  fGenCtxt.getJDBCsql() + "]" +
					(fGenCtxt.getJDBCFetchSize() > 0 ? " (fetch-size=" +  fGenCtxt.getJDBCFetchSize()+ ")" : "")
			);

			rs = st.executeQuery(fGenCtxt.getJDBCsql());
		} catch (SQLException e) {
			fGenCtxt.setLastException(e); 
		}

		if (rs == null) {
			fGenCtxt.setLastErrorMessage(Msg.format(
					"Result null from query {0}",    fGenCtxt.getJDBCsql()));
			fGenCtxt.setSimTaskState(4);
			return;
		}


		ResultSetMetaData rsmd = null;
		try {
			rsmd = rs.getMetaData();
		} catch (SQLException e) {
			fGenCtxt.setLastException(e);
			fGenCtxt.setLastErrorMessage(Msg.format(
					"Error getting metadata for query {0}",
					fGenCtxt.getJDBCsql()));
			fGenCtxt.setSimTaskState(4);

			return;
		}
		if (rsmd == null) {
			fGenCtxt.setLastErrorMessage(Msg.format(
					"Result set meta data null for query {0}", fGenCtxt.getJDBCsql()));
			fGenCtxt.setSimTaskState(4);
			return;
		}
		JDBCToTupleUtil.Filler[] fieldIndexToDataFiller;
		try {
			// Builds one filler per schema field from the result set metadata; a mismatch ends the
			// run with the stream name and the result set's field names in the message.
			fieldIndexToDataFiller = JDBCToTupleUtil.createDataFillers(fSchema,rsmd);

		} catch (StreamBaseException e) {
			fGenCtxt.setLastException(e);
			// add the stream name and the result set fields to the message
			fGenCtxt.setLastErrorMessage(Msg.format("{0}: {1} (JDBC result set fields: {2})",
					fGenCtxt.getTheStream().getName(), e.getMessage(), JDBCToTupleUtil.getResultSetFieldNames(rsmd)		
					));
			fGenCtxt.setSimTaskState(4);
			return;

		}

		try {

			// loop counts rows down to the next queue-size check, so the queue is measured once
			// per batch; with buffer 100 and 40 queued, the next check comes after 60 more rows.
			int loop = fGenCtxt.getTupleBufferSize();
			while (rs.next()){ 
				boolean fullSleep = false;

				// wait while the tuple buffer is full
				if (fGenCtxt.getTupleBufferSize() != 0){
					loop--;
					if (loop <= 0){
						loop = fGenCtxt.getTupleBufferSize() - fDataSourceQueue.size();
						if (loop <= 0) fullSleep = true;
					}

					// Polls every 100 ms until the queue has room, returning if the task state
					// reads 3; interrupts are ignored.
					while (fullSleep) {
						try {
							Thread.sleep(100);

							if (fGenCtxt.getSimTaskState() == 3){
								Msg.debug("Cancelled, read " +
										fGenCtxt.getDataSourceLinesRead().toString() + " lines.");
								return;
							}

						} catch (InterruptedException e) {

						}
						loop = fGenCtxt.getTupleBufferSize() - fDataSourceQueue.size();
						if (loop > 0)
							fullSleep = false;
					}
				}

				// Checked for each row, so state 3 stops reading before the next tuple is built.
				if (fGenCtxt.getSimTaskState() == 3){
					Msg.debug("Cancelled, read " +
							fGenCtxt.getDataSourceLinesRead().toString() + " lines.");
					return;
				}

				// Create a tuple from the current row.
				Tuple tuple = JDBCToTupleUtil.processOneRow(
						rs,fSchema,
						fieldIndexToDataFiller,
						VhayuBugs);

				
				 // Unless the rate method value is 2, every queued tuple gets delivery time 0.
				 deliveryTS = 0.0;
				 if (fGenCtxt.getTheStream().getProcessingOptions()
							.getDataGenRateMethod().getValue() == 2) {
						// The origin is taken from the first row only, and only when the option to
						// use the first value as start time is on.
						if (! fGenCtxt.isFirstDataSourceTimestampRead() &&
								fGenCtxt.getTheStream().getProcessingOptions().isUseFirstValueAsStartTime()) {
							fGenCtxt.setDataSourceOrigin(getTimeRateValue(tuple));
							fGenCtxt.setFirstDataSourceTimestampRead(true);
						}
						deliveryTS =  getTimeRateValue(tuple);
					}

				QueuedTuple qt = new QueuedTuple(
						deliveryTS,
						tuple,
						simThread);

				fDataSourceQueue.add(qt);	
				fGenCtxt.incDataSourceLinesRead();
			}
			// An empty result still marks the source drained below; it logs a notice instead of an
			// error.
			if (fGenCtxt.getDataSourceLinesRead().longValue() == 0) {
				Msg.notice(Msg.format("Result set was empty for {0}", fGenCtxt.getJDBCsql()));
			}

			// Reached only on normal completion, not on cancel or error.
			fGenCtxt.setIsDataSourceDrained(true);

			return;

		} catch (TupleException e1) {
			fGenCtxt.setLastException(e1);
		} catch (SQLException e1) {
			fGenCtxt.setLastException(e1);
		}

		// Reached only when reading or converting a row threw, since normal completion returned
		// above.
		fGenCtxt.setLastErrorMessage(Msg.format(
				"Error reading from result set for query {0}", fGenCtxt.getJDBCsql()));
		fGenCtxt.setSimTaskState(4);
		} finally {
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
				// jdbcConn is never null here, because the null case returned before the outer
				// try.
				jdbcConn.close();
			} catch (SQLException e) {
				Msg.warn("Unable to close JDBC connection", e);
			}
		}
	}

	/**
	 * Returns seconds: a DOUBLE field is used as is, and a TIMESTAMP is converted from
	 * milliseconds, so 1500 ms gives 1.5. A null or unreadable field is logged and yields 0.0.
	 */
	private double getTimeRateValue(Tuple tuple) {
		double start = 0.0;
		try {
			if (fTsDataType == DataType.DOUBLE)
				start =  tuple.getDouble(fTsCol);
			if (fTsDataType == DataType.TIMESTAMP)
				start =  tuple.getTimestamp(fTsCol).toMsecs() / 1000.0;
		} catch (NullValueException e) {
			Msg.error(Msg.format("Problem using field {0} for time rate value",
					fSchema.getField(fTsCol).getName()),e);
		} catch (TupleException e) {
			Msg.error(Msg.format("Problem using field {0} for time rate value",
					fSchema.getField(fTsCol).getName()),e);
		}
		return start;
	}
}
