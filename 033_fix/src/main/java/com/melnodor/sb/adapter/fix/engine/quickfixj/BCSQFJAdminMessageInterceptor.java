package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Bolsa de Comercio de Santiago sessions: Username and Password, both required.
 */
public class BCSQFJAdminMessageInterceptor extends RequireUsernamePasswordQFJAdminMessageInterceptor {
}
