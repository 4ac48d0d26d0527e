/*
 * Wraps String-typed generated expressions as STRING CValues and unwraps them again, and builds
 * calls on them: String instance methods and static StrUtil helpers. toCV wraps and toCG unwraps.
 * Each generator that takes a CValue unwraps it with toCG before it builds the call, and substring
 * wraps its result again.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * Generate method calls related to computations on Strings.
 */
public class StrGen {
    /**
     * The only component index of a string CValue.
     */
    private static final int STRING_INDEX = 0;

    /**
     * A CValue wrapper for a String.
     */
    private static class StringCValue extends CValue {
        private final CG.Expr strExpr;

        public StringCValue(LocatedItem loc, CG.Expr str) {
            super(loc.getLocation(), CType.STRING);
            this.strExpr = str;
        }

        @Override
        public CG.Expr componentRef(int i) {
            // A string has one component, so any other index throws IllegalArgumentException.
            if (i == STRING_INDEX) {
                return strExpr;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public String getStringRepImpl() {
            return "string()";
        }
    }

    public static CValue toCV(CG.Expr v) {
        // Uses Location.NOWHERE when no source location is given.
        return new StringCValue(Location.NOWHERE, v);
    }

    public static CValue toCV(Location loc, CG.Expr v) {
        return new StringCValue(loc, v);
    }

    public static CG.Expr toCG(CValue v) {
        assert v.getType() == CType.STRING;
        // A bare CG.Null component is wrapped in a cast to String, so the generated expression has
        // String type rather than that of an untyped null literal.
        if (v.componentRef(STRING_INDEX) == CG.Null) {
            return new CG.Cast(String.class, CG.Null);
        }
        return v.componentRef(STRING_INDEX);
    }

    public static CG.Expr isEmpty(CValue value) {
        return toCG(value).call("isEmpty");
    }

    public static CValue substring(CValue str, CG.Expr off, CG.Expr len) {
        // The result is a new StringCValue at Location.NOWHERE; it does not keep the input's
        // location.
        return toCV(toCG(str).call("substring", off, len));
    }

    public static CG.Expr length(CValue value) {
        return toCG(value).call("length");
    }

    public static CG.Expr lengthInBytes(CValue value) {
        // Unwraps the value, then hands it to the CG.Expr overload.
        return lengthInBytes(toCG(value));
    }

    public static CG.Expr lengthInBytes(CG.Expr str) {
        return CG.staticCall(StrUtil.class, "lengthInBytes", str);
    }

    public static CG.Expr fromBytes(CG.Expr bytes) {
        return CG.staticCall(StrUtil.class, "fromBytes", bytes);
    }

    public static CG.Expr fromBytes(CG.Expr bytes, CG.Expr offset, CG.Expr length) {
        return CG.staticCall(StrUtil.class, "fromBytes", bytes, offset, length);
    }

    public static CG.Expr intoBytes(CG.Expr string, CG.Expr bytes, CG.Expr offset) {
        return CG.staticCall(StrUtil.class, "intoBytes", string, bytes, offset);
    }

    public static CG.Expr writeToNetwork(CG.Expr out, CValue str) {
        return CG.staticCall(StrUtil.class, "writeToNetwork", out, toCG(str));
    }

    /**
     * The constructor is private because the class has only static members.
     */
    private StrGen() {}
}
