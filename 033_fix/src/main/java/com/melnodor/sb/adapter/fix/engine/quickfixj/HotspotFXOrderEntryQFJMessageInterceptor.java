package com.melnodor.sb.adapter.fix.engine.quickfixj;

/**
 * Logon credentials of Hotspot FX order entry sessions: Username and Password, both required.
 */
public class HotspotFXOrderEntryQFJMessageInterceptor extends RequireUsernamePasswordQFJAdminMessageInterceptor {
}
