/*
 * Holds a name-to-LDAPConnection registry that operators can share, with start, suspend, resume
 * and shutdown hooks that do nothing.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.ConcurrentHashMap;

public class LDAPSharedObject implements Operator.SharedObject {

    public static final String SharedInstanceKey = "TibcoStreamBaseLDAPSharedObject";

    /**
     * ConcurrentHashMap lets callers register and look up connections at the same time; it rejects
     * null names and connections with NullPointerException.
     */
    protected final ConcurrentHashMap<String, LDAPConnection> ldapConnections = new ConcurrentHashMap<String, LDAPConnection>(); 
    
    protected LDAPConnection getLDAPConnection(String connName) {
        // Returns null when no connection is registered under connName.
        return ldapConnections.get(connName);
    }

    public void registerConnectionAdapter(String name, LDAPConnection conn) {
        // Registering an existing name again replaces the earlier connection.
        ldapConnections.put(name, conn);
    }

    @Override 
    public void startObject() throws StreamBaseException {}

    @Override
    public void suspendObject() throws StreamBaseException {}

    @Override 
    public void resumeObject() throws StreamBaseException {}

    @Override 
    public void shutdownObject() throws StreamBaseException {}
    
}
