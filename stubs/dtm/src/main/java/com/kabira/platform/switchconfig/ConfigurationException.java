// Stand-in for the host platform's ConfigurationException: a configuration failed validation or
// could not be loaded, activated or deactivated.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
