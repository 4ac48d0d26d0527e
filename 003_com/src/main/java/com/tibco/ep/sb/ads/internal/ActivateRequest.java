/*
 * Carries the artifact type, name, version and latest flag for an activate command; the command
 * node and id go to the CommandRequest constructor, and the other fields are filled afterwards
 * through package-private setters. Until a setter runs, its field stays null, including the
 * Boolean latest flag. toString reports the inherited node and id together with these fields.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

@Managed
class ActivateRequest extends CommandRequest
{

    ActivateRequest(String commandNode, String commandId)
    {
        super(commandNode, commandId);
    }

    String getType()
    {
        return m_type;
    }

    String getName()
    {
        return m_name;
    }

    String getVersion()
    {
        return m_version;
    }

    Boolean getLatest()
    {
        return m_latest;
    }

    void setType(String type)
    {
        m_type = type;
    }

    void setName(String name)
    {
        m_name = name;
    }

    void setVersion(String version)
    {
        m_version = version;
    }

    void setLatest(Boolean latest)
    {
        m_latest = latest;
    }

    @Override
    public String toString()
    {
         return "ActivateRequest{ "
            + "m_commandNode=" + m_commandNode
            + " m_commandId=" + m_commandId
            + " m_type=" + m_type
            + ", m_name=" + m_name
            + ", m_version=" + m_version
            + ", m_latest=" + m_latest
            + '}';
    }

    String m_type;
    String m_name;
    String m_version;
    Boolean m_latest;
}
