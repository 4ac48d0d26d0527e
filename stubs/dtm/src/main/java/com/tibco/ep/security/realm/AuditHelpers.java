// Stand-in for the host platform's security audit: authorization failures go to the "dtm.audit"
// logger.
package com.tibco.ep.security.realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditHelpers {
	private static final Logger AUDIT = LoggerFactory.getLogger("dtm.audit");

	private AuditHelpers() {
	}

	public static void auditAuthorizationFailure(String realmName, Object subject, Object permission) {
		AUDIT.warn("realm {}: {} denied permission {}", realmName, subject, permission);
	}

	public static void auditRoleMembershipFailure(String realmName, Object subject, String role) {
		AUDIT.warn("realm {}: {} is not in role {}", realmName, subject, role);
	}
}
