package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of CitiFX sessions: Username and Password where the settings give them.
 */
public class CitiFXQFJMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
}
