/*
 * Holds each session's Username and Password settings and writes them into that session's outgoing
 * Logon messages. configure runs once per session before the session starts and fills a map keyed
 * by SessionID. outgoing later reads that map on QuickFIX/J threads, which is why it is a
 * concurrent map. Subclasses that override isRequired make configure reject sessions that lack
 * either setting.
 */
package com.melnodor.sb.adapter.fix.engine.quickfixj;

import quickfix.ConfigError;
import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.field.MsgType;
import quickfix.field.Password;
import quickfix.field.Username;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts the session's Username and Password settings, where given, into its Logon messages (tags 553, 554).
 */
public class UsernamePasswordQFJAdminMessageInterceptor implements QFJMessageInterceptor {
	public static final String USERNAME_SETTING = "Username";
	public static final String PASSWORD_SETTING = "Password";

	private final Map<SessionID, String[]> credentials = new ConcurrentHashMap<SessionID, String[]>();

	public void configure(SessionSettings settings, SessionID sessionID) throws ConfigError {
		String user = setting(settings, sessionID, USERNAME_SETTING);
		String password = setting(settings, sessionID, PASSWORD_SETTING);
		if (isRequired() && (user == null || password == null)) {
			throw new ConfigError(String.format("Session %s needs the %s and %s settings to log on", sessionID,
					USERNAME_SETTING, PASSWORD_SETTING));
		}
		// A pair with null members is still stored; outgoing then skips just the missing values.
		credentials.put(sessionID, new String[] { user, password });
	}

	/** Whether a session without a username and password is refused. */
	protected boolean isRequired() {
		return false;
	}

	static String setting(SessionSettings settings, SessionID sessionID, String key) throws ConfigError {
		// Returns null when the key is absent; QFJEngine uses the same lookup for its user logon.
		return settings.isSetting(sessionID, key) ? settings.getString(sessionID, key) : null;
	}

	public void outgoing(Message message, SessionID sessionID) {
		if (!MsgType.LOGON.equals(msgType(message))) {
			return;
		}
		String[] c = credentials.get(sessionID);
		// A session that configure never saw is left unchanged.
		if (c == null) {
			return;
		}
		if (c[0] != null) {
			message.setString(Username.FIELD, c[0]);
		}
		if (c[1] != null) {
			message.setString(Password.FIELD, c[1]);
		}
	}

	static String msgType(Message message) {
		try {
			return message.getHeader().getString(MsgType.FIELD);
		} catch (FieldNotFound e) {
			// A message without a MsgType never matches LOGON, so it passes through untouched.
			return "";
		}
	}
}
