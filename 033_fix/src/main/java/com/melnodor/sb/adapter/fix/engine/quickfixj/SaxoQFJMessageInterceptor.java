package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Saxo Bank sessions: Username and Password where the settings give them.
 */
public class SaxoQFJMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
}
