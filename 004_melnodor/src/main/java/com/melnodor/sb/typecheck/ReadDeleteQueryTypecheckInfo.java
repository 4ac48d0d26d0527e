/*
 * Type-check result for a table query that either reads matching rows or deletes them, chosen by a
 * one-way delete flag. It holds the query plan, the output or aggregate and group-by expressions,
 * and accumulated no-match bindings. For StreamSQL, the inner generator first warns about no-match
 * output, then prints a SELECT or a DELETE statement using the plan's WHERE and ORDER BY text; for
 * execution a cursor-based generator is created.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadDeleteQueryTypecheckInfo extends QueryTypecheckInfoBase {
	
	private final QueryPlan plan;
	/**
	 * Starts empty and only grows through addNoMatch; while it holds no expressions, the StreamSQL
	 * FROM clause uses a plain comma join.
	 */
	private NamedSimpleExprBindings noMatch = new NamedSimpleExprBindings();
	private boolean delete;
	private final CExprList outputExprs;
	private final CExprList groupByExprs;
	/**
	 * Non-null only for aggregate queries; isAggregate tests this field.
	 */
	private final List<TargetedExpr> aggExprs;

	public ReadDeleteQueryTypecheckInfo(AppQueryTable appTable, QueryPlan plan,
			ArrayList<TargetedExpr> aggregateTargets, CExprList groupByExprs,
			CExprList outputExprs,
			Schema outputSchema) {
		super(outputPortSchemas(outputSchema, outputExprs),appTable);
		this.outputExprs = outputExprs;
		this.plan = plan;
		this.aggExprs = aggregateTargets;
		this.groupByExprs = groupByExprs;
	}

	/**
	 * A null output schema means no output port, and then no output expressions are allowed;
	 * otherwise one port carries the schema.
	 */
	private static Schema[] outputPortSchemas(Schema s, CExprList l) {
		if (s == null) {
			assert(l==null || l.size()==0);
			return new Schema[]{};
		}
		return new Schema[] { s };
	}

	
	@Override
	public void rewriteThis(TupleHandle from, TupleHandle to,
			Map<String, String> fieldNameMap) throws ExprException {
		// The limit is rewritten by the superclass, then the no-match bindings in place.
		super.rewriteThis(from,to,fieldNameMap);
		rewriteNamedCExprs(noMatch, from, to, fieldNameMap);
	}

	public void setDelete() {
		delete = true;
	}

	public boolean doDelete() {
		return delete;
	}

	public boolean modifiesTable() {
		return doDelete();
	}

	public NamedSimpleExprBindings getFallbackValues() {
		return noMatch;
	}

	public void addNoMatch(NamedSimpleExprBindings noMatch) {
		this.noMatch.addAll(noMatch);
	}

	public QueryPlan getPlan() {
		return plan;
	}

	/**
	 * Only for non-aggregate queries; the assertion rejects aggregate ones, so callers check
	 * isAggregate first.
	 */
	public CExprList getOutputExprs() {
		assert (aggExprs==null);
		return outputExprs;
	}

	protected  void printStreamSQLImpl(SQLRep rep,
			Operator operator) throws NoSQLRepException {
		printStreamSQLHonorKeywords(new ReadDeleteQueryGenerateSSQL(rep, operator, this));
	}


	

	 /**
	  * With no fallback expressions the input stream and table are joined with a comma; with any,
	  * OUTER JOIN is printed instead.
	  */
	 private void printFrom(SQLRep rep, Operator op) {
		 rep.print(" FROM ").printStreamName(op.getInput(0).getStream());
		 if (this.getFallbackValues().exprCount() == 0) {
			 rep.print(", ");           
		 } else {
			 rep.print(" OUTER JOIN ");
		 }
		 rep.printTableName(qt).println();
	 }


 private void printLimit(SQLRep rep, Operator op) {
		if (getLimit() != null) { /* limit */
			rep.print("LIMIT ");
			rep.print(getLimit(), op);
			rep.println();
		}
	}
	 
	/**
	 * Aggregate queries print SELECT of the aggregate targets, FROM, WHERE and, when present,
	 * GROUP BY, without ORDER BY; others print SELECT of the output expressions against port 0's
	 * schema, FROM, WHERE and ORDER BY. Both end with LIMIT, if set, and INTO. In these lists
	 * current stands for the table and input for the first input stream.
	 */
	public void printStreamSQLRead(SQLRep rep, Operator op) throws NoSQLRepException {
		SQLRep.WordSubstitutor targetListSub = new SQLRep.WordSubstitutor(new String[] {
				"current", SQLRep.getTableName(qt),
				"input", SQLRep.mangleStreamName(op.getInput(0).getStream())
		});

		if (aggExprs != null) {
			rep.print("SELECT ");
			rep.print(aggExprs, op, null /*No output exprs to disambiguate*/, null, targetListSub);
			rep.println();
			printFrom(rep, op);
			plan.printWhere(rep, op);
            if(groupByExprs != null && groupByExprs.size() != 0){
                rep.print("GROUP BY ").print(groupByExprs, op, null /*No output exprs to disambiguate*/, null, targetListSub).println();
            }
		} else { /* non-aggregate */
		    /* selected */
		    rep.print("SELECT ").print(getOutputExprs(), op, getOutputSchema(0), null, targetListSub).println();
		    getFallbackValues();
		    printFrom(rep, op);
		    plan.printWhere(rep, op);
		    plan.printOrderBy(rep, op);
		}
		printLimit(rep, op);
        rep.printInto(op);
	}
	
	
	/**
	 * A set limit only adds a warning and is not printed; RETURNING uses the aggregate targets
	 * when present, else the output expressions.
	 */
	public void printStreamSQLDelete(SQLRep rep, Operator op) throws NoSQLRepException {
		if (getLimit() != null) {
			rep.addLineWarning("LIMIT not supported by delete.");
		}
		

		rep.print("DELETE FROM ").printTableName(qt).println();
		rep.print("USING ").printStreamName(op.getInput(0).getStream()).println();
		plan.printWhere(rep, op);
		printReturning(rep, op, aggExprs);
	}
	
	private class ReadDeleteQueryGenerateSSQL extends GenerateSSQL<ReadDeleteQueryTypecheckInfo> {

		public ReadDeleteQueryGenerateSSQL(SQLRep rep,
				Operator operator,
				ReadDeleteQueryTypecheckInfo typecheckInfo) {
			super(rep, operator, typecheckInfo);
		}

		@Override
		public void generate() throws NoSQLRepException {
			// The no-match check runs before either statement is printed.
			warnIfNoMatch(rep, operator);
			if (delete) {
				printStreamSQLDelete(rep, operator);
			} else {
				printStreamSQLRead(rep, operator);
			}
		}
	};

	public OpGenerator createGenerator() {
		return new CursorQueryGen(this);
	}

	public Schema getOutputSchema() {
		return getOutputSchema(0);
	}

	public boolean isAggregate(){
	    return aggExprs !=null;
	}
	
	public List<TargetedExpr> getAggTargets() {
		return aggExprs;
	}
	
	public CExprList getGroupByExprs() {
		return groupByExprs;
	}

	public String getExplanation() {
		return plan.toString();
	}

	@Override
	public String toString() {
		return "ReadDeleteQueryTypecheckInfo [plan=" + plan + ", noMatch="
				+ noMatch + ", delete=" + delete + ", outputExprs="
				+ outputExprs + ", groupByExprs=" + groupByExprs + ", aggExprs="
				+ aggExprs + "]->" + super.toString();
	}

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }
}
