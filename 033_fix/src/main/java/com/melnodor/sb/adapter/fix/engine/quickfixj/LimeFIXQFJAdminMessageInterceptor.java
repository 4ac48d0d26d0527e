package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Lime Brokerage sessions: Username and Password, both required.
 */
public class LimeFIXQFJAdminMessageInterceptor extends RequireUsernamePasswordQFJAdminMessageInterceptor {
}
