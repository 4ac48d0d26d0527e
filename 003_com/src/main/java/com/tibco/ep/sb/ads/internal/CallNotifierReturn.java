/*
 * Carries an operator notifier's status and error text back as a managed directed-target
 * parameter.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * The answer of an operator's notifier, returned by CallNotifierDirectedTargetEx.
 */
@Managed
class CallNotifierReturn extends DirectedTargetParameter {

    private static final long serialVersionUID = 1L;

    CallNotifierReturn(Node.NotifierResult.Status status, String errorMessage) {
        m_status = status;
        // The text is stored as given, including null.
        m_errorMessage = errorMessage;
    }

    Node.NotifierResult.Status getStatus() {
        return m_status;
    }

    String getErrorMessage() {
        return m_errorMessage;
    }

    private final Node.NotifierResult.Status m_status;
    private final String m_errorMessage;
}
