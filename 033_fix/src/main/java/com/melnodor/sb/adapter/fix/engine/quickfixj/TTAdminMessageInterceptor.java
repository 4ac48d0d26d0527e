package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Trading Technologies sessions: Username and Password, both required.
 */
public class TTAdminMessageInterceptor extends RequireUsernamePasswordQFJAdminMessageInterceptor {
}
