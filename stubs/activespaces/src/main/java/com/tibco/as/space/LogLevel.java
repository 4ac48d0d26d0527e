// Stand-in for ActiveSpaces' log levels.
package com.tibco.as.space;

public enum LogLevel {
    NONE, SEVERE, ERROR, WARN, INFO, FINE, FINER, FINEST, DEBUG, VERBOSE
}
