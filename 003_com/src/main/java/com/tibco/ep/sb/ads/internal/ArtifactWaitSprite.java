/*
 * Keeps one managed record per engine, operator and artifact (type, name and version) that the
 * operator still lacks, found through the unique PrimaryKey or, for a whole engine, through the
 * non-unique ByEngine key. create and delete both build the full primary key from an
 * ArtifactRegistration, so a record and its registration are always matched field by field. Node
 * deletes the record only after the operator's activate notifier answers PASS, or when it drops
 * the registration. The two spritesExist methods only read, through the ByEngine key.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * Marks an artifact that an operator needs at startup and has not received yet. The startup waits
 * last while any sprite of the engine (or of the container) is left; delivering the artifact to
 * the operator deletes its sprite.
 */
@Managed
@KeyList(keys = {
        @Key(name = "PrimaryKey", ordered = false, unique = true,
                fields = {"m_engineName", "m_operatorName", "m_type", "m_name", "m_version"}),
        @Key(name = "ByEngine", ordered = false, unique = false, fields = {"m_engineName"})})
class ArtifactWaitSprite {

    static void create(ArtifactRegistration reg) {
        // A record with this key is made only when none exists, so creating twice for the same
        // registration still leaves exactly one.
        query(reg).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    static void delete(ArtifactRegistration reg) {
        // A registration with no record is ignored, so callers such as replaceRegistration may
        // delete for registrations that never waited.
        ArtifactWaitSprite sprite = query(reg).getSingleResult(LockMode.WRITELOCK);
        if (sprite != null) {
            ManagedObject.delete(sprite);
        }
    }

    static Iterable<ArtifactWaitSprite> getForEngine(String engineName) {
        KeyManager<ArtifactWaitSprite> km = new KeyManager<>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        // Reads under READLOCK; an unknown engine gives an empty result rather than null.
        return kq.getResults(LockMode.READLOCK);
    }

    static boolean spritesExist(String engineName) {
        // Stops at the first record found, without walking the rest.
        return getForEngine(engineName).iterator().hasNext();
    }

    /**
     * True when an operator of the container (named "container.operator") still waits.
     */
    static boolean spritesExist(String engineName, String containerName) {
        for (ArtifactWaitSprite sprite : getForEngine(engineName)) {
            // The dot keeps container "c" from matching an operator of container "cx": "cx.op"
            // does not start with "c.".
            if (sprite.m_operatorName.startsWith(containerName + ".")) {
                return true;
            }
        }
        return false;
    }

    // All five fields of the unique key are set, so this query has at most one result.
    private static KeyQuery<ArtifactWaitSprite> query(ArtifactRegistration reg) {
        KeyManager<ArtifactWaitSprite> km = new KeyManager<>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", reg.getEngineName());
        fvl.add("m_operatorName", reg.getOperatorName());
        fvl.add("m_type", reg.getArtifactType());
        fvl.add("m_name", reg.getArtifactName());
        fvl.add("m_version", reg.getArtifactVersion());
        kq.defineQuery(fvl);
        return kq;
    }

    // The @KeyField names tie each parameter to the key field whose value the query supplies.
    private ArtifactWaitSprite(@KeyField(fieldName = "m_engineName") String engineName,
            @KeyField(fieldName = "m_operatorName") String operatorName,
            @KeyField(fieldName = "m_type") String type,
            @KeyField(fieldName = "m_name") String name,
            @KeyField(fieldName = "m_version") String version) {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_type = type;
        m_name = name;
        m_version = version;
    }

    String getArtifactIdentifier() {
        // Engine and operator are left out, so two operators waiting for the same artifact give
        // the same identifier.
        return ArtifactTarget.getArtifactId(m_type, m_name, m_version);
    }

    String getOperatorName() {
        return m_operatorName;
    }

    private final String m_engineName;
    private final String m_operatorName;
    private final String m_type;
    private final String m_name;
    private final String m_version;
}
