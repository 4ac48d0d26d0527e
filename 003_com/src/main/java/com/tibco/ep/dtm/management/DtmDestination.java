package com.tibco.ep.dtm.management;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Destination to which {@link DtmCommand}s are dispatched.
 * <p>A destination is identified by a service name and may carry authentication
 * credentials, discovery settings, keystore and truststore settings and a
 * configuration defaults file.
 * <p>A destination created without a service name is an empty destination.
 */
public class DtmDestination {

    /** Value of a port that has not been assigned.
     */
    public static final int UNASSIGNED_PORT = 0;

    /** Value of a host name that has not been assigned.
     */
    static final String UNASSIGNED_HOST_NAME = "";

    /**
     * Create a normal DtmDestination.
     * @param serviceName the service name
     * @param context the DtmContext to use with the destination
     */
    public DtmDestination( final String serviceName, final DtmContext context) {
    	// Credentials default to empty strings, never null, for destinations built without them.
    	m_name = serviceName;
    	m_username = "";
    	m_password = "";
    	m_context = context;
    	m_emptyDestination = false;
    }

    /**
     * Create a normal DtmDestination.
     * @param serviceName the service name
     * @param context the DtmContext to use with the destination
     * @param username the Username for Authentication
     * @param password the Password for Authentication
     */
    public DtmDestination( final String serviceName, final DtmContext context, 
    		final String username, final String password) {
    	m_name = serviceName;
    	m_username = username;
    	m_password = password;
    	m_context = context;
    	m_emptyDestination = false;
    }

    /**
     * Create an empty DtmDestination.
     * @param context the DtmContext to use with the destination
     */
    public DtmDestination( final DtmContext context) {
    	// Empty destinations carry a placeholder name plus the m_emptyDestination flag.
    	// isEmptyName also treats that placeholder as empty.
    	m_name = _EMPTY_SERVICE_NAME;
    	m_username = "";
    	m_password = "";
    	m_context = context;
    	m_emptyDestination = true;
    }

    /**
     * Create an empty DtmDestination with authentication.
     * @param context the DtmContext to use with the destination
     * @param username the Username for Authentication
     * @param password the Password for Authentication
     */
    public DtmDestination( final DtmContext context, 
    		final String username, final String password) {
    	m_name = _EMPTY_SERVICE_NAME;
    	m_username = username;
    	m_password = password;
    	m_context = context;
    	m_emptyDestination = true;
    }

    /**
     * Get the service name of the target runtime container.
     * @return the service name of the engine
     */
    public final String getName() {
    	return m_name;
    }

    /**
     * Returns the username of the target runtime container.
     * @return the username of the engine.  Default value is the empty string
     */
    public final String getUsername() {
        return m_username;
    }

    /**
     * Returns the password of the target runtime container.
     * @return the password of the engine.  Default value is the empty string
     */
    public final String getPassword() {
        return m_password;
    }

    // DISCOVERY

    /**
     * Explicitly set the discovery port of the destination of the api dispatched command.
     * @param port the discovery port of the node
     */
    public void setDiscoveryPort(final int port) {
    	m_discoveryPort = port;
    }

    /**
     * Return the discovery port of the destination of the api dispatched command.
     * This method returns the port set by setDiscoveryPort if that method was previously called.
     * If no value was specified using setDiscoveryPort and the system property
     * com.tibco.discoveryport is defined, then the value of that property is returned.
     * <p>Otherwise UNASSIGNED_PORT is returned.
     * @return the discovery port of the destination
     * @throws NumberFormatException if the system property is not a valid integer
     */
    public int getDiscoveryPort() {
    	// 0 doubles as "unset", so setDiscoveryPort(0) falls back to the system property.
    	// Precedence is the explicit port, then the property, then UNASSIGNED_PORT.
    	if ( m_discoveryPort != UNASSIGNED_PORT ) {
    		return m_discoveryPort;
    	}
        /*
         * The port is unassigned so check whether the port is
         * specified using the system property.
         */
        final String value = System.getProperty("com.tibco.discoveryport");
        if ( value == null ) {
        	assert(m_discoveryPort == UNASSIGNED_PORT) : m_discoveryPort;
        	return m_discoveryPort;
        }

        int port = DtmDestination.UNASSIGNED_PORT;
        try {
            // The property is re-read and parsed on every call, with no range check. For example,
            // "5000" gives 5000, while "abc" throws with the bad value in the message.
            port = Integer.parseInt(value);
        } catch ( final NumberFormatException ex) {
            throw new NumberFormatException("Invalid discovery port format: " + value );
        }

        return port;
    }

