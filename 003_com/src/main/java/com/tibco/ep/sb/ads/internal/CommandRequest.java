package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * Base of the requests for commands that run on the node holding an artifact: the node that
 * issued the command, and the reference of the ArtifactTarget that waits for its completion.
 */
@Managed
abstract class CommandRequest {

    /**
     * Outcome of a command, as reported back to the ArtifactTarget.
     */
    enum Status {
        PASS, FAIL
    }

    CommandRequest(String commandNode, String commandId) {
        m_commandNode = commandNode;
        m_commandId = commandId;
    }

    final String m_commandNode;
    final String m_commandId;
}
