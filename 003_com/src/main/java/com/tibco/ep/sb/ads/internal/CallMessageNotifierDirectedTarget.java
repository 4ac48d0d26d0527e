package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactException;

/**
 * Directed target that hands a message of the notify command to the notifier the operator
 * installed for the artifact's type.
 */
class CallMessageNotifierDirectedTarget extends DirectedTarget {

    static final String TARGET_NAME = "com.tibco.ep.sb.ads.CallMessageNotifierDirectedTarget";
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    CallMessageNotifierDirectedTarget() {
        super(TARGET_NAME);
    }

    /**
     * @throws ArtifactException when the operator has no notifier for the type
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception {
        CallMessageNotifierParameter p = (CallMessageNotifierParameter) parameter;
        String type = p.m_message.getType();
        ArtifactNotifierRegistration reg =
                ArtifactNotifierRegistration.get(ENGINE_NAME, p.m_operatorName, type, LockMode.READLOCK);
        if (reg == null || reg.getNotifier() == null) {
            throw new ArtifactException("Operator " + p.m_operatorName
                    + " has no artifact notifier installed for artifact type " + type);
        }
        reg.getNotifier().artifactMessage(p.m_message);
        return null;
    }
}
