// Stand-in for the Forexster API's ApiException: a request the GTX venue refused or could not take.
package com.forexster.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
