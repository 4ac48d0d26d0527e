// Stand-in for the Forexster API's FIXPartyRole: the roles of the parties named on a trade.
package com.forexster.api;

public enum FIXPartyRole {
    EXECUTING_FIRM, CONTRA_FIRM, ENTERING_TRADER, CONTRA_TRADER
}
