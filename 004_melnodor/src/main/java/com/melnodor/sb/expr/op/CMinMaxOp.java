/*
 * Implements min and max over two or more arguments by widening every argument to a common
 * supertype and generating code that scans them in order, keeping the current extreme. The base
 * class handles scoring, typing and generation; Min and Max only supply the test applied to the
 * compareTo result.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

/**
 * Generic min and max ops.
 *
 * Abstract base class for Min and Max classes, which are the real classes to instantiate.
 *
 */
@NeedsSubTupleTransform(value = false)
abstract class CMinMaxOp extends COp {

  /**
   * Folds findSuperType across the arguments to get the result type, then sums each argument's
   * coercion cost into the overload score. Fewer than two arguments, or no common type, gives
   * Long.MAX_VALUE and a null type. Both score and instantiate draw on this one method.
   */
  private Pair<Long, CType> calculateScoreAndType(TypedExpr[] args) {
    assert args != null;
    if (args.length < 2)
      return Pair.create(Long.MAX_VALUE, (CType) null);
    CType res = args[0].getType();
    for (TypedExpr expr : args) {
      res = Coercer.findSuperType(res, expr.getType());
    }
    if (res == null)
      return Pair.create(Long.MAX_VALUE, (CType) null);
    long score = 0L;
    for (TypedExpr expr : args) {
      score += Coercer.rateCoercion(expr.getType(), res);
    }
    return Pair.create(score, res);
  }

  @Override
  public long score(TypedExpr[] args, boolean canCoerceAll) {
    return calculateScoreAndType(args).first;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.melnodor.sb.expr.op.COp#instantiate(com.melnodor.sb.util.Location,
   *      com.melnodor.sb.expr.ExprContext, com.melnodor.sb.expr.AggregateExpr[])
   */
  @Override
  public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
    return new CopBasedCExpr(loc, ctxt, calculateScoreAndType(args).second, args) {
      @Override
      protected CValue calculateImpl(GenerationContext block) {
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(block);
        CValue first = getChild(0).calculate(block);
        ret.assignFrom(block, first);
        // Nulls are skipped. A null current result takes the next value. A non-null current result
        // is replaced only when the next value is non-null and strictly smaller (min) or larger
        // (max), so ties keep the earlier argument. E.g. min(5, null, 2): 5 is kept over null,
        // then 2 < 5 gives 2.
        for (int i = 1; i < getChildCount(); ++i) {
          CValue next = getChild(i).calculate(block);
          next = getType().coerceFrom(next);
          CG.If check = new CG.If();
          block.add(check);
          CG.Block nullRes = check.addCondition(ret.nullExpr());
          ret.assignFrom(nullRes, next);
          GenerationContext elseBlock = block.push(check.elseBlock);
          CG.Expr comparison = next.compareToExpr(ret, elseBlock);
          CG.If ifstmt = new CG.If();
          elseBlock.add(ifstmt);
          CG.StmtContainer yesBlock = ifstmt.addCondition(CG.Op.AND(CG.Op.NOT(next.nullExpr()),
              makeCompareOp(comparison)));
          ret.assignFrom(yesBlock, next);
        }
        return ret;
      }

      @Override
      public boolean isPurelyFunctional() {
        return true;
      }
    };
  }

  protected abstract CG.Expr makeCompareOp(CG.Expr compareTo);

  /**
   * Implements the <code>min</code> function.
   */
  static class Min extends CMinMaxOp {
    @Override
    protected String getFunctionName() {
      return "min";
    }

    @Override
    protected CG.Expr makeCompareOp(CG.Expr compareTo) {
      // Picks the next value when its compareTo against the current result is negative; Max uses
      // positive instead.
      return CG.Op.LT_0(compareTo);
    }
  }

  /**
   * Implements the <code>max</code> function.
   */
  static class Max extends CMinMaxOp {
    @Override
    protected String getFunctionName() {
      return "max";
    }

    @Override
    protected CG.Expr makeCompareOp(CG.Expr compareTo) {
      return CG.Op.GT_0(compareTo);
    }
  }
}
