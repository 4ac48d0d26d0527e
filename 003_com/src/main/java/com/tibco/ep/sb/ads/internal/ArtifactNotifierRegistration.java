/*
 * Keeps, for one engine, operator and artifact type, the ArtifactNotifier that operator installed,
 * so the service can find and call it by those three keys. Registrations are made for the local
 * engine through getOrCreate, and are read for any engine through get and getForEngine. The four
 * notifier calls are passed straight to the installed notifier through notifier(), which throws
 * ArtifactException instead when the notifier is null.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;

/**
 * The notifier an operator installed on its engine for one artifact type. The notifier calls of
 * the service go through this registration.
 */
@Managed
@KeyList(keys = {
        @Key(name = "PrimaryKey", ordered = false, unique = true,
                fields = {"m_engineName", "m_operatorName", "m_artifactType"}),
        @Key(name = "ByEngine", ordered = false, unique = false, fields = {"m_engineName"})})
class ArtifactNotifierRegistration {

    // Looks up by all three key fields; returns null when no registration matches.
    static ArtifactNotifierRegistration get(String engineName, String operatorName, String artifactType,
            LockMode lockMode) {
        return query(engineName, operatorName, artifactType).getSingleResult(lockMode);
    }

    /**
     * The registration of the operator on the local engine.
     */
    static ArtifactNotifierRegistration getOrCreate(String operatorName, String artifactType) {
        // The engine name is read from this process's system property, so getOrCreate can only
        // reach registrations of the engine it runs on; the null argument supplies no values
        // beyond the key.
        return query(System.getProperty("com.kabira.platform.engine.name"), operatorName, artifactType)
                .getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    // The ByEngine key is not unique, so this yields every registration of that engine, for any
    // operator and type.
    static Iterable<ArtifactNotifierRegistration> getForEngine(String engineName, LockMode lockMode) {
        KeyManager<ArtifactNotifierRegistration> km = new KeyManager<>();
        KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    // Builds a query on the unique PrimaryKey, which needs all three fields.
    private static KeyQuery<ArtifactNotifierRegistration> query(String engineName, String operatorName,
            String artifactType) {
        KeyManager<ArtifactNotifierRegistration> km = new KeyManager<>();
        KeyQuery<ArtifactNotifierRegistration> kq = km.createKeyQuery(ArtifactNotifierRegistration.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", artifactType);
        kq.defineQuery(fvl);
        return kq;
    }

    // The constructor's parameters are the key fields, so the platform can create the object from
    // the key values of getOrCreate.
    private ArtifactNotifierRegistration(@KeyField(fieldName = "m_engineName") String engineName,
            @KeyField(fieldName = "m_operatorName") String operatorName,
            @KeyField(fieldName = "m_artifactType") String artifactType) {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
    }

    String getEngineName() {
        return m_engineName;
    }

    String getOperatorName() {
        return m_operatorName;
    }

    String getArtifactType() {
        return m_artifactType;
    }

    ArtifactNotifier getNotifier() {
        return m_notifier;
    }

    // Setting null keeps the registration but makes each later notifier call throw.
    void setNotifier(ArtifactNotifier notifier) {
        m_notifier = notifier;
    }

    void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
        notifier().validateActivation(currentArtifact, newArtifact);
    }

    // The ArtifactException declared here and in deactivated comes only from notifier(), because
    // the interface's activated and deactivated throw none.
    void activated(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException {
        notifier().activated(oldArtifact, newArtifact);
    }

    void validateDeactivation(Artifact oldArtifact) throws ArtifactException {
        notifier().validateDeactivation(oldArtifact);
    }

    void deactivated(Artifact oldArtifact) throws ArtifactException {
        notifier().deactivated(oldArtifact);
    }

    /**
     * The installed notifier; a registration whose notifier was set to null refuses every call.
     */
    private ArtifactNotifier notifier() throws ArtifactException {
        // A new registration has a null notifier until setNotifier is called.
        if (m_notifier == null) {
            throw new ArtifactException("Operator " + m_operatorName
                    + " has no artifact notifier installed for artifact type " + m_artifactType);
        }
        return m_notifier;
    }

    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    private ArtifactNotifier m_notifier;
}
