/*
 * Describes a generated method's arguments as a caller or callee holds them: simple expressions,
 * CValues and a data-class instance, which can be stashed in a field and recovered elsewhere.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

public interface CMethodArguments  {
	public boolean ignoreSimpleFields();
	public CG.Expr[] getSimpleExprs();
	public CValue[] getCValues();
	public void stashArguments(CG.ClassDecl clazz, Expr obj, GenerationContext block);
	public CMethodArguments unstashArguments(Expr obj, CG.StmtContainer block);

	public CG.Expr getDataClassInstance( GenerationContext genCtxt);
}
