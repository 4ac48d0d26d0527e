package com.tibco.ep.sb.ads;

/**
 * Instances of this class provide status or error information about an
 * artifact.
 */
public class ArtifactMessage
{
    /**
     * Indicates the severity of a message.
     */
    public enum Severity
    {
        /**
         * The message represents an error.
         */
        ERROR,

        /**
         * The message represents a warning.
         */
        WARN,

        /**
         * The message is informational only.
         */
        INFO,

        /**
         * The message contains debugging information.
         */
        DEBUG,

        /**
         * The message contains a trace record.
         */
        TRACE
    }

    /**
     * All fields are final and set only by the constructor, so an instance never changes after it
     * is built.
     */
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final String m_messageCode;
    private final Severity m_severity;
    private final String m_message;
    private final String m_source;

    /**
     * Creates an artifact message using the arguments as its field values; it
     * sets each of its fields to the corresponding argument.
     * @param type        The artifact type.
     * @param name        The artifact name.
     * @param version     The artifact version.
     * @param messageCode An opaque message code.
     * @param severity    The severity of the message.
     * @param message     The detail of the message.
     * @param source      The source of the message.
     */
    public ArtifactMessage(
        String type,
        String name,
        String version,
        String messageCode,
        Severity severity,
        String message,
        String source
    )
    {
        // No argument is checked, so any field may hold null, including the severity; callers of
        // the getters must allow for that.
        m_type = type;
        m_name = name;
        m_version = version;
        m_messageCode = messageCode;
        m_severity = severity;
        m_message = message;
        m_source = source;
    }

    /**
     * Gets the artifact type.
     * @return The artifact type.
     * @see #getName getName
     * @see #getVersion getVersion
     */
    public String
    getType()
    {
        return m_type;
    }

    /**
     * Gets the name of the artifact.
     * @return The artifact name.
     * @see #getVersion getVersion
     */
    public String
    getName()
    {
        return m_name;
    }

    /**
     * Gets the artifact version.
     * @return The artifact version.
     * @see #getName getName
     */
    public String
    getVersion()
    {
        return m_version;
    }

    /**
     * Gets the opaque message code.
     * @return The message code.
     */
    public String
    getMessageCode()
    {
        return m_messageCode;
    }

    /**
     * Gets the severity of the message.
     * @return The severity of the message.
     */
    public Severity
    getSeverity()
    {
        // May be null, because the constructor accepts a null severity.
        return m_severity;
    }

    /**
     * Gets the detail of the message.
     * @return The detail of the message.
     */
    public String
    getMessage()
    {
        return m_message;
    }

    /**
     * Gets the source of the message.
     * @return The source.
     */
    public String
    getSource()
    {
        return m_source;
    }

    /**
     * Returns a string representation of this object.
     * @return A string that includes this message's field values.
     */
    @Override
    public String
    toString()
    {
         // Null fields print as "null"; the message detail is shown in full, unlike the artifact
         // data in ArtifactData.
         return "ArtifactMessage{ "
            + "m_type=" + m_type
            + ", m_name=" + m_name
            + ", m_version=" + m_version
            + ", m_messageCode=" + m_messageCode
            + ", m_severity=" + m_severity
            + ", m_message=" + m_message
            + ", m_source=" + m_source
            + '}';
    }
}
