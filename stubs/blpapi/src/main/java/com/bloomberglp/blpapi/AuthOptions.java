// Stand-in for BLPAPI's AuthOptions: how an identity is authorized (here by a token).
package com.bloomberglp.blpapi;

public class AuthOptions {
    private final AuthToken token;

    public AuthOptions(AuthToken token) {
        this.token = token;
    }

    public AuthToken token() {
        return token;
    }
}