    /**
     * Add to the list of hosts to use for host discovery.
     * <p>Duplicate host names are ignored.
     * @param hostname the hostname
     */
    public void addDiscoveryHost( final String hostname ) {
    	if ( hostname == null ) {
    		throw new IllegalArgumentException("hostname is null");
    	}
    	// Duplicates are detected by equals, and the first insertion order is kept.
    	if ( m_discoveryHosts.contains(hostname)) {
    		return;
    	}
    	m_discoveryHosts.add(hostname);
    }

    /**
     * Clear the discovery hostnames.
     */
    public void clearDiscoveryHosts() {
    	m_discoveryHosts.clear();
    }

    /**
     * Return the discovery hosts.
     * @return the host name list for the discovery hosts.
     */
    public List<String> getDiscoveryHosts() {
    	// Returns the internal list itself, so changes made through it change this destination.
    	return m_discoveryHosts;
    }


    /**
     * Set the discovery timeout for commands dispatched to the node.
     * @param seconds the discovery timeout value in seconds
     */
    public void setDiscoveryTimeout( final double seconds ) {
    	// Stays set once given; no method returns the timeout to empty. The value is stored
    	// without validation.
    	m_discoveryTimeout = Double.valueOf(seconds);
    }

    /**
     * Return the current value of the discovery timeout.
     * @return OptionalDouble the optional discovery timeout value
     */
    public OptionalDouble getDiscoveryTimeout() {

    	if ( m_discoveryTimeout == null) {
    		return OptionalDouble.empty();
    	}
    	return OptionalDouble.of(m_discoveryTimeout.doubleValue());
    }

    /**
     * Set the Keystore file to use for secure connections to the node.
     * @param keystore the path for the keystore file
     */
    public void setKeystore( final Path keystore ) {
    	// Optional.of rejects null with NullPointerException; use clearKeystore to unset. The same
    	// holds for the other store, password and defaults-file setters.
    	m_keystore = Optional.of(keystore);
    }

    /**
     * Clear the keystore
     */
    public void clearKeystore() {
    	m_keystore = Optional.empty();
    }

    /**
     * Return the Keystore value.
     * @return Optional<Path> the keystore value
     */
    public Optional<Path> getKeystore() {
    	return m_keystore;
    }

    /**
     * Set the keystorePassword to use for secure connections to the node.
     * @param password the string value for the keystore password
     */
    public void setKeystorePassword( final String password ) {
    	m_keystorePassword = Optional.of(password);
    }

    /**
     * Clear the keystorePassword
     */
    public void clearKeystorePassword() {
    	m_keystorePassword = Optional.empty();
    }

    /**
     * Return the keystorePassword value.
     * @return Optional<String> the keystorePassword value
     */
    public Optional<String> getKeystorePassword() {
    	return m_keystorePassword;
    }

    /**
     * Set the truststore file to use for secure connections to the node.
     * @param truststore the path for the truststore file
     */
    public void setTruststore( final Path truststore ) {
    	m_truststore = Optional.of(truststore);
    }

    /**
     * Clear the truststore
     */
    public void clearTruststore() {
    	m_truststore = Optional.empty();
    }

    /**
     * Return the truststore value.
     * @return Optional<Path> the truststore value
     */
    public Optional<Path> getTruststore() {
    	return m_truststore;
    }

    /**
     * Set the truststorePassword to use for secure connections to the node.
     * @param password the string value for the truststore password
     */
    public void setTruststorePassword( final String password ) {
    	m_truststorePassword = Optional.of(password);
    }

