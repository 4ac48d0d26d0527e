/*
 * Defines the Cassandra Insert operator on top of the shared CRUD base. Typecheck requires a tuple
 * "values" field on input port 0, checks the "TIMESTAMP" and "TTL" fields, and caches the three
 * Field objects. The ifNotExists property is exposed as a bean property, and the work is done by
 * the helper class named in getHelperClassName.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Cassandra Insert operator
 */
public class CassandraInsert extends CassandraCRUD implements Parameterizable {
	public static final long serialVersionUID = 1255442713277L;

    protected String OPERATOR_SHORT_NAME = "Cassandra Insert";
    protected String OPERATOR_NAME= "TIBCO StreamBase Adapter for Apache Cassandra";

    /**
     * The TIMESTAMP and TTL names are upper case and must match the input field names exactly as
     * written.
     */
    public static final String FLDNAME_CMD_VALUES = "values";
    public static final String FLDNAME_CMD_TS = "TIMESTAMP"; 
    public static final String FLDNAME_CMD_TTL = "TTL"; 

    // Cached schema field instances
    public Schema.Field valuesField = null;
    /**
     * These fields stay null until typecheck sets them.
     */
    public Schema.Field tsField = null;
    public Schema.Field ttlField = null;
    // Properties
    public boolean ifNotExists = false;

    /**
	 * Constructor
	 */
	public CassandraInsert() {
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
		// The values field must be a tuple. TIMESTAMP must be a timestamp and TTL an int, and both
		// are checked with the extra false argument. The results are cached for later use.
		valuesField = AdapterUtil.ensureFieldExists( sch, DataType.TUPLE, CassandraInsert.FLDNAME_CMD_VALUES );
		tsField = AdapterUtil.ensureFieldExists( sch, DataType.TIMESTAMP, CassandraInsert.FLDNAME_CMD_TS, false );
		ttlField = AdapterUtil.ensureFieldExists( sch, DataType.INT, CassandraInsert.FLDNAME_CMD_TTL, false );
	}

	// Property get/set
	public boolean getIfNotExists() { return ifNotExists; }
	public void setIfNotExists( boolean val ) { ifNotExists = val; }

	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.operator.cassandra.InsertHelper";
	}
}
