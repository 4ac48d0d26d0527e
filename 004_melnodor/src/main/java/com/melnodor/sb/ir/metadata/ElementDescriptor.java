/*
 * Runtime-visible annotation on IR classes that gives the element name the class maps to, such as
 * application-layout or component, plus optional alternate names that default to none.
 */
package com.melnodor.sb.ir.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface ElementDescriptor
{
	String name();
	String[] altNames() default {};
}
