package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;

public interface CMethodCallSite {
	public CG.Type getReturnType();
	/** Get the CMethodArguments for this call site
	 * (used when passing the arguments through to a method)
	 */
	public CMethodArguments getCallSiteArgument();
	/**
	 * Emits the call. It may add declarations to the context's enclosing class.
	 */
	public CG.MethodCall call(GenerationContext ctxt, CG.Expr obj);
}
