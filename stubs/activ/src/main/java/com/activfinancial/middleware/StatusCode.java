// Stand-in for the ACTIV middleware's status codes.
package com.activfinancial.middleware;

public enum StatusCode {
    STATUS_CODE_SUCCESS(0), STATUS_CODE_FAILURE(1), STATUS_CODE_PENDING(2), STATUS_CODE_END_OF_DATA(3),
    STATUS_CODE_NOT_FOUND(4), STATUS_CODE_NOT_CONNECTED(5), STATUS_CODE_INVALID_PARAMETER(6), STATUS_CODE_TIMEOUT(7);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
