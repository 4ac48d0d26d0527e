// Stand-in for ActiveSpaces' member definition: how this process joins a metaspace. Discovery and listen URLs name
// this process's in-memory metaspace (no network); the authentication callback is asked for credentials at connect.
package com.tibco.as.space;

import com.tibco.as.space.security.AuthenticationCallback;

/**
 * Metaspace.connect reads only the member name, the listen URL (for the default member name) and
 * the authentication callback, so the other settings are stored but have no effect here; the
 * library uses them to set up the member's transport, persistence and security.
 */
public final class MemberDef {
    String discovery = "tibpgm";
    String listen = "tcp://0.0.0.0:50000";
    String memberName;
    long connectTimeout = 30000;
    AuthenticationCallback authenticationCallback;
    char[] identityPassword;
    String dataStore;
    String securityPolicyFile;
    String securityTokenFile;
    int rxBufferSize;
    int transportThreadCount;

    private MemberDef() {
    }

    public static MemberDef create() {
        return new MemberDef();
    }

    public MemberDef setDiscovery(String url) {
        if (url != null) {
            discovery = url;
        }
        return this;
    }

    public MemberDef setListen(String url) {
        if (url != null) {
            listen = url;
        }
        return this;
    }

    public MemberDef setMemberName(String name) {
        memberName = name;
        return this;
    }

    public MemberDef setConnectTimeout(long millis) {
        connectTimeout = millis;
        return this;
    }

    public MemberDef setRxBufferSize(int size) {
        rxBufferSize = size;
        return this;
    }

    public MemberDef setTransportThreadCount(int count) {
        transportThreadCount = count;
        return this;
    }

    public MemberDef setDataStore(String dir) {
        dataStore = dir;
        return this;
    }

    public MemberDef setSecurityPolicyFile(String file) {
        securityPolicyFile = file;
        return this;
    }

    public MemberDef setSecurityTokenFile(String file) {
        securityTokenFile = file;
        return this;
    }

    public MemberDef setAuthenticationCallback(AuthenticationCallback callback) {
        authenticationCallback = callback;
        return this;
    }

    public MemberDef setIdentityPassword(char[] password) {
        identityPassword = password;
        return this;
    }
}
