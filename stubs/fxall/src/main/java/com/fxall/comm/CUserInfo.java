// Stand-in for the FXall TCPI API's CUserInfo: the maker's credentials
package com.fxall.comm;

public class CUserInfo {
    private final String userName;
    private final String password;

    public CUserInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
