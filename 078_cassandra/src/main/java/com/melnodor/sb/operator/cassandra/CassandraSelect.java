/*
 * Configures a select operator on the shared CRUD base. At typecheck it requires input port 0 to
 * carry a tuple field named WHERE and keeps that field in whereField. It also holds the optional
 * limit, allow-filtering, order-by and sort-direction settings as bean properties, and names its
 * helper class as a fully qualified string.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

public class CassandraSelect extends CassandraCRUD implements Parameterizable {

	public static final long serialVersionUID = 1255444354334L;

	protected String OPERATOR_SHORT_NAME = "Cassandra Select";
	protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for Apache Cassandra";

	public static final String FLDNAME_CMD_WHERE = "WHERE";

	/**
	 * Stays null until typecheck has run; after a successful typecheck it refers to the WHERE
	 * field of input port 0.
	 */
	public Schema.Field whereField = null;

	private int limit = 0;
	private boolean allowFiltering = false;
	private String orderBy = null;
	private Order order = Order.ASC;

	public enum Order {
		ASC,
		DESC
	}

	public CassandraSelect() {
		super();
		// The display names come from instance fields, which Java initializes after super()
		// returns, so they are already set when these calls run.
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
		whereField = AdapterUtil.ensureFieldExists(sch, DataType.TUPLE, FLDNAME_CMD_WHERE);
	}

	@Override
	protected String getHelperClassName() {
		return "com.melnodor.sb.operator.cassandra.SelectHelper";
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int val) {
		limit = val;
	}

	public boolean getAllowFiltering() {
		return allowFiltering;
	}

	public void setAllowFiltering(boolean val) {
		allowFiltering = val;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String val) {
		orderBy = val;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order val) {
		order = val;
	}

	/**
	 * True only for a non-blank order-by list: null, "" and "   " all give false, while "name"
	 * gives true.
	 */
	public boolean shouldEnableOrder() {
		String s = getOrderBy();
		return s != null && (!s.trim().isEmpty());
	}
}
