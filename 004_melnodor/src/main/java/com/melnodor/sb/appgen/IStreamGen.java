/*
 * Exposes a stream's method declaration and schema for code generation.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

public interface IStreamGen {
    CMethodDecl getMethodDecl();
    Schema getSchema();
}
