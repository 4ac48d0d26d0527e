package com.melnodor.sb.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the method, in the same class, that works out the argument and return types of a custom
 * function whose types depend on how it is called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomFunctionResolver {
    /** The name of the resolver method. */
    String value();

    /** Arguments handed to the resolver; when present it takes a single String[] parameter. */
    String[] args() default {};
}
