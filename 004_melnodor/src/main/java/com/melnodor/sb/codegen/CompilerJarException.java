/*
 * Signals a failure while building a compiler jar. It carries, apart from the message, an optional
 * second string of diagnostics from the compiler. Only the (String, String) constructor sets that
 * string; every other constructor leaves it null.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;

public class CompilerJarException extends StreamBaseException {
	
    private static final long serialVersionUID = -7447327630435742752L;

	/**
	 * Null unless given through the two-string constructor.
	 */
	private final String compilerOutput;

    public CompilerJarException(String message) {
        this(message, (Throwable)null);
    }

    public CompilerJarException(Throwable t) {
        super(t);
        this.compilerOutput = null;
    }

    public CompilerJarException(String message, Throwable t) {
        super(message, t);
        this.compilerOutput = null;
    }

    public CompilerJarException(String message, String compilerOutput) {
        super(message);
        this.compilerOutput = compilerOutput;
    }

    public String getCompilerOutput() {
        return compilerOutput;
    }
    
}
