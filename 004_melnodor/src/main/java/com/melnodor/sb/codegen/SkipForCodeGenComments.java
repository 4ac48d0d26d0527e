package com.melnodor.sb.codegen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to mark elements that should be skipped when adding comments to
 * generated code.
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SkipForCodeGenComments
{
}
