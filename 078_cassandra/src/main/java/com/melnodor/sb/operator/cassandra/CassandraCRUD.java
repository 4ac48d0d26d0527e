/*
 * Abstract base for the CRUD operators. On top of the shared base it adds keyspace, table name and
 * two consistency settings. Its typecheck runs the base checks first, then requires one input port
 * and a non-blank table name. It then sets the results schema and, when enabled, the status
 * schema. Each results tuple carries the input tuple that triggered it plus one result row, and a
 * null row marks the end of that input's results. The helper reads the keyspace, table and
 * consistency getters when it looks up metadata and prepares statements.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.cassandra.schemas.StatusSchema;

import java.util.ArrayList;

/**
 * A Base class for all CRUD operators with shared settings.
 *
 */
public abstract class CassandraCRUD extends CassandraBase implements Parameterizable {

	public static final long serialVersionUID = 1255442799977L;
	public String keyspace;
	public String tableName;
	public Consistency consistencyLevel = Consistency.DEFAULT;
	public Consistency serialConsistencyLevel = Consistency.DEFAULT;
	/**
	 * Field names used in the results schema; the helper writes the input tuple and row under
	 * these names.
	 */
	public static final String FLDNAME_RESULTS_INPUT = "input";
	public static final String FLDNAME_RESULTS_STATUS = "status";
	public static final String FLDNAME_RESULTS_INFO = "info";
	public static final String FLDNAME_RESULTS_ROW = "row";

	/**
	 * All available Consistency levels.
	 */
	public enum Consistency {
		/**
		 * Every name except DEFAULT is passed by name to the driver's ConsistencyLevel.valueOf, so
		 * each must match a driver constant. DEFAULT means the statement keeps the driver's own
		 * setting.
		 */
		DEFAULT, ANY, ONE, TWO, THREE, QUORUM, ALL, LOCAL_QUORUM, EACH_QUORUM, SERIAL, LOCAL_SERIAL, LOCAL_ONE
	}

	{
		// Runs for every subclass instance before its constructor body, so OPERATOR_NAME is ready
		// for init() error messages.
		OPERATOR_SHORT_NAME = "Cassandra Query";
		OPERATOR_NAME = "TIBCO StreamBase Adapter for " + "Apache Cassandra";
	}

	/**
	 * Example: with the status port enabled this gives 1 input and 2 outputs, and 1 and 1 when it
	 * is disabled.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(inPorts, getNumOutputPorts());
	}
	@Override
	public void typecheck() throws TypecheckException {
		// The base checks run first, so a missing cluster configuration is reported before any
		// table problem.
		super.typecheck();

		requireInputPortCount(inPorts);

		/* Set up the schema */
		if ((tableName == null) || tableName.trim().isEmpty())
			throw new PropertyTypecheckException(this, "tableName", "Table Name field must be filled in");
		else {
			// The stored field takes the schema that setOutputSchema returns, and init() reads it
			// back from the port.
			resultsSchema = setOutputSchema(RESULTS_OUTPUT_PORT, makeResultsSchema(getColumnsSchema()));

			if (getEnableStatusPort())
				statusSchema = setOutputSchema(getStatusPort(), StatusSchema.SCHEMA);

			final Schema sch = getInputSchema(COMMAND_INPUT_PORT);
			validateInputSchema(sch);
		}
	}
	private void validateInputSchema(Schema sch) throws TypecheckException {
		
	}
	/**
	 * Example: an input schema (id int) and a payload (name string) give (input tuple(id int), row
	 * tuple(name string)). The resulting schema has no name.
	 */
	protected Schema makeResultsSchema(Schema payload) {
		final ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FLDNAME_RESULTS_INPUT, "The input values that triggered the emission of this tuple",
				CompleteDataType.forTuple(getInputSchema(COMMAND_INPUT_PORT))));

		fields.add(new Schema.Field(FLDNAME_RESULTS_ROW,
				"One row in the result set returned by executing the query, or null when done",
				CompleteDataType.forTuple(payload)));

		return new Schema(null, fields);
	}

	@Override
	public String getClusterID() {
		return clusterID;
	}

	@Override
	public void setClusterID(String val) {
		clusterID = val;
	}

	public String getKeyspace() {
		return keyspace;
	}

	public void setKeyspace(String val) {
		keyspace = val;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String val) {
		tableName = val;
	}

	public Consistency getConsistencyLevel() {
		return consistencyLevel;
	}

	public void setConsistencyLevel(Consistency val) {
		consistencyLevel = val;
	}

	public Consistency getSerialConsistencyLevel() {
		return serialConsistencyLevel;
	}

	public void setSerialConsistencyLevel(Consistency val) {
		serialConsistencyLevel = val;
	}

	@Override
	public Schema getColumnsSchema() {
		return columnsSchema;
	}

	@Override
	public void setColumnsSchema(Schema val) {
		columnsSchema = val;
	}

	/**
	 * Set the operator-specific log level.
	 */
	@Override
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Get the operator-specific log level.
	 */
	@Override
	public LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Should we enable a status port?
	 */
	@Override
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	/**
	 * Set whether we enable a status port
	 */
	@Override
	public void setEnableStatusPort(boolean enable) {
		enableStatusPort = enable;
	}

	@Override
	public int getStatusPort() {
		return getEnableStatusPort() ? STATUS_OUTPUT_PORT : -1;
	}

	@Override
	public int getCommandPort() {
		return COMMAND_INPUT_PORT;
	}
}
