package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;

/**
 * Define interface methods that a SyslogManager class must implement.
 */
public interface ISyslogManager
{
    /**
     * SyslogInputAdapter calls this once from its own init. Only after that does it call connect,
     * disconnect, resume or suspend.
     */
    void init(SyslogInputAdapter parent) throws StreamBaseException;
    void connect() throws StreamBaseException, IOException;
    void disconnect() throws StreamBaseException, IOException;
    void resume();
    void suspend();
}
