package com.melnodor.sb.operator.opc;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

/**
 * OPC-specific configurationMgr class.
 */
public class OPCConfigurationMgr extends AdapterConfigurationMgr {

    // Main OPC Server configuration section TAG names
    public static final String TAG_OPCSERVER_DEFINITION = "endpoint-definition";

    // Child values of the main section
    public static final String TAG_ID = "id";
    /**
     * Setting names inside an endpoint-definition section. OPCBase.getParameterAsString also
     * answers to several of them as parameter names.
     */
    public static final String TAG_URI = "discovery-uri";
    public static final String TAG_CFGFILE = "configuration-file";
    public static final String TAG_MAXSECURITY = "use-maximum-security";
    public static final String TAG_USERNAME = "username";
    public static final String TAG_PWD = "password";
    public static final String TAG_NUMRETRIES = "num-reconnection-retries";
    /**
     * The value is in milliseconds.
     */
    public static final String TAG_RETRYINTERVAL = "reconnection-retry-interval-ms";

    // Various OPC application URIs, store paths, subject names, & thumbprints
    public static final String TAG_APPURI = "application-uri";
    public static final String TAG_PRODURI = "product-uri";

    public static final String TAG_APPCERT_STOREPATH = "application-certificate-store-path";
    public static final String TAG_APPCERT_SUBJECTNAME = "application-certificate-subject-name";
    public static final String TAG_APPCERT_THUMBPRINT = "application-certificate-thumbprint";

    public static final String TAG_TRUSTEDISSUER_STOREPATH = "trusted-issuer-certificate-store-path";
    public static final String TAG_TRUSTEDPEER_STOREPATH = "trusted-peer-certificate-store-path";

    public static final String TAG_REJECTEDSTORE_PATH = "rejected-certificate-store-path";

    // Certificate parameters
    public static final String TAG_AUTOACCEPTUNTRUSTED = "auto-accept-untrusted-certificates";
    public static final String TAG_REJECTHSA1 = "reject-sha1-certificates";
    public static final String TAG_MINKEYSIZE = "min-certificate-key-size";
    public static final String TAG_ADDCERTTOTRUSTEDSTORE = "add-application-certificates-to-trusted-store";
    public static final String TAG_SENDCERTCHAIN = "send-certificate-chain";

    // Misc configuration defaults
    public static final int CFG_DEFAULT_NUM_RETRIES = 5;
    /**
     * 10000 ms, which is 10 seconds between reconnection attempts.
     */
    public static final int CFG_DEFAULT_RETRY_INTERVAL = 10000;

    /**
     * Returns the OPC Server definition whose ID matches the provided string.
     * Returns null if no definition matches.
     * 
     * @param clusterID  ID of the server definition whose settings are requested
     */
    public Section getClusterDefinition(String clusterID) {
        // The match ignores case, so ids Plant1 and PLANT1 are the same, and the first section in
        // order wins. A section with no id setting never matches, because equalsIgnoreCase(null)
        // is false.
        for (Section s : root.getSections(TAG_OPCSERVER_DEFINITION)) {
            if (clusterID.equalsIgnoreCase(s.getValAsString(TAG_ID))) {
                return s;
            }
        }

        return null;
    }
}
