// Stand-in for com.tibco.ftl.NotificationHandler of the FTL Java client: told of client notifications, such as the
// application being disabled by the realm administrator (type 0).
package com.tibco.ftl;

public interface NotificationHandler {
    void onNotification(int type, String reason);
}
