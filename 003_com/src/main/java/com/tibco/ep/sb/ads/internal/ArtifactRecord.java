package com.tibco.ep.sb.ads.internal;

/**
 * An artifact named in a configuration: its identity, metadata and encoding, whether it is to be
 * active and the latest version, and the class path resource that holds its data.
 */
public class ArtifactRecord {

    public ArtifactRecord(String type, String name, String version, boolean latest, String metadata,
            String encoding, boolean active, String resourcePath) {
        m_type = type;
        m_name = name;
        m_version = version;
        m_latest = latest;
        m_metadata = metadata;
        m_encoding = encoding;
        m_state = active ? ArtifactManaged.State.ACTIVE : ArtifactManaged.State.LOADED;
        m_resourcePath = resourcePath;
    }

    public String getType() {
        return m_type;
    }

    public String getName() {
        return m_name;
    }

    public String getVersion() {
        return m_version;
    }

    public boolean getLatest() {
        return m_latest;
    }

    public String getMetadata() {
        return m_metadata;
    }

    public String getEncoding() {
        return m_encoding;
    }

    ArtifactManaged.State getState() {
        return m_state;
    }

    public String getResourcePath() {
        return m_resourcePath;
    }

    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final boolean m_latest;
    private final String m_metadata;
    private final String m_encoding;
    private final ArtifactManaged.State m_state;
    private final String m_resourcePath;
}
