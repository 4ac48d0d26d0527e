package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Morgan Stanley FX sessions: Username and Password where the settings give them.
 */
public class MorganStanleyFXQFJMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
}
