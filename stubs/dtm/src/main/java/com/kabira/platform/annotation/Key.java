// Stand-in for the host platform's @Key annotation: declares a named key over fields of a managed class; key queries find objects by these fields.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Key {
	String name();

	String[] fields();

	boolean unique() default true;

	boolean ordered() default false;

	boolean mutable() default false;
}
