// Stand-in for the host platform's marker of an authentication token whose user a filter has
// already authenticated (for example from a verified JWT).
package com.tibco.ep.security.realm;

public interface PreauthenticatedToken {
}
