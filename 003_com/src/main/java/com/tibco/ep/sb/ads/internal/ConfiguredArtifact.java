/*
 * Keeps shared managed records of which artifacts each engine configuration uses, and finds or
 * deletes them through two non-unique keys. addArtifactRecord builds a record from an
 * ArtifactRecord plus four configuration coordinates. getForConfigVersion and removeRecords match
 * the exact engine, type, name and version through ByConfigVersion, while getForEngine matches on
 * the engine alone through ByEngine. Because neither key is unique, one configuration version can
 * hold many artifacts, and adding the same artifact twice yields two records. The class offers no
 * setters, so a record keeps the values set by its constructor.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * Table for configured engine artifacts (including metadata), keyed by
 * engine and by engine configuration version.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByConfigVersion", ordered = false, unique = false, fields = {
        "m_engine", "m_configurationType", "m_configurationName",
        "m_configurationVersion"
    }),
    @Key(name = "ByEngine", ordered = false, unique = false, fields = {
        "m_engine"
    })
})
public class ConfiguredArtifact {

    public static ConfiguredArtifact addArtifactRecord(String engine,
                                                       String configurationType,
                                                       String configurationName,
                                                       String configurationVersion,
                                                       ArtifactRecord artifact) {
        // Constructing the @Managed instance is what adds the row. No check for an existing match
        // is made, so a repeated call with the same arguments adds a second record.
        return new ConfiguredArtifact(engine,
                                      configurationType,
                                      configurationName,
                                      configurationVersion,
                                      artifact);
    }

    public static void removeRecord(ConfiguredArtifact configuredArtifact) {
        // A null argument is ignored, as is an object that ManagedObject.isEmpty reports as empty.
        if ((configuredArtifact != null) &&
            !ManagedObject.isEmpty(configuredArtifact)) {
            ManagedObject.delete(configuredArtifact);
        }
    }

    public static void removeRecords(String engine,
                                     String configurationType,
                                     String configurationName,
                                     String configurationVersion) {
        // Deletes every record matching all four fields. The results are write-locked because each
        // one is deleted in the loop, and if nothing matches the loop body never runs.
        KeyManager<ConfiguredArtifact> km =
            new KeyManager<ConfiguredArtifact>();
        KeyQuery<ConfiguredArtifact> kq =
            km.createKeyQuery(ConfiguredArtifact.class, "ByConfigVersion");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engine);
        fvl.add("m_configurationType", configurationType);
        fvl.add("m_configurationName", configurationName);
        fvl.add("m_configurationVersion", configurationVersion);
        kq.defineQuery(fvl);
        for (ConfiguredArtifact ca : kq.getResults(LockMode.WRITELOCK)) {
            if ((ca != null) && !ManagedObject.isEmpty(ca)) {
                ManagedObject.delete(ca);
            }
        }
    }

    // Package-private lookup of every record for one engine across all its configurations. The
    // caller picks the lock mode, for example WRITELOCK when it will delete what it finds.
    static Iterable<ConfiguredArtifact> getForEngine(String engineName,
                                                     LockMode lockMode) {
        KeyManager<ConfiguredArtifact> km =
            new KeyManager<ConfiguredArtifact>();
        KeyQuery<ConfiguredArtifact> kq =
            km.createKeyQuery(ConfiguredArtifact.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    // Exact match on all four ByConfigVersion fields. A record for the same engine and type but
    // another version is not returned.
    public static Iterable<ConfiguredArtifact>
        getForConfigVersion(String engineName,
                            String configurationType,
                            String configurationName,
                            String configurationVersion,
                            LockMode lockMode) {
        KeyManager<ConfiguredArtifact> km =
            new KeyManager<ConfiguredArtifact>();
        KeyQuery<ConfiguredArtifact> kq =
            km.createKeyQuery(ConfiguredArtifact.class, "ByConfigVersion");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engine", engineName);
        fvl.add("m_configurationType", configurationType);
        fvl.add("m_configurationName", configurationName);
        fvl.add("m_configurationVersion", configurationVersion);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    /**
     * Constructs the ConfiguredArtifact instance.
     *
     * @param engine               engine name
     * @param configurationType    configuration type
     * @param configurationName    configuration name
     * @param configurationVersion configuration version
     * @param artifact             artifact
     */
    private ConfiguredArtifact(String engine,
                               String configurationType,
                               String configurationName,
                               String configurationVersion,
                               ArtifactRecord artifact) {
        // The four configuration coordinates come from the caller. Everything else is copied from
        // the artifact, which must be non-null or artifact.getType() throws NullPointerException.
        m_engine = engine;
        m_configurationType = configurationType;
        m_configurationName = configurationName;
        m_configurationVersion = configurationVersion;
        m_artifactType = artifact.getType();
        m_artifactName = artifact.getName();
        m_artifactVersion = artifact.getVersion();
        // Only metadata is kept. m_data is set to null here and nothing in this class assigns it
        // later, so getData returns null for these records.
        m_data = null;
        m_metadata = artifact.getMetadata();
        m_encoding = artifact.getEncoding();
        // Replaces the false field default with the artifact's own flag.
        m_latest = artifact.getLatest();
        m_state = artifact.getState();
        m_resourcePath = artifact.getResourcePath();
    }

    public String getConfigurationType() {
        return m_configurationType;
    }

    public String getConfigurationName() {
        return m_configurationName;
    }

    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    public String getArtifactType() {
        return m_artifactType;
    }

    public String getArtifactName() {
        return m_artifactName;
    }

    public String getArtifactVersion() {
        return m_artifactVersion;
    }

    public boolean getLatest() {
        return m_latest;
    }

    public String getData() {
        return m_data;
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

    // m_engine has no getter and is read only through the key queries.
    private final String m_engine;
    private final String m_configurationType;
    private final String m_configurationName;
    private final String m_configurationVersion;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    private boolean m_latest = false;
    private String m_data;
    private String m_metadata;
    private String m_encoding;
    private ArtifactManaged.State m_state;
    private String m_resourcePath;

}
