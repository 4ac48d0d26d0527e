/*
 * Keeps the node's artifact cache directory in one shared managed object, found or made through
 * its unique name key. Callers get it through getOrCreate with the lock mode they need, then read
 * or set the directory.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * The settings of the artifact distribution service on this node, one object for all engines.
 */
@Managed
@Key(name = "ByName", fields = "m_name", unique = true)
class ServiceProperties {

    /**
     * Queries the unique ByName key with the service name, so every caller reaches the same single
     * object; the caller's lock mode is passed straight to the query.
     */
    static ServiceProperties getOrCreate(LockMode lockMode) {
        KeyManager<ServiceProperties> km = new KeyManager<>();
        KeyQuery<ServiceProperties> kq = km.createKeyQuery(ServiceProperties.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", ArtifactService.SERVICE_NAME);
        kq.defineQuery(fvl);
        return kq.getOrCreateSingleResult(lockMode, null);
    }

    private ServiceProperties(@KeyField(fieldName = "m_name") String name) {
        m_name = name;
        m_artifactCacheDirectory = ArtifactCacheDirectory.getDefaultArtifactCacheDirectory();
    }

    String getArtifactCacheDirectory() {
        return m_artifactCacheDirectory;
    }

    void setArtifactCacheDirectory(String artifactCacheDirectory) {
        m_artifactCacheDirectory = artifactCacheDirectory;
    }

    private final String m_name;
    private String m_artifactCacheDirectory;
}
