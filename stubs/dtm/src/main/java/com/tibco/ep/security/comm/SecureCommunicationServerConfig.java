// Stand-in for the host platform's TLS server settings.
package com.tibco.ep.security.comm;

public interface SecureCommunicationServerConfig extends SecureCommunicationConfig {
}
