// Stand-in for the FXall TCPI API's CInfoRequestType: what an info request asks about
package com.fxall.constants;

public enum CInfoRequestType {
    STATUS, UNKNOWN
}
