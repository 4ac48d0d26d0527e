/*
 * Managed command that names one artifact, by type, name and version, to deactivate. The command
 * node and ID go to CommandRequest through the constructor, and the artifact fields are filled
 * afterwards by the setters, staying null until set. toString prints the inherited command fields
 * together with the artifact fields.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Deactivate request.
 */
@Managed
class DeactivateRequest extends CommandRequest {

    DeactivateRequest(String commandNode, String commandId) {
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

    void setType(String type) {
        m_type = type;
    }

    void setName(String name) {
        m_name = name;
    }

    /**
     *
     * @param version the version to set
     */
    void setVersion(String version) {
        m_version = version;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DeactivateRequest{ m_commandNode=" + m_commandNode +
               " m_commandId=" + m_commandId + " m_type=" + m_type +
               ", m_name=" + m_name + ", m_version=" + m_version + '}';
    }

    String m_type;
    String m_name;
    String m_version;

}
