/*
 * Managed command that asks to register an artifact, given by type, name and version, with an
 * operator, an engine and a register action. The command node and ID go to CommandRequest through
 * the constructor, and the remaining fields are filled by the setters. toString prints every field
 * for diagnostics.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Register request.
 */
@Managed
class RegisterRequest extends CommandRequest {

    RegisterRequest(String commandNode, String commandId) {
        super(commandNode, commandId);
        // m_engine starts as the empty string rather than null, so getEngine returns "" until
        // setEngine is called. The other string fields and the action stay null until set.
        m_engine = "";
    }

    String getOperator() {
        return m_operator;
    }

    String getEngine() {
        return m_engine;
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

    ArtifactTarget.RegisterAction getAction() {
        return m_action;
    }

    void setOperator(String operator) {
        m_operator = operator;
    }

    void setEngine(String engine) {
        m_engine = engine;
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

    void setAction(ArtifactTarget.RegisterAction action) {
        m_action = action;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "RegisterRequest{ m_commandNode=" + m_commandNode +
               ", m_commandId=" + m_commandId + ", m_operator=" + m_operator +
               ", m_engine=" + m_engine + ", m_type=" + m_type + ", m_name=" +
               m_name + ", m_version=" + m_version + ", m_action=" + m_action +
               '}';
    }

    String m_operator;
    String m_engine;
    String m_type;
    String m_name;
    String m_version;
    ArtifactTarget.RegisterAction m_action;

}
