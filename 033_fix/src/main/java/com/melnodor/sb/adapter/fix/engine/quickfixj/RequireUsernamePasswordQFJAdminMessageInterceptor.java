package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * As {@link UsernamePasswordQFJAdminMessageInterceptor}, for venues that refuse a logon without credentials: a
 * session whose settings lack Username or Password does not start.
 */
public class RequireUsernamePasswordQFJAdminMessageInterceptor extends UsernamePasswordQFJAdminMessageInterceptor {
	@Override
	protected boolean isRequired() {
		return true;
	}
}
