// Stand-in for BLPAPI's Identity: an authorized user or application and the entitlement ids (EIDs) it holds.
package com.bloomberglp.blpapi;

import java.util.Set;

public class Identity {
    private volatile boolean authorized;
    private volatile Set<Integer> entitlements; // null: all

    Identity() {
    }

    void authorize(Set<Integer> entitlements) {
        this.entitlements = entitlements;
        this.authorized = true;
    }

    public boolean isAuthorized(Service service) {
        return authorized;
    }

    /** Whether the identity may see data of the entitlement id(s) in the element. */
    public boolean hasEntitlements(Element eids, Service service) {
        if (!authorized) {
            return false;
        }
        if (entitlements == null) {
            return true;
        }
        for (int i = 0; i < eids.numValues(); ++i) {
            if (!entitlements.contains(Integer.valueOf(eids.getValueAsString(i)))) {
                return false;
            }
        }
        return true;
    }
}
