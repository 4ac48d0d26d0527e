package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * What the engine does on each kind of error: the action (such as continue or shutdown) by error
 * type.
 */
final class ErrorHandler extends Configuration {

    Map<String> actions;
}
