package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

/**
 * A constant value for a constant string.
 */
public class CStringValue extends CValue {

  private final String value;
  private final CValue delegate;

  /**
   * Constructor.
   * @param value the constant string value to be wrapped.
   */
  public CStringValue(String value) {
    this(Location.NOWHERE, value);
  }

  /**
   * Constructor.
   * @param loc location in the source code, for error reporting and debugging.
   * @param value the constant string value to be wrapped.
   */
  public CStringValue(Location loc, String value) {
    super(loc, CType.STRING);
    this.value = value;
    // Component references are served by a StrGen value built around the string literal.
    this.delegate = StrGen.toCV(CG.literal(value));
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
   * @return A {@link String} representation of fully qualified expression as a
   * {@link String}.
   */
  @Override
  protected String getStringRepImpl() {
    // Quoting keeps the string "5" apart from the int 5 in stringRep comparisons.
    return ExprUtil.quote(value);
  }

  @Override
  public CG.Expr componentRef(int i) {
    return delegate.componentRef(i);
  }

  /**
   * {@inheritDoc}
   * This resolves to a Java {@link String}.
   */
  @Override
  protected Object calculateCurrentValue(RuntimeEnv env) {
    return value;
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
   * True if o has a stringRep and equal value as this.
   */
  @Override
  public boolean exprEquals(TypedExpr o) {
    if (o instanceof CStringValue) {
      CStringValue that = (CStringValue) o;
      // Both parts must match: the parent's comparison and the wrapped string.
      return super.exprEquals(o) && Util.equals(this.value, that.value);
    } else {
      return false;
    }
  }

  /**
   * The separate flag is needed because 0 is a valid hash and cannot mean "not yet computed".
   */
  private boolean computed = false;
  private int hashVal = 0;
  @Override
  public int exprHashCode() {
    if (computed) {
      return hashVal;
    } else {
      computed = true;
      // The wrapped string must be non-null here, since its hashCode is called directly.
      return (hashVal = super.exprHashCode() ^ value.hashCode());
    }
  }
}
