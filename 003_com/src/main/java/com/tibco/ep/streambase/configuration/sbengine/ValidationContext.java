package com.tibco.ep.streambase.configuration.sbengine;

/**
 * One validation of configuration changes; the same context is handed to every object the
 * change touches, so that they are validated together.
 */
public class ValidationContext {
}
