// Stand-in for the host platform's configuration base for types that take effect only when the
// engine starts (a change while it runs waits for the next start).
package com.tibco.ep.dtm.configuration.hocon.parser;

public abstract class StartupOnlyProcessedConfiguration extends Configuration {
}
