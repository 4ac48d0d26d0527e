package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Parameterizable;

/**
 * Base for operators that can use a shared connection, named by connectionAdapter, instead of
 * opening their own.
 */
public abstract class EFTLPubSubBase extends EFTL implements Parameterizable {

	/**
	 * Empty means this operator creates its own connection.
	 */
	public String connectionAdapter = "";
	
    @Override
    public void init() throws StreamBaseException {
        super.init();	
        
        // Only the first operator to get here registers the shared object under this name; later
        // operators reuse it. This runs after super.init().
        if(isConnectionAdapterSet()) {
        	if(getRuntimeEnvironment().getSharedObjectManager().getSharedObject("TibcoStreamBaseEFTLSharedObject") == null) {
        		getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("TibcoStreamBaseEFTLSharedObject", new EFTLSharedObject());
        	}
        }
    }
    
    // Returns the full module path of the connection adapter. All connection adapters should be in the same
    // directory as the publish/subscribe adapter. Can optionally pass the full module path instead of just the
    // connection adapter name.
    protected String getConnectionAdapterFullPath() {
    	if(getConnectionAdapter().contains(".")) {
    		return getConnectionAdapter();
    	} else {
    		return getPath().getParent().childPath(getConnectionAdapter()).toString();
    	}
    }
    
    @Override
    protected boolean performSuspendAndResumeConnections() {
        // Connections are suspended and resumed here only for an operator's own connection, never
        // for a shared one.
        return !isConnectionAdapterSet(); 
    }
    
    public String getConnectionAdapter() {
    	return connectionAdapter;
    }
    
    public void setConnectionAdapter(String connectionAdapter) {
    	this.connectionAdapter = connectionAdapter;
    }
    
    public boolean isConnectionAdapterSet() {
    	// Null and empty both count as unset.
    	return connectionAdapter != null && connectionAdapter.length() > 0;
    }
    
    // The following methods determine if the corresponding field should be enabled based on the connectionAdapter parameter.
    // If a connection adapter is specified the connection fields are disabled, since the shared connection provides them.
    public boolean shouldEnableUrl() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableClientId() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableAppendUniqueId() {        	
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableAuthenticationKey() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableUsername() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableTrustStoreFilePath() {    	
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableTrustStorePassword() {    	
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableConnectionTimeout() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableAutoReconnectAttempts() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableAutoReconnectMaxDelay() {
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableNotificationToken() {    	
    	return !isConnectionAdapterSet();
    }
    
    public boolean shouldEnableConnectOnStartup() {
    	return !isConnectionAdapterSet();
    }
}
