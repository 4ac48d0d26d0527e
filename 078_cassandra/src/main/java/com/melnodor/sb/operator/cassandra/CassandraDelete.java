/*
 * Defines the Cassandra Delete operator on top of the shared CRUD base. Typecheck requires a tuple
 * "where" field on input port 0, checks the "if" and "TIMESTAMP" fields, and caches all three
 * Field objects. The ifExists property is exposed as a bean property, and the work is done by the
 * helper class named in getHelperClassName.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Cassandra Delete operator
 */
public class CassandraDelete extends CassandraCRUD implements Parameterizable {
	public static final long serialVersionUID = 1255442713444L;

    protected String OPERATOR_SHORT_NAME = "Cassandra Delete";
    protected String OPERATOR_NAME= "TIBCO StreamBase Adapter for Apache Cassandra";

    /**
     * This property is false by default, and the bean info marks it optional.
     */
    protected boolean ifExists = false;

    public static final String FLDNAME_CMD_WHERE = "where";
    public static final String FLDNAME_CMD_IF = "if";
    public static final String FLDNAME_CMD_TS = "TIMESTAMP";
    
    // Cached schema field instances
    public Schema.Field whereField = null;
    /**
     * These fields stay null until typecheck sets them.
     */
    public Schema.Field ifField = null;
    public Schema.Field tsField = null;
    /**
	 * Constructor
	 */
	public CassandraDelete() {
		super();
	    setPortHints( inPorts, outPorts );
	    setDisplayName( OPERATOR_NAME );
	    setShortDisplayName( OPERATOR_SHORT_NAME );
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		validateInputSchema();
	}

	private void validateInputSchema() throws TypecheckException {
		Schema sch = getInputSchema( 0 );
		// The where field must be a tuple. The if tuple and the TIMESTAMP timestamp are checked
		// with the extra false argument. Each result is stored so that later code can read it
		// without another schema lookup.
		whereField = AdapterUtil.ensureFieldExists( sch, DataType.TUPLE, CassandraDelete.FLDNAME_CMD_WHERE );
		ifField = AdapterUtil.ensureFieldExists( sch, DataType.TUPLE, CassandraDelete.FLDNAME_CMD_IF, false );
		tsField = AdapterUtil.ensureFieldExists( sch, DataType.TIMESTAMP, CassandraDelete.FLDNAME_CMD_TS, false );
	}

	// Property get/set
	public boolean getIfExists() { return ifExists; }
	public void setIfExists( boolean val ) { ifExists = val; }

	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.operator.cassandra.DeleteHelper";
	}
}
