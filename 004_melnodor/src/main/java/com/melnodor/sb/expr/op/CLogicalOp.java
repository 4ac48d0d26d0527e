/*
 * Builds the boolean AND and OR operators and the if-then-else expression, each of which evaluates
 * directly against a runtime environment and also emits generated code through a
 * GenerationContext. CLogicalOp holds the shared code generation, which follows three-valued
 * logic: a null operand yields null unless the other operand alone settles the result. Each
 * subclass supplies only its operator text, its precedence and the test that decides when the
 * right side must be consulted. If picks a branch by a boolean condition, folds itself away when
 * the condition is statically known, and pushes sub-tuple field access into both branches.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * Logical ops like AND, OR.
 */
public abstract class CLogicalOp extends CBinaryExpr {

  /**
   * Construct a logical expression.
   *
   * @param loc the location for this expression
   * @param left the left-hand subexpression
   * @param right the right-hand subexpression
   * @param precedence the operator precedence for pretty-printing
   */
  protected CLogicalOp(Location loc, AggregateExpr left, AggregateExpr right, double precedence) {
    // The result type is the superset of both operand types; the checks below then require equal
    // operand types and a BOOL left operand.
    super(loc, left.getType().superset(right.getType()), left, right, precedence);

    requireSameTypes();

    if (!left.getType().equals(CType.BOOL)) {
      badTypes();
    }
  }

  @Override
  protected String getStringRepImpl() {
    return getLeftChild().getStringRep() + " " + getJavaOp() + " " + getRightChild().getStringRep();
  }

  @Override
  public boolean isPurelyFunctional() {
    return getLeftChild().isPurelyFunctional() && getRightChild().isPurelyFunctional();
  }

  protected abstract String getJavaOp();

  @Override
  public boolean exprEquals(TypedExpr o) {
    if (o instanceof CLogicalOp) {
      CLogicalOp that = (CLogicalOp) o;
      return Util.equals(getJavaOp(), that.getJavaOp()) && super.exprEquals(o);
    } else {
      return false;
    }
  }

  /**
   * Lazily memoized hash, computed on the first call and reused afterwards, so it assumes the
   * operator and children do not change once hashed.
   */
  private boolean computed = false;
  private int hashVal = 0;

  @Override
  public int exprHashCode() {
    if (computed) {
      return hashVal;
    }
    computed = true;
    // Mixes the operator text into the base hash, matching exprEquals, which also compares the
    // operator, so And and Or over the same children can be told apart.
    return hashVal = super.exprHashCode() ^ getJavaOp().hashCode();
  }

  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    // The generated code has three branches: left null; a left value that requires the right side
    // (true for AND, false for OR); otherwise the left value itself, which already decides the
    // result. The right child is generated only inside the branches that need it, so it is skipped
    // when the left side short-circuits.
    CVarDecl retValue = new CVarDecl(getLocation(), getType()).add(genCtxt);
    // first write lvalue
    CValue lvalue = getLeftChild().calculate(genCtxt);
    // now check lvalue
    CG.If ifstmt = new CG.If();
    genCtxt.add(ifstmt);
    // first case: lvalue is null
    CG.Block nullBlock = ifstmt.addCondition(lvalue.nullExpr());
    GenerationContext nullCtxt = genCtxt.push(nullBlock);

    CValue nullrvalue = getRightChild().calculate(nullCtxt);
    CG.If rhsNullIf = new CG.If();
    nullBlock.add(rhsNullIf);
    CG.Expr shouldUseNull = makeUseRHSExpression(nullrvalue.toExternalExpression(genCtxt));
    shouldUseNull = CG.Op.OR(nullrvalue.nullExpr(), shouldUseNull);
    retValue.setNull(rhsNullIf.addCondition(shouldUseNull));
    retValue.assignFrom(rhsNullIf.elseBlock, nullrvalue);

