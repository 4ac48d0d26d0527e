package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Nomura FX sessions: Username and Password where the settings give them.
 */
public class NomuraFXQFJMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
}
