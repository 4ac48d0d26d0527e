package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A single helper class shared by all CRUD operators.
 */
public class CRUDHelper extends CassandraHelper  {

	/**
	* Map of the column metadata for only the columns of interest (i.e. those in the schema).
	*/
	protected HashMap<String, ColumnMetadata> colMD = new HashMap<>();

	/**
	* The schema of the operator's command input port.
	*/
	protected Schema inputSch;

	/**
	* adapter is the actual CRUD op instance.
	*/
	protected CassandraCRUD adapter;

	/**
	 * Prepared lazily on the first tuple and cleared on disconnect. While it is null, processTuple
	 * calls cacheFields before binding anything.
	 */
	protected PreparedStatement stmt;

	public CRUDHelper() {
		
	}

	@Override
	public void init(CassandraBase owner) throws StreamBaseException {
		super.init(owner);
		// The owner must be a CassandraCRUD. Any other CassandraBase fails this cast, and
		// CassandraBase.init catches the exception and reports it.
		adapter=(CassandraCRUD)owner;
		inputSch = owner.getInputSchema(owner.getCommandPort());
	}

	/**
	 * Returns null after sending an Error status naming the first lookup that failed, checked in
	 * order: cluster metadata, keyspace, table.
	 */
	protected AbstractTableMetadata getMetadata() {
		final Metadata md = cluster.getMetadata();
		if(md == null) {
			owner.sendStatus("Error","Cluster metadata not found");
			return null;
		}

		final KeyspaceMetadata ksmd = md.getKeyspace(adapter.getKeyspace());
		if(ksmd == null) {
			owner.sendStatus("Error",String.format("Metadata not found for keyspace %s. Does the keyspace exist?", adapter.getKeyspace()));
			return null;
		}

		final TableMetadata table = ksmd.getTable(adapter.getTableName());
		if(table == null) {
			owner.sendStatus("Error",String.format("Metadata not found for table %s.%s. Does the table exist?", adapter.getKeyspace(), adapter.getTableName()));
			return null;
		}
		return table;
	}

	/**
	 * Prepares a statement for the given session and query using the preset consistency levels.
	 * @param session The Session to use during this Prepare operation.
	 * @param query The query.
	 */
	protected void prepareStatement(Session session, String query) {
		// DEFAULT leaves the driver's level untouched. Any other value is mapped by name through
		// ConsistencyLevel.valueOf, so enum names must match the driver constants exactly, e.g.
		// LOCAL_QUORUM.
		stmt = session.prepare(query);
		//set the consistency level to be used for all executions of this statement
		if (adapter.getConsistencyLevel() != CassandraCRUD.Consistency.DEFAULT)
			stmt.setConsistencyLevel(ConsistencyLevel.valueOf(adapter.getConsistencyLevel().toString()));
		// The serial level is set independently of the regular level, so either can stay DEFAULT
		// while the other is set.
		if (adapter.getSerialConsistencyLevel() != CassandraCRUD.Consistency.DEFAULT)
			stmt.setSerialConsistencyLevel(ConsistencyLevel.valueOf(adapter.getSerialConsistencyLevel().toString()));
	}

	/**
	* This is the processing method for queries, inserts, deletes and updates.
	* For each input tuple the output looks like:
	*  for every row returned by the statement
	*	t["input"] is the input tuple and t["row"] is a valid tuple
	*  followed by
	*	t["input"] is the input tuple and t["row"] is null, marking the end of the results
	*/
	@Override
	public void processTuple(int portNum, Tuple t) throws StreamBaseException
	{
		Session session = mgr.getSession(owner.getClusterID());
		if (session == null) {
			owner.sendStatus("Error", "Not connected");
			return;
		}

		//cache the field values the first time through
		if(stmt == null) {
			cacheFields();
			if(stmt == null) {
				return;
			}	//if caching failed, give up on this tuple
		}

		final BoundStatement bs = stmt.bind();
		final Schema.Field[] flds = t.getSchema().getFields();
		// One slot per input field, bound by position. Null input fields and fields with no entry
		// in colMD stay null in the array.
		final Object[] boundretval = new Object[flds.length];
		for(int i=0; i<flds.length; i++) {
			final Schema.Field f = flds[i];
			if(t.isNull(f))
				continue;
			final ColumnMetadata col = colMD.get(f.getName());
			if(col != null) {
				final Object obj = FieldConverter.converters.get(f.getCompleteDataType()).toCassandraField(t, f, col.getType());
				boundretval[i] = obj;
			}
		}

		try {
			// On a bind failure the tuple is dropped with only an Error status; no end-of-results
			// tuple is sent.
			bs.bind(boundretval);
		} catch(Throwable tt2) {
			owner.sendStatus("Error", "Could not bind values to prepared statement", tt2.getLocalizedMessage());
			return;
		}

		try {
			// If execution or iteration fails, rows already emitted stay emitted, but the null-row
			// end marker is not sent.
			final ResultSet rs = session.execute(bs);
			for(Row row : rs) {
				emitRow(t, rs, row);
			}
			//call emitRow with null to send the end-of-results tuple for this input tuple
			emitRow(t, rs, null);
		} catch(Throwable tt) {
			owner.sendStatus("Error", "Could not execute query", tt.getLocalizedMessage());
		}
	}

	/**
	 * Always sets the input field. The row field is set only for a non-null row, so a null row
	 * yields the end-of-results marker.
	 */
	protected void emitRow(Tuple in, ResultSet rs, Row row) throws StreamBaseException {
		final Tuple t = owner.getOutputSchema(0).createTuple();
		t.setTuple(CassandraCRUD.FLDNAME_RESULTS_INPUT, in);

		final ColumnDefinitions colDefs = rs.getColumnDefinitions();
		final Schema sch = owner.getColumnsSchema();
		final Tuple rowTuple = sch.createTuple();

		if(row != null) {
			for(Schema.Field f : sch.getFields()) {
				// Result columns are matched to schema fields by name after
				// Util.unwrapExoticIdentifier. A schema field with no such column (index -1) is
				// left null in the row tuple.
				final int colIdx = colDefs.getIndexOf(Util.unwrapExoticIdentifier(f.getName()));
				if(colIdx != -1) {
					final DataType colDT = colDefs.getType(colIdx);
					FieldConverter.converters.get(f).fieldFromCassandraRow(row, colDT, colIdx, rowTuple, f);
				}
			}
			t.setTuple(CassandraCRUD.FLDNAME_RESULTS_ROW, rowTuple);
		}
		owner.sendOutput(0, t);
	}

	/**
	 * Unlike processTuple, null fields add a null entry but non-null fields without a column are
	 * skipped. List positions then differ from input field positions.
	 */
	protected void loadFields(Tuple t, ArrayList<Object> allFields) throws StreamBaseException {
		for(Schema.Field f : t.getSchema().fields()) {
			if(t.isNull(f)) {
				allFields.add(null);
				continue;
			}
			final ColumnMetadata col = colMD.get(f.getName());
			if(col == null) {
				continue;
			}
			final Object obj = FieldConverter.converters.get(f.getCompleteDataType()).toCassandraField(t, f, col.getType());
			allFields.add(obj);
		}
	}

	@Override
	public void onDisconnect() {
		// Forces the next tuple to prepare the statement again on the new session.
		stmt = null;
		super.onDisconnect();
	}
}
