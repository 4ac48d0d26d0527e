package com.melnodor.sb.codegen;

import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

import java.io.Writer;

/**
 * Writes generated Java source with a comment before each statement that names where the
 * statement was generated from (the location the generator gave it), for reading generated code.
 */
public class LocatedUnparseVisitor extends UnparseVisitor {

    public LocatedUnparseVisitor(Writer w) {
        super(w);
    }

    @Override
    public void unparseBlockStatement(Java.BlockStatement bs) {
        Location loc = bs.getLocation();
        if (loc != null && loc.getFileName() != null) {
            pw.println("// " + loc);
        }
        super.unparseBlockStatement(bs);
    }
}
