package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactMessage;

/**
 * A message of the notify command for one operator, sent to CallMessageNotifierDirectedTarget.
 */
@Managed
class CallMessageNotifierParameter extends DirectedTargetParameter {

    private static final long serialVersionUID = 1L;

    CallMessageNotifierParameter(String operatorName, ArtifactMessage message) {
        m_operatorName = operatorName;
        m_message = message;
    }

    final String m_operatorName;
    final ArtifactMessage m_message;
}
