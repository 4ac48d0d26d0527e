/*
 * Managed command that selects loaded artifacts by type, name and version, with a verbose flag for
 * the display. The command node and ID go to CommandRequest through the constructor, and the
 * setters fill the rest afterwards. Strings stay null until set.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Display loaded request.
 */
@Managed
class DisplayLoadedRequest extends CommandRequest {

    DisplayLoadedRequest(String commandNode, String commandId) {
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
     * Returns false when setVerbose was never called, the boolean field default.
     */
    boolean getVerbose() {
        return m_verbose;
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

    void setVerbose(boolean verbose) {
        m_verbose = verbose;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DisplayLoadedRequest{ m_commandNode=" + m_commandNode +
               " m_commandId=" + m_commandId + " m_type=" + m_type +
               ", m_name=" + m_name + ", m_version=" + m_version +
               ", m_verbose=" + m_verbose + '}';
    }

    String m_type;
    String m_name;
    String m_version;
    boolean m_verbose;

}
