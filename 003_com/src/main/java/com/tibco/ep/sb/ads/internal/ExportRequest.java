/*
 * Managed command that names an artifact by type, name and version to export, with a flag for
 * whether metadata is wanted. The command node and ID go to CommandRequest through the
 * constructor, and the setters fill the rest afterwards. Strings stay null until set.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Export request.
 */
@Managed
class ExportRequest extends CommandRequest {

    ExportRequest(String commandNode, String commandId) {
        super(commandNode, commandId);
    }

    String getType() {
        return m_type;
    }

    String getName() {
        return m_name;
    }

    String getVersion() {
        return m_version;
    }

    /**
     * Returns false when setMetadata was never called.
     */
    boolean getMetadata() {
        return m_metadata;
    }

    void setType(String type) {
        m_type = type;
    }

    void setName(String name) {
        m_name = name;
    }

    void setVersion(String version) {
        m_version = version;
    }

    void setMetadata(boolean metadata) {
        m_metadata = metadata;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ExportRequest{ m_commandNode=" + m_commandNode +
               " m_commandId=" + m_commandId + " m_type=" + m_type +
               ", m_name=" + m_name + ", m_version=" + m_version +
               ", m_metadata=" + m_metadata + '}';
    }

    String m_type;
    String m_name;
    String m_version;
    boolean m_metadata;

}
