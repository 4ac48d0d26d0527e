/*
 * Groups the state for one connection: its parser set, a LogMinerRuntime built on this object, the
 * connection operator, and the operators that have reported startup. checkConnectOnStartup decides
 * when the connection and all parsers have checked in, so that a startup connect can go ahead.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogMinerObject {
    private Set<LogMinerParser> parsers = new HashSet<>();
    private LogMinerRuntime runtime;
    private LogMinerConnection connection;
    private boolean connectOnStartup = false;
    private List<Operator> operatorsStarted = new ArrayList<>();

    public LogMinerObject() {
        // The runtime gets this object, so the two refer to each other; each later createRuntime
        // call replaces it.
        runtime = createRuntime();
    }

    public Set<LogMinerParser> getParsers() {
        return parsers;
    }

    public void setParsers(Set<LogMinerParser> parsers) {
        this.parsers = parsers;
    }

    public LogMinerRuntime getRuntime() {
        return runtime;
    }

    public LogMinerRuntime createRuntime() {
        runtime = new LogMinerRuntime(this);
        return runtime;
    }

    public LogMinerConnection getConnection() {
        return connection;
    }

    public void setConnection(LogMinerConnection connection) {
        this.connection = connection;
        // The connection must be non-null; its flag is copied now, so later changes to it are not
        // seen.
        this.connectOnStartup = this.connection.getConnectOnStartup();
    }

    public boolean checkConnectOnStartup(Operator operator) {
        operatorsStarted.add(operator);
        // True only on the call where the count equals the parsers plus the one connection; with 2
        // parsers, the third call returns true and later calls return false. The list counts
        // repeated calls from the same operator.
        return connectOnStartup && operatorsStarted.size() == parsers.size() + 1;
    }
}
