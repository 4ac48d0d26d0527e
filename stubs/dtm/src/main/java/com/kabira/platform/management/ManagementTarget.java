// Stand-in for the host platform's administration annotation @ManagementTarget: names an administration target class and describes it.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ManagementTarget {
	String name();

	String description() default "";
}
