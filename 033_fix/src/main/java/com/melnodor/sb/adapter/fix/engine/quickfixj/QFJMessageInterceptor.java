package com.melnodor.sb.adapter.fix.engine.quickfixj;

import quickfix.ConfigError;
import quickfix.Message;
import quickfix.SessionID;
import quickfix.SessionSettings;

/**
 * Adjusts a venue's messages on their way out of and into a QuickFIX/J session. An adapter names its admin and
 * application interceptor classes; each needs a public no-argument constructor.
 */
public interface QFJMessageInterceptor {

	/** Checks and keeps what the interceptor needs from a session's settings, before the session starts. */
	void configure(SessionSettings settings, SessionID sessionID) throws ConfigError;

	/** Called with each message about to be sent on the session. */
	void outgoing(Message message, SessionID sessionID);
}
