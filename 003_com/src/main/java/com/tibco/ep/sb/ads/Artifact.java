package com.tibco.ep.sb.ads;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An artifact handed to an {@link ArtifactNotifier}: its identity, its data (as text in the given
 * encoding, or, for large artifacts, through a stream of the file that holds it) and its metadata.
 */
public class Artifact
{
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final Boolean m_latest;
    private final String m_data;
    private final String m_metadata;
    private final String m_encoding;
    private String m_fileSystemPath;
    private InputStream m_inputStream;

    public Artifact(String type, String name, String version, Boolean latest, String data, String metadata,
        String encoding)
    {
        m_type = type;
        m_name = name;
        m_version = version;
        m_latest = latest;
        m_data = data;
        m_metadata = metadata;
        m_encoding = encoding;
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

    /**
     * @return whether this is the latest version of the artifact
     */
    public Boolean getLatest()
    {
        return m_latest;
    }

    /**
     * @return the data; for an artifact that came without it, the text (UTF-8) of the file of
     *         {@link #getFileSystemPath()}, or null when that file cannot be read
     */
    public String getData()
    {
        if ((m_data == null || m_data.isEmpty()) && m_fileSystemPath != null)
        {
            try
            {
                return new String(Files.readAllBytes(Paths.get(m_fileSystemPath)), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return m_data;
    }

    public String getMetadata()
    {
        return m_metadata;
    }

    /**
     * @return how the data is encoded, such as "base64"
     */
    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * @return the file that holds the data, or null if the data came with the artifact
     */
    public String getFileSystemPath()
    {
        return m_fileSystemPath;
    }

    /**
     * @return a stream of the data; valid only while the notifier runs
     */
    public InputStream getInputStream()
    {
        return m_inputStream;
    }

    /**
     * Sets where the data can be read; the service does this before it calls a notifier.
     */
    public void setInputStream(String fileSystemPath, InputStream inputStream)
    {
        m_fileSystemPath = fileSystemPath;
        m_inputStream = inputStream;
    }
}
