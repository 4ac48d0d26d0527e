/*
 * Records that an operator on one engine has asked for one artifact, identified by type, name and
 * a version matched literally. Three keys serve the lookups: the unique PrimaryKey over all five
 * identity fields, ByEngine for every registration of an engine, and ByOperatorType for the
 * registrations of an operator and type on every engine. A registration made by getOrCreate starts
 * with the defaults of its fields, and getCreatedFlag lets the caller tell a new registration from
 * one that already existed. The creator, the startup requirement and the state with its message
 * are set by the caller after lookup.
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
import com.tibco.ep.sb.ads.ArtifactDescriptor;

/**
 * An operator's registration for an artifact on one engine. An empty version stands for the
 * latest version of the name. The registration is PENDING until the artifact has been delivered
 * to the operator, ACTIVE after that, and FAILED when the operator refused it.
 */
@Managed
@KeyList(keys = {
        @Key(name = "PrimaryKey", ordered = false, unique = true,
                fields = {"m_engineName", "m_operatorName", "m_artifactType", "m_artifactName",
                        "m_artifactVersion"}),
        @Key(name = "ByEngine", ordered = false, unique = false, fields = {"m_engineName"}),
        @Key(name = "ByOperatorType", ordered = false, unique = false,
                fields = {"m_operatorName", "m_artifactType"})})
public class ArtifactRegistration {

    /**
     * Who created the registration: the operator itself, or an administrator through the register
     * command.
     */
    enum Creator {
        OPERATOR, ADMINISTRATOR
    }

    // Only setState changes the state; nothing here checks the order of the states.
    enum State {
        PENDING, ACTIVE, FAILED
    }

    // Returns null when the operator has no registration with exactly this type, name and version
    // on the engine.
    static ArtifactRegistration get(String engineName, String operatorName,
            ArtifactDescriptor descriptor, LockMode lockMode) {
        return query(engineName, operatorName, descriptor).getSingleResult(lockMode);
    }

    /**
     * A new registration starts PENDING, created by the operator and not required at startup.
     */
    static ArtifactRegistration getOrCreate(String engineName, String operatorName,
            ArtifactDescriptor descriptor) {
        return query(engineName, operatorName, descriptor).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    // ByEngine is not unique, so this yields the registrations of all operators on the engine.
    static Iterable<ArtifactRegistration> getForEngine(String engineName, LockMode lockMode) {
        KeyManager<ArtifactRegistration> km = new KeyManager<>();
        KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    /**
     * The registrations of an operator for a type, on every engine.
     */
    static Iterable<ArtifactRegistration> getForOperatorAndType(String operatorName, String artifactType,
            LockMode lockMode) {
        KeyManager<ArtifactRegistration> km = new KeyManager<>();
        // ByOperatorType leaves out the engine, name and version, so the results span every engine
        // and artifact name.
        KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, "ByOperatorType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", artifactType);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    // The descriptor's required-at-startup flag is not part of the key and is not applied here; a
    // caller that wants it must pass it to setRequiredAtStartup.
    private static KeyQuery<ArtifactRegistration> query(String engineName, String operatorName,
            ArtifactDescriptor descriptor) {
        KeyManager<ArtifactRegistration> km = new KeyManager<>();
        KeyQuery<ArtifactRegistration> kq = km.createKeyQuery(ArtifactRegistration.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", descriptor.getType());
        fvl.add("m_artifactName", descriptor.getName());
        fvl.add("m_artifactVersion", descriptor.getVersion());
        kq.defineQuery(fvl);
        return kq;
    }

    private ArtifactRegistration(@KeyField(fieldName = "m_engineName") String engineName,
            @KeyField(fieldName = "m_operatorName") String operatorName,
            @KeyField(fieldName = "m_artifactType") String artifactType,
            @KeyField(fieldName = "m_artifactName") String artifactName,
            @KeyField(fieldName = "m_artifactVersion") String artifactVersion) {
        // The node name is not a parameter: it is taken from the system property of the process
        // that creates the registration, whereas the engine name is passed in.
        m_nodeName = System.getProperty("com.kabira.platform.node.name");
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
    }

    /**
     * True only on the first call after the registration was created.
     */
    boolean getCreatedFlag() {
        // Reading also clears the flag, so the check is a write to the record: after getOrCreate
        // makes a new registration the first call returns true and each later call returns false,
        // even on a registration found again by get.
        boolean value = m_created;
        m_created = false;
        return value;
    }

    String getNodeName() {
        return m_nodeName;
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

    String getArtifactName() {
        return m_artifactName;
    }

    String getArtifactVersion() {
        return m_artifactVersion;
    }

    Creator getCreator() {
        return m_creator;
    }

    // Overwrites the default OPERATOR creator.
    void setCreator(Creator creator) {
        m_creator = creator;
    }

    boolean getRequiredAtStartup() {
        return m_requiredAtStartup;
    }

    // Overwrites the default false.
    void setRequiredAtStartup(boolean requiredAtStartup) {
        m_requiredAtStartup = requiredAtStartup;
    }

    State getState() {
        return m_state;
    }

    /**
     * @param message why the operator refused the artifact, or empty
     */
    void setState(State state, String message) {
        // The message is replaced along with the state, so a move from FAILED back to ACTIVE
        // should pass an empty message to drop the old reason.
        m_state = state;
        m_stateMessage = message;
    }

    @Override
    public String toString() {
        // Lists every field except m_created.
        return "ArtifactRegistration{ m_nodeName=" + m_nodeName + ", m_engineName=" + m_engineName
                + ", m_operatorName=" + m_operatorName + ", m_artifactType=" + m_artifactType
                + ", m_artifactName=" + m_artifactName + ", m_artifactVersion=" + m_artifactVersion
                + ", m_creator=" + m_creator + ", m_requiredAtStartup=" + m_requiredAtStartup
                + ", m_state=" + m_state + ", m_stateMessage=" + m_stateMessage + '}';
    }

    private final String m_nodeName;
    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    private Creator m_creator = Creator.OPERATOR;
    private boolean m_requiredAtStartup = false;
    // A registration is PENDING from creation until setState is called.
    private State m_state = State.PENDING;
    // Empty, not null, until setState gives a message.
    private String m_stateMessage = "";
    // True only until the first getCreatedFlag call.
    private boolean m_created = true;
}
