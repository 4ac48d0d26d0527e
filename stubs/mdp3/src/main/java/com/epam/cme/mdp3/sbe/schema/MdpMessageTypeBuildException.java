// Stand-in for the CME MDP3 handler's error reading an SBE templates file.
package com.epam.cme.mdp3.sbe.schema;

public class MdpMessageTypeBuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public MdpMessageTypeBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
