// Stand-in for the ACTIV ContentPlatform's field statuses.
package com.activfinancial.contentplatform.contentgatewayapi.consts;

public final class FieldStatus {
    public static final int FIELD_STATUS_DEFINED = 0;
    public static final int FIELD_STATUS_UNDEFINED = 1;

    private FieldStatus() {
    }

    public static String fieldStatusToString(int status) {
        return status == FIELD_STATUS_DEFINED ? "FIELD_STATUS_DEFINED" : status == FIELD_STATUS_UNDEFINED ? "FIELD_STATUS_UNDEFINED"
                : "FIELD_STATUS_" + status;
    }
}
