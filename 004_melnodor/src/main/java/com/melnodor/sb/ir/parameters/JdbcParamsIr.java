/*
 * Holds the settings of a JDBC operator as attribute objects, each tied to a descriptor that gives
 * its key and, for some, a default or a required flag. createNew clones a shared template whose
 * target list already has a "table" section selecting nothing and an "input" section selecting
 * all. createEmpty and parsing use the constructor directly and get no such sections.
 * getOperatorParams lists the attribute children in a fixed order. The data source name is not
 * among those children, so setImpl and equals deal with it explicitly after their base-class
 * calls.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * Structured description of the parameters of a JDBC operator.
 */
public class JdbcParamsIr extends BaseOpParamsIr {

	public static final String TYPE = "jdbc";

	/**
	 * Template for createNew, filled once in the static block below.
	 */
	private static final JdbcParamsIr DEFAULT_PARAMS;
	/**
	 * Required and without a default, unlike the other descriptors here that carry one.
	 */
	private static final Desc<String> SQL_PARAM = new Desc<String>("sql").required();
	private static final Desc<Boolean> SEND_NULL_TUPLE = 
			new Desc<>("send-null-tuple", false);
	private static final Desc<Boolean> JDBC_USE_CALLABLE = 
			new Desc<>("use-callable-statements", false);
	private static final Desc<Integer> OUTPUT_COLUMN = 
			new Desc<>("jdbc-output-column", 0);
	/**
	 * The timeout is kept as text, not as a number, so nothing here checks that it is numeric.
	 */
	private static final Desc<String> QUERY_TIMEOUT = new Desc<>("query-timeout-ms", "");
	/**
	 * When a value is not set, the result-set mode falls back to QUERY, meaning the schema comes
	 * from the query rather than an explicit schema.
	 */
	private static final EnumDesc<ResultSet> RESULT_SET = 
			EnumDesc.create("result-set", ResultSet.QUERY);
	/**
	 * The only descriptor here marked with xmlAttr.
	 */
	private static final Desc<String> SCHEMA = new Desc<String>("schema").xmlAttr();

	static {
		// Static initializers run in textual order, so this block sees the descriptor fields above
		// already set; moved above them, the constructor would receive null descriptors.
		DEFAULT_PARAMS = new JdbcParamsIr(Location.NOWHERE);
		// Both section names must match those passed to TargetListIr in the constructor; the
		// location wraps DEFAULT_PARAMS itself, which is later replaced by cloning.
		DEFAULT_PARAMS.getTargetList().createFieldSection("table", 
				Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.NONE, DEFAULT_PARAMS));
		DEFAULT_PARAMS.getTargetList().createFieldSection("input", 
				Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
	}
	
	/**
	 * An enum representing the possible ways to specify a Result Set schema
	 */
	public static enum ResultSet implements AltNamedEnum {
		/**
		 * Each constant carries the string names exposed through altNames, e.g. EXPLICIT answers
		 * to "explicit-schema".
		 */
		QUERY("query"),
		EXPLICIT("explicit-schema");
		
		private List<String> names; 
		
		private ResultSet(String... names) {
			// Arrays.asList gives a fixed-size list backed by the varargs array, and altNames
			// hands out that same list.
			this.names = Arrays.asList(names);
		}
		
		@Override
		public List<String> altNames() {
			return names;
		}
	};
	
	private final AttrString sql;
	private final AttrBool sendNullOutput; 
	private final AttrBool useCallableStatement;
	private final AttrInt outputColumn;
	private final AttrString queryTimeoutMs;
	private final TargetListIr targetList;
	private final AttrEnum<ResultSet> resultSetSpecification;
	private final SchemaReferenceIr resultSetSchemaRef;
	/**
	 * Not final and not an attribute object: setters replace the reference itself, and it is
	 * absent from getOperatorParams.
	 */
	private LocatedString dataSourceName;
	
