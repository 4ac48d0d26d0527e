/*
 * Carries one notifier call to another engine as a managed parameter, with the artifact's fields
 * copied out of an ArtifactData when it is built. The two package constructors differ only in
 * where the replaced artifact comes from. The first takes it from the latest fields of the same
 * data; the second takes the main fields of a separate ArtifactData. Both first run the private
 * constructor, then fill the m_latest group only when a replaced artifact is present.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * A notifier call for one operator, sent to CallNotifierDirectedTargetEx on the operator's engine:
 * the kind of call, the artifact and, when there is one, the artifact it replaces. An artifact
 * sent with a checksum has its data in the artifact cache directory; one without carries it.
 */
@Managed
class CallNotifierParameterEx extends DirectedTargetParameter {

    private static final long serialVersionUID = 1L;

    /**
     * @param useLatest whether the version tagged latest in the data is sent as the replaced one
     */
    CallNotifierParameterEx(String operatorName, ArtifactTarget.NotifierKind notifierKind, ArtifactData data,
            boolean useLatest) {
        // The private constructor has filled every m_artifact field before the replaced artifact
        // is looked at.
        this(operatorName, notifierKind, data);
        // When useLatest is false or the data has no latest part, m_latestDataSet stays false and
        // the m_latest fields stay null or false, so readers must check the flag first.
        if (useLatest && data.isLatestDataSet()) {
            m_latestDataSet = true;
            m_latestArtifactType = data.getLatestType();
            m_latestArtifactName = data.getLatestName();
            m_latestArtifactVersion = data.getLatestVersion();
            m_latestArtifactLatest = data.getLatestLatestFlag();
            m_latestArtifactData = data.getLatestData();
            m_latestArtifactChecksum = data.getLatestChecksum();
            m_latestArtifactMetadata = data.getLatestMetadata();
            m_latestArtifactEncoding = data.getLatestEncoding();
        }
    }

    /**
     * @param oldArtifact the artifact replaced, or null
     */
    CallNotifierParameterEx(String operatorName, ArtifactTarget.NotifierKind notifierKind, ArtifactData data,
            ArtifactData oldArtifact) {
        this(operatorName, notifierKind, data);
        // A null oldArtifact, or one with no artifact data set, leaves the replaced part empty, as
        // in the other constructor.
        if (oldArtifact != null && oldArtifact.isArtifactDataSet()) {
            m_latestDataSet = true;
            m_latestArtifactType = oldArtifact.getType();
            m_latestArtifactName = oldArtifact.getName();
            m_latestArtifactVersion = oldArtifact.getVersion();
            m_latestArtifactLatest = oldArtifact.getLatest();
            m_latestArtifactData = oldArtifact.getData();
            m_latestArtifactChecksum = oldArtifact.getChecksum();
            m_latestArtifactMetadata = oldArtifact.getMetadata();
            m_latestArtifactEncoding = oldArtifact.getEncoding();
        }
    }

    private CallNotifierParameterEx(String operatorName, ArtifactTarget.NotifierKind notifierKind,
            ArtifactData data) {
        m_operatorName = operatorName;
        m_notifierKind = notifierKind;
        // The values are read now, so the parameter does not depend on the ArtifactData object
        // after it is built.
        m_artifactType = data.getType();
        m_artifactName = data.getName();
        m_artifactVersion = data.getVersion();
        m_artifactLatest = data.getLatest();
        m_artifactData = data.getData();
        m_artifactChecksum = data.getChecksum();
        m_artifactMetadata = data.getMetadata();
        m_artifactEncoding = data.getEncoding();
    }

    String getOperatorName() {
        return m_operatorName;
    }

    ArtifactTarget.NotifierKind getNotifierKind() {
        return m_notifierKind;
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

    final String m_operatorName;
    final ArtifactTarget.NotifierKind m_notifierKind;
    final String m_artifactType;
    final String m_artifactName;
    final String m_artifactVersion;
    final boolean m_artifactLatest;
    final String m_artifactData;
    final String m_artifactChecksum;
    final String m_artifactMetadata;
    final String m_artifactEncoding;
    /**
     * Not final because the public constructors set these only after delegation, and only in some
     * cases.
     */
    boolean m_latestDataSet = false;
    String m_latestArtifactType;
    String m_latestArtifactName;
    String m_latestArtifactVersion;
    boolean m_latestArtifactLatest;
    String m_latestArtifactData;
    String m_latestArtifactChecksum;
    String m_latestArtifactMetadata;
    String m_latestArtifactEncoding;
}
