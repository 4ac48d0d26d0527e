package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * A Java method made callable from expressions: its class, kind ("simple" or "aggregate") and
 * either its argument and return types or automatic arguments read from the method.
 */
public final class CustomFunction extends Configuration {

    @Configuration.Mandatory
    String className;

    String type;

    Boolean autoArguments;

    ArgumentType[] argumentTypes;

    Boolean isVarargs;

    ArgumentType returnType;
}
