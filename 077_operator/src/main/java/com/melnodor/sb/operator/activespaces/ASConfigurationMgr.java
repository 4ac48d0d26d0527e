/*
 * Looks up metaspace and space definitions in the configuration tree inherited from
 * AdapterConfigurationMgr. Metaspace definitions are sections under the root tagged
 * metaspace-definition, and each of them holds space-definition sections. Both kinds of section
 * are matched by their id value. The TAG constants name the elements and values that these
 * definitions carry.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

/** 
* Configuration manager for ActiveSpaces metaspace and space definitions.
**/
public class ASConfigurationMgr extends AdapterConfigurationMgr
{
    // schema elements for metaspace definitions
    public static final String TAG_METASPACE_DEFINITION     = "metaspace-definition";
    public static final String TAG_SPACE_DEFINITION         = "space-definition";
    public static final String TAG_ID                       = "id";
    public static final String TAG_DISCO_URL                = "discovery-url";
    public static final String TAG_LISTEN_URL               = "listen-url";
    public static final String TAG_TX_THREADS               = "transport-thread-count";
    public static final String TAG_RXBUF_SIZE               = "rx-buffer-size";
    public static final String TAG_DATA_STORE               = "data-store";
    public static final String TAG_MEMBER_NAME              = "member-name";
    public static final String TAG_IS_SEEDER                = "is-seeder";
    public static final String TAG_AUTH_DOMAIN              = "authentication-domain";
    public static final String TAG_AUTH_USER                = "authentication-username";
    public static final String TAG_AUTH_PWD                 = "authentication-pwd";
    public static final String TAG_AUTH_SEC_POLICY_FILE     = "security-policy-file";
    public static final String TAG_AUTH_SEC_TOKEN_FILE      = "security-token-file";
    public static final String TAG_IDENTITY_PWD             = "identity-pwd";
    public static final String TAG_RECONNECT_INTERVAL       = "reconnect-interval-ms";
    public static final String TAG_CONNECTION_TIMEOUT       = "connection-timeout-ms";

    // Get a Section definition for a Metaspace or null if not found
    public Section getMetaspaceDefinition(String id) 
    {
        // A linear scan returns the first section whose id matches ignoring case, so MS1 and ms1
        // select the same definition. The id argument must be non-null, since equalsIgnoreCase is
        // called on it.
        for (Section ms : root.getSections(TAG_METASPACE_DEFINITION)) 
        {
            if (id.equalsIgnoreCase(ms.getValAsString(TAG_ID))) 
            {
                return ms;
            }
        }
        return null;
    }
    
    // Get a Section definition for a Space from a given Metaspace definition or null if not found
    public Section getSpaceDefinition(Section ms, String id) 
    {
        // Searches only within the given metaspace section, using the same first-match,
        // case-insensitive rule. The ms argument must be non-null, and a null result means that
        // metaspace has no such space.
        for (Section s : ms.getSections(TAG_SPACE_DEFINITION)) 
        {
            if (id.equalsIgnoreCase(s.getValAsString(TAG_ID))) 
            {
                return s;
            }
        }
        return null;
    }

}
