package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

/**
 * A POJO class that contains the artifact data from an artifact and the
 * artifact marked as latest of the same type/name.
 */
@Managed
public class ArtifactData
{
    /**
     * The default constructor used when the artifact referred to has no
     * data associated with it.  The default value for <b>m_artifactDataSet</b>
     * is false since by default there is no data associated with the artifact.
     */
    ArtifactData()
    {
        // The node version is recorded when the object is built, not when it is later read.
        m_nodeVersion = Node.getVersion();
        // With neither flag set, every artifact and latest field keeps its default: null for
        // strings, false for booleans.
        m_artifactDataSet = false;
        m_latestDataSet = false;
    }

    /**
     * Constructs a new ArtifactData instance from the supplied Artifact and (optionally)
     * LatestArtifact instances.  The static Node.getVersion() method is called to
     * initialize the m_nodeVersion field, then the fields of each non-empty
     * artifact are copied into the ArtifactData object.
     * @param artifact ArtifactManaged used to set ArtifactData fields.
     * @param latestArtifact LatestArtifact used to set the Latest version of the ArtifactData fields.
     */
    ArtifactData(ArtifactManaged artifact, ArtifactManaged latestArtifact)
    {
        m_nodeVersion = Node.getVersion();

        // A null or empty artifact leaves all artifact fields at their defaults. Callers must
        // check isArtifactDataSet before relying on them.
        if (artifact == null || ManagedObject.isEmpty(artifact))
            m_artifactDataSet = false;
        else
        {
            m_artifactDataSet = true;
            m_type = artifact.m_type;
            m_name = artifact.m_name;
            m_version = artifact.m_version;
            m_latest = artifact.m_latest;
            m_data = artifact.m_data;
            m_checksum = artifact.m_checksum;
            m_metadata = artifact.m_metadata;
            m_encoding = artifact.m_encoding;
            m_state = artifact.m_state;
            // Data is copied inline here, so no temporary file is involved.
            m_tempFilePath = "";
        }

        // The latest copy is filled in separately, so either side can be present without the
        // other.
        if (latestArtifact == null || ManagedObject.isEmpty(latestArtifact))
            m_latestDataSet = false;
        else
        {
            m_latestDataSet = true;
            m_latestType = latestArtifact.m_type;
            m_latestName = latestArtifact.m_name;
            m_latestVersion = latestArtifact.m_version;
            m_latestLatestFlag = latestArtifact.m_latest;
            m_latestData = latestArtifact.m_data;
            m_latestChecksum = latestArtifact.m_checksum;
            m_latestMetadata = latestArtifact.m_metadata;
            m_latestEncoding = latestArtifact.m_encoding;
            // No temporary path is kept for the latest copy; only its inline data is available.
            m_latestState = latestArtifact.m_state;
        }
    }

    ArtifactData(ConfiguredArtifact configuredArtifact)
    {
        assert(false) : "deprecated method";
        assert(configuredArtifact != null);
        m_nodeVersion = Node.getVersion();
        m_artifactDataSet = true;
        
        m_type = configuredArtifact.getArtifactType();
        m_name = configuredArtifact.getArtifactName();
        m_version = configuredArtifact.getArtifactVersion();
        m_latest = configuredArtifact.getLatest();
        m_data = configuredArtifact.getData();
        // No checksum is taken from a configured artifact, so this field is always empty here.
        m_checksum = "";
        m_metadata = configuredArtifact.getMetadata();
        m_encoding = configuredArtifact.getEncoding();
        m_state = configuredArtifact.getState();
        m_tempFilePath = "";
    }

    /**
     * Used when the data has been written to a temporary file; the path is relative to the
     * artifact cache directory.
     */
    ArtifactData(ConfiguredArtifact configuredArtifact, String tempFilePath)
    {
        assert(configuredArtifact != null);
        m_nodeVersion = Node.getVersion();
        m_artifactDataSet = true;
        
        m_type = configuredArtifact.getArtifactType();
        m_name = configuredArtifact.getArtifactName();
        m_version = configuredArtifact.getArtifactVersion();
        m_latest = configuredArtifact.getLatest();
        // the data lives in the temporary file instead
        m_data = "";
        // No checksum is computed at this point, so the field is empty.
        m_checksum = "";
        m_metadata = configuredArtifact.getMetadata();
        m_encoding = configuredArtifact.getEncoding();
        m_state = configuredArtifact.getState();
        // Readers must load the data from this file, because m_data is empty.
        m_tempFilePath = tempFilePath;
    }

    /**
     * Gets a string representation of the artifact.
     * @return A string that contains the data from and latest version of the artifact.
     */
    @Override
    public String
    toString()
    {
        return
            "ArtifactData{ "
            + "m_nodeVersion=" + m_nodeVersion
            + " m_artifactDataSet=" + m_artifactDataSet
            + " m_type=" + m_type
            + " m_name=" + m_name
            + " m_version=" + m_version
            + " m_latest=" + m_latest
            + " m_data=" + "[not displayed]"
            + " m_checksum=" + m_checksum
            + " m_metadata=" + m_metadata
            + " m_encoding=" + m_encoding
            + " m_state=" + m_state
            + " m_tempFilePath=" + m_tempFilePath
            + " m_latestDataSet=" + m_latestDataSet
            + " m_latestType=" + m_latestType
            + " m_latestName=" + m_latestName
            + " m_latestVersion=" + m_latestVersion
            + " m_latestLatestFlag=" + m_latestLatestFlag
            + " m_latestData=" + "[not displayed]"
            + " m_latestChecksum=" + m_latestChecksum
            + " m_latestMetadata=" + m_latestMetadata
            + " m_latestEncoding=" + m_latestEncoding
            + " m_latestState=" + m_latestState
            + '}';
    }

