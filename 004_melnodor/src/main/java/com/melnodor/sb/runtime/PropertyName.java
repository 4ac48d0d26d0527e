package com.melnodor.sb.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to indicate the property name of a runtime property which has been
 * exposed as a field so that code that emits property sets is robust to
 * property name changes.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyName {
    /**
     * The property name that the annotated field stands for. Runtime retention lets it be read by
     * reflection.
     */
    String value();
}
