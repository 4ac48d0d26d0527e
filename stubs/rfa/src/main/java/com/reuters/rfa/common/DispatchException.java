// Stand-in for the RFA Java client: thrown by EventQueue.dispatch once the queue is deactivated.
package com.reuters.rfa.common;

public class DispatchException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DispatchException(String message) {
        super(message);
    }
}
