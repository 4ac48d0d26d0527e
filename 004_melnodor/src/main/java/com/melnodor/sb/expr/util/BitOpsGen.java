/*
 * Builds code-generator expression trees, not values: rounding and step-count arithmetic, packing
 * an offset and a length into one long, and static calls into BitOps for bit tests and number
 * encoding. Nothing runs here; each method returns a CG tree that is evaluated only when the
 * generated code runs.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.util.BitOps;

/**
 * Generate calls to the BitOps utility class.
 */
public final class BitOpsGen {
    /**
     * isOffLenNull compares a packed offset/length against this all-ones long.
     */
    public static final CG.Expr NULL_OFFLEN = CG.literal(-1L);

    /**
     * Generate code to compute {@literal (size + step - 1) / step}. This is
     * the number of steps of length {@code step} needed to cover
     * {@code size}.
     * 
     * @return generated code
     */
    public static CG.Expr countStepsInSize(CG.Expr step, CG.Expr size) {
        // Ceiling division: size 10 and step 4 give (10+4-1)/4 = 3, and size 0 gives 0 for any
        // step above 0.
        return CG.Op.DIVIDE(CG.Op.SUM(size, step, CG.literal(-1)), step);
    }
    
    public static CG.Expr roundToWord(CG.Expr i) {
        // Rounds up to a multiple of 4 by adding 3, then clearing the two low bits: 5 gives 8&~3 =
        // 8, and 8 gives 11&~3 = 8.
        return CG.Op.BIT_AND(CG.Op.ADD(i, CG.literal(3)), CG.literal(~3));
    }
    
    public static CG.Expr bytesRequiredForBits(CG.Expr i) {
        // Rounds bits up to whole bytes: 9 bits give 16/8 = 2, and 8 bits give 1.
        return CG.Op.DIVIDE(CG.Op.ADD(i, CG.literal(7)), CG.literal(8));
    }

    public static CG.Expr testBit(CG.Expr bytes, CG.Expr off, CG.Expr bitIndex) {
        return new CG.StaticMethodCall(BitOps.class, "testBit", bytes, off, bitIndex);
    }

    public static CG.Stmt setBit(CG.Expr bytes, CG.Expr off, CG.VarDecl bitIndex) {
        return new CG.StaticMethodCall(BitOps.class, "setBit", bytes, off, bitIndex);
    }

    public static CG.Stmt unsetBit(CG.Expr bytes, CG.VarDecl off, CG.VarDecl bitIndex) {
        return new CG.StaticMethodCall(BitOps.class, "unsetBit", bytes, off, bitIndex);
    }

    public static CG.Expr makeOffLen(CG.Expr off, CG.Expr len) {
        // The offset is cast to long before the shift, so its bits move into the high word instead
        // of being lost in an int shift; off 2 and len 5 give 0x0000000200000005.
        return CG.Op.BIT_OR(
                new CG.Op.LShift(off.cast(long.class), CG.literal(32)), len);
    }

    public static CG.Expr offsetFromOffLen(CG.Expr offlen) {
        // The unsigned shift keeps the high word without sign fill, and the int cast then takes
        // it: 0x0000000200000005 gives 2.
        return CG.Op.UNSIGNED_RSHIFT(offlen, CG.literal(32)).cast(int.class);
    }

    public static CG.Expr lengthFromOffLen(CG.Expr offlen) {
        // The int cast keeps only the low 32 bits, which hold the length.
        return offlen.cast(int.class);
    }

    public static CG.Expr isOffLenNull(CG.Expr offlen) {
        return CG.Op.EQ(NULL_OFFLEN, offlen);
    }

    public static CG.Expr encodeDouble(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "encodeDouble", bits);
    }

    public static CG.Expr decodeDouble(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "decodeDouble", bits);
    }

    public static CG.Expr encodeInt(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "encodeInt", bits);
    }

    public static CG.Expr decodeInt(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "decodeInt", bits);
    }

    public static CG.Expr encodeLong(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "encodeLong", bits);
    }

    public static CG.Expr decodeLong(CG.Expr bits) {
        return new CG.StaticMethodCall(BitOps.class, "decodeLong", bits);
    }
}
