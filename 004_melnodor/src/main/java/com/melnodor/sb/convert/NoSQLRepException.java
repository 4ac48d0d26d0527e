/*
 * Exception raised when part of an application cannot be written as StreamSQL; the operator
 * constructors build the message from the operator's name and either its type or a reason.
 */
package com.melnodor.sb.convert;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

/**
 * Thrown when part of an application has no StreamSQL form.
 */
public class NoSQLRepException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public NoSQLRepException(String message) {
        super(message);
    }

    public NoSQLRepException(Operator operator) {
        super(operator, Msg.format("Operator {0} of type {1} cannot be converted to StreamSQL", operator.getName(), operator.getType()));
    }

    /**
     * The reason follows the name; printTargetList, for example, passes an expression error's
     * message.
     */
    public NoSQLRepException(Operator operator, String reason) {
        super(operator, Msg.format("Operator {0} cannot be converted to StreamSQL: {1}", operator.getName(), reason));
    }
}