    // now lvalue is not null
    GenerationContext trueCtxt =
        genCtxt.push(ifstmt.addCondition(makeUseRHSExpression(lvalue.toExternalExpression(genCtxt))));
    // calculate righthandside in here
    CValue rvalue = getRightChild().calculate(trueCtxt);
    // The left side is non-null but does not decide the result, so the right value becomes the
    // result unchanged, null included.
    retValue.assignFrom(trueCtxt, rvalue);

    // otherwise use left side
    retValue.assignFrom(ifstmt.elseBlock, lvalue);

    return retValue;
  }

  /**
   * Returns the generated test that is true when the right operand must decide the result:
   * identity for AND, negation for OR.
   */
  protected abstract CG.Expr makeUseRHSExpression(CG.Expr in);

  /** Implement OR. */
  public static class Or extends CLogicalOp {
    public Or(Location loc, AggregateExpr left, AggregateExpr right) {
      // Precedence 30 is below And's 40, so AND binds tighter when printed; If sits lower still at
      // 20.
      super(loc, left, right, 30);
    }

    @Override
    protected String getJavaOp() {
      return "||";
    }

    @Override
    protected String getStringRepImpl() {
      return printChild(0) + " || " + printChild(1);
    }

    @Override
    protected CG.Expr makeUseRHSExpression(CG.Expr in) {
      return CG.Op.NOT(in);
    }

    @Override
    public Or copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
      return new Or(getLocation(), children.get(0), children.get(1));
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
      // A true left side returns true without evaluating the right. Otherwise the result is null
      // when the left is null and the right is null or false, and the right value in every other
      // case; e.g. null OR true is true, false OR null is null.
      Boolean first = (Boolean) getLeftChild().getCurrentValue(env);
      if (first != null && first)
        return true;
      Boolean ret = (Boolean) getRightChild().getCurrentValue(env);
      return ((first == null && ret == null) ? first : (((first == null) && (!ret)) ? first : ret));
    }
  }

  /** implement AND. */
  public static class And extends CLogicalOp {
    public And(Location loc, AggregateExpr left, AggregateExpr right) {
      super(loc, left, right, 40);
    }

    @Override
    protected String getStringRepImpl() {
      return printChild(0) + " && " + printChild(1);
    }

    @Override
    protected String getJavaOp() {
      return "&&";
    }

    @Override
    protected CG.Expr makeUseRHSExpression(CG.Expr in) {
      return in;
    }

    @Override
    public And copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
      return new And(getLocation(), children.get(0), children.get(1));
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
      // A null left side still evaluates the right, because a false right makes the result false
      // and anything else gives null. A false left returns false without evaluating the right, and
      // a true left returns the right value as is.
      Boolean first = (Boolean) getLeftChild().getCurrentValue(env);
      if (first == null) {
        Boolean right = (Boolean) getRightChild().getCurrentValue(env);
        if (right != null && !right)
          return false;
        return null;
      } else if (!first) {
        return false;
      } else
        return getRightChild().getCurrentValue(env);
    }
  }

  /**
   * Represents an IfThenElse.
   */
  @NeedsSubTupleTransform(value = true)
  public static class If extends CExpr {
    /**
     * return the resulting type of the expression, which may be a superset of the trueOp and
     * falseOp types.
     *
     * @param condOp the condition; must be boolean
     * @param trueOp the value for the true case
     * @param falseOp the value for the false case
     * @return the superset of trueOp and falseOp types
     */
    private static CType makeType(AggregateExpr condOp, AggregateExpr trueOp, AggregateExpr falseOp) {
      // Only the branch types determine the result type; the condition is not inspected here.
      return trueOp.getType().superset(falseOp.getType());
    }

    private static final int COND = 0;
    private static final int TRUEV = 1;
    private static final int FALSEV = 2;

    /**
     * Create an If.
     *
     * @param loc the location
     * @param condOp the condition
     * @param trueOp the value when the condition is true
     * @param falseOp the value when the condition is false
     */
    public If(Location loc, AggregateExpr condOp, AggregateExpr trueOp, AggregateExpr falseOp) {
      super(loc, makeType(condOp, trueOp, falseOp), condOp, trueOp, falseOp);
    }

    @Override
    public boolean isPurelyFunctional() {
      return getChild(0).isPurelyFunctional() && getChild(1).isPurelyFunctional()
          && getChild(2).isPurelyFunctional();
    }

    @Override
    public double getPrecedence() {
      return 20;
    }

    public AggregateExpr getTrueValue() {
      return getChild(TRUEV);
    }

    public AggregateExpr getFalseValue() {
      return getChild(FALSEV);
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
      return 20;
    }

    @Override
    public boolean isStaticallyEvaluatable() {
      // A known null condition makes the whole If a known null. An evaluation error also counts as
      // static, because simplifyImpl turns it into a throw. Otherwise only the branch the
      // condition selects must be static, so the other branch may depend on runtime input.
      if (getChild(0).isStaticallyEvaluatable()) {
        try {
          Boolean b = (Boolean) getChild(0).getStaticValue();
          if (b == null)
            return true;
          if (b)
            return getChild(1).isStaticallyEvaluatable();
          else
            return getChild(2).isStaticallyEvaluatable();
        } catch (EvalException e) {
          return true;
        } catch (ExprException e) {
          return false;
        }
      } else
        return false;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
      // A null condition gives null without evaluating either branch; the chosen branch's value is
      // coerced to the If's type, which may be wider than that branch's own type.
      Boolean b = (Boolean) getChild(0).getCurrentValue(env);
      if (b == null)
        return null;
      if (b)
        return getType().coerceDynamically(getChild(1).getCurrentValue(env), getChild(1).getType(),
            getChild(1).getLocation());
      else
        return getType().coerceDynamically(getChild(2).getCurrentValue(env), getChild(2).getType(),
            getChild(2).getLocation());
    }

    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
      // With a constant condition the If is replaced by the null value of its type or by the
      // simplified selected branch, and the other branch is dropped. An evaluation failure becomes
      // a throw function carrying the error message, so the error is raised at runtime instead of
      // during simplification.
      if (getChild(0).isStaticallyEvaluatable()) {
        // we can simplify this expression
        try {
          Boolean cond = (Boolean) getChild(0).getStaticValue();
          if (cond == null)
            return getType().createNullValue();
          else if (cond)
            return getChild(1).simplify();
          else
            return getChild(2).simplify();
        } catch (EvalException ex) {
          // problem with evaluation -- generate a throw function
          return new CStandardFunctions.ThrowFunc(getLocation(), getType(), CValue.literal(ex.getMessage()));
        }
      } else
        return super.simplifyImpl();
    }

    @Override
    protected String getStringRepImpl() {
      return "if " + printChild(0) + " then " + printChild(1) + " else " + printChild(2);
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
      // Generates: if the condition is null, value is null; else if the condition holds, value is
      // the true branch; else value is the false branch. Each branch is computed inside its own
      // block, so only the selected one runs.
      CVarDecl value = new CVarDecl(getLocation(), getType()).add(block);
      CValue cond = getChild(0).calculate(block);
      block = block.startIf(cond.nullExpr());
      value.setNull(block);
      block = block.addElseIf(cond.toExternalExpression(block));
      CValue trueExpr = getChild(1).calculate(block.push(block));
      value.assignFrom(block, trueExpr);

      block = block.addElse();
      CValue falseExpr = getChild(2).calculate(block.push(block));
      value.assignFrom(block, falseExpr);
      return value;
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
      // The field is projected from both branches, while the condition is reused unchanged.
      return new If(getLocation(), getChild(0), getChild(1).createSubTupleExpr(field), getChild(2)
          .createSubTupleExpr(field));
    }

    @Override
    public If copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
      return new If(getLocation(), children.get(0), children.get(1), children.get(2));
    }
  }

}
