// Stand-in for BLPAPI's AuthToken: a user's token.
package com.bloomberglp.blpapi;

public class AuthToken {
    private final String token;

    public AuthToken(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
