package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.util.Objects;

/**
 * A loaded artifact, kept on the node chosen for its type. Its data is either kept here (m_data,
 * with an empty checksum) or in the artifact cache directory, in the file named by its type, name
 * and version (m_checksum is the MD5 of that file, and m_data is empty). At most one version of a
 * name is tagged as the latest.
 */
@Managed
@KeyList(keys = {
        @Key(name = "PrimaryKey", ordered = false, unique = true,
                fields = {"m_type", "m_name", "m_version"}),
        @Key(name = "ByTypeName", ordered = false, unique = false,
                fields = {"m_type", "m_name"})})
class ArtifactManaged {

    enum State {
        LOADED, ACTIVE, DEACTIVATED
    }

    /**
     * Null when no such artifact is loaded.
     */
    static ArtifactManaged get(String type, String name, String version, LockMode lockMode) {
        KeyManager<ArtifactManaged> km = new KeyManager<>();
        KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_type", type);
        fvl.add("m_name", name);
        fvl.add("m_version", version);
        kq.defineQuery(fvl);
        return kq.getSingleResult(lockMode);
    }

    /**
     * The version of the name tagged as the latest, or null.
     */
    static ArtifactManaged getLatest(String type, String name, LockMode lockMode) {
        KeyManager<ArtifactManaged> km = new KeyManager<>();
        KeyQuery<ArtifactManaged> kq = km.createKeyQuery(ArtifactManaged.class, "ByTypeName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_type", type);
        fvl.add("m_name", name);
        kq.defineQuery(fvl);
        for (ArtifactManaged artifact : kq.getResults(lockMode)) {
            if (artifact.m_latest) {
                return artifact;
            }
        }
        return null;
    }

    ArtifactManaged(String type, String name, String version, String data, String checksum,
            String metadata, String encoding) {
        m_type = type;
        m_name = name;
        m_version = version;
        reload(data, checksum, metadata, encoding);
    }

    /**
     * Takes new content. The artifact is LOADED again: it reaches the operators when it is next
     * activated.
     */
    void reload(String data, String checksum, String metadata, String encoding) {
        m_data = data;
        m_checksum = checksum;
        m_metadata = metadata;
        m_encoding = encoding;
        setState(State.LOADED);
    }

    /**
     * True when the given content is what this artifact holds: file data is compared by checksum,
     * data kept here by value.
     */
    boolean sameContent(String data, String checksum, String metadata, String encoding) {
        boolean sameData = checksum.isEmpty()
                ? m_checksum.isEmpty() && m_data.equals(data)
                : checksum.equalsIgnoreCase(m_checksum);
        return sameData && Objects.equals(m_metadata, metadata) && Objects.equals(m_encoding, encoding);
    }

    void setState(State state) {
        m_state = state;
        m_stateChangeTime = System.currentTimeMillis();
    }

    String getId() {
        return ArtifactTarget.getArtifactId(m_type, m_name, m_version);
    }

    final String m_type;
    final String m_name;
    final String m_version;
    boolean m_latest = false;
    String m_data;
    String m_checksum;
    String m_metadata;
    String m_encoding;
    State m_state;
    long m_stateChangeTime;
}
