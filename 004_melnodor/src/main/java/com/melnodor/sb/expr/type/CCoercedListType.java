/*
 * Presents an existing list's storage as a list of a different element type. Layout details such
 * as classes, class names, class count, length and null test come from baseType, while each
 * element read is coerced from baseType's element into the new element type. The declared form is
 * a plain list of the new element type, and it supplies null values and conversion from external
 * form. Every method that would write or allocate throws, so values of this type are only read.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

/**
 *	A subclass of CListType, which maintains a "baseType" which may be
 *	used for all properties except the element type (which is supplied
 *	in the constructor).
 *
 */
public class CCoercedListType extends CListType {
	/**
	 * The list whose storage is actually read; only the element type differs.
	 */
	private final CListType baseType;
	
	public CCoercedListType(CListType baseType, CType elementType) {
		super(elementType);
		this.baseType = baseType;
	}
	
	@Override
	public CValue createNullValue() {
		return getDeclType().createNullValue();
	}

	@Override
	public CListType getDeclType() {
		// Built from the element type alone, so it ignores baseType's layout.
		return CListType.forType(getElementType());
	}
	
	@Override
	public CValue fromExternalExpression(
			GenerationContext genCtxt, CG.Expr expr) {
		return getDeclType().fromExternalExpression(genCtxt, expr);
	}
	
	@Override
	protected CG.Expr nullExprImpl(CValue decl) {
		return baseType.nullExprImpl(decl);
	}
	
	@Override
	public void setNull(CG.StmtContainer block, CLValue value)
	 {
		throw new RuntimeException("There should be no coerced CLValues");
	}
	
	@Override
	final public Class[] getClasses() {
		return baseType.getClasses();
	}
	
	@Override
	public String getClassName(int i) {
		return baseType.getClassName(i);
	}
	
	@Override
	public int getClassCount() {
		return baseType.getClassCount();
	}
	
	@Override
	public void generateNewArrays(CLValue decl, CG.Expr lengthInElements,
			CG.StmtContainer block) {
		throw new RuntimeException("There should be no coerced CLValues");
	}
	
	@Override
	public CG.Expr getLength(CValue list) {
		return baseType.getLength(list);
	}
	
	@Override
	public CValue getElementValue(CValue value, CG.Expr elementIndex) {
		// Element reads go through baseType's storage, then coerceFrom converts each element to
		// the new element type.
		return getElementType().coerceFrom(baseType.getElementValue(value, elementIndex));
	}
	
	@Override
	public CLValue getElementLValue(CValue value, CG.Expr elementIndex)  {
		throw new RuntimeException("There should be no coerced CLValues");
	}
	

	@Override
	public boolean needsNormalization() {
		// Always true, because elements differ from the stored representation until coerced.
		return true;
	}
}
