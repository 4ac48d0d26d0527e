/*
 * Runtime-visible tag naming the operator type a typechecker class handles; the registry reads it
 * reflectively.
 */
package com.melnodor.sb.eventflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeChecker {

    String value();
}
