// Stand-in for a user name / password credential, with its domain.
package com.tibco.as.space.security;

public final class UserPwdCredential {
    private String domain;
    private String userName;
    private char[] password;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }
}
