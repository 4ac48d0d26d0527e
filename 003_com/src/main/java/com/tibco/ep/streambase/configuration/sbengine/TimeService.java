package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Which clock the engine's applications see: the wall clock, or a clock that only moves when it
 * is advanced.
 */
final class TimeService extends Configuration {

    enum Type {
        WALLCLOCK,
        CONTROLLABLE
    }

    Type type = Type.WALLCLOCK;

    /** Start time of a controllable clock, in milliseconds since the epoch; 0 for now. */
    long targetTimeMilliseconds = 0;
}
