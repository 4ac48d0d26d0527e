// Stand-in for the FXall TCPI API's COrderState: the state of an order
package com.fxall.constants;

public enum COrderState {
    LIVE, QUOTED, DEAL_REQUESTED, DONE, REJECTED, WITHDRAWN, ABORTED
}
