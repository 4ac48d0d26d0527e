package com.melnodor.sb.expr;

/**
 * A CExpr that is able to inline itself.
 */
public interface Inlineable {
	
	/**
	 * Returns a CExpr which is the current expression inlined in accordance with the passed inline expressions
	 * 
	 * @return the inlined CExpr
	 */
	CExpr inline(int inlineCount, AggregateExpr... inlineChildren);
}
