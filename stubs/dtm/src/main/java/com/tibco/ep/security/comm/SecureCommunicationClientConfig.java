// Stand-in for the host platform's TLS client settings.
package com.tibco.ep.security.comm;

public interface SecureCommunicationClientConfig extends SecureCommunicationConfig {
}
