// Stand-in for the host platform's @Mandatory of security configuration types: the HOCON object
// must give the field a value.
package com.tibco.ep.dtm.configuration.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Mandatory {
}
