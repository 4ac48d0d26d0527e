/*
 * Describes how one data type is bound to and read from JDBC in generated code. It holds the type,
 * its java.sql.Types code and an empty-string value, and derives setter and getter names from the
 * type's SSQL name.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;

class JdbcFieldFunctor implements DataType.Registry.Functor {

	/**
	 * Marks a type with no supported SQL mapping (the value of java.sql.Types.OTHER).
	 */
	protected static final int UNSUPPORTED_TYPE = 1111;
	
	private DataType type;
	private final int sqlType;

	private final String emptyStringVal;
	
	protected JdbcFieldFunctor(DataType type, int sqlType,
			String emptyStringVal) {

		this.type = type;
		this.sqlType = sqlType;
		this.emptyStringVal = emptyStringVal;
	}
	
	/**
	 * Coerces the value to this type's CType, then emits prepareStmt.setX(field_i, value); getExpr
	 * lets subclasses wrap the argument.
	 */
	public final CG.MethodCall createSetCall(GenerationContext cgen, CG.Expr prepareStmt, CG.Expr field_i, CExpr value)
	{
		CValue cvalue = getValue(cgen, value);
		return new CG.MethodCall(prepareStmt, getSetter(), field_i, getExpr(cvalue.toExternalExpression(cgen)));
	}

	/**
	 * generates an assignment of the SQL value.
	 */

	protected CValue generateAssignmentFromResultSet(GenerationContext cgen, int sqlType, CType ctype, CG.Expr getter,
			CG.Expr my_idx, CG.Expr resultSet)
	{
		// Emits a read through the getter followed by a wasNull check that sets the variable to
		// null, because JDBC getters return defaults such as 0 or false for SQL NULL.
		CVarDecl my_result = new CVarDecl(ctype);
		my_result.add(cgen);
		my_result.assignFrom(cgen, CValue.simple(ctype, getter));
		CG.If my_if = new CG.If();
		CG.Block my_if_block = my_if.addCondition(resultSet.call("wasNull"));
		my_result.setNull(my_if_block);
		cgen.add(my_if);
		return my_result;
	}

	/**
	 * Returns the value of this type in terms of java.sql.Types.
	 */
	public int getSqlType() {
		// Fails during generation, so only mapped types reach SQL.
		if (sqlType == UNSUPPORTED_TYPE) {
			throw new RuntimeException("Unsupported type for SQL expression: "
					+ type.getName());
		}
		return sqlType;
	}

	protected CG.Expr getExpr(CG.Expr value)
	{
		return value;
	}
	
	protected CValue getValue(GenerationContext cgen, CExpr value)
	{
		return Coercer.coerce(value, CUtil.toCType(type)).calculate(cgen);
	}

	protected String getSqlStringType()
	{
		String type_str = getType().getSSQLName();

		// Capitalizes only the first character, so a name such as "double" yields setDouble and
		// getDouble; an empty name makes charAt throw.
		return Character.toUpperCase(type_str.charAt(0))
				+ type_str.substring(1);
	}
	
	protected String getSetter()
	{
		return "set" + getSqlStringType();
	}

	public String getGetter() {
		return "get" + getSqlStringType();
	}

	protected DataType getType() {
		return type;
	}

	public String getEmptyStringVal()
	throws TypecheckException {
			
		return emptyStringVal;
		
	}

}