	/**
	 * This method creates a new default version of the JDBC operator
	 * parameters by cloning {@code DEFAULT_PARAMS}. 
	 * @param location	The location where the new operator will be cloned
	 * @return The default JDBC Operator parameters
	 */
	public static JdbcParamsIr createNew(LocatedItem location) {
		try { 
			// The clone carries the template's two field sections; the checked exception is
			// rethrown unchecked.
			return (JdbcParamsIr) DEFAULT_PARAMS.clone(location);
		} catch (CloneNotSupportedException e) {
			// Should not happen
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Skips the template, so the "table" and "input" sections are not created here.
	 */
	public static JdbcParamsIr createEmpty(LocatedItem location) {
		return new JdbcParamsIr(location);
	}
	
	/**
	 * Full constructor, also used by {@code DEFAULT_PARAMS} to create the default
	 * set of parameters for a new JDBC operator.
	 * @param location The location where the params are created
	 */
	public JdbcParamsIr(LocatedItem location) {
		// Passes the plain Location to the base class, while the attribute children below receive
		// the LocatedItem.
		super(location.getLocation());
		this.sql = new AttrString(SQL_PARAM, location);
		this.useCallableStatement = new AttrBool(JDBC_USE_CALLABLE, location);
		this.sendNullOutput = new AttrBool(SEND_NULL_TUPLE, location);
		this.outputColumn = new AttrInt(OUTPUT_COLUMN, location);
		this.queryTimeoutMs = new AttrString(QUERY_TIMEOUT, location);
		// Declares the section names that the static block fills for the template.
		this.targetList = new TargetListIr(location, new String[] { "table", "input" });
		this.resultSetSpecification = new AttrEnum<ResultSet>(RESULT_SET, null, location); 
		this.resultSetSchemaRef = new SchemaReferenceIr(SCHEMA, location);
		// Starts as an empty string rather than null, because equals calls equals on this value.
		this.dataSourceName = LocatedString.wrap("", location);
	}
	
	@Override
	protected List<? extends IrObj> getOperatorParams() {
		// This order is the order children are reported in; queryTimeoutMs comes last, after the
		// schema reference.
		return children(sql, 
				useCallableStatement, 
				sendNullOutput, 
				outputColumn, 
				targetList, 
				resultSetSpecification, 
				resultSetSchemaRef, 
				queryTimeoutMs);
	}

	@Override
	protected void setImpl(IrObj other, LocatedItem location, BaseIr.DeepOrShallowCopy deepOrShallow) 
			throws CloneNotSupportedException {
		// Base copying runs first; the cast then assumes other is a JdbcParamsIr and throws
		// ClassCastException otherwise.
		super.setImpl(other, location, deepOrShallow);
		JdbcParamsIr params = (JdbcParamsIr) other;
		// Shares the other object's LocatedString reference for both deep and shallow copies.
		setDataSourceName(params.getDataSourceName());
	}
	
	public LocatedString getSql() {
		return sql.getLocated();
	}

	public void setSql(LocatedString sql) {
		this.sql.set(sql);
	}

	public void setSql(String sql) {
		this.sql.set(sql);
	}

	public Loc<Boolean> getSendNullOutput() {
		return sendNullOutput.getLocated();
	}

	public void setSendNullOutput(Loc<Boolean> sendNullOutput) {
		this.sendNullOutput.set(sendNullOutput);
	}

	public void setSendNullOutput(boolean sendNullOutput) {
		this.sendNullOutput.set(sendNullOutput);
	}

	public Loc<Boolean> getUseCallableStatement() {
		return useCallableStatement.getLocated();
	}

	public void setUseCallableStatement(Loc<Boolean> useCallableStatement) {
		this.useCallableStatement.set(useCallableStatement);
	}

	public void setUseCallableStatement(boolean useCallableStatement) {
		this.useCallableStatement.set(useCallableStatement);
	}

	public Loc<Integer> getOutputColumn() {
		return outputColumn.getLocated();
	}

	public void setOutputColumn(Loc<Integer> outputColumn) {
		this.outputColumn.set(outputColumn);
	}

	public void setOutputColumn(int outputColumn) {
		this.outputColumn.set(outputColumn);
	}

	public TargetListIr getTargetList() {
		return targetList;
	}
	
	public void setTargetList(TargetListIr targetList) {
		this.targetList.set(targetList);
	}
	
	public SchemaReferenceIr getResultSetSchemaRef() {
		return resultSetSchemaRef;
	}
	
	public LocatedString getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(LocatedString dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		// Takes this object's location, unlike setQueryTimeoutMs(String), which wraps without one.
		this.dataSourceName = LocatedString.wrap(dataSourceName, getLocation());
	}
	
	public Loc<ResultSet> getResultSetSpecification() {
		return resultSetSpecification.getLocated();
	}
	
	public void setResultSetSpecification(Loc<ResultSet> resultSetSpecification) {
		this.resultSetSpecification.set(resultSetSpecification);
	}
	
	public void setResultSetSpecification(ResultSet resultSetSpecification) {
		this.resultSetSpecification.set(resultSetSpecification);
	}
	
	public LocatedString getQueryTimeoutMs() {
		return queryTimeoutMs.getLocated();
	}
	
	public void setQueryTimeoutMs(LocatedString queryTimeoutMs) {
		this.queryTimeoutMs.set(queryTimeoutMs);
	}

	public void setQueryTimeoutMs(String queryTimeoutMs) {
		this.queryTimeoutMs.set(LocatedString.wrap(queryTimeoutMs));
	}

	/**
	 * Returns the same object as getResultSetSchemaRef.
	 */
	public SchemaReferenceIr resultSetSchemaRef() {
		return resultSetSchemaRef;
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptJdbcParams(this);
	}
	
	@Override
	public boolean equals(Object rhs) {
		// The cast below runs only when super.equals returned true; if that were true for an
		// object of another class, the cast would throw.
		boolean ret = super.equals(rhs);
		if (ret) {
			JdbcParamsIr rhsParams = (JdbcParamsIr) rhs;
			ret = rhsParams.getDataSourceName().equals(getDataSourceName());
		}
		return ret;
	}

}
