package com.melnodor.sb.client.internal;

/**
 * The roles a user of the server can have. Each role includes the roles before it.
 */
public enum Role {
    /** Enqueue, dequeue and look at the server. */
    SBUser,
    /** Everything, including managing containers and shutting down. */
    SBAdmin;

    /**
     * @return whether this role includes the required one
     */
    public boolean hasRole(Role required) {
        return compareTo(required) >= 0;
    }
}
