/*
 * ANTLR lexer input state that also records a source filename; each of the three constructors
 * takes a different input source and stores the name in the inherited filename field.
 */
package com.melnodor.sb.runtime;

import antlr.InputBuffer;
import antlr.LexerSharedInputState;

import java.io.InputStream;
import java.io.Reader;

public class LexerSharedInputStateWithFilename
    extends LexerSharedInputState
{
    public LexerSharedInputStateWithFilename(InputBuffer ib , String filename) {
        super(ib);
        this.filename = filename;
    }
    public LexerSharedInputStateWithFilename(InputStream is , String filename) {
        super(is);
        this.filename = filename;
    }
    public LexerSharedInputStateWithFilename(Reader r , String filename) {
        super(r);
        this.filename = filename;
    }
}
