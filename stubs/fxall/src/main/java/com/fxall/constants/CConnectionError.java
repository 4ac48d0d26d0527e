// Stand-in for the FXall TCPI API's CConnectionError: the outcome of a connection event
package com.fxall.constants;

public enum CConnectionError {
    NO_ERROR, LOGIN_FAILED, SERVER_UNAVAILABLE, CONNECTION_LOST
}
