package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of FX venue sessions: Username and Password where the settings give them.
 */
public class FXAdminMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
}
