// Stand-in for the host platform's configuration object: one object of a loaded configuration.
package com.kabira.platform.switchconfig;

public interface Config {
}
