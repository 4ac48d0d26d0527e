// Stand-in for what a metaspace asks of a connecting member: its authentication method and the credential to fill in.
package com.tibco.as.space.security;

public final class AuthenticationInfo {
    public enum Method {
        USERPWD, X509V3
    }

    private final Method method;
    private final UserPwdCredential credential = new UserPwdCredential();

    public AuthenticationInfo(Method method) {
        this.method = method;
    }

    public Method getAuthenticationMethod() {
        return method;
    }

    public UserPwdCredential getUserCredential() {
        return credential;
    }
}
