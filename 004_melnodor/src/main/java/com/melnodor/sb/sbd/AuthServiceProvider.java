/*
 * Single-method interface for obtaining the AuthService to use.
 */
package com.melnodor.sb.sbd;

public interface AuthServiceProvider {
    AuthService getAuthService();
}
