package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * The engine's statistics: whether it collects them, and how often.
 */
final class EngineMonitor extends Configuration {

    boolean enabled = true;

    int periodMilliseconds = 1000;
}