    /**
     * Sets the latest flag for this artifact indicating it is now the latest version.
     */
    void makeLatest()
    {
        m_latest = true;

        // When a latest copy is present, that copy loses its flag, so at most one of the two is
        // marked latest.
        if (m_latestDataSet)
            m_latestLatestFlag = false;
    }
    
    /**
     * Clears the latest flag for this artifact indicating it is no
     * longer the latest version.
     */
    void clearLatest()
    {
        // Only this artifact's flag is cleared; the latest copy's flag stays as it is.
        m_latest = false;
    }

    void setState(ArtifactManaged.State state)
    {
        m_state = state;
    }
    
    int getNodeVersion()
    {
        return m_nodeVersion;
    }
    
    boolean isArtifactDataSet()
    {
        return m_artifactDataSet;
    }
    
    /**
     * Retrieve the artifact type.
     * @return The artifact type.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Retrieve the artifact name.
     * @return The artifact name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Retrieve the artifact version.
     * @return The artifact version.
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * Retrieve the flag indicating if this version of the artifact is the latest in a sequence.
     * @return The flag indicating if this version of the artifact is the latest in a sequence.
     */
    public boolean getLatest()
    {
        return m_latest;
    }

    /**
     * Retrieve the artifact data.
     * @return The artifact data.
     */
    public String getData()
    {
        return m_data;
    }

    /**
     * Retrieve the artifact data checksum.
     * @return The artifact data checksum.
     */
    public String getChecksum()
    {
        return m_checksum;
    }

    /**
     * Retrieve the artifact metadata associated with the artifact.
     * @return The artifact metadata
     */
    public String getMetadata()
    {
        return m_metadata;
    }

    /**
     * Retrieve the artifact metadata encoding
     * @return The artifact metadata encoding
     */
    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * Accessor method to the Artifact State
     * @return The Artifact state
     */
    ArtifactManaged.State getState()
    {
        return m_state;
    }

    /**
     * String name of temporary file
     * @return Path name for the temp file
     */
    public String getTempFilePath()
    {
        return m_tempFilePath;
    }

    /**
     * Indicates whether this Artifact data set is initialized from an associated Latest Data instance.
     * @return True if there is an associated LatestData object, false otherwise.
     */
    boolean isLatestDataSet()
    {
        // When this returns false, the getLatest* methods return null, or false for the flag.
        return m_latestDataSet;
    }

    /**
     * Retrieve the latest artifact type if available.
     * @return The latest artifact type.
     */
    public String getLatestType()
    {
        return m_latestType;
    }

    /**
     * Retrieve the latest artifact name if available.
     * @return The latest artifact name.
     */
    public String getLatestName()
    {
        return m_latestName;
    }

    /**
     * Retrieve the latest artifact version if available.
     * @return The latest artifact version.
     */
    public String getLatestVersion()
    {
        return m_latestVersion;
    }

    /**
     * Retrieve the latest flag if available.
     * @return The latest flag.
     */
    public boolean getLatestLatestFlag()
    {
        return m_latestLatestFlag;
    }

    /**
     * Retrieve the latest artifact data if available.
     * @return The latest artifact data.
     */
    public String getLatestData()
    {
        return m_latestData;
    }

    /**
     * Retrieve the latest artifact checksum if available.
     * @return The latest artifact checksum.
     */
    public String getLatestChecksum()
    {
        return m_latestChecksum;
    }

    /**
     * Retrieve the latest artifact metadata associated with the artifact.
     * @return The artifact metadata
     */
    public String getLatestMetadata()
    {
        return m_latestMetadata;
    }

    /**
     * Retrieve the latest artifact metadata encoding
     * @return The artifact metadata encoding
     */
    public String getLatestEncoding()
    {
        return m_latestEncoding;
    }

    /**
     * Retrieve the latest Artifact State
     * @return The Artifact state
     */
    ArtifactManaged.State getLatestState()
    {
        return m_latestState;
    }

    boolean m_artifactDataSet = false;
    
    String m_type;
    String m_name;
    String m_version;
    boolean m_latest = false;
    String m_data;
    String m_checksum;
    String m_metadata;
    String m_encoding;
    ArtifactManaged.State m_state;
    String m_tempFilePath;

    boolean m_latestDataSet;
    String m_latestType;
    String m_latestName;
    String m_latestVersion;
    boolean m_latestLatestFlag = false;
    String m_latestData;
    String m_latestChecksum;
    String m_latestMetadata;
    String m_latestEncoding;
    ArtifactManaged.State m_latestState;
    /**
     * Set from Node.getVersion() in every constructor.
     */
    int m_nodeVersion;
}
