/*
 * Declares the security message texts as public static fields, filled by the static initializer
 * through MessageBundle.initializeMessages. The realm classes pass these texts to
 * MessageFormat.format together with names such as realm or user names.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * This class contains the catalog of messages.
 */
public class SecurityMessageBundle
    extends
    MessageBundle
{
    /**
     * Illegal usage of configuration with 'null' parameter value
     */
    public static String SECURITY_NULL_VALUE;

    public static String AUTH_REALM_IS_REFERENCED;

    public static String AUTH_REALM_REGISTRY_NO_ENGINE_NAME;

    public static String AUTH_REALM_REGISTRY_NO_SUCH_REALM;

    public static String CONFIG_NOTIFIER_REALM_TYPE_CHANGE;
    public static String CONFIG_NOTIFIER_PROFILE_TYPE_CHANGE;
    public static String CONFIG_NOTIFIER_ADMIN_USER_ADD_ERROR;
    public static String CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME;
    public static String CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME;
    public static String CONFIG_NOTIFIER_FILE_GENERATE_FAILURE;
    public static String CONFIG_NOTIFIER_SAME_CONFIG_DESC;

    public static String CUSTOM_SSL_CONTEXT_CREATE_ERROR;
    public static String CUSTOM_SSL_CONTEXT_NO_SSL_CONTEXT;
    public static String CUSTOM_SSL_CONTEXT_UNKNOWN_SERVER_ID;

    /**
     * Formatted with the realm name when an update of the default realm is refused.
     */
    public static String DEFAULT_REALM_UPDATE_PROHIBITED;

    public static String EXPORTER_NO_ENGINE_CAN_EXPORT;
    public static String EXPORTER_NO_SUCH_PRINCIPAL;

    public static String LDAP_REALM_BAD_SYSTEM_PASSWORD;

    public static String LDAP_CONFIG_GEN_PROP_WRITE_ERROR;
    public static String LDAP_CONFIG_GEN_AUTO_GEN_HEADER;

    public static String FALLBACK_REALM_INVALID_TYPE;
    /**
     * Configuration key for un-defined fallback realm
     */
    public static String FALLBACK_REALM_REFERENCER_KEY;

    public static String KERBEROS_REALM_INVALID_CONFIG_FILE;

    public static String LDAP_SERVER_REFERENCER_KEY;

    public static String SECURE_COMM_BAD_KEY_PASSWORD;
    public static String SECURE_COMM_BAD_KEY_STORE_PASSWORD;
    public static String SECURE_COMM_BAD_TRUST_STORE_PASSWORD;
    /**
     * Security realm mis-configured
     */
    public static String LOCAL_REALM_DUPLICATE_USERS;
    /**
     * Formatted with a comma-separated list of users whose password cannot be decrypted.
     */
    public static String LOCAL_REALM_BAD_PASSWORDS; 
    /**
     * Formatted with the realm name when principals differ from the running configuration.
     */
    public static String LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION;
    /**
     * Secure communication profile is being referenced.
     */

    public static String SECURE_COMM_PROFILE_IS_REFERENCED;

    public static String SECURE_COMM_PROFILE_REGISTRY_NO_SUCH_PROFILE;

    public static String SECURE_COMM_CLIENT_PROFILE_REQUIRED;

    public static String SECURE_COMM_SERVER_PROFILE_REQUIRED;

    public static String SECURE_COMM_INVALID_KEY_STORE;

    public static String SECURE_COMM_INVALID_TRUST_STORE;
    public static String OIDC_IDENTITY_PROVIDER_BAD_CLIENT_SECRET;
    public static String OIDC_REALM_BAD_DEFAULT_REDIRECT_URL_FORMAT;

    public static String SECURE_COMM_MISSING_REQUIRED;
    public static String SECURE_COMM_MISSING_CONDITIONAL_REQUIRED;

    /**
     * Runs once, when the class is first initialized, so the fields are set before code outside
     * this class reads them.
     */
    static
    {
        MessageBundle.initializeMessages(SecurityMessageBundle.class);
    }

}
