// Stand-in for the host platform's @Pinned annotation: marks a method whose thread must not be
// switched while it runs; every call here runs on its caller's thread already.
package com.kabira.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Pinned {
}
