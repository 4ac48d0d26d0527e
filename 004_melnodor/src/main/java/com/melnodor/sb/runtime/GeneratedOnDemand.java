package com.melnodor.sb.runtime;

/**
 * Marks classes generated and compiled while an application runs (evaluators of filter and
 * runtime expressions), as opposed to the classes generated for the application itself.
 */
public interface GeneratedOnDemand {
}
