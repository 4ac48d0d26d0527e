package com.tibco.ep.sb.ads;

/**
 * Names an artifact an operator registers for: its type, name and version (empty for the latest
 * version), and whether the operator's container may not start without it.
 */
public class ArtifactDescriptor
{
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private boolean m_requiredAtStartup = false;

    public ArtifactDescriptor(String type, String name, String version)
    {
        m_type = type;
        m_name = name;
        m_version = version;
    }

    public String getType()
    {
        return m_type;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }

    public boolean getRequiredAtStartup()
    {
        return m_requiredAtStartup;
    }

    public void setRequiredAtStartup(boolean requiredAtStartup)
    {
        m_requiredAtStartup = requiredAtStartup;
    }
}
