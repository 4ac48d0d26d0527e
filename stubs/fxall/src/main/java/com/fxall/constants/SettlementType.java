// Stand-in for the FXall TCPI API's SettlementType: the kind of settlement instructions
package com.fxall.constants;

public enum SettlementType {
    STANDARD, SPECIFIC
}
