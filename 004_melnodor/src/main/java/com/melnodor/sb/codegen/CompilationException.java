/*
 * Signals a failed compile. It carries, apart from the message, an optional second string of
 * diagnostics from the compiler. Only the (String, String) constructor sets that string; every
 * other constructor leaves it null.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;

public class CompilationException extends StreamBaseException {
	private static final long serialVersionUID = 9010519836500050817L;
	
    /**
     * Null unless given through the two-string constructor.
     */
    private final String compilerOutput;

    public CompilationException(String message) {
        this(message, (Throwable)null);
    }

    public CompilationException(Throwable t) {
        super(t);
        this.compilerOutput = null;
    }

    public CompilationException(String message, Throwable t) {
        super(message, t);
        this.compilerOutput = null;
    }

    public CompilationException(String message, String compilerOutput) {
        super(message);
        this.compilerOutput = compilerOutput;
    }

    public String getCompilerOutput() {
        return compilerOutput;
    }
    
}
