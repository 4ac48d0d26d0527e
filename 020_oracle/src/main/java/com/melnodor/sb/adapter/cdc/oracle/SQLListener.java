/*
 * Walks an ANTLR PL/SQL parse tree of one DML or SELECT statement and collects its target table,
 * optional schema, and a map from column name to value. The walker's enter callbacks fill shared
 * fields as it reaches each clause. The first table reference sets table and schema. SET and
 * VALUES clauses supply values, AND-only WHERE conditions add values not already present, and
 * select-list columns get empty strings. Callers should call reset, then setExpectedColumnNames,
 * before each statement, because collected state otherwise carries over and reset clears the name
 * map.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Column_based_update_set_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Column_nameContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Delete_statementContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.ExpressionContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.From_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Insert_into_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Logical_expressionContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Select_list_elementsContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Update_set_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Update_statementContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Values_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParser.Where_clauseContext;
import com.melnodor.sb.adapter.cdc.oracle.antlr.PlSqlParserBaseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;

public class SQLListener extends PlSqlParserBaseListener {
	private static final String NULL_STRING = "NULL";
	// Key upper case name, Value original case name
	private Map<String, String> expectedColumnNames = new HashMap<String, String>();
	private List<Column_nameContext> insertColumnNames;
	/**
	 * Output of a walk: normalized column name to unquoted value, where null means SQL NULL and an
	 * empty string means a select-list column.
	 */
	private final HashMap<String, String> resultColumnNameAndValues = new HashMap<>();

	private final HashMap<String, String> whereColumnNameAndValues = new HashMap<String, String>();

	private String table;

	private String schema;

	/**
	 * Splits a quoted qualified name, e.g. "HR"."EMP" gives schema HR and table EMP.
	 */
	private final Pattern tableSchemaPattern = Pattern
			.compile("\"(.*)\"\\.\"(.*)\".*");
	/**
	 * Group 1 runs from a leading quote to the last quote, so "Name" or 'Name' both give Name.
	 */
	private final Pattern quoteReplaceExtractPattern = Pattern
			.compile("^[\"'](.*)[\"'].*");
	/**
	 * Matches only text with no lowercase "and" anywhere; the check is case-sensitive.
	 */
	private final Pattern filterAndStatementsPattern = Pattern
			.compile("^((?!and).)*$");
	/**
	 * With matches(), group 1 is everything before the first '=' and group 2 is the rest.
	 */
	private final Pattern keyValuePattern = Pattern.compile("(.*?)=(.*?)");

	@Override
	public void enterUpdate_set_clause(Update_set_clauseContext ctx) {
		List<Column_based_update_set_clauseContext> arr = ctx
				.column_based_update_set_clause();
		for (Column_based_update_set_clauseContext x : arr) {
			if (x.column_name().getChildCount() > 0) {
				// Only the text of the last child of the column name is used as the key.
				String key = x.column_name()
						.getChild(x.column_name().getChildCount() - 1).getText()
						.trim();
				key = getColumnName(key);
				String value = getValue(x.expression().getText().trim());
				resultColumnNameAndValues.put(key, value);
			}
		}

	}

	/**
	 * Unquoted or unqualified names fall back to the table with outer quotes stripped, leaving
	 * schema unchanged.
	 */
	private void extractTableAndSchema(String tableSchema) {
		Matcher m = tableSchemaPattern.matcher(tableSchema);
		if (m.matches()) {
			schema = m.group(1);
			table = m.group(2);
		} else {
			table = removeQuotesFromStartAndEnd(tableSchema);
		}
	}

	@Override
	public void enterUpdate_statement(Update_statementContext ctx) {
		// Long-form with schema
		if (table == null) {
			// Only the first table reference seen sets table, so later references in the same
			// statement are ignored.
			String tableSchema = ctx.general_table_ref().getText();
			extractTableAndSchema(tableSchema);
		}
	}

	/**
	 * True only while the walker is inside a WHERE clause, so logical expressions elsewhere are
	 * skipped.
	 */
	boolean whereFlag = false;

	@Override
	public void enterWhere_clause(Where_clauseContext ctx) {
		whereFlag = true;
	}

	@Override
	public void exitWhere_clause(Where_clauseContext ctx) {
		whereFlag = false;
	}

	@Override
	public void enterLogical_expression(Logical_expressionContext ctx) {

		if (whereFlag && ctx.logical_expression() != null) {
			for (Logical_expressionContext logicalExpressionContext : ctx
					.logical_expression()) {
				if (logicalExpressionContext.getText() != null) {
					String text = logicalExpressionContext.getText();
					// Only handle AND cases to avoid having to handle contents
					// of OR
					Matcher m = filterAndStatementsPattern.matcher(text
							.replaceAll("\"[^\"]*\"|'[^']*'", ""));
					// Quoted literals were removed before the check, so an "and" inside 'x and y'
					// does not reject the condition.
					if (m.matches()) {
						m = keyValuePattern.matcher(text);
						if (m.matches()) {
							// Example: "ID"='5' gives key ID and value 5.
							String key = m.group(1);
							key = getColumnName(key);
							String value = m.group(2);
							value = getValue(value);
							// SET values from an UPDATE are entered first and win over WHERE
							// values for the same column.
							if (!resultColumnNameAndValues.containsKey(key)) {
								resultColumnNameAndValues.put(key, value);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void enterDelete_statement(Delete_statementContext ctx) {
		if (table == null) {
			String tableSchema = ctx.general_table_ref().getText();
			extractTableAndSchema(tableSchema);
		}
	}

	@Override
	public void enterInsert_into_clause(Insert_into_clauseContext ctx) {
		// Long-form with schema
		if (table == null) {
			String tableSchema = ctx.general_table_ref().getText();
			extractTableAndSchema(tableSchema);
		}

		// Kept for enterValues_clause, which pairs these names with values by position.
		insertColumnNames = ctx.paren_column_list().column_list()
				.column_name();
	}

	@Override
	public void enterValues_clause(Values_clauseContext ctx) {
		List<ExpressionContext> expressions = ctx.expressions().expression();
		for (int i = 0; i < expressions.size(); i++) {
			resultColumnNameAndValues
					.put(getColumnName(insertColumnNames.get(i).getText()
							.trim()), getValue(expressions.get(i).getText()
							.trim()));
		}

	}

	@Override
	public void enterFrom_clause(From_clauseContext ctx) {
		for (ParseTree pt : ctx.children) {
			// Tables listed in from clause
			if (table == null) {
				String tableSchema = pt.getText();
				// Avoid ctx.children[0], which is "FROM" text
				// Get rid of keyword text
				if (tableSchema != null
						&& !tableSchema.equalsIgnoreCase("from")) {
					extractTableAndSchema(tableSchema);
				}
			}
		}
	}

	@Override
	public void enterSelect_list_elements(Select_list_elementsContext ctx) {
		if (ctx.children != null && ctx.children.size() > 0
				&& ctx.children.get(0) != null
				&& ctx.children.get(0).getText() != null) {
			// The first child's text is split on commas, and each column gets an empty value.
			String[] columnNames = ctx.children.get(0).getText().trim()
					.split(",");
			for (String column : columnNames) {
				resultColumnNameAndValues.put(getColumnName(column.trim()), "");
			}
		}
	}

	/**
	 * Example: "last_name" becomes LAST_NAME, then becomes last_name if the expected map holds
	 * that entry. After reset the map is null and the upper-case name is returned.
	 */
	private String getColumnName(String columnName) {
		String returnValue = removeQuotesFromStartAndEnd(columnName)
				.toUpperCase();
		if (expectedColumnNames != null
				&& expectedColumnNames.containsKey(returnValue)) {
			return expectedColumnNames.get(returnValue);
		}
		return returnValue;
	}

	/**
	 * The NULL literal, in any case, maps to Java null. Other values lose their outer quotes.
	 */
	private String getValue(String value) {
		if (value != null && !NULL_STRING.equalsIgnoreCase(value)) {
			return removeQuotesFromStartAndEnd(value);
		}
		return null;
	}

	/**
	 * Text without a leading quote, or without a second quote, is returned unchanged.
	 */
	public String removeQuotesFromStartAndEnd(String columnName) {
		Matcher m = quoteReplaceExtractPattern.matcher(columnName);
		if (m.matches()) {
			return m.group(1);
		}
		return columnName;
	}

	public void reset() {
		resultColumnNameAndValues.clear();
		expectedColumnNames = null;
		insertColumnNames = null;
		table = null;
		schema = null;
	}

	public Map<String, String> getColumnNameAndValues() {
		return resultColumnNameAndValues;
	}

	public String getTable() {
		return table;
	}

	public String getSchema() {
		return schema;
	}

	public void setExpectedColumnNames(Map<String, String> expectedColumnNames) {
		this.expectedColumnNames = expectedColumnNames;
	}

}
