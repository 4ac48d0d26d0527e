/*
 * Turns SQL text with embedded {expression} slots into the forms a JDBC operator needs, and works
 * out the result schema. The constructor strips CRs and then parses the text twice: once into SQL
 * with a ? per slot plus the list of slot expressions, and once into a pattern with numbered
 * arguments. typecheck must run after construction. It parses the expressions against the context
 * and formats the pattern with a type-based literal per slot to get runnable SQL. Unless a schema
 * was supplied, it then connects through JDBCRunner with a timeout to infer a select's schema or
 * to validate other statements.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCRunnable;
import com.melnodor.sb.jdbc.JDBCRunner;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evaluator
{
	/**
	 * Holds the CR-stripped text only briefly; parseForPreparedStatement replaces it with the form
	 * where each slot is a ?, which getSQLForPreparedStatement returns.
	 */
	private String                      sql;
	/**
	 * Text between each pair of unescaped braces, in order of appearance; entry i matches ? number
	 * i+1 and format argument {i}.
	 */
	private final List<String>          sbExpressions = new ArrayList<String>();
	/**
	 * Set by fillExpressionFields, so it stays null until typecheck runs.
	 */
	protected CExprList                 expressions;
	private Schema                      resultSetSchema;
	protected boolean                   isSelect            = false;
	protected boolean                   usePrepareCall      = false;
	/**
	 * True when a result schema survives the constructor; getUserSpecifiedColumnNames and
	 * hasUserSpecifiedSchema both return it.
	 */
	private boolean                     userSpecifiedColumnNames = false;
	private int                         queryTimeoutMs;

	/**
	 * Decided by whether any schema argument was given, before an empty one may be dropped.
	 */
	private final boolean skipDatabaseTypecheck;

	/**
	 * Per-type producer of a literal that stands in for a slot value when preparedSQL is built.
	 */
	private abstract class EmptyStringExpression implements DataType.Registry.Functor
	{
		public abstract String get() throws TypecheckException;
	}

	private CType.Registry<EmptyStringExpression> emptyStringRegistry;

	private static final String CURLY_MARKER_LEFT = "____SB_MARKER1____";
	private static final String CURLY_MARKER_RIGHT = "____SB_MARKER2____";

	/**
	 * Matches a brace pair with no closing brace inside, so braces do not nest: "{a{b}" yields the
	 * slot text "a{b".
	 */
	private static final Pattern expPattern = Pattern.compile("[{][^}]*[}]");
	private static final Pattern escapeLeftCurly = Pattern.compile("[\\\\][{]");
	private static final Pattern escapeRightCurly = Pattern.compile("[\\\\][}]");
	private static final Pattern unescapeLeftCurly = Pattern.compile(CURLY_MARKER_LEFT);
	private static final Pattern unescapeRightCurly = Pattern.compile(CURLY_MARKER_RIGHT);
	/**
	 * Case-insensitive match of select at the start after optional whitespace; no word boundary is
	 * required after it.
	 */
	private static final Pattern selectPattern = Pattern.compile("^[\\s]*select", Pattern.CASE_INSENSITIVE);
	private SchemaBuilder  schemaBuilder = new SchemaBuilder();
	/**
	 * Statement with each slot replaced by a type-based literal; built by makePreparedSQL and
	 * passed to schema inference for selects.
	 */
	protected String preparedSQL;
	/**
	 * Format pattern with slots numbered {0}, {1} and so on, single quotes doubled and escaped
	 * braces quoted.
	 */
	protected String preformattedSQL;

	protected final DataSourceInfo dataSourceInfo;

	private LocatedString locatedSql;
	private Boolean useCallableStatement;
	private Integer outputColumn;

	/**
	 * Opens a connection as a background task so that JDBCRunner can limit how long connecting
	 * takes; the connection is read after background returns.
	 */
	class ConnectionRunner implements JDBCRunnable
	{
		Connection conn;
		DataSourceInfo dataSource;

		ConnectionRunner(DataSourceInfo ds)
		{
			this.dataSource = ds;
		}

		@Override
		public void run() throws Exception
		{
			// Passes the data source's configured count of reconnect attempts.
			this.conn = dataSource.getConnection(dataSource.numTypecheckReconnectAttempts());
		}

		Connection getConnection()
		{
			return this.conn;
		}
	}

	/**
	 * Unpacks the parameter object and resolves the schema reference through the provider.
	 */
	public Evaluator(JdbcParamsIr params, DataSourceInfo info,SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
	{
		this(info,params.getResultSetSchemaRef().resolveSchema(schemaProvider),
			 params.getSql(),
			 params.getUseCallableStatement().getValue(),
			 params.getOutputColumn().getValue(),
			 LocatedString.unwrap(params.getQueryTimeoutMs()));
	}
	public Evaluator(DataSourceInfo info, Schema resultSetSchema, LocatedString locatedSql,
			         Boolean useCallableStatement, Integer outputColumn, String queryTimeoutMsStr)
	{
		this.locatedSql = locatedSql;
		this.useCallableStatement = useCallableStatement;
		this.dataSourceInfo = info;
		this.outputColumn = outputColumn;
		
		try
		{
			// "250" gives 250; text that is not a number falls to 0 in the catch below.
			queryTimeoutMs = Util.isEmpty(queryTimeoutMsStr) ? 0 : Integer.parseInt(queryTimeoutMsStr);
		}
		catch(NumberFormatException nfe)
		{
			queryTimeoutMs = 0;
		}

		// Null located text becomes the empty string.
		String originalSql = Util.getValue(locatedSql, "");

		skipDatabaseTypecheck = resultSetSchema != null;
		this.resultSetSchema = resultSetSchema;
		// An empty supplied schema is kept only when the statement starts with select.
		if (resultSetSchema != null  &&  resultSetSchema.getFieldCount() == 0) {
			if (!isLiteralSelect(originalSql)) {
				this.resultSetSchema = null; // pretend no inferred schema
			}
		}

		sql = parseCRLF(originalSql);

		// Must follow parseCRLF, since parse reads the stripped text and then overwrites sql.
		parse(sql);

		initRegistry();
		
		// A schema that is still present marks the statement as a select even when its text is not
		// one; usePrepareCall is then true exactly in that case.
		if (this.resultSetSchema != null)
		{
			userSpecifiedColumnNames = true;
			isSelect = true;   // resultSetSchema is only available when isSelect
			usePrepareCall = !isLiteralSelect(originalSql);
		}

	}

	protected void initRegistry()
	{
		this.emptyStringRegistry = new CType.Registry<EmptyStringExpression>("emptyStringRegistry");
		emptyStringRegistry.register(CType.BLOB, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "''";
			}
		});
		emptyStringRegistry.register(CType.BOOL, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "false";
			}
		});
		emptyStringRegistry.register(CType.DOUBLE, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "0.0";
			}
		});
		emptyStringRegistry.register(CType.INT, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "0";
			}
		});
		emptyStringRegistry.register(CType.LONG, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "0";
			}
		});
		emptyStringRegistry.register(CType.STRING, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "''''";
			}
		});
		emptyStringRegistry.register(CType.TIMESTAMP, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				return "'1960-07-15'";
			}
		});
		// Non-scalar types have no literal, so a slot of one of these types fails typecheck when
		// makePreparedSQL runs.
		emptyStringRegistry.register(CType.TUPLE, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				throw new TypecheckException("JDBC substitution expressions can not evaluate to tuple expressions. Only scalar expressions are allowed.");
			}
		});
		emptyStringRegistry.register(CType.LIST, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				throw new TypecheckException("JDBC substitution expressions can not evaluate to list expressions. Only scalar expressions are allowed.");
			}
		});
		emptyStringRegistry.register(CType.CAPTURE, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				throw new TypecheckException("JDBC substitution expressions can not evaluate to capture expressions. Only scalar expressions are allowed.");
			}
		});
		emptyStringRegistry.register(DataType.FUNCTION, new EmptyStringExpression()
		{
			public String get() throws TypecheckException
			{
				throw new TypecheckException("JDBC substitution expressions can not evaluate to function expressions. Only scalar expressions are allowed.");
			}
		});
		emptyStringRegistry.finishedRegistering();
	}

	public String getSQLForPreparedStatement()
	{
		return sql;
	}

	public Schema typecheck(ExprContext ctxt) throws TypecheckException
	{
		// Stays null on the schema-supplied path, so the finally block then releases null.
		Connection connection = null;

		// Runs before the early return, so expressions and preparedSQL exist even when no database
		// is used.
		fillExpressionFields(ctxt); // This sets expressions and preparedSQL

		try
		{
			// if the user entered the result schema, there's no need to discover it.
			if (this.skipDatabaseTypecheck)
				return this.resultSetSchema;

			ConnectionRunner cr = new ConnectionRunner(this.dataSourceInfo);
			final String connTimeoutMsg = Msg.format("Timeout after {0} ms while connecting to data-source {1}", dataSourceInfo.getTimeout(), getDataSourceName());
			final String connErrMsg = Msg.format("Error connecting to data-source {0}", getDataSourceName()) ;
			final String prepareTimeoutMsg = Msg.format("Timeout after {0} ms in JDBC prepareStatment call to to the data-source {1} in sql expression \"{2}\"", dataSourceInfo.getTimeout(), getDataSourceName(), sql);
			final String prepareErrMsg = Msg.format("Invalid SQL expression \"{0}\"", sql);

			// Connecting waits at most the data source timeout; a timeout or failure becomes a
			// TypecheckException carrying the messages above.
			JDBCRunner.background(dataSourceInfo.getTimeout(), connTimeoutMsg, connErrMsg, cr);
			Connection conn = connection = cr.getConnection();

			if (isSelect)
			{
				// Inference gets both the ? form and the form with literals substituted.
				this.resultSetSchema = schemaBuilder.makeSchemaFromSelect(
					getSQLForPreparedStatement(), preparedSQL, locatedSql.getLocation(), conn, dataSourceInfo.getTimeout(), prepareTimeoutMsg, prepareErrMsg);
				if (resultSetSchema == null || resultSetSchema.getFieldCount() == 0)
				{
					throw new TypecheckException("Internal error: a select statement returns 0 columns, contact StreamBase customer support");
				}
			}
			else
			{
				// Other statements are only prepared, to catch SQL errors; no schema results from
				// them.
				JDBCRunner.background(dataSourceInfo.getTimeout(), prepareTimeoutMsg, prepareErrMsg, new JDBCRunnable()
				{
					public void run() throws TypecheckException
					{
						PreparedStatement typecheckStatement = null;
						try
						{
							typecheckStatement = conn.prepareStatement(Evaluator.this.getSQLForPreparedStatement());
							try
							{
								// Failures reading metadata are only logged; only a failed prepare
								// fails typecheck.
								if (typecheckStatement != null) {
									typecheckStatement.getMetaData();
								}
							}
							catch (SQLException sqe1)
							{
								Msg.debug2(sqe1);
							}
							catch (Throwable t)
							{
								Msg.debug(t);
							}

						}
						catch (SQLException e)
						{
							String msg = Msg.format("Invalid SQL expression ''{0}'': {1}",
													Evaluator.this.locatedSql, e.getMessage());
							throw new TypecheckException(Evaluator.this.locatedSql, msg, e);
						}
						finally
						{
							Util.close(typecheckStatement);
						}
					}
				});
				this.resultSetSchema = null;
			}
			return this.resultSetSchema;
		}
		catch (TypecheckException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception is wrapped with the SQL text as the message.
			throw new TypecheckException("Invalid SQL expression '" + sql + "'", e);
		}
		finally
		{
			// Runs on every path, including timeouts and the schema-supplied return.
			dataSourceInfo.releaseConnection(connection);
		}
	}

	protected void fillExpressionFields(ExprContext ctxt) throws TypecheckException
	{
		// Parses each slot against ctxt; the first bad expression stops with a TypecheckException.
		CExpr[] expr = new CExpr[sbExpressions.size()];
		int i = 0;
		for (String exprString : sbExpressions)
			try { expr[i++] = ctxt.parse(exprString, (String) null); } catch (ExprException e) { throw new TypecheckException(e); }
		this.expressions = new CExprList(expr);

		// Must come after expressions is set, since it reads their types.
		makePreparedSQL();
	}

	public CExprList getExpressions()
	{
		return this.expressions;
	}

	public DataSourceInfo getDataSourceInfo()
	{
		return this.dataSourceInfo;
	}

	public boolean getUseCallableStatements()
	{
		return this.useCallableStatement;
	}
	
	public int getOutputColumn() {
		// The output column applies only with callable statements; otherwise 0 is returned.
		return getUseCallableStatements() ? this.outputColumn : 0;
	}

	public boolean getUserSpecifiedColumnNames()
	{
		return this.userSpecifiedColumnNames;
	}

	public boolean getUsePrepareCall()
	{
		return this.usePrepareCall;
	}

	private void parse(String sqlString)
	{
		// Both parses start from the same text; the first one also sets isSelect, sql and
		// sbExpressions.
		parseForPreparedStatement(sqlString);
		parseWithoutPreparedStatement(sqlString);
	}

	/**
	 * Drops a CR only when an LF follows and no single quote is open: "a\r\nb" becomes "a\nb",
	 * while "'x\r\ny'" keeps its CR. The quote state flips on every quote, so a doubled quote
	 * leaves it unchanged. When the compiler property is off, the input comes back as is.
	 */
	private String parseCRLF(String sqlIn)
	{
		/* Walks the string and removes a CR before an LF, outside of quoted strings. */
		if ( !CompilerProperties.getInstance().JDBC.DO_SQL_CRLF_PREPARSING) return sqlIn;

		if (Util.isEmpty(sqlIn)) return sqlIn;
		StringBuilder buf = new StringBuilder();
		boolean inQuote = false;
		int length = sqlIn.length();
		int p = 0;
		// The do-while reads the first character at once, which is why empty input returns early
		// above.
		do
		{
		  char ch = sqlIn.charAt(p);
		  if (ch == '\'') inQuote = !inQuote;

		  if (!inQuote && ch=='\r' && p+1<length && sqlIn.charAt(p+1)=='\n')
		  {
		    // Skips the CR and appends the LF in its place.
		    ch=sqlIn.charAt(++p);
		  }
		  buf.append(ch);
		} while (++p<length);

		return buf.toString();
	}

	protected void parseForPreparedStatement(String sqlString)
	{
		Msg.debug("Initial sql text: {0}", sqlString);
		isSelect = isLiteralSelect(sqlString);
		Msg.debug("isSelect {0}", isSelect);
		Matcher em = escapeLeftCurly.matcher(sqlString);
		// Escapes are replaced first, so \{ and \} lose their backslash and never start or end a
		// slot.
		sqlString = em.replaceAll(CURLY_MARKER_LEFT);
		em = escapeRightCurly.matcher(sqlString);
		sqlString = em.replaceAll(CURLY_MARKER_RIGHT);
		Matcher m = expPattern.matcher(sqlString);
		StringBuffer buf = new StringBuffer();
		boolean hasMatches = false;
		while(m.find())
		{
			// Drops the braces: "{x}" adds "x" to the list.
			String expr = sqlString.substring(m.start()+1, m.end()-1);
			Msg.debug("expression: {0}", expr);
			this.sbExpressions.add(expr);
			m.appendReplacement(buf, "?");
			hasMatches = true;
		}
		m.appendTail(buf);
		// Both branches turn the markers back into plain braces: "a={x} and b='\{'" becomes "a=?
		// and b='{'".
		if(hasMatches)
		{
			String s = buf.toString();
			em = unescapeLeftCurly.matcher(s);
			sqlString = em.replaceAll("{");
			em = unescapeRightCurly.matcher(sqlString);
			this.sql = em.replaceAll("}");
		}
		else
			this.sql = unescapeRightCurly.matcher(unescapeLeftCurly.matcher(sqlString).replaceAll("{")).replaceAll("}");
		Msg.debug("sql text: {0}", this.sql);
	}

	private boolean isLiteralSelect(String sqlText)
	{
		Matcher m = selectPattern.matcher(sqlText);
		return m.find();
	}

	/**
	 * Builds the pattern that makePreparedSQL formats: "where s='a' and x={v}" becomes "where
	 * s=''a'' and x={0}".
	 */
	private void parseWithoutPreparedStatement(String sqlText)
	{
		Matcher em = escapeLeftCurly.matcher(sqlText);
		sqlText = em.replaceAll(CURLY_MARKER_LEFT);
		em = escapeRightCurly.matcher(sqlText);
		sqlText = em.replaceAll(CURLY_MARKER_RIGHT);
		Matcher m = expPattern.matcher(sqlText);
		StringBuffer buf = new StringBuffer();
		boolean hasMatches = false;
		int index = 0;
		while(m.find())
		{
			// Numbers slots in the same order that sbExpressions was filled, so format argument i
			// is expression i.
			m.appendReplacement(buf, "{"+index+"}");
			hasMatches = true;
			++index;
		}
		m.appendTail(buf);
		this.preformattedSQL = hasMatches ? buf.toString() : sqlText;

		// Double every single quote so that Msg.format keeps it literal
		buf = new StringBuffer();
		int i = 0;
		int j = 0;
		while((j = this.preformattedSQL.indexOf('\'', i)) != -1)
		{
			// The substring includes the quote just found, and another is appended, so each quote
			// is doubled.
			j++;
			buf.append(this.preformattedSQL.substring(i, j)).append('\'');
			i = j;
		}
		buf.append(this.preformattedSQL.substring(i));
		this.preformattedSQL = buf.toString();

		// Unescaped also without expressions: the text is a format pattern either way.
		em = unescapeLeftCurly.matcher(this.preformattedSQL);
		// Escaped braces come back wrapped in quotes, so the formatting step treats them as text.
		sqlText = em.replaceAll("'{'");
		em = unescapeRightCurly.matcher(sqlText);
		this.preformattedSQL = em.replaceAll("'}'");
		Msg.debug("preformatted sql text: " + this.preformattedSQL);
	}

	/**
	 * Joins the fields of s1 and then s2 under s1's name; a null side returns the other unchanged.
	 */
	public Schema merge(Schema s1, Schema s2)
	{
		if (s1 == null)
			return s2;
		if (s2 == null)
			return s1;
		Schema.Field[] fields1 = s1.getFields();
		Schema.Field[] fields2 = s2.getFields();
		int len1 = fields1.length;
		int len2 = fields2.length;
		Schema.Field[] fields = new Schema.Field[len1 + len2];
		System.arraycopy(fields1, 0, fields, 0, len1);
		System.arraycopy(fields2, 0, fields, len1, len2);
		return new Schema(s1.getName(), fields);
	}

	protected void makePreparedSQL() throws TypecheckException
	{
		// With no slots, the ? form is already the complete statement.
		if (expressions.isEmpty())
		{
			preparedSQL = sql;
		}
		else
		{
			String[] expStrings = new String[expressions.size()];
			// Overrides are looked up by slot index and win over the type literals.
			Map zeroOverrides = dataSourceInfo.getZeroOverrides();
			int i = 0;
			for(CExpr e : expressions)
			{
				CType type = e.getType();
				// The key is the boxed int i, so only Integer keys in the map can match.
				if (zeroOverrides != null && zeroOverrides.containsKey(i))
					expStrings[i] = zeroOverrides.get(i).toString();
				else
					expStrings[i] = makeEmptyArgumentExpression(type);
				++i;
			}
			String formSQL = preformattedSQL;

			// Quote a leading brace of a fully braced statement so Msg.format treats it literally
			if ( formSQL.matches("^\\s*\\{.*\\}\\s*$") )
				formSQL = preformattedSQL.replaceFirst("^\\s*\\{", "'{'");

			// Pattern "x={0}" with an INT slot and no override gives "x=0".
			preparedSQL = Msg.format(formSQL, (Object[])expStrings);
		}
	}

	protected String makeEmptyArgumentExpression(CType type) throws TypecheckException
	{
		// Types that were never registered get null here and throw with the type and its class.
		EmptyStringExpression ese = emptyStringRegistry.get(type);
		if (ese != null)
			return ese.get();
		else
			throw new TypecheckException(Msg.format("Unknown type: {0} ({1})", type, type.getClass()));
	}

	public Schema getResultSetSchema()
	{
		return this.resultSetSchema;
	}

	public boolean hasUserSpecifiedSchema()
	{
		return this.userSpecifiedColumnNames;
	}

	/**
	 * Returns the text as given, before CR stripping and slot parsing.
	 */
	public String getOriginalSQLText()
	{
		return Util.getValue(locatedSql, "");
	}
    
	public String getDataSourceName()
	{
       return this.dataSourceInfo.getDataSourceName();
    }
    
	public boolean isSelect() { return this.isSelect; }

	public SchemaBuilder getSchemaBuilder()
	{
		return schemaBuilder;
	}
    
	public String getPreformattedSql()
	{
    	return this.preformattedSQL;
	}

	public int getQueryTimeoutMs() {
		return queryTimeoutMs;
	}
}
