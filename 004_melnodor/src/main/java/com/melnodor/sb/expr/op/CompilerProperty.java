package com.melnodor.sb.expr.op;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

/**
 * The expression functions getCompilerProperty and getSetCompilerProperty, which show the
 * server's compiler settings (streambase.codegen.*, streambase.appgen.*, ...).
 */
public final class CompilerProperty {

    private CompilerProperty() {
    }

    /** The value the compiler uses for the property (its default when not set). */
    public static String getCompilerProperty(String name) {
        return name == null ? null : CompilerProperties.getPropertyValue(name);
    }

    /** The value the property is set to (as a system property); null when it is not set. */
    public static String getSetCompilerProperty(String name) {
        return name == null ? null : Util.getSystemProperty(name);
    }
}
