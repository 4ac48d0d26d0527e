/*
 * Reads the SSL and authentication settings from a ConfFile once, in the constructor, and exposes
 * them through plain getters. When the optional "security" module tag is absent, every SSL field
 * takes a fixed default (SSL off, null store names and passwords, an empty cipher list), and only
 * the two "server" parameters are still read. SecurityAuthService builds one of these to look up
 * its realm name, then calls close in a finally block.
 */
package com.melnodor.sb.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.util.Xml;

import java.util.Collections;
import java.util.List;

/**
 * This class holds the properties used by SecurityAuthService
 */
public class SecurityProperties
{
    private final String  keystoreFilename;
    private final String  keystorePassword;
    /**
     * Not final because the constructor may reassign it to the keystore password after the first
     * read.
     */
    private       String  keyPassword;
    private       String  truststoreFilename;
    private final String  truststorePassword;
    private final List<String> cipherSuites;
    private final boolean twoWaySSL;
    private final boolean useSSL;
    private final String authenticationRealmName;
    private final String secureCommunicationProfileName;

    public SecurityProperties(ConfFile conf) throws StreamBaseException {
        ConfTag securityMod = conf.getModuleTag(Xml.NOT_REQUIRED, new String[]{"security"});
        if (securityMod == null) {
            useSSL = false;
            keystoreFilename = null;
            keystorePassword = null;
            keyPassword = null;
            truststoreFilename = null;
            truststorePassword = null;
            // An empty list rather than null, so getCipherSuites can be iterated without a null
            // check when the security module is absent.
            cipherSuites = Collections.emptyList();
            twoWaySSL = false;
        }
        else {
            //ssl
            useSSL = conf.getBooleanParameter(false, new String[]{"security",
                                                 "ssl-authentication", "enabled"});

            keystoreFilename = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"security",
                                                    "ssl-authentication", "keystore"});

            keystorePassword = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"security",
                                                    "ssl-authentication", "keystore-password"});

            keyPassword = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"security",
                                               "ssl-authentication", "key-password"});

            truststoreFilename = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"security",
                                                      "ssl-authentication", "truststore"});

            truststorePassword = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"security",
                                                      "ssl-authentication", "truststore-password"});

            // Falls back to the keystore password when no key password is configured. For example,
            // keystore-password "a" with no key-password makes getKeyPassword return "a" as well.
            if (keyPassword == null) {
                keyPassword = keystorePassword;
            }

            //client ssl
            cipherSuites = conf.getAllParameters(new String[]{"security",
                                                    "client-ssl-connections",
                                                    "cipher-suite"});

            // Passes false as the default, the same way the enabled flag for ssl-authentication is
            // read.
            twoWaySSL = conf.getBooleanParameter(false, new String[]{"security",
                                                    "client-ssl-connections",
                                                    "require-client-authentication"});
        }

        //authentication
        authenticationRealmName = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"server",
                                                    "authentication-realm-name"});

        //server sbd authenticator
        secureCommunicationProfileName = conf.getParameter(Xml.NOT_REQUIRED, new String[]{"server",
                                                              "secure-communication-profile-name"});
    }

    public List<String> getCipherSuites()
    {
        return cipherSuites;
    }

    public String getKeystoreFilename()
    {
        return keystoreFilename;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getTruststoreFilename()
    {
        return truststoreFilename;
    }

    public String getTruststorePassword()
    {
        return truststorePassword;
    }

    public boolean requireTwoWaySSL()
    {
        return twoWaySSL;
    }

    public boolean useSSL()
    {
        return useSSL;
    }

    /**
     * Depends only on whether a realm name was read. It is independent of the security module tag,
     * because both "server" parameters are read in either branch.
     */
    public boolean useAuthentication()
    {
        return (authenticationRealmName != null);
    }

    public String getAuthenticationRealmName()
    {
        return authenticationRealmName;
    }

    public String getSecureCommunicationProfileName()
    {
        return secureCommunicationProfileName;
    }

    /**
     * Holds no resources, so this does nothing, but callers still invoke it after use.
     */
    public void close()
    {
    }
}
