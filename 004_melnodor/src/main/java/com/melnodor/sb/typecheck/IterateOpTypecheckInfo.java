/*
 * Holds the typecheck results for an operator that iterates over a list expression, and turns them
 * into a StreamSQL FOREACH statement or a runtime generator. The constructor stores the list,
 * condition, where-clause, per-item tuple handle, target list and storage methods, and the getters
 * expose them to the generator and to the SQL printer. printStreamSQLImpl checks the condition and
 * target list first, then hands the chosen element alias to the inner IterateGenerateSSQL class,
 * which prints the statement clause by clause.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.IterateOpGenerator;
import com.melnodor.sb.runtime.Operator;

import java.util.List;

public class IterateOpTypecheckInfo extends TypecheckInfo implements
		OperatorWithQueue, OperatorWithData {

	public final CExpr listExpr;
	/**
	 * Condition over the iteration; isCondAggregate records whether it should be treated as an
	 * aggregate.
	 */
	private final AggregateExpr cond;
	private final boolean isCondAggregate;
	public final CExpr where;

	private final TupleHandle eachItemTupleHandle;
	private final String outputName;

	/**
	 * Separate storage methods for the operator's data and for its queue, as required by the
	 * OperatorWithData and OperatorWithQueue interfaces.
	 */
	private final StorageMethod storageMethod;
	private final StorageMethod queueStorageMethod;

	private final TargetList targets;

	private final CExprList exprs;

	public TargetList getTargets() {
		return targets;
	}

	public CExpr getListExpr() {
		return listExpr;
	}

	public CExpr getWhere() {
		return where;
	}

	/**
	 * Binds the target list's simple expressions in the given context, returning null either when
	 * there is no target list or when binding throws.
	 */
	public static List<TargetedSimpleExpr> calculateOutputExprs(TargetList tl,
			ExprContext ctxt, TypecheckErrors errors) {
		List<TargetedSimpleExpr> outputExprs = null;
		try {
			if (tl != null)
				outputExprs = tl.bindSimpleExprs(ctxt, null);
		} catch (TypecheckException e) {
			// The failure is recorded in errors rather than rethrown, so typechecking can go on
			// and report further problems.
			errors.error(e);
			outputExprs = null;
		}
		return outputExprs;
	}

	public IterateOpTypecheckInfo(Schema outputSchema, CExpr listExpr,
			AggregateExpr cond, boolean isCondAggregate, CExpr where,
			TupleHandle eachItemTupleHandle, TargetList tl, CExprList exprs,
			String outputName, StorageMethod meth, StorageMethod queueStorageMethod) {
		super(outputSchema);
		this.listExpr = listExpr;
		this.cond = cond;
		this.isCondAggregate = isCondAggregate;
		this.where = where;
		this.outputName = outputName;
		this.eachItemTupleHandle = eachItemTupleHandle;
		this.targets = tl;
		this.exprs = exprs;
		this.storageMethod = meth;
		this.queueStorageMethod = queueStorageMethod;

	}

	@Override
	public StorageMethod getDataStorageMethod() {
		return storageMethod;
	}

	@Override
	public StorageMethod getQueueStorageMethod() {
		return queueStorageMethod;
	}

	@Override
	protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
		// Only a condition whose string form is exactly "true" can be expressed in StreamSQL; for
		// example "x > 0" makes the conversion fail here.
		if (!"true".equals(getCondition().getStringRep())) {
			throw new NoSQLRepException(operator, Messages.getString("CannotConvertIterateOperator.NonTrueCondition")); //$NON-NLS-1$
		}
		String outputElementName = null;
		// Scans the included additional expressions for the first one whose text mentions
		// each.element, and takes its target name as the alias for the FOREACH element; actions
		// other than INCLUDE are skipped.
		for (TargetList.ExprAction exprAction : targets.getAdditionalExprs()) {
			if (exprAction.getAction() != EventFlowXmlConstants.TargetListParams.Action.INCLUDE) {
				continue;
			}
			final SBExpr sbe = exprAction.getExpr();
			final String strSbe = sbe.getStringRep();
			if (strSbe != null && strSbe.contains("each.element")) { //$NON-NLS-1$
				outputElementName = sbe.getTarget().toString();
				break;
			}
		}
		// With no such rule there is no name for the iterated element, so the conversion is
		// refused.
		if (outputElementName == null) {
			throw new NoSQLRepException(operator, Messages.getString("CannotConvertIterateOperator.NoRuleForElement")); //$NON-NLS-1$
		}
		printStreamSQLHonorKeywords(new IterateGenerateSSQL(rep, operator, this, outputElementName));
	}

	/**
	 * Prints one statement in the order SELECT targets, FROM the first input stream, FOREACH list
	 * AS alias, WHERE clause, INTO the first output stream.
	 */
	private class IterateGenerateSSQL extends GenerateSSQL<IterateOpTypecheckInfo> {

		private String outputElementName;

		public IterateGenerateSSQL(SQLRep rep, Operator op, IterateOpTypecheckInfo typecheckInfo, String outputElementName) {
			super(rep, op, typecheckInfo);
			this.outputElementName = outputElementName;
		}
		@Override
		public void generate() throws NoSQLRepException {
			rep.print("SELECT ");
			rep.printTargetList(typecheckInfo.getTargets(), operator);
			rep.println();

			rep.print(" FROM ").printStreamName(operator.getInput(0).getStream());
			rep.println();

			rep.print(" FOREACH ").print(typecheckInfo.getListExpr(), operator)
					.print(" AS ").print(outputElementName);
			rep.println();

			// The WHERE clause is always printed, so a where expression is needed for this output.
			rep.print(" WHERE ").print(typecheckInfo.getWhere(), operator);
			rep.println();

			rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
		}
	}

	@Override
	public OpGenerator createGenerator() {
		return new IterateOpGenerator();
	}

	public String getOutputName() {
		return outputName;
	}

	public TupleHandle getEachItemTupleHandle() {
		return eachItemTupleHandle;
	}

	public CExprList getExprs() {
		return exprs;
	}

	public AggregateExpr getCondition() {
		return cond;
	}

	public boolean isConditionAggregate() {
		return isCondAggregate;
	}

}
