// Stand-in for the host platform's @KeyField annotation: names the key field a constructor parameter sets when a key query creates an object.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface KeyField {
	String fieldName();
}
