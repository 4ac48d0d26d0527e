package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * The operator's own registration for an artifact type that an administrator replaced with the
 * register command: the artifact name and version the operator asked for (an empty name when it
 * had asked for none). The restore action puts it back; until then the operator registering for
 * it again does not undo the administrator's choice.
 */
@Managed
@KeyList(keys = {
        @Key(name = "PrimaryKey", ordered = false, unique = true,
                fields = {"m_engineName", "m_operatorName", "m_artifactType"}),
        @Key(name = "ByEngine", ordered = false, unique = false, fields = {"m_engineName"})})
class OverriddenRegistration {

    /**
     * Write-locked, because restore deletes it. Null when the registration was not overridden.
     */
    static OverriddenRegistration get(String engineName, String operatorName, String artifactType) {
        KeyManager<OverriddenRegistration> km = new KeyManager<>();
        KeyQuery<OverriddenRegistration> kq = km.createKeyQuery(OverriddenRegistration.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", artifactType);
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.WRITELOCK);
    }

    static Iterable<OverriddenRegistration> getForEngine(String engineName, LockMode lockMode) {
        KeyManager<OverriddenRegistration> km = new KeyManager<>();
        KeyQuery<OverriddenRegistration> kq = km.createKeyQuery(OverriddenRegistration.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    OverriddenRegistration(String engineName, String operatorName, String artifactType, String artifactName,
            String artifactVersion) {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
    }

    String getOperatorName() {
        return m_operatorName;
    }

    String getArtifactName() {
        return m_artifactName;
    }

    String getArtifactVersion() {
        return m_artifactVersion;
    }

    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
}
