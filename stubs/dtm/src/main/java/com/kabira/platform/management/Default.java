// Stand-in for the host platform's administration annotation @Default: the text value a command parameter takes when none is given.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD })
public @interface Default {
	/** Marks a parameter without a default. */
	String NONE = "\u0000";

	String value();
}
