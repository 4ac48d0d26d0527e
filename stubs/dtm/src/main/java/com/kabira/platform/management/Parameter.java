// Stand-in for the host platform's administration annotation @Parameter: describes a parameter of an administration command.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface Parameter {
	String name();

	String description() default "";

	boolean required() default true;

	Default defaultValue() default @Default(Default.NONE);
}
