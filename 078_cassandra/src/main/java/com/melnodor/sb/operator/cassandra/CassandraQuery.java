/*
 * Defines the Cassandra Query operator, which takes string queries on input port 0 and emits
 * result rows on output port 0. An optional status port is added as output port 1. Typecheck
 * builds the results schema from the input schema and the user's columns schema, adds the status
 * schema only when enabled, and then requires a string "query" field. The cluster id, columns
 * schema, log level and status flag are bean properties, and execution is handed to the helper
 * class named in getHelperClassName.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.cassandra.schemas.StatusSchema;

import java.util.ArrayList;

public class CassandraQuery extends CassandraBase implements Parameterizable {
	public static final long serialVersionUID = 1255465299977L;

    /**
     * This is the name of the string input field that holds the query text, and
     * validateInputSchema checks it.
     */
    public static final String FLDNAME_CMD_QUERY = "query";

    public static final String FLDNAME_RESULTS_INPUT = "input";
    public static final String FLDNAME_RESULTS_STATUS = "status";
    public static final String FLDNAME_RESULTS_INFO = "info";
    public static final String FLDNAME_RESULTS_ROW = "row";

    protected String OPERATOR_SHORT_NAME = "Cassandra Query";
    protected String OPERATOR_NAME= "TIBCO StreamBase Adapter for Apache Cassandra";
    
	/**
	 * Constructor
	 */
	public CassandraQuery() {
		super();
	    setPortHints( inPorts, outPorts );
	    setDisplayName( OPERATOR_NAME );
	    setShortDisplayName( OPERATOR_SHORT_NAME );
	}

	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts( inPorts, getNumOutputPorts());
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		requireInputPortCount( inPorts );
		// Add the output schemas for the results ports
		resultsSchema = setOutputSchema( 0, makeResultsSchema( getInputSchema( 0 ), getColumnsSchema() ));
		// The status schema is set only when the port exists, and getStatusPort returns -1
		// otherwise.
		if( getEnableStatusPort()) statusSchema = setOutputSchema( getStatusPort(), StatusSchema.SCHEMA );

		// The input is validated after the output schemas are set, so a missing query field still
		// fails typecheck.
		validateInputSchema( getInputSchema( 0 ));
	}

	private void validateInputSchema( Schema sch ) throws TypecheckException {
		AdapterUtil.ensureFieldExists( sch, DataType.STRING, CassandraQuery.FLDNAME_CMD_QUERY );
	}

	/**
	 * Builds the fixed two-field results schema. The row field's description says a null row marks
	 * the end of a result set.
	 */
	private Schema makeResultsSchema( Schema in, Schema payload ) {

		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
        fields.add( new Schema.Field( FLDNAME_RESULTS_INPUT,
        					"The input tuple that triggered the emission of this tuple",
        					CompleteDataType.forTuple( in )));

        fields.add( new Schema.Field( FLDNAME_RESULTS_ROW,
				"One row in the result set returned by executing the query, or null when done",
				CompleteDataType.forTuple( payload )));

        // The schema is created with a null name.
        return new Schema( null, fields );
	}

	// Property set/get methods
	@Override
	public String getClusterID() { return clusterID; }

	@Override
	public void setClusterID( String val ) { clusterID = val; }

	@Override
	public Schema getColumnsSchema() { return columnsSchema; }

	@Override
	public void setColumnsSchema( Schema val ) { columnsSchema = val; }

	@Override
	public void setLogLevel( Operator.LogLevel logLevel ) { this.logLevel = logLevel; }

	@Override
	public Operator.LogLevel getLogLevel() { return logLevel; }

	@Override
	public boolean getEnableStatusPort() { return enableStatusPort; }

	@Override
	public void setEnableStatusPort( boolean enable ) { enableStatusPort = enable; }

	// Methods overridden from super
	@Override
	public int getStatusPort() {
		// The status port is output 1 when enabled, right after the results port. -1 means there
		// is no status port.
		return getEnableStatusPort() ? 1 : -1;
	}

	@Override
	public int getCommandPort() { return 0; }

	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.operator.cassandra.QueryHelper";
	}
}
