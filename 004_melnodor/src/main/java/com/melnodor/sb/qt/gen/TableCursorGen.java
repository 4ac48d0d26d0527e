package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Generates a cursor: newInstance creates it, then callSetupMethod prepares it for reading.
 */
public interface TableCursorGen {
    CG.Type getReturnType();

    /**
     * Creates a new cursor instance within the given block.
     * 
     * @param parentBlock 
     */
    CG.Expr newInstance(CG.StmtContainer parentBlock);

    /**
     * Generates the call that sets up the given cursor.
     * 
     * @param genCtxt the code generation environment
     * @param cursorExpr 
     */
    void callSetupMethod(GenerationContext genCtxt, CG.Expr cursorExpr);

    String uniqueString();
}
