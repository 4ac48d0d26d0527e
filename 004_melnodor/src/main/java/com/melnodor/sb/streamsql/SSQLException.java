/*
 * Exception for StreamSQL code that carries a source location. Constructors given only a cause
 * take the location from that cause: an ANTLR recognition error (file, line, column), the error
 * inside a token-stream wrapper, or a StreamBaseException. Other constructors take an explicit
 * located item, or an AST converted with LocUtil. The list constructor groups several causes under
 * one message.
 */
package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.TokenStreamRecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.TextLocation;

import java.util.List;

/**
 * Exception thrown by the StreamSQL package.
 * 
 */
public class SSQLException extends StreamBaseListException {
    public SSQLException(final String message) {
        super(message);
    }

    public SSQLException(final Throwable cause) {
        super(cause);
        setLocation(cause);
    }

    private void setLocation(final Throwable cause) {
        // For a cause of any other type, the location is left untouched.
        if (cause instanceof RecognitionException) {
            final RecognitionException e = (RecognitionException) cause;
            setLocation(new TextLocation(e.getFilename(), e.getLine(), e.getColumn()));
        } else if (cause instanceof TokenStreamRecognitionException) {
            // The token-stream wrapper's location is read from the recognition error it holds in
            // recog.
            final RecognitionException e = ((TokenStreamRecognitionException) cause).recog;
            setLocation(new TextLocation(e.getFilename(), e.getLine(), e.getColumn()));
        } else if (cause instanceof StreamBaseException) {
            setLocation(((StreamBaseException) cause).getLocation());
        }
    }

    public SSQLException(final String message, final Throwable cause) {
        super(message, cause);
        setLocation(cause);
    }

    public SSQLException(final String message, final Throwable cause, final LocatedItem location) {
        super(message, cause);
        setLocation(location);
    }

    public SSQLException(final String message, final LocatedItem location) {
        this(message);
        setLocation(location);
    }

    public SSQLException(final String message, final AST ast) {
        this(message, LocUtil.fromAST(ast));
    }

    public SSQLException(final Throwable cause, final LocatedItem location) {
        this(cause);
        // The location from the cause is set first and then replaced by the explicit location.
        setLocation(location);
    }

    public SSQLException(final Throwable cause, final AST ast) {
        this(cause, LocUtil.fromAST(ast));
    }

    public <T extends Throwable> SSQLException(final String message, final List<T> causes) {
        super(message, causes);
    }
}
