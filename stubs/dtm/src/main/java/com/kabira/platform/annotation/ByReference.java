// Stand-in for the host platform's @ByReference annotation: a field of a managed object that holds a plain heap reference; in this single-process platform every field already does.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface ByReference {
}
