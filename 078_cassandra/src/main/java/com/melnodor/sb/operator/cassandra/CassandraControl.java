/*
 * Defines the Cassandra Control operator, which accepts string commands on input port 0 and
 * reports results on a single status output port. Its constructor sets the port hints and display
 * names. During typecheck it requires the input port count, puts the fixed status schema on output
 * port 0, and then checks that the input has a string "command" field. The actual work is handed
 * to the helper class named in getHelperClassName.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.cassandra.schemas.StatusSchema;

public class CassandraControl extends CassandraBase implements Parameterizable {
	public static final long serialVersionUID = 1255465289777L;

    protected String OPERATOR_SHORT_NAME = "Cassandra Control";
    protected String OPERATOR_NAME= "TIBCO StreamBase Adapter for Apache Cassandra";

    public static final String FLDNAME_CMD_CMD = "command";

    /**
     * Results refer to the command by the same field name that the input uses.
     */
    public static final String FLDNAME_RESULTS_QUERY = FLDNAME_CMD_CMD;

    /**
	 * Constructor
	 */
	public CassandraControl() {
		super();
	    setPortHints( inPorts, outPorts );
	    setDisplayName( OPERATOR_NAME );
	    setShortDisplayName( OPERATOR_SHORT_NAME );
	}

	public PortCounts getPortCounts() throws TypecheckException {
		// The output port count is always 1, because getNumOutputPorts is hard-coded.
		return new PortCounts( inPorts, getNumOutputPorts());
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// The base typecheck runs first, then the port count is enforced before any port schema is
		// touched.
		requireInputPortCount( inPorts );

        // Add the output schemas for the results ports 
        statusSchema = setOutputSchema( getStatusPort(), StatusSchema.SCHEMA );

		validateInputSchema( getInputSchema( 0 ));
	}

	private void validateInputSchema( Schema sch ) throws TypecheckException {
		AdapterUtil.ensureFieldExists( sch, DataType.STRING, CassandraControl.FLDNAME_CMD_CMD );
	}

	@Override
	public String getClusterID() { return clusterID; }

	@Override
	public void setClusterID( String val ) { clusterID = val; }

	@Override
	public void setLogLevel( Operator.LogLevel logLevel ) { this.logLevel = logLevel; }

	@Override
	public Operator.LogLevel getLogLevel() { return logLevel; }

	/**
	 * The status port cannot be turned off here, which is why the bean info hides
	 * enableStatusPort.
	 */
	@Override
	public boolean getEnableStatusPort() { return true; }

	@Override
	public int getStatusPort() {
		// Port 0 here is an output port. It does not clash with the command port, which is input
		// port 0, because inputs and outputs are numbered separately.
		return 0;
	}

	@Override
	public int getCommandPort() {
		return 0;
	}

	@Override
	public int getNumOutputPorts() {
		return 1;
	}

	@Override
	protected String getHelperClassName() {
		// Fully qualified name of the helper that carries out this operator's work.
		return "com.melnodor.sb.operator.cassandra.ControlHelper";
	}
}
