package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Currenex sessions: Username and Password, both required.
 */
public class CurrenexQFJAdminMessageInterceptor extends RequireUsernamePasswordQFJAdminMessageInterceptor {
}
