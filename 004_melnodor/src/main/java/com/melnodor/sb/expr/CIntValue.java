package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.primitives.Ints;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A constant value for a 32-bit integer.
 */
public class CIntValue extends CSimpleValue {

  private final int value;

  /**
   * Constructor.
   * @param loc location in the source code, for error reporting and debugging.
   * @param value the constant int value to be wrapped.
   */
  public CIntValue(Location loc, int value) {
    // The value is emitted as a Java int literal. CSimpleValue reports it as never null.
    super(loc, CType.INT, CG.literal(value));
    this.value = value;
  }

  /**
   * Get a "stringRep", a canonical representation of this expression as a string.
   * This enables two main types of comparison: string comparison of e.g. output streams.
   * The other is for use by the query designer to determine equality or uniqueness
   * of (what he may think of as) expression instances. This form comparison (based on
   * stringRep equality, not expr tree comparison) is used for example in the compiler
   * in the building of interstitial routes for correct many-one link support. The
   * stringRep for a given {@link TypedExpr} will include the full recursive set
   * of child expressions. Note that because of automatic constant folding during
   * the compilation process, what is displayed in the original source may not be
   * what is compared here.
   *
   * @return A {@link String} representation of fully qualified expression.
   */
  @Override
  protected String getStringRepImpl() {
    return Integer.toString(value);
  }

  public int getValue() {
    return value;
  }

  /**
   * {@inheritDoc}
   * This resolves to a Java {@link Integer}.
   */
  @Override
  protected Object calculateCurrentValue(RuntimeEnv env) {
    return getValue();
  }

  /**
   * {@inheritDoc}
   * This is true.
   */
  @Override
  public boolean isLiteral() {
    return true;
  }

  /**
   * True if the other expression has stringRep and value equalities to this.
   */
  @Override
  public boolean exprEquals(TypedExpr o) {
    if (o instanceof CIntValue) {
      CIntValue that = (CIntValue) o;
      // Both parts must match: the parent's comparison and the wrapped int.
      return super.exprEquals(o) && this.value == that.value;
    } else {
      return false;
    }
  }

  /**
   * The separate flag is needed because 0 is a valid hash and cannot mean "not yet computed".
   */
  private int hashVal = 0;
  private boolean computed = false;
  @Override
  public int exprHashCode() {
    if (computed) {
      return hashVal;
    }
    computed = true;
    // Ints.hashCode of an int is the int itself, so a value of 7 XORs 7 into the parent hash.
    return (hashVal = super.exprHashCode() ^ Ints.hashCode(value));
  }

}
