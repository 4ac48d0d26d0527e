package com.melnodor.sb.expr.type;

import com.melnodor.sb.codegen.CG;

/**
 * Generator for common op to place and retrieve data from a buffer.  Assumes an underlying
 * array for which results are recorded.  Used to generator both ByteBuffer and byte [] access.
 */
public interface ByteOpGenerator {

    /**
     * Get a fixed length primitive value at the specified byte (off)set.
     * Off is specified in bytes.
     */
    CG.Expr getPrimitive(CG.Type type, CG.Expr off);

    /**
     * Get expression for array.
     */
    CG.Expr getArray();
    
    /**
     * Get expression for the offset into the array.
     * Note that expression returned by getPrimitive and putPrimitive
     * do not add this expr automatically; the caller is responsible for
     * doing so.
     */
    CG.Expr getArrayOffset();
    
    /**
     * Retrieve a variable length byte array from the buffer.
     */
    void getArray(CG.StmtContainer block, CG.Expr off, CG.Expr out);

    /**
     * Write fixed length primitive types.
     * Off is specified in bytes.
     */
    void putPrimitive(CG.Type type, CG.StmtContainer block, CG.Expr off, CG.Expr value);

    /**
     * Write a varlen byte array into the buffer.
     */
    void putArray(
            CG.StmtContainer block,
            CG.Expr off, CG.Expr value,
            CG.Expr valueOff, CG.Expr valueLen);
}
