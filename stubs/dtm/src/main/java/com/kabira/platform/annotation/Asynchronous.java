// Stand-in for the host platform's @Asynchronous annotation: a method of a managed object that runs in its own transaction after the calling transaction commits.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Asynchronous {
}