    /**
     * Clear the truststorePassword
     */
    public void clearTruststorePassword() {
    	m_truststorePassword = Optional.empty();
    }

    /**
     * Return the truststorePassword value.
     * @return Optional<String> the truststorePassword value
     */
    public Optional<String> getTruststorePassword() {
    	return m_truststorePassword;
    }



    /**
     * Set the defaultsfile Property for the Node.
     * @param defaultsFile the Path to the configuration defaults file for the Node
     */
    public void setDefaultsFile( final Path defaultsFile ) {
    	m_defaultsFile = Optional.of(defaultsFile);
    }

    /**
     * Clear the Defaultsfile Property of the Node.
     */
    public void clearDefaultsFile() {
    	m_defaultsFile = Optional.empty();
    }

    /**
     * Return the defaultsfile Property of the Node.
     * @return Optional<Path> the path of the defaults file
     */
    public Optional<Path> getDefaultsFile() {
    	return m_defaultsFile;
    }

    /**
     * Set the ignoredefaults Property for the Node.
     * @param ignoreDefaultsFile true if the defaults file is to be ignored
     */
    public void setIgnoreDefaultsFile( final boolean ignoreDefaultsFile ) {
    	m_ignoreDefaultsFile = ignoreDefaultsFile;
    }

    /**
     * Returns the value of the ignoredefaults parameter for a node.
     * @return boolean the value of the property.
     */
    public boolean getIgnoreDefaultsFile() {
    	return m_ignoreDefaultsFile;
    }


    @Override
    public String toString() {
        // Passwords are always printed as ***** whether set or not; the username is printed as is.
        return "DtmDestination" + '{' +
        		"m_context=" + m_context +
                ", m_name=" + m_name +
                ", m_username=" + m_username +
                ", m_password=" + "*****" +
                ", m_discoveryHosts=" + m_discoveryHosts +
                ", m_discoveryPort=" + m_discoveryPort +
                ", m_keystore=" + (m_keystore.isPresent() ? m_keystore.get() : "") +
                ", m_keystorePassword=" + "*****" +
                ", m_truststore=" + (m_truststore.isPresent() ? m_truststore.get() : "") +
                ", m_truststorePassword=" + "*****" +
                ", m_defaultsfile=" + (m_defaultsFile.isPresent() ? m_defaultsFile.get() : "") +
                ", m_ignoredefaultsfile=" + m_ignoreDefaultsFile +
                ", m_emptyDestination=" + m_emptyDestination +
                '}';
    }

    /**
     * Returns the DtmContext with which this destination will be used.
     *
     * @return the  DtmContext with which this destination will be used
     */
    public DtmContext getContext() {
    	return m_context;
    }

    boolean isEmptyName() {
    	// A normal destination built with "" also counts as empty-named, while isEmptyDestination
    	// stays false for it.
    	if ( m_name.isEmpty() || m_name.equals(_EMPTY_SERVICE_NAME)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Reflects only which constructor was used, not the name's value.
     */
    boolean isEmptyDestination() {
    	return m_emptyDestination;
    }

    private final DtmContext m_context;
    private final String m_name;
    private final String m_username;
    private final String m_password;
    private final boolean m_emptyDestination;
    private static final String _EMPTY_SERVICE_NAME = "unassigned service name";

    // Discovery Properties
    private int m_discoveryPort = UNASSIGNED_PORT;
    /**
     * null means the timeout was never set, and getDiscoveryTimeout then returns an empty
     * OptionalDouble.
     */
    private Double m_discoveryTimeout = null;
    private ArrayList<String> m_discoveryHosts = new ArrayList<>();

    // Keystore Properties
    private Optional<Path> m_keystore = Optional.empty();
    private Optional<String> m_keystorePassword = Optional.empty();
    private Optional<Path> m_truststore = Optional.empty();
    private Optional<String> m_truststorePassword = Optional.empty();
    
    // explicit defaults file and flag to ignore it
    private Optional<Path> m_defaultsFile = Optional.empty();
    private boolean m_ignoreDefaultsFile = false;
}
