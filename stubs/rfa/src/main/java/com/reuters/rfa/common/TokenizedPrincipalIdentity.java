// Stand-in for the RFA Java client: a principal identity carried as an opaque token.
package com.reuters.rfa.common;

public class TokenizedPrincipalIdentity {
    private byte[] buffer = new byte[0];

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer.clone();
    }

    public byte[] getBuffer() {
        return buffer.clone();
    }
}
