// Stand-in for the CME MDP3 handler's feed letter (A or B of a redundant feed pair).
package com.epam.cme.mdp3;

public enum Feed {
    A, B
}
