// Stand-in for the callback a member gives its credentials through when it connects to a secured metaspace.
package com.tibco.as.space.security;

public interface AuthenticationCallback {
    void createUserCredential(AuthenticationInfo info);

    void onCleanup();
}
