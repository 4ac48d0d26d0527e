/*
 * Holds the type-checked state shared by table query operators: the target table, an optional
 * LIMIT expression, a row-number counter, a target list and a query scope that starts as
 * local-node. Subclasses supply the plan, the output expressions and the generator, and may
 * override the fallback (no-match) bindings, which are null here. When expressions move to a new
 * tuple handle, rewriteThis and the static rewriteNamedCExprs helpers rewrite the stored
 * expressions in place. StreamSQL printing helpers build RETURNING clauses, qualify bare field
 * names with a stream name, and warn about constructs StreamSQL cannot express. Nested enums name
 * the configurable modes, most with alternate string names.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Subst;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base abstract class for query typecheck info objects.
 */
public abstract class QueryTypecheckInfo extends TypecheckInfo implements
		OperatorWithData {

    /**
     * Operation types for the query.
     */
    public static final String OPERATION_DELETE = "delete";
    public static final String OPERATION_READ = "read";
    public static final String OPERATION_TRUNCATE = "truncate";
    public static final String OPERATION_WRITE = "write";

    /**
     * The write operation types for the query.
     */
	public static final String WRITE_INSERT = "insert";
	public static final String WRITE_UPDATE = "update";

	/**
	 * The table this query works on; its name fills the old, new and current words in RETURNING,
	 * and its tuple handle selects which fallback bindings warnIfNoMatch checks.
	 */
	protected final AppQueryTable qt;

	/**
	 * Optional LIMIT expression; null means no limit, and it is rewritten with the other
	 * expressions when tuple handles change.
	 */
	private CExpr limit;
    /**
     * Handed out by getCounter only under the name "rowNumber".
     */
    private CounterGen rowNumber;
	private TargetList targetList;
	private QueryScope queryScope = QueryScope.LOCAL_NODE;

	protected QueryTypecheckInfo(Schema[] outputSchemas, AppQueryTable qt) {
		super(outputSchemas);
		this.qt = qt;
	}

	/**
	 * Rewrites only the limit expression from one tuple handle to another, renaming fields through
	 * the map; subclasses that keep more expressions override this and call it first.
	 */
	public void rewriteThis(TupleHandle from, TupleHandle to,
			Map<String, String> fieldNameMap) throws ExprException {
		if (limit != null) {
			limit = (CExpr) limit.rewrite(from, to, fieldNameMap);
		}
	}

	/**
	 * A null binding set is a no-op; otherwise each binding is rewritten in place by the
	 * single-binding overload.
	 */
	protected static void rewriteNamedCExprs(NamedSimpleExprBindings in,
			TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) {
		if (in == null) {
			return;
		}
		for (NamedSimpleExprBinding b : in) {
			rewriteNamedCExprs(b, from, to, fieldNameMap);
		}
	}

	protected static void rewriteNamedCExprs(NamedSimpleExprBinding in,
			TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) {
		if (in == null) {
			return;
		}
		// Each non-null expression is replaced in its slot of the array returned by getExprs; null
		// slots stay null.
		final TargetedSimpleExpr[] exprs = in.getExprs();
		for (int i = 0; i < exprs.length; i++) {
			if (exprs[i] != null) {
				final TypedExpr rewritten = exprs[i].rewrite(from, to, fieldNameMap);
				// The rewrite must yield another TargetedSimpleExpr, because the result is cast
				// back into the same typed array.
				assert rewritten != null
						&& TargetedSimpleExpr.class.isAssignableFrom(
								rewritten.getClass());
				exprs[i] = (TargetedSimpleExpr) rewritten;
			}
		}
	}

	public final QueryScope getQueryScope() {
		return queryScope;
	}

	public final void setQueryScope(QueryScope scope) {
		queryScope = scope;
	}

	public final AppQueryTable getQueryTable() {
		return qt;
	}

	public void setLimit(CExpr limit) {
		this.limit = limit;
	}

	public abstract String getExplanation();

	/**
	 * Defaults to true; ReadDeleteQueryTypecheckInfo overrides it to report true only for deletes.
	 */
	public boolean modifiesTable() {
		return true;
	}

	public abstract QueryPlan getPlan();

	public final CExpr getLimit() {
		return limit;
	}

	public void setTargetList(TargetList targetList) {
		this.targetList = targetList;
	}

	public TargetList getTargetList() {
		return targetList;
	}

	public abstract CExprList getOutputExprs();

	/**
	 * Adds one line warning per top-level target-list qualifier found in verbotenQualifiers; the
	 * target list must already be set, since it is read without a null check.
	 */
	protected void warnIfVerbotenQualifiers(SQLRep rep, List<String> verbotenQualifiers) {
		TargetList targetList = getTargetList();
		List<LocatedString> qualifiers = targetList.getTopLevelQualifiers();
		for (LocatedString qualifierName : qualifiers) {
			if (verbotenQualifiers.contains(qualifierName)) {
				rep.addLineWarning(Msg.format("qualifier \"{0}\" not supported by StreamSQL", qualifierName));
			}
		}
	}

	protected final void printReturning(SQLRep rep, Operator op) throws NoSQLRepException {
		printReturning(rep, op, null);
	}

    /**
     * Prints nothing when the operator has no output ports. Otherwise it emits RETURNING, then
     * either the given aggregate list or this query's output expressions checked against port 0's
     * schema, then the INTO clause. The operator needs at least one input, because its first input
     * stream names the input word.
     */
    protected final void printReturning(SQLRep rep, Operator op, List<TargetedExpr> aggList) throws NoSQLRepException {
        if (op.getOutputCount() > 0) {
		    rep.print("RETURNING ");
		    // Substitution pairs: old, new and current all map to the table name, and input maps
		    // to the mangled name of the first input stream.
		    SQLRep.WordSubstitutor wordSub =
				new SQLRep.WordSubstitutor(new String[] { "old",
						SQLRep.getTableName(qt), "new",
						SQLRep.getTableName(qt), "current",
						SQLRep.getTableName(qt), "input",
						SQLRep.mangleStreamName(op.getInput(0).getStream()) });

		    if (aggList != null) {
			    rep.print(aggList, op, null, null, wordSub);
			    rep.println();
		    } else {
			    rep.print(getOutputExprs(), op, op.getOutput(0).getStream().getSchema(), null, wordSub).println();
		    }
		    rep.printInto(op);
        }
	}

	/**
	 * Qualifies bare field names in an expression string with a stream name, so a field word such
	 * as price becomes the mangled stream name followed by ".price". It is built either from an
	 * operator's first input stream or from an explicit schema and qualifier name.
	 */
	public static class FieldQualifier implements SQLRep.StringProcessor {
		private final Schema schema;
		private final String name;

		public FieldQualifier(Operator op) {
			final Stream stream = op.getInput(0).getStream();
			this.schema = stream.getSchema();
			this.name = stream.getName();
		}

		public FieldQualifier(Schema schema, String qualifierName) {
			this.schema = schema;
			this.name = qualifierName;
		}

		@Override
		public String process(final String input) {
			return Subst.subst(input, PATTERN, new Subst.Substitution() {
				@Override
				public String substitute(Matcher matcher) {
					final String value = matcher.group(1);
					// Scans backwards from the character before the match, skipping whitespace, so
					// "s . b" also counts as already qualified.
					int index = matcher.start(1) - 1;
					while (index >= 0 && Character.isWhitespace(input.charAt(index))) {
						index--;
					}
					if (index >= 0 && input.charAt(index) == '.') {
						return value;
					} else if (schema.getFieldIndex(value) >= 0) {
						return SQLRep.mangleStreamName(name) + '.' + value;
					} else {
						return matcher.group(1);
					}
				}
			});
		}

		/**
		 * Matches whole runs of letters, digits and underscores, so numeric literals are matched
		 * too but stay unchanged unless a field has that name.
		 */
		private final static Pattern PATTERN = Pattern.compile("\\b(\\w+)\\b");
	}

    /**
     * Ways to fill the no-match output; NOTHING answers to two alternate names, and altNames
     * returns a read-only view of them.
     */
    public enum NoMatchMode implements AltNamedEnum{
        NOTHING("output-no-match-nothing", "output-no-match-none"),
        /** set all columns in no-match tuple to null */
        NULL("output-no-match-null"),
        EXPLICIT("output-no-match-explicit");

        private List<String> names;

        private NoMatchMode(String... names) {
            this.names = Arrays.asList(names);
        }

        @Override
        public List<String> altNames() {
            return Collections.unmodifiableList(names);
        }
    };

	public enum QueryOperation {
		READ, WRITE, DELETE, TRUNCATE
	}

	/**
	 * Ways a query picks rows, each with one alternate string name.
	 */
	public enum WhereMode implements AltNamedEnum {
		ALL_ROWS("all-rows"),
		PRIMARY_KEY("primary-key"),

		SECONDARY_KEY("secondary-key"),
		EXPRESSION("expression");

		List<String> names;

		private WhereMode(String... names) {
			this.names = Arrays.asList(names);
		}

		public List<String> altNames() {
			return names;
		}
	}

    /**
     * Each constant has a single lower-case, hyphenated alternate name.
     */
    public enum WriteFailMode implements AltNamedEnum {
        IGNORE("ignore"), // Ignore row-update/insertion error
        FORCE("force"), // Force update/insertion
        UPDATE("update"), // Update row
        INSERT("insert"), // Insert row
        OUTPUT_NO_MATCH("output-no-match"); // Send tuple out no-match port

        List<String> names;

        private WriteFailMode(String... names) {
            this.names = Arrays.asList(names);
        }

        public List<String> altNames() {
            return names;
        }
    }

	public enum WriteType {
		INSERT, UPDATE
	};

	/**
	 * Whether a query runs on the local node or cluster-wide; new instances start at LOCAL_NODE.
	 */
	public enum QueryScope implements AltNamedEnum {
		LOCAL_NODE("local-node"),
		CLUSTER_WIDE("cluster-wide");

		private List<String> m_names;

		@Override
		public List<String> altNames() {
			return m_names;
		}

		private QueryScope(String... names) {
			m_names = Arrays.asList(names);
		}
	}

    public enum OrderByDirection {
        NONE, ASCENDING, DESCENDING
    }

    public enum PreloadedMode {
        EMPTY, FILE, TEXT
    }

    public enum PreloadFormat {
        CSV, TSV, JSON
    }

    public enum PreloadHeaderHandling {
        IGNORE, KEEP
    }

	/**
	 * No fallback bindings here; subclasses that support no-match output override this.
	 */
	public NamedSimpleExprBindings getFallbackValues() {
		return null;
	}

	/**
	 * The default ignores irParams and returns the fallback bindings.
	 */
	public NamedSimpleExprBindings getOperationExceptionValues(
			QueryOperatorParamsIr irParams) {
		return getFallbackValues();
	}

	/**
	 * Warns at most once, at the first fallback expression bound to this table's tuple handle
	 * whose value is not statically null; handles are compared by identity. A value that cannot be
	 * computed statically counts as not null. Example: expressions with static values null then 5
	 * give one warning naming the second field.
	 */
	protected void warnIfNoMatch(SQLRep rep, Operator op) {
		if (getFallbackValues() != null) {
			for (NamedSimpleExprBinding b : getFallbackValues().getBindings()) {
				if (b.getTupleItem().getTupleHandle() == this.qt
						.getTupleHandle()) {
					TargetedSimpleExpr[] exprs = b.getExprs();
					for (TargetedSimpleExpr expr : exprs) {
						try {
							Object v = expr.getStaticValue();
							if (null == v) {
								continue;
							}
						} catch (StreamBaseException e) {
							// a value that can't be computed statically may not be null
						}
						rep.warn(Msg
								.format(
										"{0}: output for on-no-match is not supported on table {1}.  Field {2} is not null.",
										op.getUserVisibleItem()
												.getName(),
										this.qt.getName(),
										expr.getName()));
						return;
					}
				}
			}
		}
	}

    public void setRowNumber(CounterGen rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Only "rowNumber" is recognised; any other name, including null, yields null.
     */
    public CounterGen getCounter(String counterName) {
        if ("rowNumber".equals(counterName)) {
            return rowNumber;
        } else {
            return null;
        }
    }

    /**
     * Builds one null-valued named expression per table field, in schema order, each typed from
     * its field, and binds the list to the table.
     */
    public static NamedSimpleExprBinding createNoMatchNulls(AppQueryTable qt) {
        Schema schema = qt.getSchema();
        List<TargetedSimpleExpr> nullExprs = new ArrayList<TargetedSimpleExpr>();
        for (Schema.Field f : schema.getFields()) {
            CValue nullValue = CUtil.toCType(f).createNullValue();
            nullExprs.add(nullValue.createNamedSimpleExpr(f.getName()));
        }
        return new NamedSimpleExprBinding(qt, nullExprs);
    }

    @Override
    public abstract OpGenerator createGenerator();

    @Override
    public String toString() {
        return "QueryTypecheckInfo [qt=" + qt + ", limit=" + limit
                + ", rowNumber=" + rowNumber + ", queryScope=" + queryScope
                + ", targetList=" + targetList + "]->" + super.toString();
    }

}
