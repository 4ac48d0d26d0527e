package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * A schema in the configuration: an optional name and the fields, each an argument type by field
 * name.
 */
public final class TupleSchema extends Configuration {

    String name;

    Map<ArgumentType> fields;
}
