/*
 * Builds a list from its children: it declares a list variable, allocates arrays sized to
 * getLengthInElements, and assigns each child, coerced to the list's element type, at its index.
 * The copy keeps the list type and takes the new children in order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Expression building a list from its child expressions.
 */
public class CListExpr extends AbstractAggregateExprs.CFunction {
  public CListExpr(Location loc, CListType type, AggregateExpr[] args) {
    super(loc, type, args);
  }

  @Override
  public String getFunctionName() {
    return "list";
  }

  /**
   * By default this is one element per child, and the loop in calculateImpl reads exactly this
   * many children.
   */
  protected int getLengthInElements() {
    return getChildCount();
  }

  @Override
  protected CValue calculateImpl(final GenerationContext genCtxt) {
    final CListType listType = (CListType) getType();
    CVarDecl list = new CVarDecl(getLocation(), listType, genCtxt);
    final int lengthInElements = getLengthInElements();
    listType.generateNewArrays(list, CG.literal(lengthInElements), genCtxt);
    CType elementType = listType.getElementType();
    for (int i = 0; i < lengthInElements; i++) {
      // Coercion happens before calculation, so each stored value already has the element type.
      CValue childVal = Coercer.coerce(getChild(i), elementType).calculate(genCtxt);
      CLValue element = listType.getElementLValue(list, CG.literal(i));
      element.assignFrom(genCtxt, childVal);
    }
    return list;
  }

  @Override
  public boolean isPurelyFunctional() {
    return true;
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
  throws ExprException {
    CListType listType = (CListType) getType();
    return new CListExpr(getLocation(), listType, children.toArray(new AggregateExpr[children.size()]));
  }
}
