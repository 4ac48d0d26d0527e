package com.melnodor.sb.codegen;

import org.codehaus.janino.Java;
import org.codehaus.janino.Unparser;

import java.io.Writer;

/**
 * Writes a Janino compilation unit back as Java source, e.g. generated code that failed to
 * compile.
 */
public class UnparseVisitor extends Unparser {

    public UnparseVisitor(Writer w) {
        super(w);
    }

    /** Writes the unit to the writer and flushes it; the writer is not closed. */
    public static void unparse(Java.CompilationUnit cu, Writer w) {
        UnparseVisitor v = new UnparseVisitor(w);
        v.unparseCompilationUnit(cu);
        v.pw.flush();
    }
}
