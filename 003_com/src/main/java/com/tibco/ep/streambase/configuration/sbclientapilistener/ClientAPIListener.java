package com.tibco.ep.streambase.configuration.sbclientapilistener;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.dtm.configuration.security.AuthenticationRealmRegistry;
import com.tibco.ep.dtm.configuration.security.SecureCommunicationProfileRegistry;
import com.tibco.ep.dtm.configuration.security.SecureCommunicationServerProfile;

import java.text.MessageFormat;

/**
 * Both the realm and profile names are optional. A null name skips that registry in validation, in
 * adding references and in removing them.
 */
public final class ClientAPIListener extends StartupOnlyProcessedConfiguration {

    public String authenticationRealmName;

    public String secureCommunicationProfileName;

    /**
     * Performance tuning for this EventFlow client API listener, for sizing and tuning the pool of pages
     * that this listener uses for buffering incoming requests and outgoing responses.
     */
    public PagePool pagePool;

    /**
     * The address of this EventFlow client API listener, controlling where it listens for
     * connection requests.
     */
    public APIListenerAddress apiListenerAddress;

    /**
     * Maximum number of EventFlow client API server connections that can be pending acceptance.
     * The default is 10.
     */
    public int connectionBacklog = 10;

    /**
     * Maximum number of persistent connections, or "-1" for no limit.
     */
    public int maxPersistentConnections = -1;

    /**
     * Maximum interval for which an EventFlow client API client connection can be idle.
     */
    public int clientHeartbeatIntervalMilliseconds = 10000;

    /**
     * If positive, specifies the maximum time to enqueue on a connection before terminating 
     * the connection. The default is -1.
     */
    public int idleEnqueueClientTimeoutMilliseconds = -1;

    /**
     * If positive, specifies the maximum time to dequeue on a connection before terminating 
     * the connection. The default is -1.
     */
    public int idleDequeueClientTimeoutMilliseconds = -1;

    /**
     * The interval for checking EventFlow client API client connections for idleness.
     */
    public int idleClientCheckIntervalMilliseconds = 60000;

    
    /**
     * Checks that the referenced authentication realm and secure communication server profile
     * can be referenced.
     * 
     * @throws ConfigurationException if there is a configuration error
     */
    void runtimeValidate() throws ConfigurationException {
        // Each name is checked before it is referenced, so activation does not register a
        // reference to a realm or profile that cannot be referenced.
        if (authenticationRealmName != null) {
            AuthenticationRealmRegistry.getInstance().checkIsReferenceable(authenticationRealmName);
        }
        if (secureCommunicationProfileName != null) {
            SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable(secureCommunicationProfileName);
            // The profile is also fetched as a server profile, so validation covers that lookup as
            // well as the registry entry.
            SecureCommunicationServerProfile.get(secureCommunicationProfileName);
        }
    }

    /**
     * Registers this listener as a referencer of its realm and profile.
     */
    void addReferences() {
        // The referencer key is built from the same groupId and groupKindId as in
        // removeReferences. If the two keys differ, the later removal does not match this
        // reference.
        if (authenticationRealmName != null) {
            AuthenticationRealmRegistry.getInstance().addReferenceFrom(
                    makeReferencerKey(getVersion().groupId, getVersion().groupKindId), getVersion(),
                    authenticationRealmName);
        }
        if (secureCommunicationProfileName != null) {
            SecureCommunicationProfileRegistry.getInstance().addReferenceFrom(
                    makeReferencerKey(getVersion().groupId, getVersion().groupKindId), getVersion(),
                    secureCommunicationProfileName);
        }
    }

    /**
     * Removes this listener as a referencer of its realm and profile.
     */
    void removeReferences() {
        // Removal is keyed by referencer key and name only, with no version.
        if (authenticationRealmName != null) {
            AuthenticationRealmRegistry.getInstance().removeReferenceFrom(
                    makeReferencerKey(getVersion().groupId, getVersion().groupKindId), authenticationRealmName);
        }
        if (secureCommunicationProfileName != null) {
            SecureCommunicationProfileRegistry.getInstance().removeReferenceFrom(
                    makeReferencerKey(getVersion().groupId, getVersion().groupKindId), secureCommunicationProfileName);
        }
    }

    /**
     * Arguments are the group id and the group kind id. For example, ("g", "k") gives "EventFlow
     * client API listener in configuration g, k".
     */
    private String makeReferencerKey(String configName, String configType) {
        return MessageFormat.format("EventFlow client API listener in configuration {0}, {1}", configName,
                configType);
    }

}
