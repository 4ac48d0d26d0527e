/*
 * Configures an update operator on the shared CRUD base. Typecheck first runs the base checks and
 * then resolves fields of input port 0. The SET and WHERE tuple fields are looked up without the
 * optional flag. IF (tuple), TIMESTAMP (timestamp) and TTL (int) are looked up with it. The
 * resolved fields are kept in public members for use after typecheck.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Data Adapter for Cassandra 
 */
public class CassandraUpdate extends CassandraCRUD implements Parameterizable {

	public static final long serialVersionUID = 1255442714334L;

	protected String OPERATOR_SHORT_NAME = "Cassandra Update";
	protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for Apache Cassandra";

	public static final String FLDNAME_CMD_SET = "SET";
	public static final String FLDNAME_CMD_WHERE = "WHERE";
	public static final String FLDNAME_CMD_IF = "IF";
	public static final String FLDNAME_CMD_TS = "TIMESTAMP";
	public static final String FLDNAME_CMD_TTL = "TTL";

	/**
	 * Each of these stays null until typecheck has run.
	 */
	public Schema.Field setField = null;
	public Schema.Field whereField = null;
	public Schema.Field ifField = null;
	public Schema.Field tsField = null;
	public Schema.Field ttlField = null;

	public CassandraUpdate() {
		super();
		setPortHints(inPorts, outPorts);
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		validateInputSchema();
	}

	private void validateInputSchema() throws TypecheckException {
		Schema sch = getInputSchema(0);
		
		// SET and WHERE use the lookup form without the optional flag, unlike the three fields
		// below.
		setField = AdapterUtil.ensureFieldExists(sch, DataType.TUPLE, FLDNAME_CMD_SET);

		whereField = AdapterUtil.ensureFieldExists(sch, DataType.TUPLE, FLDNAME_CMD_WHERE);

		// optional
		ifField = AdapterUtil.ensureFieldExists(sch, DataType.TUPLE, FLDNAME_CMD_IF, false);

		// optional
		tsField = AdapterUtil.ensureFieldExists(sch, DataType.TIMESTAMP, FLDNAME_CMD_TS, false);

		// optional
		ttlField = AdapterUtil.ensureFieldExists(sch, DataType.INT, FLDNAME_CMD_TTL, false);
	}


	@Override
	protected String getHelperClassName() {
		// Given as text rather than as a class reference, so it must match the helper's package
		// and class name exactly.
		return "com.melnodor.sb.operator.cassandra.UpdateHelper";
	}
}
