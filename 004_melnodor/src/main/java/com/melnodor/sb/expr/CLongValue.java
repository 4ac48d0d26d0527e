package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.primitives.Longs;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * A constant value for a 64-bit integer.
 */
public class CLongValue extends CSimpleValue {

  private final long value;

  /**
   * Constructor.
   * @param loc location in the source code, for error reporting and debugging.
   * @param value the constant long value to be wrapped.
   */
  public CLongValue(Location loc, long value) {
    super(loc, CType.LONG, CG.literal(value));
    this.value = value;
    
    // This must run after value is assigned; otherwise the cached stringRep would be built from 0.
    setStringRep(getStringRepImpl());
  }

  public long getValue() {
    return value;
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
    // The "L" suffix keeps a long apart from an int with the same digits: 5 gives "5L", while
    // CIntValue gives "5".
    return Long.toString(value) + "L";
  }

  /**
   * {@inheritDoc}
   * This resolves to a Java {@link Long}.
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

  /** True if o has stringRep and equal value. */
  @Override
  public boolean exprEquals(TypedExpr o) {
    if (o instanceof CLongValue) {
      CLongValue that = (CLongValue) o;
      // Both parts must match: the parent's comparison and the wrapped long.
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
    } else {
      computed = true;
      // Longs.hashCode folds the high 32 bits into the low 32 bits, so 1L << 32 hashes to 1, the
      // same as 1L.
      return (hashVal = super.exprHashCode() ^ Longs.hashCode(value));
    }
  }

}
